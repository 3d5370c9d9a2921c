package org.belrovan.stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.belrovan.comunicationlibrary.serializableObject.Sensor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * Runs the replacement server around each test (a @Rule, so inside Robolectric's sandbox) and
 * sets an account paid, which only tests may do: the server itself gives no account a paid period.
 */
public class ServerRule extends ExternalResource {

    private final ReplacementServer server = new ReplacementServer();
    private boolean running;

    @Override
    protected void before() throws Throwable {
        server.start();
        running = true;
    }

    @Override
    protected void after() {
        stop();
    }

    /** Takes the server down: the app's calls then find no server. */
    public void stop() {
        if (running) {
            server.stop();
            running = false;
        }
    }

    /** Gives the account a paid period of a day from now. */
    public void setPaid(String username) {
        server.accounts.get(username).paidUntil = System.currentTimeMillis() + 86400000L;
    }

    /** Ends the account's paid period. */
    public void setExpired(String username) {
        server.accounts.get(username).paidUntil = 0;
    }

    /** Ends the account's sessions on the server: their tokens then get E 1. */
    public void endSessions(String username) {
        synchronized (server) {
            server.sessions.values().removeIf(session -> session.account.username.equals(username));
        }
    }

    /** Gives the account its heart-rate zones (white Y, red X), as the operations centre does. */
    public void setZones(String username, int white, int red) throws JSONException {
        server.accounts.get(username).userData.put("Y", white).put("X", red);
    }

    /** Has the operations centre give the account's next alerts this route status (3 alarm, 5 fake alarm; 6 by default). */
    public void setVerdict(String username, int status) {
        server.accounts.get(username).verdict = status;
    }

    /** The sensor codes of the automatic alarms that the account's routes raised, in order. */
    public List<String> alerts(String username) {
        List<String> codes = new ArrayList<>();
        synchronized (server) {
            for (JSONObject alert : session(username).alerts) {
                codes.add(alert.optString("S"));
            }
        }
        return codes;
    }

    /** The route status of the account's session. */
    public int routeStatus(String username) {
        synchronized (server) {
            return session(username).routeStatus;
        }
    }

    /** The call token that the account's session was last sent with its status (null outside an alarm). */
    public String callToken(String username) {
        synchronized (server) {
            return session(username).callToken;
        }
    }

    private ReplacementServer.Session session(String username) {
        for (ReplacementServer.Session session : server.sessions.values()) {
            if (session.account.username.equals(username)) {
                return session;
            }
        }
        throw new IllegalStateException(username + " has no session");
    }

    /** The samples that the account's sessions uploaded. */
    public List<Sensor> uploads(String username) {
        List<Sensor> sensors = new ArrayList<>();
        synchronized (server) {
            for (ReplacementServer.Session session : server.sessions.values()) {
                if (session.account.username.equals(username)) {
                    sensors.addAll(session.sensors);
                }
            }
        }
        return sensors;
    }

    /** The statistics that the account's last route was stopped with. */
    public JSONArray routeStatistics(String username) {
        synchronized (server) {
            List<ReplacementServer.Route> routes = server.accounts.get(username).routes;
            return routes.get(routes.size() - 1).statistics;
        }
    }

    /** The users that a password recovery mail went to. */
    public List<String> recoveryMails() {
        return server.recoveryMails;
    }

    /** What the server holds for an account (null for none): its env, password (P), code (C) and user data (U). */
    public JSONObject account(String username) throws JSONException {
        ReplacementServer.Account account = server.accounts.get(username);
        return account == null ? null : new JSONObject().put("env", account.env).put("P", account.password).put("C", account.code).put("U", account.userData);
    }
}
