/*
 * Runs whole dashboard sessions through a DashboardSession helper built on the ServerRule stub,
 * with simulated Wristbands and Robolectric's location shadows. Each test opens the home screen
 * with a band and sets server state such as zones or an expired account. It then starts, connects
 * and picks an activity by index: 0 standard, 1 outdoor, 2 indoor. session.until waits until a
 * condition holds before the test reads the dashboard cards, the local database through
 * HomeActivity.myDatabase, the server's recorded uploads and its route statistics. session.close()
 * runs after every test.
 */
package org.belrovan.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.gps.GPSService;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.intro.LoginTest;
import org.belrovan.comunicationlibrary.serializableObject.Sensor;
import org.belrovan.stubs.band.Wristband;
import org.belrovan.stubs.location.LocationService;
import org.belrovan.stubs.server.ServerRule;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** An activity session from the dashboard: the band check, the start, the live values, the uploads and the stop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = DashboardSession.KeptWork.class)
public class ActivitySessionTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Declared after server, so Java's textual field initialisation order gives it the rule
     * already built.
     */
    private final DashboardSession session = new DashboardSession(server);
    private final Wristband band = new Wristband("DreamWeaver ICT", "C0:00:00:00:00:02", "0102012345", "v2.41");

    @After
    public void endSession() {
        session.close();
    }

    @Test
    public void theBandIsLookedForAndAnExpiredAccountGetsNoSession() throws Exception {
        session.openHome(band);
        // The account is marked expired after the home screen opens and before the session start
        // is asked for.
        server.setExpired("anna");

        // The band is out of reach: after 15 s of looking for it, the not-found dialog offers a retry.
        session.button().performClick();
        session.pass(0);
        assertEquals(string(R.string.connecting_associated), sheet());
        // The sheet changes from connecting to failed after 15000 ms, and the dialog follows 2000
        // ms later.
        session.pass(15000);
        assertEquals(string(R.string.failed_connecting_associated), sheet());
        session.pass(2000);
        AlertDialog notFound = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.alert_not_found), ((TextView) notFound.findViewById(android.R.id.message)).getText().toString());
        notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.connect(band);

        // After the retry reconnects, activity 0 is chosen; the expired account leaves the button
        // at start, no upload or GPS service running and no uploads.
        session.choose(0);
        assertEquals(string(R.string.account_expired), sheet());
        assertEquals(string(R.string.start_txt), session.button().getText().toString());
        assertFalse(LBServiceSendServer.isServiceRunning);
        assertFalse(GPSService.isServiceRunning);
        assertTrue(server.uploads("anna").isEmpty());
    }

    @Test
    public void aPaidSessionShowsTheBandsValuesUploadsThemWithTheGpsFixAndStopsWithItsStatistics() throws Exception {
        // An older band, version v1.0, for the upgrade card checked below.
        Wristband oldBand = new Wristband("DreamWeaver ICT", "C0:00:00:00:00:03", "1801012345", "v1.0");
        session.prefs.edit().putString("units", "imperial").apply(); // as Settings stores °F
        session.openHome(oldBand);
        // White zone 60, red zone 170; the wait below ends only when the red zone value from the
        // server has been stored.
        server.setZones("anna", 60, 170);
        oldBand.sendMain(72, 300, 36.5, 80, 1234, 850);
        session.startAndConnect(oldBand);
        session.choose(0);
        assertEquals(string(R.string.activity_started_in) + string(R.string.standard_txt), sheet());
        assertEquals(string(R.string.stop_txt), session.button().getText().toString());
        session.until(() -> LBServiceSendServer.isServiceRunning && session.prefs.getInt("redzone", 0) == 170);
        assertEquals(60, session.prefs.getInt("whitezone", 0));

        // A GPS fix, then the band's values: the first values after the start go up at once.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4641);
        fix.setLongitude(9.1919);
        shadowOf((LocationManager) session.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        oldBand.sendMain(80, 300, 36.7, 80, 1300, 750);
        // The server knows a newer firmware (1.1) than the band's 1.0: the upgrade card shows.
        session.until(() -> !server.uploads("anna").isEmpty() && card(0).isShown());
        // The newest upload is checked; earlier uploads may hold the values sent before the fix.
        Sensor upload = server.uploads("anna").get(server.uploads("anna").size() - 1);
        assertEquals(80, upload.getPulse());
        assertEquals(36.7, upload.getTemperature(), 0.01);
        assertEquals(new org.belrovan.comunicationlibrary.serializableObject.Location(45.4641, 9.1919), upload.getLocation());
        assertEquals(string(R.string.upgrade_title), ((TextView) card(0).findViewById(R.id.upgrade_title)).getText().toString());

        // The steps card shows the session's steps as counted up to the packet before.
        oldBand.sendMain(84, 300, 36.8, 80, 1400, 700);
        oldBand.sendMain(84, 300, 36.8, 80, 1400, 700);
        // Calories: what the metrics engine has derived, as its next report brings them
        session.until(() -> cell(3).equals("100 ") && cell(1).equals(String.format(Locale.US, "%.1f", BiometricsService.calories)));
        assertEquals("84", cell(0));
        // 36.8 °C is 36.8 × 9 / 5 + 32 = 98.24 °F, shown as 98.2 under the imperial units set
        // above.
        assertEquals("98.2", cell(2));
        assertEquals("°F", ((TextView) grid().getChildAt(2).findViewById(R.id.unit)).getText().toString());
        // 84 is the highest heart rate sent, so it tops the graph.
        assertEquals(84f, session.dashboard.graph.getData().getYMax(), 0);
        assertEquals("00:00", text(R.id.sleep_txt));
        session.until(() -> !text(R.id.counter).equals("00:00:00")); // the session's clock
        // start_service tags each row of this session in the timestamp_percorso column.
        String tag = String.valueOf(LBServiceSendServer.start_service);
        // containsAll rather than equals, since the tables may hold more rows for the session than
        // these two.
        assertTrue(rows("SELECT pulse FROM heartrate WHERE usr = 'anna' AND timestamp_percorso = " + tag).containsAll(Arrays.asList("80", "84")));
        assertTrue(rows("SELECT printf('%.1f', heat) FROM temperature WHERE usr = 'anna' AND timestamp_percorso = " + tag).containsAll(Arrays.asList("36.7", "36.8")));

        session.stop();
        JSONObject statistics = server.routeStatistics("anna").getJSONObject(0);
        assertEquals("UNKNOWN", statistics.getString("attivita"));
        assertEquals("84", statistics.getString("hrtmax"));
        // The minimum of 72 comes from the packet queued before the start, so the session's
        // extremes include it.
        assertEquals("72", statistics.getString("hrtmin"));
        assertEquals("36.8", statistics.getString("tempmax"));
        assertEquals("100", statistics.getString("step"));
        assertTrue(statistics.getLong("durata") >= 1000);
        // The local summary record of the session
        assertEquals(Arrays.asList("anna|standard|84|72|1"),
                rows("SELECT usr || '|' || activity || '|' || maxhr || '|' || minhr || '|' || (timestamp_percorso > 0 AND durata >= 1000) FROM summary"));
        assertEquals(string(R.string.start_txt), session.button().getText().toString());
        assertFalse(GPSService.isServiceRunning);
        assertFalse(oldBand.isConnected());
    }

    @Test
    public void theMetricsEngineDerivesTheIndoorSessionsValuesStoresEachNewHighAndWarnsNearTheRedZone() throws Exception {
        // Each intent is copied on arrival so its extras stay as they were at delivery.
        final List<Intent> derived = new ArrayList<>();
        LocalBroadcastManager.getInstance(session.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                derived.add(new Intent(intent));
            }
        }, new IntentFilter("com.example.bluetooth.le.ACTION_BIOM_READY"));
        session.openHome(band);
        server.setZones("anna", 60, 110);
        band.sendMain(70, 300, 36.4, 80, 2000, 800);
        session.startAndConnect(band);
        session.choose(2);
        session.until(() -> LBServiceSendServer.isServiceRunning && session.prefs.getInt("redzone", 0) == 110);

        // The session's first values are stored at once (then every 30 s), and the metrics engine stores each new high.
        String tag = String.valueOf(LBServiceSendServer.start_service);
        // ORDER BY pulse makes the list order fixed for the equality check below.
        String hearts = "SELECT pulse FROM heartrate WHERE usr = 'anna' AND timestamp_percorso = " + tag + " ORDER BY pulse";
        String temperatures = "SELECT printf('%.1f', heat) FROM temperature WHERE usr = 'anna' AND timestamp_percorso = " + tag;
        band.sendMain(90, 300, 37.0, 80, 2262, 600);
        // The 90 and 37.0 packet gives two rows each: the session's first values and the engine's
        // new high.
        session.until(() -> rows(hearts).size() == 2 && rows(temperatures).size() == 2);
        band.sendMain(102, 300, 36.8, 80, 2524, 600);
        band.sendMain(102, 300, 36.8, 80, 2524, 600);
        band.sendMovement(1.0, 2.0, 1.5);
        // 262 is 2524 less the 2262 of the session's first packet; divided by 1.312 and by 1000 it
        // gives about 0.1997, compared with == so the engine must derive it the same way.
        session.until(() -> !derived.isEmpty() && last(derived).getDoubleExtra("distance", 0) == 262 / 1.312 / 1000
                && text(R.id.acc_text).equals(string(R.string.safe))); // the band's 2 g of 16
        Intent values = last(derived);
        assertEquals(102, values.getIntExtra("max_heart", 0));
        assertEquals(70, values.getIntExtra("min_heart", 0));
        assertEquals(37.0, values.getDoubleExtra("max_temp", 0), 1e-9);
        assertEquals(36.4, values.getDoubleExtra("min_temp", 0), 1e-9);
        // Indoor: weight × the MET of the user's activity (walking, 3.5) per minute
        assertEquals(58.5 * 3.5 / 60, values.getDoubleExtra("calories", 0), 1e-9);
        // 58.5 × 3.5 / 60 = 3.4125, shown with one decimal as 3.4.
        assertEquals("3.4", cell(1));
        assertEquals("36.8", cell(2));
        assertEquals(Arrays.asList("90", "90", "102"), rows(hearts));
        assertEquals(Arrays.asList("37.0", "37.0"), rows(temperatures)); // 36.8 is no new high

        // 102 is within 10 of the red zone (110): the band vibrates (firmware above 2.3) and the phone warns.
        assertTrue(band.getVibrations().stream().anyMatch(vibration -> vibration[0] == 0x07));
        NotificationManager notifications = (NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The big text of the warning carries the red zone alert string.
        assertEquals(string(R.string.red_white_alert), shadowOf(shadowOf(notifications).getNotification(26)).getBigText().toString());
    }

    @Test
    @Config(shadows = {LocationService.Settings.class, LocationService.Fused.class})
    public void anOutdoorSessionCountsItsDistanceAndCaloriesFromItsStartThoughTheBandCountedStepsBefore() throws Exception {
        session.openHome(band);
        band.sendMain(72, 300, 36.5, 80, 5000, 850); // the band counts steps all day
        session.startAndConnect(band);
        session.choose(1);
        session.until(() -> LBServiceSendServer.isServiceRunning);

        // The engine's first calories, at once: the user has not moved since the start.
        band.sendMain(80, 300, 36.6, 80, 5000, 750);
        session.until(() -> BiometricsService.calories > 0);
        // Compared to within 1e-9, so this first report counts no movement at all.
        assertEquals(BiometricsService.BMRm * 1.2, BiometricsService.calories, 1e-9);

        // Two GPS fixes 1.2 km apart, and the band's steps on the way: the distance is the GPS distance.
        Location from = fix(45.4641), to = fix(45.4751);
        ShadowLocationManager gpsDevice = shadowOf((LocationManager) session.app.getSystemService(Context.LOCATION_SERVICE));
        gpsDevice.simulateLocation(from);
        session.pass(0);
        gpsDevice.simulateLocation(to);
        // 75 more band steps on the way, which the distance check below does not use.
        band.sendMain(84, 300, 36.7, 80, 5075, 700);
        session.until(() -> BiometricsService.distance > 0);
        // distanceTo gives metres, so dividing by 1000 gives kilometres.
        double gps = to.distanceTo(from) / 1000f;
        assertEquals(gps, BiometricsService.distance, 1e-9);

        session.stop();
        // The cast truncates about 1.22 km to 1, the value the statistics carry.
        assertEquals(String.valueOf((int) gps), server.routeStatistics("anna").getJSONObject(0).getString("distanza"));
        // The summary stores the full distance, checked to within 1e-5.
        assertEquals(gps, Double.parseDouble(rows("SELECT totdistance FROM summary WHERE activity = 'outdoor'").get(0)), 1e-5);
    }

    /** An accurate GPS fix on the meridian of Milan, taken on the move (3 m/s). */
    private static Location fix(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(9.1919);
        fix.setAccuracy(5);
        fix.setSpeed(3);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private String string(int id) {
        return session.app.getString(id);
    }

    private String sheet() {
        // The sheet text is read from the dashboard's child fragments through the same helper the
        // login tests use.
        return LoginTest.sheet(session.dashboard.getChildFragmentManager());
    }

    /** The dashboard's card at the position: 0 upgrade, 1 activity, 2 biometrics, 3 sleep, 4 accelerometer, 5 graph, 6 map. */
    private View card(int position) {
        // findViewHolderForAdapterPosition only finds cards that are laid out, so a card off the
        // 1600dp-tall screen gives null and this line throws.
        return ((RecyclerView) session.home.findViewById(R.id.rv)).findViewHolderForAdapterPosition(position).itemView;
    }

    private GridView grid() {
        return session.home.findViewById(R.id.biom_container);
    }

    /** A cell of the biometric card: 0 heart, 1 calories, 2 temperature, 3 steps. */
    private String cell(int index) {
        // The grid's children come in the index order named above, and each cell's value view
        // holds the shown number.
        return ((TextView) grid().getChildAt(index).findViewById(R.id.value)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) session.home.findViewById(id)).getText().toString();
    }

    private static Intent last(List<Intent> intents) {
        return intents.get(intents.size() - 1);
    }

    /** The first column of each row that the local database gives for the query. */
    private static List<String> rows(String query) {
        List<String> rows = new ArrayList<>();
        // rawQuery gets no arguments, so the session tag is concatenated into the SQL;
        // try-with-resources closes the cursor even when a read fails.
        try (Cursor cursor = HomeActivity.myDatabase.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        // A query with no rows gives an empty list, never null.
        return rows;
    }
}
