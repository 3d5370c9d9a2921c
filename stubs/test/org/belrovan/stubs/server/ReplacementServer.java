/*
 * Stand-in for servers that can't be had here: one small HTTPS server on port 443 of this machine
 * that answers every host the app calls, told apart by the Host header: the service's backend
 * (ENV.backend.example/MobileApp/...), the operator's account service (service.example,
 * serials.example, ver.registration.example, verify.example, api.example, PIN.tenant.example),
 * Google's reverse geocoding (maps.googleapis.com) and Wikipedia's opensearch (LANG.wikipedia.org).
 * The host names resolve here through the hosts file beside this one (-Djdk.net.hosts.file), and
 * its certificate (server.p12) is trusted through trust.p12 (-Djavax.net.ssl.trustStore). Tests
 * start it in-process; main starts it for start runs, from the project's root.
 */
package org.belrovan.stubs.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.belrovan.comunicationlibrary.serializableObject.Sensor;
import org.belrovan.comunicationlibrary.serializableObject.SessionStatus;
import org.conscrypt.OpenSSLProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacementServer implements HttpHandler {

    /** This file's folder, from the project's root: the hosts file and the key stores. */
    public static final String DIR = "stubs/test/org/belrovan/stubs/server/";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    /** Each env, the first label of its backend host, and its operations centre's phone, "+CC@number". */
    static final Map<String, String> CENTRALS = Map.of("ver", "+39@0200000001", "edi", "+44@1310000002", "acme", "+1@2025550100");
    /** The companies whose business PIN PIN.tenant.example knows; a company's PIN is its env. */
    static final Set<String> COMPANIES = Set.of("edi", "acme");
    /** Nation (ISO code) -> env; the other nations have none. */
    static final Map<String, String> NATION_ENVS = Map.of("IT", "ver", "SM", "ver", "VA", "ver", "GB", "edi", "IE", "edi");
    /** The newest band firmware, sent in every session status. */
    static final String FIRMWARE = "1.1";
    /** Reverse geocoding: latitude, longitude, then one name per type of TYPES ("long|short" where they differ). */
    static final String[][] ADDRESSES = {
            {"45.4641", "9.1919", "1", "Piazza del Duomo", "Milano", "Città Metropolitana di Milano|MI", "Lombardia", "Italy|IT", "20122"},
            {"41.9010", "12.4806", "200", "Via del Corso", "Roma", "Città Metropolitana di Roma Capitale|RM", "Lazio", "Italy|IT", "00186"},
            {"55.9521", "-3.1965", "1", "Princes Street", "Edinburgh", "City of Edinburgh|Edinburgh", "Scotland", "United Kingdom|GB", "EH2 2EQ"}};
    static final String[] TYPES = {"street_number", "route", "locality", "administrative_area_level_2",
            "administrative_area_level_1", "country", "postal_code"};
    /** Farther than this from every address, a point has none. */
    static final double MAX_DISTANCE_KM = 50;
    /** Opensearch finds the terms that start with the search. */
    static final String[] TERMS = {"Allergic rhinitis", "Amoxicillin", "Aspirin", "Asthma", "Atrial fibrillation",
            "Bee sting allergy", "Coeliac disease", "Diabetes mellitus", "Epilepsy", "Hypertension", "Ibuprofen", "Insulin",
            "Lactose intolerance", "Latex allergy", "Paracetamol", "Peanut allergy", "Penicillin", "Pollen allergy", "Warfarin"};

    /** An account as registration sends it. */
    static class Account {
        String username, password, env, id, code;
        JSONObject userData;
        /** End of the paid period (ms). Nothing in this server sets it, so every account has expired. */
        volatile long paidUntil;
        /** The operations centre's verdict on an alert: 6 asks the wearer; its operator may declare 3 or 5 instead. */
        volatile int verdict = SessionStatus.ROUTE_STATUS_ALARM_STOPPABLE_60;
        /** Issued by a user/load that checked the password; user/save must send it back. */
        String saveToken;
        final List<Route> routes = new ArrayList<>();
    }

    static class Route {
        String serial;
        long start, stop;
        JSONArray statistics;
    }

    /** A login: its token, the route it runs, its route status and the samples it uploaded. */
    static class Session {
        final String token = UUID.randomUUID().toString();
        Account account;
        String device, callToken;
        Route route;
        int routeStatus = SessionStatus.ROUTE_STATUS_STOPPED;
        long alarmSince;
        /** The automatic alarms (op 1) that the session's routes raised, in order. */
        final List<JSONObject> alerts = new ArrayList<>();
        final List<Sensor> sensors = new ArrayList<>();
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** The users that a password recovery mail went to, in order. */
    final List<String> recoveryMails = new CopyOnWriteArrayList<>();
    private int lastId;
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        new ReplacementServer().start();
        System.out.println("Replacement server on https://" + InetAddress.getByName("ver.backend.example").getHostAddress() + ":443");
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        // Conscrypt's TLS: under Robolectric, Conscrypt comes first and the JDK's own TLS server fails.
        SSLContext tls = SSLContext.getInstance("TLS", new OpenSSLProvider());
        tls.init(keys.getKeyManagers(), null, null);
        // The address that the hosts file gives the app's host names.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("ver.backend.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        URI uri = exchange.getRequestURI();
        Object reply;
        int code = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = answer(host, uri.getPath(), uri.getRawQuery(), body);
            }
            if (reply == null) {
                reply = "";
                code = 404;
            }
        } catch (JSONException | IllegalArgumentException | BufferUnderflowException e) {
            // A body or query that isn't what the call takes
            reply = "";
            code = 400;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The reply to a call, or null for a host or path that nothing here serves. */
    private Object answer(String host, String path, String query, String body) throws JSONException {
        String first = host.substring(0, Math.max(host.indexOf('.'), 0));
        String domain = host.substring(host.indexOf('.') + 1);
        if (domain.equals("backend.example") && CENTRALS.containsKey(first) && path.startsWith("/MobileApp/")) {
            return backend(first, path.substring("/MobileApp/".length()), new JSONObject(body));
        }
        if (domain.equals("tenant.example") && path.equals("/WebApp")) {
            // The company PIN check reads the status alone.
            return COMPANIES.contains(first) ? "" : null;
        }
        Map<String, String> params = parameters(query);
        if (domain.equals("wikipedia.org") && path.equals("/w/api.php") && "opensearch".equals(params.get("action"))) {
            return opensearch(first, params);
        }
        if (host.equals("maps.googleapis.com") && path.equals("/maps/api/geocode/json")) {
            return reverseGeocode(params.get("latlng"));
        }
        JSONObject in = new JSONObject(body.isEmpty() ? "{}" : body);
        Account account = accounts.get(in.optString("username"));
        switch (host + path) {
            case "service.example/SerialManager/login":
                if (account == null || !account.password.equals(in.optString("password"))) {
                    return serviceStatus(false);
                }
                return serviceStatus(true).put("env", account.env).put("response", login(account, in.optString("deviceid")));
            case "serials.example/serial-manager/test":
            case "ver.registration.example/SerialManager/test":
                // "ok": no such user, the name is free
                return serviceStatus(account == null);
            case "serials.example/serial-manager/recover":
                if (account != null) {
                    recoveryMails.add(account.username);
                }
                return serviceStatus(account != null);
            case "verify.example/SerialManager/testminor":
                // A minor's guardian is an account that is not a minor itself.
                return serviceStatus(account != null && !account.userData.optBoolean("Q"));
            case "api.example/SerialManager/nationtoenv":
                return serviceStatus(true).put("env", NATION_ENVS.getOrDefault(in.optString("nation"), ""));
            default:
                return null;
        }
    }

    /** The backend of one env: each env holds its own accounts and sessions. */
    private JSONObject backend(String env, String call, JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account named = accounts.get(in.optString("N"));
        if (named != null && !named.env.equals(env)) {
            named = null;
        }
        Session session = sessions.get(in.optString("T"));
        if (session != null && !session.account.env.equals(env)) {
            session = null;
        }
        switch (call) {
            case "login":
                int action = in.optInt("A");
                if (action == 1) {
                    // logout
                    return session == null || sessions.remove(session.token) == null ? error(out, 1) : out;
                }
                if (named == null) {
                    return error(out, 2);
                }
                if (action == 2) {
                    // A password reset only needs the account; no mail goes out from here.
                    return out;
                }
                return named.password.equals(in.optString("P")) ? login(named, in.optString("D")) : error(out, 3);
            case "register":
                return register(env, in, out.put("C", CENTRALS.get(env)));
            case "register/testcode":
                return error(out, codeTaken(in.optString("C"), null) ? 5 : 0);
            case "register/testusername":
                return error(out, accounts.containsKey(in.optString("N")) ? 4 : 0);
            default:
                break;
        }
        if (session == null) {
            return error(out, 1);
        }
        final Account account = session.account;
        int error = 0;
        switch (call) {
            case "check":
            case "avatar":
                break;
            case "route":
                error = route(session, in);
                break;
            case "sensor":
                JSONArray samples = in.optJSONArray("L");
                for (int i = 0; samples != null && i < samples.length(); i++) {
                    Sensor sensor = new Sensor();
                    sensor.unpack(Base64.getDecoder().decode(samples.getString(i)));
                    session.sensors.add(sensor);
                }
                if (session.routeStatus == SessionStatus.ROUTE_STATUS_ALERT) {
                    // See accident: the centre now gives its verdict.
                    session.routeStatus = account.verdict;
                    session.alarmSince = System.currentTimeMillis();
                }
                break;
            case "accident":
                error = accident(session, in);
                break;
            case "user/load":
                // No password: the zones and the data of the session's own account. A password
                // re-checks the user and earns the save token.
                String password = in.optString("P", null);
                if (password != null && !password.equals(account.password)) {
                    error = 3;
                    break;
                }
                out.put("U", account.userData);
                if (password != null) {
                    out.put("Q", account.saveToken = UUID.randomUUID().toString());
                }
                break;
            case "user/save":
                if (account.saveToken == null || !account.saveToken.equals(in.optString("P"))) {
                    error = 3;
                } else if (in.optBoolean("C")) {
                    accounts.remove(account.username);
                    sessions.values().removeIf(s -> s.account == account);
                    return out;
                } else {
                    account.userData = in.getJSONObject("U");
                }
                break;
            case "code":
                if (codeTaken(in.optString("C"), account)) {
                    error = 5;
                } else {
                    account.code = in.optString("C");
                }
                break;
            default:
                return null;
        }
        return error(out.put("T", session.token).put("S", sessionStatus(session)), error);
    }

    private JSONObject register(String env, JSONObject in, JSONObject out) throws JSONException {
        String username = in.optString("N"), password = in.optString("P"), pin = in.optString("I");
        if (username.isEmpty()) {
            return error(out, 2);
        }
        if (password.isEmpty()) {
            return error(out, 3);
        }
        if (accounts.containsKey(username)) {
            return error(out, 4);
        }
        if (codeTaken(in.optString("C"), null)) {
            return error(out, 5);
        }
        if (!pin.isEmpty() && !pin.equals(env)) {
            // The app registers at the backend of the PIN (a company's, or the nation's env).
            return error(out, 6);
        }
        Account account = new Account();
        account.username = username;
        account.password = password;
        account.env = env;
        account.id = String.valueOf(++lastId);
        account.code = in.optString("C");
        account.userData = in.has("U") ? in.getJSONObject("U") : new JSONObject();
        accounts.put(username, account);
        // No session: only a login opens one, past the expiry check.
        return out;
    }

    /** A new session with the profile, or E 7 while the account has no paid period. */
    private JSONObject login(Account account, String device) throws JSONException {
        if (account.paidUntil <= System.currentTimeMillis()) {
            return error(new JSONObject(), 7);
        }
        Session session = new Session();
        session.account = account;
        session.device = device;
        sessions.put(session.token, session);
        JSONObject data = account.userData;
        JSONObject out = new JSONObject().put("T", session.token).put("S", sessionStatus(session))
                .put("U", account.username).put("I", account.id).put("C", CENTRALS.get(account.env));
        for (String key : new String[]{"G", "A", "X", "Y"}) {
            if (data.has(key)) {
                out.put(key, data.get(key));
            }
        }
        if (data.has("W")) {
            out.put("W", data.getDouble("W"));
        }
        if (data.has("H")) {
            out.put("H", data.getDouble("H"));
        }
        if (data.has("TS")) {
            out.put("P", data.getInt("TS"));
        }
        return out;
    }

    private int route(Session session, JSONObject in) throws JSONException {
        int operation = in.optInt("O");
        if (operation == 1) {
            if (session.account.paidUntil <= System.currentTimeMillis()) {
                return 7;
            }
            if (session.route != null) {
                return 8;
            }
            session.route = new Route();
            session.route.serial = in.optString("S");
            session.route.start = in.optLong("Z");
            session.account.routes.add(session.route);
            session.routeStatus = SessionStatus.ROUTE_STATUS_RUNNING;
        } else if (operation == 2) {
            if (session.route == null) {
                return 9;
            }
            session.route.stop = in.optLong("Z");
            session.route.statistics = in.optJSONArray("R");
            session.route = null;
            session.routeStatus = SessionStatus.ROUTE_STATUS_STOPPED;
        }
        return 0;
    }

    /*
     * The rule, from the app's handling: LBServiceSendServer posts op 1 only while the status is
     * running (server_status == 1, its alert branches from line 564), then uploads at once and
     * polls /sensor every 10 s (sendServer, 1440-1470): 2 keeps it polling, 0 and 1 end the alert,
     * 3-6 stop the poll and go to decideAlarm (1750): 6 opens NeedHelpActivity, which answers op 0
     * "I'm OK" or op 3 "need help" through SendAlertService; 3 and 5 open AlertActivity, which
     * answers op 0; 3-6 start the call with S.K. So: op 1 moves running to alert (2); the next upload
     * moves alert to the operations centre's verdict: alarm stoppable within 60 s (6), which turns to
     * alarm (3) once 60 s pass unanswered, or, where its operator so decides (Account.verdict),
     * alarm (3) or fake alarm (5) at once; op 0 moves any alert state back to running (1), op 3 to
     * help (4). With no route running, op 0 gives E 10 and the others E 11; op 1 on an
     * alert already raised gives E 11. SendAlertService resends until E 0, so op 0 and op 3 succeed
     * whenever a route runs.
     */
    private int accident(Session session, JSONObject in) {
        int operation = in.optInt("O");
        if (session.route == null) {
            return operation == 0 ? 10 : 11;
        }
        if (operation == 1 && session.routeStatus == SessionStatus.ROUTE_STATUS_RUNNING) {
            session.routeStatus = SessionStatus.ROUTE_STATUS_ALERT;
            session.alerts.add(in);
        } else if (operation == 0 || operation == 3) {
            session.routeStatus = operation == 0 ? SessionStatus.ROUTE_STATUS_RUNNING : SessionStatus.ROUTE_STATUS_HELP;
        } else {
            return 11;
        }
        return 0;
    }

    /** S: the paid period's end, the route status, the call token in an alarm, the newest firmware. */
    private JSONObject sessionStatus(Session session) throws JSONException {
        if (session.routeStatus == SessionStatus.ROUTE_STATUS_ALARM_STOPPABLE_60
                && System.currentTimeMillis() - session.alarmSince >= 60000) {
            session.routeStatus = SessionStatus.ROUTE_STATUS_ALARM;
        }
        if (session.routeStatus < SessionStatus.ROUTE_STATUS_ALARM) {
            session.callToken = null;
        } else if (session.callToken == null) {
            session.callToken = UUID.randomUUID().toString();
        }
        SessionStatus status = new SessionStatus();
        status.setExpireDate(session.account.paidUntil);
        status.setRouteStatus(session.routeStatus);
        status.setTwilioToken(session.callToken);
        status.setDreamweaverVersion(FIRMWARE);
        return status.toJSON();
    }

    private boolean codeTaken(String code, Account except) {
        return !code.isEmpty() && accounts.values().stream().anyMatch(a -> a != except && code.equals(a.code));
    }

    private static JSONObject error(JSONObject out, int code) throws JSONException {
        return code == 0 ? out : out.put("E", code);
    }

    private static JSONObject serviceStatus(boolean ok) throws JSONException {
        return new JSONObject().put("status", ok ? "ok" : "ko");
    }

    /** Wikipedia's opensearch reply: [search, titles, descriptions, links]. */
    private static JSONArray opensearch(String language, Map<String, String> params) {
        String search = params.getOrDefault("search", "");
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        JSONArray titles = new JSONArray(), descriptions = new JSONArray(), links = new JSONArray();
        for (String term : TERMS) {
            if (titles.length() < limit && term.toLowerCase(Locale.ROOT).startsWith(search.toLowerCase(Locale.ROOT))) {
                titles.put(term);
                descriptions.put("");
                links.put("https://" + language + ".wikipedia.org/wiki/" + term.replace(' ', '_'));
            }
        }
        return new JSONArray().put(search).put(titles).put(descriptions).put(links);
    }

    /** Google's geocode reply for the nearest address within MAX_DISTANCE_KM. */
    private static JSONObject reverseGeocode(String latlng) throws JSONException {
        String[] point = latlng.split(",");
        double latitude = Double.parseDouble(point[0]), longitude = Double.parseDouble(point[1]);
        String[] nearest = null;
        double best = MAX_DISTANCE_KM;
        for (String[] address : ADDRESSES) {
            double lat = Double.parseDouble(address[0]), lng = Double.parseDouble(address[1]);
            double x = Math.toRadians(lng - longitude) * Math.cos(Math.toRadians(lat + latitude) / 2);
            double distance = 6371 * Math.hypot(x, Math.toRadians(lat - latitude));
            if (distance <= best) {
                best = distance;
                nearest = address;
            }
        }
        JSONArray results = new JSONArray();
        if (nearest != null) {
            JSONArray components = new JSONArray();
            for (int i = 0; i < TYPES.length; i++) {
                String[] names = nearest[i + 2].split("\\|");
                components.put(new JSONObject().put("long_name", names[0]).put("short_name", names[names.length - 1])
                        .put("types", new JSONArray().put(TYPES[i])));
            }
            JSONObject location = new JSONObject().put("lat", Double.parseDouble(nearest[0])).put("lng", Double.parseDouble(nearest[1]));
            results.put(new JSONObject().put("address_components", components)
                    .put("formatted_address", nearest[3] + " " + nearest[2] + ", " + nearest[8] + " " + nearest[4] + ", "
                            + nearest[7].split("\\|")[0])
                    .put("geometry", new JSONObject().put("location", location).put("location_type", "ROOFTOP"))
                    .put("types", new JSONArray().put("street_address")));
        }
        return new JSONObject().put("status", nearest == null ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}
