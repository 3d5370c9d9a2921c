/*
 * Static bridge between the app's screens and services and the remote server. Nearly every method
 * builds a fresh MyServerInterface from the context, with a pin where one is given, and hands it
 * and its arguments to one Requester call, returning the response or reducing it to a boolean.
 * Route start and stop, logout, stopping an alert and asking for help also rewrite static
 * HomeActivity fields that hold alarm and proximity state, so those fields are shared with
 * whatever reads them there. init is separate from the request methods and stores a device
 * identifier in shared preferences.
 */
package org.belrovan.android.http;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrovan.android.database.IntentServiceDB;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.utils.MyServerInterface;
import org.belrovan.comunicationlibrary.request.RouteManageRequest;
import org.belrovan.comunicationlibrary.request.SensorsPostRequest;
import org.belrovan.comunicationlibrary.response.AvatarResponse;
import org.belrovan.comunicationlibrary.response.GetUserDataResponse;
import org.belrovan.comunicationlibrary.response.LoginResponse;
import org.belrovan.comunicationlibrary.response.SimpleResponse;
import org.belrovan.comunicationlibrary.serializableObject.Addres;
import org.belrovan.comunicationlibrary.serializableObject.Location;
import org.belrovan.comunicationlibrary.serializableObject.Sensor;
import org.belrovan.comunicationlibrary.serializableObject.UserData;
import org.belrovan.comunicationwrapper.Requester;

/**
 * Only the static methods are used by callers; each server-bound method creates its own
 * MyServerInterface, either directly or through doPost, so nothing from the server connection
 * carries over between calls inside this class.
 */
public class HTTPPoster {

    private static final String UID_FILE = "belrovanUID";
    static Handler handler;
    String DownloadUrl = "https://" + PIN + ".service-host.example/download/";
    String fileName = "myclock_db.db";
    // Posizione del servizio sul server web : dominio + path del servizio
    private static final String PATH = "/BelrovanServer/notifications";
    private static int TIMEOUT = 20000;
    private static int DEFAULT_TIMEOUT = 20000;
    private static String PIN;

    /**
     * Sends type code 2 through doPost; doDataPost passes the same arguments with code 1, and that
     * code is the only difference between the two.
     */
    public static SimpleResponse doAccidentPost(final Context context,
                                                final Long userId, final Double temperature, final Double humidity,
                                 final double latitude, final double longitude, final String sender,
                                 final Boolean selfAccident, final String uid) {
        return doPost(context, 2, userId, temperature, humidity, latitude,
                longitude, sender, selfAccident, uid);
    }

    public static SimpleResponse doDataPost(final Context context,
                                            final Long userId, final Double temperature, final Double humidity,
                                final double latitude, final double longitude, final String sender,
                                final Boolean selfAccident, final String uid) {
        return doPost(context, 1, userId, temperature, humidity, latitude,
                longitude, sender, selfAccident, uid);
    }

    /**
     * Builds a MyServerInterface from the context alone and forwards the type code, user id,
     * coordinates and message to Requester.doAccidentPost, returning its response unchanged; the
     * longer startAlert checks that response for null and error before going on.
     */
    private static SimpleResponse doPost(final Context context, final int type,
                                         final Long userId, final Double temperature, final Double minTemp,
                                  final double latitude, final double longitude,
                                  final String message, final Boolean selfAccident,
                                  final String uid) {
        MyServerInterface msi = new MyServerInterface(context);
        SimpleResponse ret = Requester.doAccidentPost(msi, type,
                userId, latitude, longitude,
                message);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster doPost" );

        return ret;
    }

