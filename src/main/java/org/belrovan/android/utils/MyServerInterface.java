/*
 * Adapts the communication wrapper's platform needs to Android: device identity comes from the
 * telephony service or the secure Android id, strings are kept in one private shared-preferences
 * file, Base64 uses android.util.Base64, and requests are JSON POSTs over HTTPS. The wrapper calls
 * these methods, and network results flow back through the given Wrapper.ActionSelector. It
 * receives setResponse on a 200 answer, ignore() for timeout, connectivity and TLS failures, or
 * cancel() for other I/O errors. getServerUrl also writes the chosen environment name into
 * Constants.PIN as a side effect.
 */
package org.belrovan.android.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.comunicationlibrary.response.LBResponseError;
import org.belrovan.comunicationwrapper.LoggerInterface;
import org.belrovan.comunicationwrapper.Wrapper;
import org.belrovan.comunicationwrapper.WrapperInterface;

/**
 * Bridges the communication wrapper to Android. Preferences, the device id, Base64 and HTTPS
 * transport all go through the given Context. Every stored value shares the "belrovan2Prefs"
 * file.
 */
public class MyServerInterface implements WrapperInterface {

    private final Context context;
    /**
     * Environment name used as the host prefix in getServerUrl; an empty string means it is read
     * from the stored "ambient" preference instead.
     */
    private String ambient;
    private String password;

    /**
     * Leaves ambient empty, so the server host is taken from preferences on each getServerUrl
     * call.
     */
    public MyServerInterface(Context context) {
        this.context = context;
        this.ambient = "";
    }

    public MyServerInterface(Context context, String ambient) {
        this.context = context;
        this.ambient = ambient;
    }

    @Override
    public String getDeviceUID() {
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Prefers the telephony device id when READ_PHONE_STATE is granted and that id is
        // non-null, and otherwise falls back to the secure Android id, so a value is returned even
        // without the permission.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            if (telephonyManager.getDeviceId() != null) {
                return telephonyManager.getDeviceId();
            } else {
                return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
    }

    @Override
    public void storeSessionToken(String s) {
        // Writes through apply(), which updates the in-memory preferences at once and disk later;
        // a null token removes the "TOKEN" key, so getSessionToken then returns an empty string.
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Log.w("LBConnection", "stored token, is it null? " + (s == null));
        editor.putString("TOKEN", s);
        editor.apply();
        Log.i("INFO ", " BABUABa");
    }

    @Override
    public String getSessionToken() {
        SharedPreferences sharedPreferences = this.context.getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        Log.w("LBConnection", "called token, is it set? " + sharedPreferences.contains("TOKEN"));
        // Returns an empty string, not null, when no token has been stored.
        return sharedPreferences.getString("TOKEN", "");
    }

