/*
 * Checks the outside services that the sign-in screens call, calling each one the way the app's
 * code does and reading the replies of the server that ServerRule runs. post rebuilds the callers'
 * form body, adds the device's ANDROID_ID and sends it as a JSON POST on a fresh Volley queue.
 * await then pumps the Robolectric main looper until a reply or an error lands in a shared
 * AtomicReference. The account tests register a user with HTTPPosterTest.register before any
 * check, because every later answer depends on that account existing. The geocoding test queues
 * FetchAddressIntentService, runs its work by hand and reads the result through a ResultReceiver
 * bound to the main looper.
 */
package org.belrovan.android.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.os.ResultReceiver;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.maps.model.AddressComponent;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.http.HTTPPosterTest;
import org.belrovan.android.utils.MyVolleySingleton;
import org.belrovan.comunicationlibrary.response.LBResponseError;
import org.belrovan.comunicationlibrary.response.LoginResponse;
import org.belrovan.stubs.server.ServerRule;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The outside services that registration and login call, as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own ServerRule
     * and starts with no accounts.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Volley answers on the main looper: idle it until the answer (or the error) has come. */
    private static Object await(AtomicReference<Object> answer) {
        // Gives up after 20 seconds of wall time and returns whatever is set, which is null if
        // nothing came.
        for (long end = System.currentTimeMillis() + 20000; answer.get() == null && System.currentTimeMillis() < end; ) {
            // Volley delivers both replies and errors by posting them to the main looper, so
            // nothing reaches the reference until that looper is idled. Thread.yield gives the
            // network threads a turn between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return answer.get();
    }

    /** A POST of the body that the callers build (the given keys and the device id) on a new queue, as they make it. */
    private JSONObject post(String url, String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // Pairs are read two at a time: ("username", "x", "password", "y") gives two entries. An
        // odd count throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last
        // value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Put last, so it overrides any deviceid the caller passed.
        params.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        AtomicReference<Object> answer = new AtomicReference<>();
        // The same reference takes the success and the error listener, so a VolleyError would make
        // the JSONObject cast below throw instead of returning.
        Volley.newRequestQueue(context).add(new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), answer::set, answer::set));
        return (JSONObject) await(answer);
    }

    @Test
    public void accountServiceLoginRefusesWrongPasswordAndUnpaidAccountThenOpensASession() throws Exception {
        HTTPPosterTest.register(context, "anna");
        // WelcomeFragment's standard login
        String login = "https://service.example/SerialManager/login";
        // optString gives "" for a missing status, so a reply without one also counts as a refusal
        // here.
        assertFalse(post(login, "username", "anna", "password", "wrong").optString("status").equals("ok"));
        LoginResponse expired = new LoginResponse();
        expired.fromJSON(post(login, "username", "anna", "password", "secret").getJSONObject("response"));
        assertEquals(LBResponseError.ACCOUNT_EXPIRED, expired.getError());

        // Changes server state between the two logins: the same credentials that gave
        // ACCOUNT_EXPIRED above now open a session.
        server.setPaid("anna");
        JSONObject paid = post(login, "username", "anna", "password", "secret");
        assertEquals("ok", paid.optString("status"));
        assertEquals("ver", paid.optString("env"));
        LoginResponse profile = new LoginResponse();
        profile.fromJSON(paid.getJSONObject("response"));
        assertFalse(profile.isError());
        assertEquals("anna", profile.getUsername());
        // The token and env that WelcomeFragment stores carry the session at the backend.
        String token = paid.getJSONObject("response").getString("T");
        // The token sits under key "T" of the response object; isLogged sends it with the env, and
        // NO_ERROR means the server knows the session.
        assertEquals(LBResponseError.NO_ERROR, HTTPPoster.isLogged(context, token, paid.optString("env")).getError());
    }

    @Test
    public void accountServiceChecksOfForgotPasswordAndRegistration() {
        HTTPPosterTest.register(context, "anna");
        // LoginFragment: "ok" from the test means no such user; else it asks for the recovery.
        assertEquals("ok", post("https://serials.example/serial-manager/test", "username", "nobody").optString("status"));
        // The semantics are inverted here: a registered name must not answer "ok".
        assertFalse(post("https://serials.example/serial-manager/test", "username", "anna").optString("status").equals("ok"));
        assertEquals("ok", post("https://serials.example/serial-manager/recover", "username", "anna").optString("status"));
        // Signin2Fragment: "ok" means the username is free.
        assertEquals("ok", post("https://ver.registration.example/SerialManager/test", "username", "bruno").optString("status"));
        assertFalse(post("https://ver.registration.example/SerialManager/test", "username", "anna").optString("status").equals("ok"));
        // Signin3Fragment: a minor's guardian.
        assertEquals("ok", post("https://verify.example/SerialManager/testminor", "username", "anna").optString("status"));
        // Signin7Fragment: the nation's env, empty where the service isn't offered.
        assertEquals("ver", post("https://api.example/SerialManager/nationtoenv", "nation", "IT").optString("env"));
        // optString cannot tell a missing env from an empty one; either counts as the service not
        // being offered.
        assertEquals("", post("https://api.example/SerialManager/nationtoenv", "nation", "FR").optString("env"));
    }

    @Test
    public void opensearchSuggestsTheTitlesThatStartWithTheText() throws Exception {
        // As Signin10Fragment, through the app's one queue.
        String wikiurl = "https://" + Locale.getDefault().getLanguage() + ".wikipedia.org/w/api.php?action=opensearch&search="
                + URLEncoder.encode("pea", "UTF-8") + "&limit=6&namespace=0&format=json";
        AtomicReference<Object> answer = new AtomicReference<>();
        // Goes through the app-wide singleton queue rather than a new one, as the screen does; a
        // StringRequest because the reply is a JSON array, not an object.
        MyVolleySingleton.getInstance(context).addToRequestQueue(new StringRequest(Request.Method.GET, wikiurl, answer::set, answer::set));
        // An opensearch reply is [query, titles, descriptions, links], so index 1 holds the
        // matching titles.
        JSONArray titles = new JSONArray((String) await(answer)).getJSONArray(1);
        assertEquals(1, titles.length());
        assertEquals("Peanut allergy", titles.getString(0));
    }

    @Test
    public void reverseGeocodingGivesTheNearestAddressComponents() {
        // One-element arrays let the anonymous receiver write results that the test reads
        // afterwards; -1 marks "no result delivered yet".
        final Bundle[] result = new Bundle[1];
        final int[] code = {-1};
        // As Signin7Fragment: a receiver on the main thread, the location, then enqueueWork.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                result[0] = resultData;
            }
        };
        Location location = new Location("gps");
        location.setLatitude(45.4655);
        location.setLongitude(9.1890);
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.putExtra("org.belrovan.android.RECEIVER", receiver);
        intent.putExtra("org.belrovan.android.LOCATION_DATA_EXTRA", location);
        FetchAddressIntentService.enqueueWork(context, intent);
        // Robolectric's job scheduler keeps the job without running it: run its work as the system would.
        Robolectric.buildService(FetchAddressIntentService.class).create().get().onHandleWork(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // The code is checked before the bundle is read, so a failure result fails here rather
        // than with a null bundle.
        assertEquals(0, code[0]);
        Map<String, String> names = new HashMap<>();
        for (AddressComponent component : (AddressComponent[]) result[0].getSerializable("org.belrovan.android.RESULT_DATA_KEY")) {
            // Each component is keyed by its first type only, and a later component with the same
            // first type overwrites an earlier one.
            names.put(component.types[0].toString(), component.shortName);
        }
        assertEquals("Piazza del Duomo", names.get("route"));
        assertEquals("Milano", names.get("locality"));
        assertEquals("MI", names.get("administrative_area_level_2"));
        assertEquals("IT", names.get("country"));
        assertEquals("20122", names.get("postal_code"));
    }
}