    /**
     * Packs one summary reading plus one entry per heartbeat interval into a single
     * SensorsPostRequest started by Requester.initEmptySensorRequest, then posts it with
     * doPostDatas and returns the AvatarResponse.
     */
    public static AvatarResponse customSend(final Context context, final double temp, final int intert, final Location geo, final double stepsCounter,
                                   HashMap<Long, Integer> bpm, boolean micStatus, double accellerometro) {
        MyServerInterface msi = new MyServerInterface(context);
        SensorsPostRequest spr = Requester.initEmptySensorRequest(msi);
        // Sensors are added to the list obtained from spr, and spr itself is what gets posted
        // below.
        List<Sensor> sensorsList = spr.getSensors();
        Sensor userPreInputSensor = new Sensor();
        userPreInputSensor.setTimestamp((new Date()).getTime());
        userPreInputSensor.setTemperature(temp);
        userPreInputSensor.setLocation(geo);
        userPreInputSensor.setPulse(intert);
        // Math.round gives a long that is then cast to int, so 1234.6 steps becomes 1235 and
        // 1234.4 becomes 1234.
        userPreInputSensor.setSteps((int) Math.round(stepsCounter)); //step counter
        userPreInputSensor.setSpeakerphone(micStatus);
        userPreInputSensor.setAccAvg(accellerometro);
        // With a null map only the summary sensor is sent.
        if (bpm != null) {
            // Each key becomes the sensor's timestamp and its value the interval set with
            // setIntertempo; HashMap iteration is unordered, so these entries are not added in
            // time order.
            for (Long bpmcycle : bpm.keySet()) {
                Sensor bpmSensor = new Sensor();
                bpmSensor.setTimestamp(bpmcycle);
                bpmSensor.setIntertempo(bpm.get(bpmcycle));
                sensorsList.add(bpmSensor);
            }
        }
        // Added after the loop, so the summary sensor is always the last element of the list.
        sensorsList.add(userPreInputSensor);
        AvatarResponse ar = Requester.doPostDatas(msi, spr);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster customSend" );
        return ar;
    }

    /**
     * Unlike the nine-argument doAccidentPost, which goes through doPost with code 2, this
     * overload calls Requester directly with code 1.
     */
    public static SimpleResponse doAccidentPost(final Context context,
                                                final long userId, final Double latitude, final Double longitude,
                                                final String message) {
        MyServerInterface msi = new MyServerInterface(context);
        SimpleResponse ret = Requester.doAccidentPost(msi, 1,
                userId, latitude, longitude,
                message);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster doAccidentPost" );
        return ret;
    }

    /**
     * Checks the login state with the single-argument MyServerInterface, so no pin or token is set
     * in this method.
     */
    public static SimpleResponse isLogged(final Context context) {
        MyServerInterface msi = new MyServerInterface(context);
        return Requester.doCheck(msi);
    }

    public static SimpleResponse isLogged(final Context context, final String
            sessionToken, final String pin) {
        MyServerInterface msi = new MyServerInterface(context, pin);
        // The token has to be stored before doCheck, so that the check runs against the token the
        // caller passed in.
        msi.storeSessionToken(sessionToken);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster isLogged" );
        return Requester.doCheck(msi);
    }

    /**
     * The pin selects the server interface used for the login request; the LoginResponse is
     * returned as Requester gives it.
     */
    public static LoginResponse verifyLogin(final Context context, final String
            username, final String password, final String pin) {
        LoginResponse lr = Requester.doLoginRequest(new
                MyServerInterface(context, pin), username, password);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster verifyLogint" );
        return lr;
    }

    /**
     * Asks the server whether the code is still available, using the single-argument server
     * interface.
     */
    public static SimpleResponse verifyCode(final Context context, final String
            code) {
        SimpleResponse sr = Requester.checkCodeAvailability(new
                MyServerInterface(context), code);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster verifyCode" );
        return sr;
    }

    /**
     * The pin is used twice, to build the server interface and again as a registration field; the
     * final argument to doRegisterUser is always -1 from this method.
     */
    public static LoginResponse registerUser(final Context context, final String username, final String password,
                                            final String name, final String surname,
                                            final long birthDate, final String email, final String phone,
                                    final String taxId, final String address, final boolean major,
                                   final String meta, final String district, final String postcode, final String country, final String
                                           iso,
                                             Map<String, Addres> addresses,
                                             final String lang, final List<String> partners, final int weight, final int height, final String pin,
                                             boolean stats, boolean ignored, boolean newpin, String prevention_category,
                                             boolean avatar, String citizenship, String id_card, String emergency_contact, int tid, int pid0) {
        LoginResponse lr = Requester.doRegisterUser(new MyServerInterface
                (context, pin), username, password, name, surname, birthDate,
                email, phone, taxId, address, major, meta, district,
                postcode, country, iso, addresses, lang, partners, weight,
                height, pin, stats, ignored, newpin, prevention_category, avatar, citizenship, id_card, emergency_contact, tid, pid0, -1);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster registerUser" );
        return lr;
    }