    @Override
    public String base64Encode(byte[] bytes) {
        // NO_WRAP yields a single line with no inserted line breaks, which suits a single JSON
        // string; base64Decode uses DEFAULT, which accepts both wrapped and unwrapped input.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    public byte[] base64Decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    @Override
    public void storeValue(String key, String value) {
        // Shares the file used for the token and by init, so storing under "TOKEN", "UID" or
        // "ambient" overwrites those values.
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        Log.e("LBError", "storevalue "+key +", "+value);
        editor.apply();
    }

    @Override
    public String getStoredValue(String s) {
        SharedPreferences sharedPreferences = this.context.getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        Log.e("LBError", "getstoredvalue "+s +", "+sharedPreferences.getString(s,""));
        // A missing key yields an empty string rather than null.
        return sharedPreferences.getString(s,"");
    }

    @Override
    public String getServerUrl() {
        if(this.ambient.equals("")) {
            SharedPreferences sharedPreferences = this.context.getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
            String storedAmbient = sharedPreferences.getString("ambient", "");
            if (storedAmbient.equals("")) {
                storedAmbient = "ver";
            }
            // Constants.PIN is overwritten on every call with the environment chosen here.
            Constants.PIN = storedAmbient;
            return "https://" + storedAmbient + ".backend.example";
        } else {
            Constants.PIN=this.ambient;
            return "https://"+this.ambient+".backend.example";
        }
    }

    @Override
    public void makeHTTPRequestAndGetResponseBody(String s, String s1, String s2, Wrapper.ActionSelector actionSelector) {
        HttpsURLConnection urlConnection = null;
        InputStream inputStream = null;

        try{
            // s is the full request URL and s2 the JSON body; the cast to HttpsURLConnection
            // throws ClassCastException for a non-https URL, which none of the catches below
            // handle.
            URL url = new URL(s);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Asks the server to close the connection after the reply instead of keeping it alive
            // for reuse.
            urlConnection.setRequestProperty("Connection", "Close");
            // 20000 ms is a 20-second read timeout; exceeding it raises SocketTimeoutException,
            // which leads to ignore().
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(Constants.TIMEOUT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // The writer is flushed and closed before getInputStream, so the whole body is sent
            // before the reply is read.
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            wr.write(s2);
            wr.flush();
            wr.close();
            // For a status of 400 or above getInputStream throws IOException, which lands in the
            // last catch and cancels the action, so the reading below runs only for lower
            // statuses.
            inputStream = urlConnection.getInputStream();

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            // Get the status from the response header
            int responseCode = urlConnection.getResponseCode();
            //get the response message back
            String webResponse = "";

            String line;
            // Lines are joined with no separator, so newlines in the response body are dropped.
            while ((line = bufferedReader.readLine()) != null) {
                webResponse += line;
            }

            bufferedReader.close();

            Log.i("LBConnection","Responsecode : "+responseCode);

            // Only exactly 200 delivers the body; any other status that reaches here, such as 204,
            // triggers no callback on actionSelector at all.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                Log.i("LBConnection","Response: "+webResponse);
                actionSelector.setResponse(webResponse);
            }
        } catch (SocketTimeoutException t) {
            Log.i("LBHttp", " ");
            Log.i("LBHttp", "------------->CAUGHT EXCEPTION SOCKETTIMEOUT");
            Log.i("LBHttp", " ");
            Log.i("LBConnection", "------------->CAUGHT EXCEPTION SOCKETTIMEOUT");
            // A timeout is reported with ignore(), as are the connectivity and TLS failures below,
            // rather than cancel().
            actionSelector.ignore();
        } catch (UnknownHostException t) {
            Log.i("LBHttp", " ");
            Log.i("LBHttp", "------------->CAUGHT EXCEPTION UNKNOWNHOSTEXCEPTION");
            Log.i("LBHttp", " ");
            Logger.getLogger(HTTPPoster.class.getName()).log(Level.WARNING, null, t);
            // Besides ignoring the action, an unknown host resets static state on HomeActivity:
            // slideOK and counterDelta always, and the three panic fields only while imPanic is
            // set.
            HomeActivity.slideOK=false;
            HomeActivity.counterDelta=0;
            if(HomeActivity.imPanic){
                HomeActivity.proxyValue=-1;
                HomeActivity.imPanic=false;
                HomeActivity.panicNoStop=false;
            }
            actionSelector.ignore();
        } catch(SSLHandshakeException t){
            // The two SSL subclasses must be caught before SSLException, and every specific
            // exception here before IOException, or the later catch would make them unreachable
            // and fail to compile.
            Log.i("LBHttp", " ");
            Log.i("LBHttp", "------------->CAUGHT EXCEPTION SSLHANDSHAKEEXCEPTION");
            Log.i("LBHttp", " ");
            actionSelector.ignore();
        } catch(SSLPeerUnverifiedException t){
            Log.i("LBHttp", " ");
            Log.e("LBHttp", "------------->CAUGHT EXCEPTION sslpeerunverifiedException");
            Log.i("LBHttp", " ");
            actionSelector.ignore();
        } catch (SSLException t) {
            Log.i("LBHttp", " ");
            Log.e("LBHttp", "------------->CAUGHT EXCEPTION SSLException");
            Log.i("LBHttp", " ");
            actionSelector.ignore();
        } catch (ConnectException t) {
            Log.i("LBHttp", " ");
            Log.i("LBHttp", "------------->CAUGHT EXCEPTION CONNECTIONEXCEPTION");
            Log.i("LBHttp", " dd");
            actionSelector.ignore();
        } catch (UnsupportedEncodingException t) {
            // Encoding and other I/O failures, including error statuses raised by getInputStream,
            // call cancel() instead of ignore().
            Logger.getLogger(HTTPPoster.class.getName()).log(Level.WARNING, null, t);
            actionSelector.cancel();
        } catch (IOException t) {
            Logger.getLogger(HTTPPoster.class.getName()).log(Level.WARNING, null, t);
            Log.e("LBError", "ioexception in httposter "+t.getMessage());
            actionSelector.cancel();
        } finally {
            // Runs on every path, releasing the connection even when an exception skipped the
            // reader close; the stream close has its own catch so a failure there does not escape
            // the method.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean errorHandler(LBResponseError lbResponseError) {
        // Logs any non-null error under two tags and returns true in every case, null included,
        // since the switch has only a default branch.
        if(lbResponseError!=null) {
            switch (lbResponseError.getValue()) {
                default:
                    Log.e("LBError",lbResponseError.getErrorAsString());
                    Log.e("LBConnection",lbResponseError.getErrorAsString());
                    break;
            }
        }
        return true;
    }

    @Override
    public LoggerInterface getLoggerInterface() {
        // A new logger object is built on each call; warnings, info and debug go to Logcat under
        // the "LBConnection" tag.
        return new LoggerInterface() {
            @Override
            public void logWarning(String s) {
                Log.w("LBConnection", s);
            }

            @Override
            public void logInfo(String s) {
                Log.i("LBConnection", s);
            }

            @Override
            public void logDebug(String s) {
                Log.d("LBConnection", s);
            }

            @Override
            public void logError(String s) {

            }
        };
    }
    /**
     * Makes the same identity choice as getDeviceUID in one condition, but saves the result under
     * "UID" in the shared preferences file instead of returning it, and needs only a Context, not
     * an instance.
     */
    public static void init(Context context){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String uid;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED && telephonyManager.getDeviceId() != null) {
            uid = telephonyManager.getDeviceId();
        } else {
            uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("UID", uid);
        editor.apply();
    }
}
