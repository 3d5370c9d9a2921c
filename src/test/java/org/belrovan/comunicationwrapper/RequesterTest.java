/*
 * Tests Requester and Wrapper against RecordingInterface, which plays the app side. It logs each
 * page and JSON body sent and answers with a preset reply string or no answer at all. It also
 * keeps the session token and stored values, and collects every error passed to its handler. The
 * first test checks which keys each request carries and which it drops for empty values. The
 * second parses replies into response objects and their session status. The third checks that
 * error codes, broken JSON and missing answers reach both the handler and the returned response.
 */
package org.belrovan.comunicationwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.belrovan.comunicationlibrary.request.LBRequestFactory;
import org.belrovan.comunicationlibrary.request.RegisterRequest;
import org.belrovan.comunicationlibrary.response.AvatarResponse;
import org.belrovan.comunicationlibrary.response.GetUserDataResponse;
import org.belrovan.comunicationlibrary.response.LBResponseError;
import org.belrovan.comunicationlibrary.response.LoginResponse;
import org.json.JSONObject;
import org.junit.Test;

/** The server calls as the app makes them: Requester builds the request, Wrapper sends and parses. */
public class RequesterTest {

    /** Records what Wrapper sends and answers every call with the set reply (null: no answer). */
    static class RecordingInterface implements WrapperInterface {
        /**
         * Set to null to make the call use ignore() instead of setResponse, which Wrapper reports
         * as ERROR_IGNORE.
         */
        String reply = "{}";
        /**
         * Returned by errorHandler; the error test sets it to false.
         */
        boolean acceptErrors = true;
        /**
         * Sent as T; storeSessionToken overwrites it whenever a reply carries a new T.
         */
        String token = "tok1";
        final List<String> pages = new ArrayList<>();
        final List<String> bodies = new ArrayList<>();
        final List<LBResponseError> errors = new ArrayList<>();
        final Map<String, String> stored = new HashMap<>();

        /**
         * Parses the latest body sent; it throws if nothing has been sent yet, since get(-1)
         * fails.
         */
        JSONObject lastBody() throws Exception {
            return new JSONObject(bodies.get(bodies.size() - 1));
        }

        public LoggerInterface getLoggerInterface() {
            return new LoggerInterface() {
                public void logError(String msg) { }
                public void logWarning(String msg) { }
                public void logInfo(String msg) { }
                public void logDebug(String msg) { }
            };
        }

        /**
         * Page and body are recorded before answering, so a test can inspect what was sent even
         * when no reply is given.
         */
        public void makeHTTPRequestAndGetResponseBody(String targetPage, String contentType, String body, Wrapper.ActionSelector actionSelector) {
            pages.add(targetPage);
            bodies.add(body);
            if (reply == null) {
                actionSelector.ignore();
            } else {
                actionSelector.setResponse(reply);
            }
        }

        public String getSessionToken() { return token; }
        public void storeSessionToken(String token) { this.token = token; }
        public String getDeviceUID() { return "dev-1"; }
        public String getServerUrl() { return "https://ver.backend.example"; }
        public String base64Encode(byte[] array) { return Base64.getEncoder().encodeToString(array); }
        public byte[] base64Decode(String array) { return Base64.getDecoder().decode(array); }
        public boolean errorHandler(LBResponseError error) { errors.add(error); return acceptErrors; }
        public void storeValue(String key, String value) { stored.put(key, value); }
        public String getStoredValue(String key) { return stored.get(key); }
    }

    /**
     * Collects the top-level key names so tests can compare the exact set of fields a request
     * carried.
     */
    private static HashSet<String> keys(JSONObject jso) {
        HashSet<String> keys = new HashSet<>();
        jso.keys().forEachRemaining(keys::add);
        return keys;
    }

