package org.belrovan.comunicationwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.belrovan.comunicationlibrary.response.LBResponseError;
import org.belrovan.comunicationlibrary.response.LoginResponse;
import org.belrovan.stubs.server.ServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The setting end to end: https://ver.backend.example resolves to this machine through the hosts
 * file, its certificate is trusted, and the replacement server answers Requester and Wrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerWiringTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /** Posts over HTTPS as utils.MyServerInterface does; a failed connection is ignored. */
    static class HttpsInterface extends RequesterTest.RecordingInterface {
        @Override
        public void makeHTTPRequestAndGetResponseBody(String targetPage, String contentType, String body, Wrapper.ActionSelector actionSelector) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(targetPage).openConnection();
                connection.setRequestProperty("Connection", "Close");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    actionSelector.setResponse(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                actionSelector.ignore();
            }
        }
    }

    @Test
    public void registeredAccountIsExpiredUntilPaidThenLogsInWithItsProfile() {
        HttpsInterface wi = new HttpsInterface();
        LoginResponse registered = Requester.doRegisterUser(wi, "Anna", "Rossi", "+39@3331234567", "anna@example.org",
                631152000000L, "", "", "", "", false, "F", "165.0", "58.5", "anna", "secret", new HashMap<>(), "",
                Arrays.asList("+39@3330000001", "", ""), -1, -1, "", false, false, false, null, false, "", "it_IT",
                "RUNNING", 2, 8000, -1);
        assertEquals(LBResponseError.NO_ERROR, registered.getError());
        assertEquals("+39@0200000001", registered.getCentral());

        assertEquals(LBResponseError.ACCOUNT_EXPIRED, Requester.doLoginRequest(wi, "anna", "secret").getError());

        server.setPaid("anna");
        LoginResponse login = Requester.doLoginRequest(wi, "anna", "secret");
        assertEquals(LBResponseError.NO_ERROR, login.getError());
        assertEquals("anna", login.getUsername());
        assertEquals("F", login.getGender());
        assertEquals(58.5, login.getWeight(), 0);
        assertEquals(165.0, login.getHeight(), 0);
        assertEquals(8000, login.getCapSteps());
        assertEquals(login.getToken(), wi.token);
        assertFalse(Requester.doCheck(wi).isError());
    }
}
