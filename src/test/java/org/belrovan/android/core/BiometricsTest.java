/*
 * Drives the Home screen's biometrics cards and history graphs under Robolectric through
 * DashboardSession. A Wristband stub sends band packets and ServerRule answers the app's server
 * calls. Each test opens Home, may record sessions with the band, then opens drawer entry 1
 * through ProfileTest.open and reads the list rows, line chart, zone pie and session spinner
 * through small helpers. The first test checks the cards against the last metrics broadcast it
 * caught. The second sends that broadcast itself and checks that the imperial conversion holds
 * across refreshes. The third records two sessions into the local database, reopens Home and
 * checks the points, limit lines, slices and marker of each graph.
 */
package org.belrovan.android.core;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.database.SQLQueryExecutor;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.stubs.band.Wristband;
import org.belrovan.stubs.server.ServerRule;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Biometrics from Home's drawer: the live cards during a session, and the history graphs of past sessions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = DashboardSession.KeptWork.class)
public class BiometricsTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * The session is built from the rule in a field initializer, so server must stay declared
     * above it, since initializers run in textual order.
     */
    private final DashboardSession session = new DashboardSession(server);
    /**
     * Each test gets a new band stub: openHome stores its address as the associated device, and
     * its packets feed the readings.
     */
    private final Wristband band = new Wristband("DreamWeaver ICT", "C0:00:00:00:00:02", "0102012345", "v2.41");

    @After
    public void endSession() {
        // JUnit runs this after each test, failed or not, so one test's services and Home are
        // ended before the next starts.
        session.close();
    }

    @Test
    public void theCardsShowTheSessionsValuesAsTheyCome() throws Exception {
        final List<Intent> derived = new ArrayList<>();
        // Registered before Home opens so that no metrics broadcast is missed; the last copy
        // caught gives the expected averages, calories, distance, VO2, RMSSD and MET, which the
        // test reads instead of computing them itself.
        LocalBroadcastManager.getInstance(session.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                derived.add(new Intent(intent));
            }
        }, new IntentFilter("com.example.bluetooth.le.ACTION_BIOM_READY"));
        session.prefs.edit().putString("units", "imperial").apply(); // as Settings stores it
        session.openHome(band);
        // The wait below checks that the app has stored the upper zone value, 170, under redzone
        // and that the sending service runs.
        server.setZones("anna", 60, 170);
        // Sent before Start, this packet still counts in the session: its 70 and its 36.4 (97.52,
        // shown as 97.5 °F) are the lowest values on the cards.
        band.sendMain(70, 300, 36.4, 80, 2000, 800);
        session.startAndConnect(band);
        session.choose(0);
        session.until(() -> LBServiceSendServer.isServiceRunning && session.prefs.getInt("redzone", 0) == 170);

        ProfileTest.open(session.home, 1);
        // Heart 90 then 102 leaves 102 as both the current and the highest value; 37.0 gives the
        // highest temperature, 98.6 °F, and 36.8 × 1.8 + 32 = 98.24 the current one, 98.2.
        band.sendMain(90, 300, 37.0, 80, 2262, 600);
        band.sendMain(102, 300, 36.8, 80, 2524, 600);
        band.sendMain(102, 300, 36.8, 80, 2524, 600);
        // Each card shows what the metrics engine reported last (a standard session hides speed and altitude)
        session.until(() -> !derived.isEmpty() && cards().equals(Arrays.asList(
                "102", "102", "70", "" + Math.round(last(derived).getFloatExtra("avg_heart", 0)),
                "98.2", "98.6", "97.5", f(1, last(derived).getDoubleExtra("avg_temp", 0) * 1.8 + 32), "°F",
                "" + LBServiceSendServer.service_steps,
                "600", "" + Math.round(last(derived).getFloatExtra("avg_rr", 0)),
                f(1, last(derived).getDoubleExtra("calories", 0)),
                f(2, last(derived).getDoubleExtra("distance", 0) * 0.62137), "mi",
                "" + Math.round(last(derived).getDoubleExtra("vo2", 0)),
                "" + Math.round(last(derived).getDoubleExtra("RMSSD", 0)),
                "" + Math.round(last(derived).getDoubleExtra("MET", 0)))));
        // row() throws for a position the list hasn't bound, so a height of zero shows that rows 4
        // and 8 are laid out but collapsed.
        assertEquals(0, row(4).getHeight());
        assertEquals(0, row(8).getHeight());
    }

    @Test
    public void imperialCardsConvertEachReadingOnceHoweverOftenTheyRefresh() throws Exception {
        // No band and no session here: Home opens, and the test sends the engine's two broadcasts
        // itself.
        session.prefs.edit().putString("units", "imperial").apply();
        session.openHome(band);
        ProfileTest.open(session.home, 1);
        LocalBroadcastManager engine = LocalBroadcastManager.getInstance(session.app);
        engine.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")); // starts the cards' refresh
        engine.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_BIOM_READY").putExtra("current_temperature", 36.5).putExtra("distance", 2.0));
        // pass(0) doesn't move the looper clock, so the second between refreshes comes from the
        // real sleep; pass then runs what each refresh posted.
        for (int refresh = 0; refresh < 3; refresh++) { // a refresh a second, and no new reading
            Thread.sleep(1000);
            session.pass(0);
        }
        // 36.5 × 1.8 + 32 = 97.7; converting the shown value again would give 207.9, so 97.7 after
        // three refreshes means one conversion per reading.
        assertEquals("97.7", text(1, R.id.current_value));
        // 2.0 × 0.62137 = 1.24274, shown with two decimals.
        assertEquals("1.24", text(6, R.id.current_value));
    }

    @Test
    public void theGraphsListThePastSessionsAndDrawTheChosenOnesReadings() throws Exception {
        // This first Home opens before the zones exist and records both sessions.
        session.openHome(band);
        server.setZones("anna", 60, 170);
        session.prefs.edit().putInt("graph_entries", 1).apply(); // as Settings stores it: one point at a time
        band.sendMain(70, 300, 36.4, 80, 2000, 800);
        // Heart 90 and 102 with 37.0 and 37.2, then 120 and 130 with 37.5 and 37.6; each call
        // returns its start time, which tags the session's stored rows and names it in the
        // spinner.
        String first = pastSession(90, 37.0, 102, 37.2);
        String second = pastSession(120, 37.5, 130, 37.6);
        // Later the user opens the app again: the new Home holds the zones that the first one, made before they were set, lacked
        session.close();
        session.openHome(band);

        ProfileTest.open(session.home, 1);
        // Row 0's graph draws heart readings and starts on the latest session, the last spinner
        // item.
        row(0).findViewById(R.id.graph_button).performClick();
        session.until(() -> points(R.id.chart).equals(Arrays.asList(120f, 120f, 130f)));
        assertEquals(Arrays.asList(date(first), date(second)), sessions());
        // Five bounds 17 apart on the left axis; only the reopened Home holds the zones they come
        // from.
        assertEquals(Arrays.asList(85f, 102f, 119f, 136f, 153f), limits());
        // All three points of the latest session, 120, 120 and 130, fall in the 119 - 136 band.
        assertEquals(Arrays.asList("119 - 136=3.0"), slices());
        ((Spinner) session.home.findViewById(R.id.services_spinner)).setSelection(0);
        session.until(() -> points(R.id.chart).equals(Arrays.asList(90f, 90f, 102f)));
        // 90 twice counts in 85 - 102 and 102 in 102 - 119, so a reading on a bound joins the band
        // above it.
        assertEquals(Arrays.asList("85 - 102=2.0", "102 - 119=1.0"), slices());
        // 102.0 is the last point, not the first 90: with one point shown at a time, the chart
        // shows its end.
        assertEquals("102.0", tap());

        ProfileTest.open(session.home, 1);
        // Row 1's graph draws temperatures over the same two sessions and carries the same five
        // limit lines.
        row(1).findViewById(R.id.graph_button).performClick();
        session.until(() -> points(R.id.chart).equals(Arrays.asList(37.5f, 37.5f, 37.6f)));
        assertEquals(Arrays.asList(date(first), date(second)), sessions());
        assertEquals(Arrays.asList(85f, 102f, 119f, 136f, 153f), limits());
        ((Spinner) session.home.findViewById(R.id.services_spinner)).setSelection(0);
        session.until(() -> points(R.id.chart).equals(Arrays.asList(37.0f, 37.0f, 37.2f)));
        assertEquals("37.2", tap());
    }

    /** A standard session from start to stop with two band packets; gives its start, the tag of its readings. */
    private String pastSession(int heart, double temperature, int nextHeart, double nextTemperature) {
        session.startAndConnect(band);
        session.choose(0);
        session.until(() -> LBServiceSendServer.isServiceRunning);
        // The start time as a decimal string is both the tag that stored() filters on and the
        // value that date() formats.
        String start = String.valueOf(LBServiceSendServer.start_service);
        band.sendMain(heart, 300, temperature, 80, 2000, 800);
        // After the first packet the heart and temperature rows number four together, after the
        // second six: the first reading is stored twice, which gives each chart three points, such
        // as 120, 120, 130.
        session.until(() -> stored(start).size() == 4);
        band.sendMain(nextHeart, 300, nextTemperature, 80, 2000, 800);
        session.until(() -> stored(start).size() == 6);
        // stop() returns only once the services have ended, so the next session starts from idle.
        session.stop();
        return start;
    }

    /**
     * Reads through HomeActivity.myDatabase, so a Home must be open; the rows are filtered by the
     * start tag and the user.
     */
    private static List<Object> stored(String start) {
        SQLQueryExecutor sql = new SQLQueryExecutor();
        List<Object> readings = new ArrayList<>(sql.getPercorsoHeartrate(HomeActivity.myDatabase, start, "anna"));
        readings.addAll(sql.getPercorsoTemperature(HomeActivity.myDatabase, start, "anna"));
        return readings;
    }

    private View row(int position) {
        // Throws when the position has no bound view holder.
        return ((RecyclerView) session.home.findViewById(R.id.biom_rv)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** The values of the cards that a standard session fills, in their order. */
    private List<String> cards() {
        // Rows 4, 7 and 8 aren't read; within a row the order is current, first, second and third
        // value, then unit.
        return Arrays.asList(text(0, R.id.current_value), text(0, R.id.first_value_txt), text(0, R.id.second_value_txt), text(0, R.id.third_value_txt),
                text(1, R.id.current_value), text(1, R.id.first_value_txt), text(1, R.id.second_value_txt), text(1, R.id.third_value_txt), text(1, R.id.unit),
                text(2, R.id.current_value), text(3, R.id.current_value), text(3, R.id.first_value_txt), text(5, R.id.current_value),
                text(6, R.id.current_value), text(6, R.id.unit), text(9, R.id.current_value), text(10, R.id.current_value), text(11, R.id.current_value));
    }

    private List<String> sessions() {
        Spinner spinner = session.home.findViewById(R.id.services_spinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add((String) spinner.getItemAtPosition(i));
        }
        return items;
    }

    private List<Float> points(int chart) {
        List<Float> points = new ArrayList<>();
        LineChart line = session.home.findViewById(chart);
        // Gives an empty list while the chart or its data doesn't exist yet, so until() keeps
        // polling instead of failing.
        ILineDataSet set = line == null || line.getData() == null ? null : line.getData().getDataSetByIndex(0);
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            points.add(set.getEntryForIndex(i).getY());
        }
        return points;
    }

    private List<Float> limits() {
        List<Float> limits = new ArrayList<>();
        for (LimitLine line : ((LineChart) session.home.findViewById(R.id.chart)).getAxisLeft().getLimitLines()) {
            limits.add(line.getLimit());
        }
        return limits;
    }

    /** The zone pie's slices as label=count. */
    private List<String> slices() {
        PieDataSet set = ((PieChart) session.home.findViewById(R.id.pie)).getData().getDataSet();
        List<String> slices = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Counts are floats, hence 3.0 rather than 3.
            slices.add(set.getEntryForIndex(i).getLabel() + "=" + set.getEntryForIndex(i).getY());
        }
        return slices;
    }

    /** Taps the chart's left edge; gives the marker's text, the value of the leftmost point shown. */
    private String tap() {
        LineChart chart = session.home.findViewById(R.id.chart);
        // A single ACTION_UP 1 px from the left edge at half height, with no down event before it.
        chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, chart.getHeight() / 2f, 0));
        return ((TextView) ((View) chart.getMarker()).findViewById(R.id.value)).getText().toString();
    }

    private static String date(String start) {
        // Formats in the default time zone and locale, so it matches the spinner's items only if
        // the app uses the same pattern and zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Long.valueOf(start));
    }

    private static String f(int decimals, double value) {
        // Locale.US keeps a point as the decimal separator whatever the default locale is: f(1,
        // 98.24) gives 98.2.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    private static Intent last(List<Intent> intents) {
        // Throws on an empty list; in the cards wait, isEmpty is tested first and && stops before
        // this runs.
        return intents.get(intents.size() - 1);
    }
}