    @Test
    public void requestsCarryTokenDeviceAndTheirKeysAndLeaveOutEmptyValues() throws Exception {
        RecordingInterface wi = new RecordingInterface();

        Requester.doLoginRequest(wi, "anna", "secret");
        // The page is the server URL followed by the MobileApp/login path.
        assertEquals("https://ver.backend.example/MobileApp/login", wi.pages.get(0));
        JSONObject login = wi.lastBody();
        // Every request carries T (the token) and D (the device UID); login adds K, N, P and A.
        assertEquals(new HashSet<>(Arrays.asList("T", "D", "K", "N", "P", "A")), keys(login));
        assertEquals("tok1", login.getString("T"));
        assertEquals("dev-1", login.getString("D"));
        assertFalse(login.getBoolean("K"));
        assertEquals("anna", login.getString("N"));
        assertEquals("secret", login.getString("P"));
        assertEquals(0, login.getInt("A"));

        // A reply without "T" keeps the request's token.
        Requester.doLogoutUser(wi);
        // Logout carries only T, D and A, with A set to 1 where login sent 0.
        assertEquals(new HashSet<>(Arrays.asList("T", "D", "A")), keys(wi.lastBody()));
        assertEquals(1, wi.lastBody().getInt("A"));

        Requester.doAccidentPost(wi, 1, 1234L, 45.5, 9.25, "acc");
        JSONObject alarm = wi.lastBody();
        assertEquals(1, alarm.getInt("O"));
        assertEquals(1234L, alarm.getLong("Z"));
        assertEquals(45.5, alarm.getDouble("LA"), 0);
        assertEquals(9.25, alarm.getDouble("LO"), 0);
        assertEquals("acc", alarm.getString("S"));
        // With latitude 91.0 both LA and LO are dropped, and the null S is left out, leaving only
        // T, D, O and Z.
        Requester.doAccidentPost(wi, 0, 99L, 91.0, 9.25, null);
        assertEquals(new HashSet<>(Arrays.asList("T", "D", "O", "Z")), keys(wi.lastBody()));

        Requester.checkCodeAvailability(wi, "ABC");
        assertEquals(new HashSet<>(Arrays.asList("T", "D", "K", "C")), keys(wi.lastBody()));
        RegisterRequest register = LBRequestFactory.getNewRegisterRequest("tok1", "dev-1");
        register.setCode("ABC");
        register.setUsername("anna");
        register.setPassword("secret");
        register.setPin("edi");
        register.getUserData().setName("Anna");
        // Registration goes through Wrapper directly; its user data is sent as the nested object
        // U, here holding N.
        new Wrapper(wi).doRegisterRequest(register);
        JSONObject registration = wi.lastBody();
        assertEquals(new HashSet<>(Arrays.asList("T", "D", "C", "N", "P", "I", "U")), keys(registration));
        assertEquals("Anna", registration.getJSONObject("U").getString("N"));

        // A null password leaves P out; a given one is sent as P.
        Requester.doGetDatas(wi, null);
        assertEquals(new HashSet<>(Arrays.asList("T", "D")), keys(wi.lastBody()));
        Requester.doGetDatas(wi, "secret");
        assertEquals("secret", wi.lastBody().getString("P"));

        // The single sample is sent as a one-element array L, and the 5000 passed first is sent as
        // B.
        Requester.doPostDatas(wi, 5000L, 45.5, 9.25, 36.6, 100, 72, null, false, -1);
        JSONObject sensors = wi.lastBody();
        assertEquals(5000L, sensors.getLong("B"));
        assertEquals(1, sensors.getJSONArray("L").length());
        // Every reply so far was "{}", which has no T, so the token stays tok1.
        assertEquals("tok1", wi.token);
    }