    public static SimpleResponse checkUsername(final Context context, final String
            username) {
        MyServerInterface msi = new MyServerInterface(context);
        return Requester.checkUsernameAvailability(msi, username);
    }

    /**
     * The pin comes before the username here, and both are Strings, so swapping the two arguments
     * still compiles and queries the wrong value.
     */
    public static SimpleResponse checkUsername(final Context context, final String
            pin, final String username) {
        MyServerInterface msi = new MyServerInterface(context, pin);
        return Requester.checkUsernameAvailability(msi, username);
    }

    public static boolean saveDatas(final Context context, final String
            token, final String username, final String name, final String
            lastName, final String em, final long b, final String tel, final String
            cf, final String add, final String met, final boolean
            maggiorenne, final String distr, final String zip, final String
            countr, final Map<String, Addres> addr,
                                    final List<String> list, final int height, final int weight, final boolean
                                            isFemale,
                                    final boolean ignored, final boolean newpin, final boolean stats,
                                    final String prevention_category, final String blood, final String citizenship, int tid, int pid0) {

        MyServerInterface msi = new MyServerInterface(context);
        SimpleResponse sr = Requester.doSaveDatas(msi, username, name,
                lastName, em, b, tel, cf, add, met, maggiorenne, distr, zip,
                countr, addr, list, height, weight, isFemale, ignored,
                newpin, stats, prevention_category, blood, citizenship, tid, pid0, -1);

        Log.e("HTTPPosterCTRL", "sono in HTTPPoster saveDatas" );
        // Reduces the response to success: true only when it is non-null and not flagged as an
        // error.
        return !(sr == null || sr.isError());
    }

        public static boolean postPCode(final Context context, final String code, final String
            username, final String pin) {
        MyServerInterface msi = new MyServerInterface(context, pin);
        SimpleResponse sr = Requester.doUpdateCode(msi, code);
        // Same success rule as saveDatas: a null response counts as failure.
        return !(sr == null || sr.isError());
    }

    /**
     * Fetches the whole user record with a null user id and keeps only the red zone, falling back
     * to 999 when the response or its UserData is missing; calling this and getWhiteZone
     * separately costs two requests, while getWhiteRedZones uses one.
     */
    public static int getRedZone(final Context context) {
        GetUserDataResponse responch = getDatas(context, null);
        int red = 999;
        if (responch != null) {
            UserData ud = responch.getUserData();
            if (ud != null)
                red = ud.getRedzone();

        }
        return red;
    }

    /**
     * Same lookup as getRedZone, but for the white zone, with a fallback of 50.
     */
    public static int getWhiteZone(final Context context) {
        GetUserDataResponse responch = getDatas(context, null);
        int white = 50;
        if (responch != null) {
            UserData ud = responch.getUserData();
            if (ud != null) {
                white = ud.getWhitezone();
            }
        }
        return white;
    }

    /**
     * Index 0 holds the white zone and index 1 the red zone; both keep their defaults together
     * unless UserData comes back.
     */
    public static Integer[] getWhiteRedZones(final Context context) {
        // valori di default: bianca 50, rossa 999
        Integer[] ret = new Integer[]{50, 999};
        GetUserDataResponse responch = getDatas(context, null);
        if (responch != null) {
            UserData ud = responch.getUserData();
            if (ud != null) {
                ret[0] = ud.getWhitezone();
                ret[1] = ud.getRedzone();
            }
        }
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster getWhiteRedZone" );
        return ret;
    }

    /**
     * Differs from the two-argument overload only in building the server interface with the given
     * pin.
     */
    public static GetUserDataResponse getDatas(final Context context, String userId, final String pin) {
        MyServerInterface msi = new MyServerInterface(context, pin);
        GetUserDataResponse responch = Requester.doGetDatas(msi, userId);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster getDatas with 3 param" );
        return responch;
    }

    public static GetUserDataResponse getDatas(final Context context, String userId) {
        MyServerInterface msi = new MyServerInterface(context);
        GetUserDataResponse responch = Requester.doGetDatas(msi, userId);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster getDatas with 2 param" );
        return responch;
    }

