package org.belrovan.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.utils.MyNotificationPublisher;
import org.belrovan.stubs.band.Wristband;
import org.belrovan.stubs.location.LocationService;
import org.belrovan.stubs.server.ServerRule;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** What a session's alarms set off: the daily reminders and, for a user who opted in, the Google Fit export. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = {DashboardSession.KeptWork.class, LocationService.Settings.class, LocationService.Fused.class})
public class RemindersAndFitTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private final DashboardSession session = new DashboardSession(server);
    private final Wristband band = new Wristband("DreamWeaver ICT", "C0:00:00:00:00:02", "0102012345", "v2.41");

    @After
    public void endSession() {
        session.close();
    }

    @Test
    public void theDailyRemindersTellTheSessionsStepsDistanceCaloriesAndTime() throws Exception {
        session.openHome(band);
        startStandardSession();
        walk(1300, 80);
        walk(1400, 84);
        session.until(() -> cell(3).equals("100 ") && cell(1).equals(String.format(Locale.US, "%.1f", BiometricsService.calories)));
        // The session's clock (a real one-second timer) set on to 1 h 23 min 20 s
        ReflectionHelpers.setStaticField(LBServiceSendServer.class, "current_time", 5000);

        // Five reminders: the day's four alarms, then the first of them set again for the next day
        NotificationManager notifications = (NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            ScheduledAlarm reminder = fire("com.example.alarmmanager.ACTION_ALARM");
            int id = shadowOf(reminder.operation).getSavedIntent().getIntExtra(MyNotificationPublisher.NOTIFICATION_ID, 0);
            texts.add(shadowOf(shadowOf(notifications).getNotification(id)).getContentText().toString());
        }
        // A round shows each message once, with the session's numbers
        assertEquals(new HashSet<>(Arrays.asList("Well done, keep going!", "Remember to drink some water.", "100 steps in 1 h 23 min.",
                "0.08 km in 1 h 23 min.", cell(1) + " kcal burned in 1 h 23 min.")), texts);
    }

    @Test
    public void anOptedInUsersSessionIsWrittenToGoogleFit() throws Exception {
        session.openHome(band);
        // Connect on Home's Google Fit dialog asks Google's sign-in for access; Google signs the account in and answers OK.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.connect_fit_btn).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(session.home).getNextStartedActivityForResult();
        GoogleSignInAccount account = GoogleSignInAccount.createDefault();
        // (the library keeps the signed-in account here, and in its Storage)
        zzp.zzd(session.app).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        shadowOf(session.home).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        // A GPS fix, a session, and its Fit alarm (every 10 s): the first marks the start, each next one exports what came since.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4641);
        fix.setLongitude(9.1919);
        shadowOf((LocationManager) session.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        startStandardSession();
        walk(1300, 80);
        // The session's first packet: its steps and distance count from zero, and the engine's first calories are in.
        session.until(() -> BiometricsService.distance == 0 && BiometricsService.calories > 0);
        double burnedBefore = BiometricsService.calories;
        fitAlarm();
        walk(1400, 84);
        session.until(() -> BiometricsService.steps == 100);
        fitAlarm();
        walk(1500, 88);
        session.until(() -> BiometricsService.steps == 200);
        fitAlarm();
        HistoryClient history = Fitness.getHistoryClient(session.app, account);
        session.until(() -> values(history, "com.google.step_count.delta", "steps").size() == 2);

        assertEquals(Arrays.asList(100.0, 100.0), values(history, "com.google.step_count.delta", "steps"));
        assertEquals(200 / 1.312, sum(values(history, "com.google.distance.delta", "distance")), 1e-9);
        // What the metrics engine counted since (it counts each minute), written once
        assertEquals(BiometricsService.calories - burnedBefore, sum(values(history, "com.google.calories.expended", "calories")), 1e-9);
        assertEquals(Arrays.asList(84.0, 88.0), values(history, "com.google.heart_rate.bpm", "bpm"));
        assertEquals(Arrays.asList(9.1919, 9.1919), values(history, "com.google.location.sample", "longitude"));
    }

    @Test
    public void aCancelledGoogleSignInLeavesTheExportOff() throws Exception {
        session.openHome(band);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.connect_fit_btn).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(session.home).getNextStartedActivityForResult();
        // Google's screen, cancelled, can answer with no data at all.
        shadowOf(session.home).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertFalse(session.home.isFinishing());
        assertFalse(session.prefs.getBoolean("googlefit_enabled", false));
    }

    /** Starts a standard session with the band sending (its latest values go again when the app starts listening). */
    private void startStandardSession() {
        band.sendMain(72, 300, 36.5, 80, 1234, 850);
        session.startAndConnect(band);
        session.choose(0);
        session.until(() -> LBServiceSendServer.isServiceRunning);
    }

    /** The band's values, twice: the session counts steps from its first packet, a packet late. */
    private void walk(int steps, int heart) {
        for (int i = 0; i < 2; i++) {
            band.sendMain(heart, 300, 36.8, 80, steps, 700);
            session.until(() -> cell(0).equals(String.valueOf(heart)));
        }
    }

    /** The Fit alarm goes off a while after the band's last values, the app running meanwhile (its timers too). */
    private void fitAlarm() {
        Instant due = Instant.now().plusMillis(1500);
        session.until(() -> Instant.now().isAfter(due));
        fire("com.example.googlefit.ACTION_GOOGLE_FIT");
    }

    /** Sets off, as the system does, the earliest alarm that the app set for the action. */
    private ScheduledAlarm fire(String action) {
        AlarmManager alarms = (AlarmManager) session.app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm next = null;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()) && (next == null || alarm.triggerAtTime < next.triggerAtTime)) {
                next = alarm;
            }
        }
        shadowOf(alarms).fireAlarm(next);
        session.pass(0);
        return next;
    }

    /** A cell of the dashboard's biometric card: 0 heart, 1 calories, 3 steps. */
    private String cell(int index) {
        return ((TextView) ((GridView) session.home.findViewById(R.id.biom_container)).getChildAt(index).findViewById(R.id.value)).getText().toString();
    }

    /** The field's values in the data points written to Fit for the data type, oldest first. */
    private static List<Double> values(HistoryClient history, String dataType, String field) {
        List<Double> values = new ArrayList<>();
        for (DataSet set : history.getInsertedData()) {
            if (set.getDataType().getName().equals(dataType)) {
                for (DataPoint point : set.getDataPoints()) {
                    values.add(point.getValue(field));
                }
            }
        }
        return values;
    }

    private static double sum(List<Double> values) {
        return values.stream().mapToDouble(Double::doubleValue).sum();
    }
}