    @Test
    public void repliesAreParsedWithTheirSessionStatus() {
        RecordingInterface wi = new RecordingInterface();

        // The T in this reply replaces the stored token; S is parsed into the session status,
        // where S 1 reads as route running and V as the version string.
        wi.reply = "{\"T\":\"tok2\",\"S\":{\"S\":1,\"V\":\"1.4\"},\"U\":\"anna\",\"I\":\"42\",\"W\":70.5,\"H\":180,\"C\":\"+39@0612345\"}";
        LoginResponse login = Requester.doLoginRequest(wi, "anna", "secret");
        assertEquals("anna", login.getUsername());
        assertEquals("42", login.getId());
        assertEquals(70.5, login.getWeight(), 0);
        assertEquals("+39@0612345", login.getCentral());
        assertTrue(login.getSessionStatus().isRouteRunning());
        assertEquals("1.4", login.getSessionStatus().getDreamweaverVersion());
        assertEquals("tok2", wi.token);

        // Q is saved through storeValue under userDataToken, and an S object without a route
        // status reads as stopped.
        wi.reply = "{\"U\":{\"N\":\"Anna\",\"X\":120},\"Q\":\"save1\",\"S\":{}}";
        GetUserDataResponse data = Requester.doGetDatas(wi, "secret");
        assertEquals("Anna", data.getUserData().getName());
        assertEquals(120, data.getUserData().getRedzone());
        assertEquals("save1", wi.stored.get("userDataToken"));
        assertTrue(data.getSessionStatus().isRouteStopped());

        // Route status 2 reads as an alert, and none of these three replies reaches the error
        // handler.
        wi.reply = "{\"A\":3,\"G\":7.5,\"S\":{\"S\":2}}";
        AvatarResponse avatar = Requester.doAvatar(wi);
        assertEquals(3, avatar.getSleepTimes());
        assertEquals(7.5, avatar.getSleepHours(), 0);
        assertTrue(avatar.getSessionStatus().isRouteAlert());
        assertTrue(wi.errors.isEmpty());
    }

    @Test
    public void errorsReachTheErrorHandlerAndTheResponse() {
        RecordingInterface wi = new RecordingInterface();
        // With the handler answering false, a failed Requester login returns null instead of a
        // response.
        wi.acceptErrors = false;

        wi.reply = "{\"E\":7}";
        assertNull(Requester.doLoginRequest(wi, "anna", "secret"));
        assertEquals(LBResponseError.ACCOUNT_EXPIRED, wi.errors.get(wi.errors.size() - 1));

        Wrapper w = new Wrapper(wi);
        wi.reply = "{\"E\":1}";
        // Wrapper puts the mapped error into the response: E 1 maps to LOGIN_REQUIRED, as E 7 maps
        // to ACCOUNT_EXPIRED above.
        assertEquals(LBResponseError.LOGIN_REQUIRED, w.doCheckRequest(LBRequestFactory.getNewCheckRequest("tok1", "dev-1")).getError());
        wi.reply = "not json";
        // A reply that is not JSON gives RESPONSE_JSON_CONVERSION, and it stays broken for the two
        // calls below.
        assertEquals(LBResponseError.RESPONSE_JSON_CONVERSION, w.doCheckRequest(LBRequestFactory.getNewCheckRequest("tok1", "dev-1")).getError());
        // Login and avatar replies parse themselves, and report a broken reply alike.
        assertTrue(w.doLoginRequest(LBRequestFactory.getNewLoginRequest("tok1", "dev-1")).isError());
        assertTrue(w.doAvatarRequest(LBRequestFactory.getNewAvatarRequest("tok1", "dev-1")).isError());
        wi.reply = null;
        // With no answer at all, the call ends in ERROR_IGNORE.
        assertEquals(LBResponseError.ERROR_IGNORE, w.doCheckRequest(LBRequestFactory.getNewCheckRequest("tok1", "dev-1")).getError());
        // Every failure reaches the handler in order; the single failed Requester login accounts
        // for both ACCOUNT_EXPIRED entries.
        assertEquals(Arrays.asList(LBResponseError.ACCOUNT_EXPIRED, LBResponseError.ACCOUNT_EXPIRED, LBResponseError.LOGIN_REQUIRED,
                LBResponseError.RESPONSE_JSON_CONVERSION, LBResponseError.RESPONSE_JSON_CONVERSION, LBResponseError.RESPONSE_JSON_CONVERSION,
                LBResponseError.ERROR_IGNORE), wi.errors);
    }
}