    /**
     * Logs out on the server, then clears local data and resets the HomeActivity state whatever
     * the server answered; only the returned boolean reflects the logout result.
     */
    public static boolean logoutUser(final Context context) {
        MyServerInterface msi = new MyServerInterface(context);
        SimpleResponse sr = Requester.doLogoutUser(msi);

        //AL LOGOUT RESETTO TUTTO
        Intent timeTableEmptyIntent = new Intent(context, IntentServiceDB.class);
        // IntentServiceDB receives the work through this "action" extra, and "empty" is the value
        // sent here to request the reset.
        timeTableEmptyIntent.putExtra("action", "empty");
        IntentServiceDB.enqueueWork(context, timeTableEmptyIntent);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster logoutUser" );
        //azzero var globali
        HomeActivity.proxyValue = -1;
        HomeActivity.timeProxy = -9999999999999L;
        HomeActivity.counterDelta = 0;
        HomeActivity.slideOK = false;
        HomeActivity.timeSwitch = 120;
        HomeActivity.mediaProxy = 0;
        HomeActivity.countNmedia = 0;
        HomeActivity.statoAllarme = false;
        HomeActivity.timerResetNeg = 0L;
        HomeActivity.panicNoStop = false;
        HomeActivity.imPanic = false;
        HomeActivity.fixProxy = 0;
        HomeActivity.countNeg = 0;

        return !(sr == null || sr.isError());
    }

    /**
     * Sends ROUTE_START with the current time and no positions, then resets the HomeActivity state
     * after the request whether or not it succeeded, and returns the response.
     */
    public static SimpleResponse startPerc(final Context context, String token) {
        MyServerInterface msi = new MyServerInterface(context);
        SimpleResponse sr = Requester.doRouteManagementRequest(msi,
                RouteManageRequest.ROUTE_START, token, (new Date()).getTime(),
                null);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster startPerc" );
        //azzero var globali
        HomeActivity.proxyValue = -1;
        HomeActivity.timeProxy = -9999999999999L;
        HomeActivity.counterDelta = 0;
        HomeActivity.slideOK = false;
        HomeActivity.timeSwitch = 120;
        HomeActivity.mediaProxy = 0;
        HomeActivity.countNmedia = 0;
        HomeActivity.statoAllarme = false;
        HomeActivity.timerResetNeg = 0L;
        HomeActivity.panicNoStop = false;
        HomeActivity.imPanic = false;
        HomeActivity.fixProxy = 0;
        HomeActivity.countNeg = 0;

        return sr;
    }

    /**
     * Sends ROUTE_STOP with the current time and the collected positions; the response is
     * discarded, so callers cannot tell whether the stop reached the server, and the state is
     * reset in every case.
     */
    public static void stopPerc(final Context context, String token, List<Map<String, String>>
            pos) {
        MyServerInterface msi = new MyServerInterface(context);
        Requester.doRouteManagementRequest(msi, RouteManageRequest.ROUTE_STOP,
                token, (new Date()).getTime(), pos);
        //azzero var globali
        HomeActivity.proxyValue = -1;
        HomeActivity.timeProxy = -9999999999999L;
        HomeActivity.counterDelta = 0;
        HomeActivity.slideOK = false;
        HomeActivity.timeSwitch = 120;
        HomeActivity.mediaProxy = 0;
        HomeActivity.countNmedia = 0;
        HomeActivity.statoAllarme = false;
        HomeActivity.timerResetNeg = 0L;
        HomeActivity.panicNoStop = false;
        HomeActivity.imPanic = false;
        HomeActivity.fixProxy = 0;
        HomeActivity.countNeg = 0;
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster stopPerc" );
    }



    /**
     * Synchronized on the class, so overlapping calls, including the one made by the longer
     * startAlert, run one at a time; the other methods here take no lock and can run alongside it.
     * The step value is rounded the same way as in customSend.
     */
    public static synchronized AvatarResponse postDatasBracc(final Context context, final
    double temp, final int bpm, final double lat, final double lon, final double step, HashMap<Long, Integer> hashBpm, boolean isMicUsed, double avgStd) {
        MyServerInterface msi = new MyServerInterface(context);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster postDatasBracc" );
        return Requester.doPostDatas(msi, (new Date()).getTime(), lat, lon, temp, (int) Math.round(step), bpm, hashBpm, isMicUsed, avgStd);
    }

