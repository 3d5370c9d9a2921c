package org.belrovan.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * Runs the replacement server around each test (a @Rule, so inside Robolectric's sandbox) and
 * sets an account paid, which only tests may do: the server itself gives no account a paid period.
 */
public class ServerRule extends ExternalResource {

    private final ReplacementServer server = new ReplacementServer();

    @Override
    protected void before() throws Throwable {
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Gives the account a paid period of a day from now. */
    public void setPaid(String username) {
        server.accounts.get(username).paidUntil = System.currentTimeMillis() + 86400000L;
    }

    /** What the server holds for an account (null for none): its env, password (P), code (C) and user data (U). */
    public JSONObject account(String username) throws JSONException {
        ReplacementServer.Account account = server.accounts.get(username);
        return account == null ? null : new JSONObject().put("env", account.env).put("P", account.password).put("C", account.code).put("U", account.userData);
    }
}
