package org.belrovan.stubs.server;

import java.util.List;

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

    /** The users that a password recovery mail went to. */
    public List<String> recoveryMails() {
        return server.recoveryMails;
    }
}