    /**
     * slideOK and counterDelta are always cleared, but the panic fields are reset only while
     * imPanic is set; the alert is then closed with code 0 and the current time.
     */
    public static SimpleResponse stopAlert(final Context context) {
        final MyServerInterface mSi = new MyServerInterface(context);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster stopAlert" );
        HomeActivity.slideOK = false;
        HomeActivity.counterDelta = 0;
        if (HomeActivity.imPanic) {
            HomeActivity.proxyValue = -1;
            HomeActivity.imPanic = false;
            HomeActivity.panicNoStop = false;
        }
        return Requester.doAccidentPost(mSi, 0, (new Date()).getTime());
    }

    /**
     * Applies the same state reset as stopAlert, before anything is sent, so the local state is
     * cleared even if the code 3 request fails.
     */
    public static SimpleResponse askForHelp(final Context context) {
        HomeActivity.slideOK = false;
        HomeActivity.counterDelta = 0;
        if (HomeActivity.imPanic) {
            //resetto l'allerta a -1
            HomeActivity.proxyValue = -1;
            HomeActivity.imPanic = false;
            HomeActivity.panicNoStop = false;
        }
        final MyServerInterface mSi = new MyServerInterface(context);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster askForHelp" );
        return Requester.doAccidentPost(mSi, 3, (new java.util.Date()).getTime());
    }

    /**
     * Posts an alert through doPost with code 1, zero temperature values and the self-accident
     * flag set; the response is not returned.
     */
    public static void startAlert(final Context context, Long userId, final String
            sender, double lat, double lon) {
        doPost(context, 1, userId, 0.0, 0.0, lat, lon, sender, true, "");
    }

    /**
     * Each call builds its own server interface and returns the server's answer to the deletion as
     * is.
     */
    public static SimpleResponse deleteAccount(final Context context) {
        final MyServerInterface mSi = new MyServerInterface(context);
        Log.e("HTTPPosterCTRL", "sono in HTTPPoster deleteAccount" );
        return Requester.doDeleteAccount(mSi);
    }

    /**
     * Posts the alert first, then the sensor readings only if that alert succeeded; firstSw goes
     * into the step position of postDatasBracc and is rounded there.
     */
    public static void startAlert(final Context context, Long userId, final String
            sender, final double temp, final int bpm,
                                  final double accidentLat, final double accidentLon,
                                  final float firstSw, final float secondSw, HashMap<Long, Integer> hashBpm, boolean isMicUsed, double avgStd) {
        Log.w("LBConnection", "----> posting alert of sensor" + sender);
        //mando avviso alert
        Log.w("LBRacc", "posting alert");
        SimpleResponse sr = doPost(context, 1, userId, 0.0, 0.0, accidentLat,
                accidentLon, sender, true, "");
        // A null or error response stops here, so no readings are sent for an alert the server did
        // not accept.
        if (sr != null && !sr.isError()) {
            Log.w("LBRacc", "successfully poster alert ");

            postDatasBracc(context, temp, bpm, accidentLat, accidentLon, firstSw, hashBpm, isMicUsed, avgStd);
        }

    }

    /**
     * Stores a device identifier under "UID". Without READ_PHONE_STATE it returns at once and
     * leaves any earlier value in place; otherwise it prefers the telephony device id and falls
     * back to ANDROID_ID when that is null.
     */
    public static void init(final Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context
                        .TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        String imei = telephonyManager.getDeviceId();
        String uid = (null != imei) ? imei : Settings.Secure.getString
                (context.getContentResolver(),
                        Settings.Secure
                                .ANDROID_ID);
        SharedPreferences sharedPref =
                context.getSharedPreferences("lightbringer2Prefs",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UID", uid);
        // apply writes the preference asynchronously, unlike commit, which blocks until the write
        // is done.
        editor.apply();
    }

    /**
     * The result of the reset request is discarded, so the caller gets no indication of success or
     * failure.
     */
    public static void doPasswordResetRequest(final Context context, final
    String userName) {
        MyServerInterface msi = new MyServerInterface(context);
        Requester.doPasswordResetRequest(msi, userName);
    }
}
