/*
 * Runs the app's static HTTPPoster calls against the stub backend that ServerRule provides, and
 * checks both the returned responses and what the server recorded. Most tests first call loggedIn,
 * which registers "anna", marks the account paid through the rule and logs in. That login writes
 * the session token to the "lightbringer2Prefs" preferences, so calls that take only the context,
 * such as isLogged, startPerc or getWhiteRedZones, always run after it. Between calls the tests
 * change server-side state through the rule (paid, expired, stopped) to reach each response
 * branch.
 */
package org.belrovan.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrovan.android.utils.Constants;
import org.belrovan.comunicationlibrary.response.AvatarResponse;
import org.belrovan.comunicationlibrary.response.GetUserDataResponse;
import org.belrovan.comunicationlibrary.response.LBResponseError;
import org.belrovan.comunicationlibrary.response.LoginResponse;
import org.belrovan.comunicationlibrary.response.SimpleResponse;
import org.belrovan.comunicationlibrary.serializableObject.Addres;
import org.belrovan.comunicationlibrary.serializableObject.Location;
import org.belrovan.comunicationlibrary.serializableObject.SessionStatus;
import org.belrovan.comunicationlibrary.serializableObject.Sensor;
import org.belrovan.comunicationlibrary.serializableObject.UserData;
import org.belrovan.stubs.server.ServerRule;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The backend calls end to end, as the app makes them: HTTPPoster -> Requester -> Wrapper ->
 * MyServerInterface over HTTPS to the replacement server. The app runs these on AsyncTasks; here
 * they run on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class HTTPPosterTest {

    /**
     * JUnit builds a new test instance, and with it a new ServerRule, for each test method.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file name has to match the one the app writes, or the TOKEN check at the end of the
     * first test reads a different, empty file.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);

    /** Registration as Signin13Fragment sends it, at the backend of the nation's env "ver". */
    public static LoginResponse register(Context context, String username) {
        Addres home = new Addres();
        home.setLine1("Via Roma 1");
        home.setCity("Milano");
        Map<String, Addres> addresses = new HashMap<>();
        // The key "casa1" is the one the profile test looks up in getAddres() after loading the
        // data back.
        addresses.put("casa1", home);
        // The arguments are positional and several are read back later: the birth date
        // 631152000000L, height "165.0" and weight "58.5" (sent as strings, returned as doubles),
        // password "secret", env "ver" and the final 8000, which login returns as getCapSteps().
        return HTTPPoster.registerUser(context, "Anna", "Rossi", "+39@3331234567", "anna@example.org", 631152000000L,
                "", "", "", "", false, "F", "165.0", "58.5", username, "secret", addresses, "",
                Arrays.asList("+39@3330000001", "", ""), -1, -1, "ver", false, false, false, "", false, "", "it",
                Constants.activity_type.RUNNING.name(), 2, 8000);
    }

    /** A registered, paid account logged in as WelcomeFragment's business login does. */
    private LoginResponse loggedIn() {
        // The registration result is not checked here; the first test asserts it.
        register(context, "anna");
        server.setPaid("anna");
        // The last argument is the env, the same "ver" used at registration.
        return HTTPPoster.verifyLogin(context, "anna", "secret", "ver");
    }

    @Test
    public void registeredAccountIsRefusedAsExpiredUntilPaidThenLogsInWithItsProfile() {
        // An empty code must come back without an error.
        assertFalse(HTTPPoster.verifyCode(context, "").isError());
        LoginResponse registered = register(context, "anna");
        assertEquals(LBResponseError.NO_ERROR, registered.getError());
        // The registration answer already carries the operations centre's number for env "ver".
        assertEquals("+39@0200000001", registered.getCentral());

        // The password is correct here, so ACCOUNT_EXPIRED shows that payment is checked
        // separately from the credentials.
        assertEquals(LBResponseError.ACCOUNT_EXPIRED, HTTPPoster.verifyLogin(context, "anna", "secret", "ver").getError());

        server.setPaid("anna");
        LoginResponse login = HTTPPoster.verifyLogin(context, "anna", "secret", "ver");
        assertEquals(LBResponseError.NO_ERROR, login.getError());
        assertEquals("anna", login.getUsername());
        assertEquals("F", login.getGender());
        assertEquals(631152000000L, login.getBirthDate());
        // A delta of 0 requires exact equality, so the string "58.5" must come back as exactly
        // 58.5.
        assertEquals(58.5, login.getWeight(), 0);
        assertEquals(165.0, login.getHeight(), 0);
        assertEquals(8000, login.getCapSteps());
        assertEquals("1.1", login.getSessionStatus().getDreamweaverVersion());
        // Login stores its token under "TOKEN"; the later context-only calls rely on this stored
        // value.
        assertEquals(login.getToken(), prefs.getString("TOKEN", ""));
    }

    @Test
    public void checkPassesALiveTokenAndSendsAnEndedOneBackToLogin() {
        String token = loggedIn().getToken();
        // As HomeActivity.onResume: the stored token and ambient.
        assertEquals(LBResponseError.NO_ERROR, HTTPPoster.isLogged(context, prefs.getString("TOKEN", ""), prefs.getString("ambient", "")).getError());

        // logoutUser reports success as a boolean rather than as a response object.
        assertTrue(HTTPPoster.logoutUser(context));
        // The token was kept from before the logout, so LOGIN_REQUIRED shows the server ended the
        // session, not that the app forgot the token.
        assertEquals(LBResponseError.LOGIN_REQUIRED, HTTPPoster.isLogged(context, token, "").getError());
    }

    @Test
    public void userDataLoadsWithThePasswordSavesAndTheAccountIsDeleted() {
        loggedIn();
        // As ProfileFragment: the password re-check loads the data and earns the save token.
        UserData data = HTTPPoster.getDatas(context, "secret", "").getUserData();
        assertEquals("Anna", data.getName());
        assertEquals("Milano", data.getAddres().get("casa1").getCity());

        // Only the name ("Annamaria") and the weight ("60.0") change; the rest is copied from the
        // loaded data. The two ints 130 and 60 are the zone bounds.
        assertTrue(HTTPPoster.saveDatas(context, "secret", "Annamaria", data.getSurname(), data.getTelephone().get("main"),
                data.getEmail(), data.getBirthDate(), "", data.getAllergy().toString(), data.getPatology().toString(),
                data.getEmoType(), data.isBradich(), data.getGender(), data.getHeight(), "60.0", data.getAddres(),
                Arrays.asList("+39@3330000001", "", ""), 130, 60, data.isAcceptSurgicalInterventions(),
                data.isAcceptTransfusion(), data.isMinor(), data.isOrganDonor(), data.getDrugs().toString(), "it",
                data.getIndoorActivity(), data.getIndoorActivityWeeklyFreq(), data.getTargetSteps()));
        // The zones as DashBoardFragment and LBServiceSendServer read them, without a password.
        assertArrayEquals(new Integer[]{60, 130}, HTTPPoster.getWhiteRedZones(context));
        // Reloading with the password shows that the new name was stored.
        assertEquals("Annamaria", HTTPPoster.getDatas(context, "secret", "").getUserData().getName());

        // Once the account is deleted, login fails as an unknown username rather than as a wrong
        // password.
        assertFalse(HTTPPoster.deleteAccount(context).isError());
        assertEquals(LBResponseError.INVALID_USERNAME, HTTPPoster.verifyLogin(context, "anna", "secret", "ver").getError());
    }

    @Test
    public void routeStartsStopsWithItsStatisticsAndWontStartOnceExpired() throws Exception {
        loggedIn();
        // As DashBoardFragment: the band's serial.
        assertEquals(LBResponseError.NO_ERROR, HTTPPoster.startPerc(context, "DW-0001").getError());
        // The single-argument isLogged uses the stored session, and its status shows the route now
        // running.
        assertTrue(HTTPPoster.isLogged(context).getSessionStatus().isRouteRunning());

        // As SummaryIntentService: the session's statistics.
        Map<String, String> statistics = new HashMap<>();
        statistics.put("hrtmax", "150");
        statistics.put("durata", "90000");
        // The statistics go as a list of maps; each value is a string.
        HTTPPoster.stopPerc(context, "DW-0001", new ArrayList<>(Arrays.asList(statistics)));
        assertTrue(HTTPPoster.isLogged(context).getSessionStatus().isRouteStopped());
        // The server keeps the statistics as a JSON array; index 0 is the one map sent.
        JSONObject sent = server.routeStatistics("anna").getJSONObject(0);
        assertEquals("150", sent.getString("hrtmax"));
        assertEquals("90000", sent.getString("durata"));

        // The account expires while it is still logged in, and the next start is refused with
        // ACCOUNT_EXPIRED.
        server.setExpired("anna");
        assertEquals(LBResponseError.ACCOUNT_EXPIRED, HTTPPoster.startPerc(context, "DW-0001").getError());
    }

    @Test
    public void sensorUploadsReachTheServer() {
        loggedIn();
        // A route must be running for the uploads; the start's result is not checked here.
        HTTPPoster.startPerc(context, "DW-0001");
        // As LBServiceSendServer: with a location, then without one.
        HashMap<Long, Integer> intervals = new HashMap<>();
        intervals.put(1000L, 820);
        // In order: temperature 36.6, pulse 72, latitude and longitude, steps 120, the interval
        // map, a flag, and the acceleration average 0.3.
        AvatarResponse withLocation = HTTPPoster.postDatasBracc(context, 36.6, 72, 45.46, 9.19, 120, intervals, false, 0.3);
        assertFalse(withLocation.isError());
        assertTrue(withLocation.getSessionStatus().isRouteRunning());
        // This sends no location and no interval map.
        assertFalse(HTTPPoster.customSend(context, 36.8, 75, null, 130, null, false, 0.4).isError());

        List<Sensor> uploads = server.uploads("anna");
        // There are three records. The interval entry (1000L → 820) is stored as its own record
        // first, then the reading with its location, then the customSend reading without one.
        assertEquals(3, uploads.size());
        assertEquals(820, uploads.get(0).getIntertempo());
        Sensor reading = uploads.get(1);
        assertEquals(36.6, reading.getTemperature(), 0);
        assertEquals(72, reading.getPulse());
        assertEquals(120, reading.getSteps());
        assertEquals(new Location(45.46, 9.19), reading.getLocation());
        assertEquals(0.3, reading.getAccAvg(), 0);
        assertEquals(75, uploads.get(2).getPulse());
        assertNull(uploads.get(2).getLocation());
    }

    @Test
    public void accidentRaisedThenAnsweredByHelpAndByOk() {
        loggedIn();
        HTTPPoster.startPerc(context, "DW-0001");
        // LBServiceSendServer raises it, then keeps uploading.
        SimpleResponse raised = HTTPPoster.doAccidentPost(context, System.currentTimeMillis(), 45.46, 9.19, "acc");
        assertEquals(LBResponseError.NO_ERROR, raised.getError());
        // Raising the accident moves the route status straight to ALERT.
        assertEquals(SessionStatus.ROUTE_STATUS_ALERT, raised.getSessionStatus().getRouteStatus());
        // The next upload, with null intervals, reports that the alarm can be stopped and carries
        // a token.
        SessionStatus asked = HTTPPoster.postDatasBracc(context, 36.6, 72, 45.46, 9.19, 120, null, false, 0.3).getSessionStatus();
        assertTrue(asked.isRouteAlarmStoppable60());
        assertNotNull(asked.getTwilioToken());

        // SendAlertService answers from NeedHelpActivity: need help, then I'm OK.
        SimpleResponse help = HTTPPoster.askForHelp(context);
        assertEquals(LBResponseError.NO_ERROR, help.getError());
        // Asking for help moves the route to the help state, and stopAlert returns it to running.
        assertTrue(help.getSessionStatus().isRouteHelp());
        SimpleResponse ok = HTTPPoster.stopAlert(context);
        assertEquals(LBResponseError.NO_ERROR, ok.getError());
        assertTrue(ok.getSessionStatus().isRouteRunning());
    }

    @Test
    public void errorsReachTheBranchesOfTheCallers() {
        loggedIn();
        // WelcomeFragment's business login, ProfileFragment's password re-check, Signin13's registration
        assertEquals(LBResponseError.INVALID_PASSWORD, HTTPPoster.verifyLogin(context, "anna", "wrong", "ver").getError());
        assertEquals(LBResponseError.INVALID_USERNAME, HTTPPoster.verifyLogin(context, "nobody", "secret", "ver").getError());
        GetUserDataResponse wrong = HTTPPoster.getDatas(context, "wrong", "");
        assertEquals(LBResponseError.INVALID_PASSWORD, wrong.getError());
        // With a wrong password the response still holds a UserData object whose fields are null,
        // so getUserData() itself is not null.
        assertNull(wrong.getUserData().getName());
        // Registering the same username a second time is refused.
        assertEquals(LBResponseError.ACCOUNT_ALREADY_EXIST, register(context, "anna").getError());

        // With the server stopped, the call returns ERROR_IGNORE instead of throwing.
        server.stop();
        assertEquals(LBResponseError.ERROR_IGNORE, HTTPPoster.verifyLogin(context, "anna", "secret", "ver").getError());
    }
}
