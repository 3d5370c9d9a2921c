package org.belrovan.android.LBService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.belrovan.android.core.DashboardSession;
import org.belrovan.stubs.band.Wristband;
import org.belrovan.stubs.server.ServerRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Accidents in a running session: the band's values that raise an alert. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = DashboardSession.KeptWork.class)
public class AccidentTest {

    /** The band's movement samples step by 0.06274 g: the reading just below 12 g, and 12 g. */
    private static final double BELOW_12G = 191 * 0.06274, AT_12G = 192 * 0.06274;

    @Rule
    public final ServerRule server = new ServerRule();

    private final DashboardSession session = new DashboardSession(server);
    private final Wristband band = new Wristband("DreamWeaver ICT", "C0:00:00:00:00:02", "0102012345", "v2.41");
    /** The band's values as the app's services hear them. */
    private final List<Intent> heard = new ArrayList<>();
    /** The screens that the app opened, in order. */
    private final List<Intent> screens = new ArrayList<>();

    @Before
    public void openHome() throws Exception {
        LocalBroadcastManager.getInstance(session.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"));
        session.openHome("anna", band);
        server.setZones("anna", 60, 170);
    }

    @After
    public void endSession() {
        session.close();
    }

    @Test
    public void eachRuleRaisesItsAlertOnAValueThatCrossesItAndNotOnOneBelow() {
        // Band alarms: band on is none; panic and free fall are.
        startSession();
        quiet("com.example.bluetooth.le.EXTRA_DATA_PANIC", () -> band.sendAlarm(Wristband.BAND_ON));
        fires("pan", NeedHelpActivity.class, () -> band.sendAlarm(Wristband.PANIC));
        startSession();
        fires("uat", NeedHelpActivity.class, () -> band.sendAlarm(Wristband.FREE_FALL));

        // Torn off: the band reports itself off, then no heartbeat for 45 s (once 60 s of the session have passed).
        startSession();
        band.sendAlarm(Wristband.BAND_OFF);
        session.pass(61000);
        quiet("com.example.bluetooth.le.EXTRA_DATA_HEART", () -> band.sendMain(80, 300, 36.5, 80, 1000, 800));
        session.pass(44000);
        quiet("com.example.bluetooth.le.EXTRA_DATA_ACC", () -> band.sendMovement(1.0));
        session.pass(1000);
        fires("str", NeedHelpActivity.class, () -> band.sendMovement(1.0));
        // or its proximity reading falls more than 200 below its usual one (300) for the seventh time.
        startSession();
        for (int i = 0; i < 7; i++) {
            quiet("com.example.bluetooth.le.EXTRA_DATA_HEART", () -> band.sendMain(80, 150, 36.5, 80, 1000, 800));
        }
        for (int i = 0; i < 6; i++) {
            quiet("com.example.bluetooth.le.EXTRA_DATA_HEART", () -> band.sendMain(80, 50, 36.5, 80, 1000, 800));
        }
        fires("str", NeedHelpActivity.class, () -> band.sendMain(80, 50, 36.5, 80, 1000, 800));

        // No heartbeat for 300 s
        startSession();
        session.pass(295000);
        quiet("com.example.bluetooth.le.EXTRA_DATA_ACC", () -> band.sendMovement(1.0));
        session.pass(5000);
        fires("dth", NeedHelpActivity.class, () -> band.sendMovement(1.0));

        // 12 g and more
        startSession();
        quiet("com.example.bluetooth.le.EXTRA_DATA_ACC", () -> band.sendMovement(BELOW_12G));
        fires("acc", NeedHelpActivity.class, () -> band.sendMovement(AT_12G));

        // 30 °C and more from the session's first temperature (36.5), once 60 s have passed
        startSession();
        session.pass(61000);
        quiet("com.example.bluetooth.le.EXTRA_DATA_TEMP", () -> band.sendMain(80, 300, 66.4, 80, 1000, 800));
        fires("tmp", NeedHelpActivity.class, () -> band.sendMain(80, 300, 66.5, 80, 1000, 800));

        // The heart at the red zone (170) or at the white zone (60), once 20 s have passed
        startSession();
        session.pass(21000);
        quiet("com.example.bluetooth.le.EXTRA_DATA_HEART", () -> band.sendMain(169, 300, 36.5, 80, 1000, 800));
        fires("hrt", NeedHelpActivity.class, () -> band.sendMain(170, 300, 36.5, 80, 1000, 800));
        startSession();
        session.pass(21000);
        quiet("com.example.bluetooth.le.EXTRA_DATA_HEART", () -> band.sendMain(61, 300, 36.5, 80, 1000, 800));
        fires("hrt", NeedHelpActivity.class, () -> band.sendMain(60, 300, 36.5, 80, 1000, 800));

        assertEquals(Arrays.asList("pan", "uat", "str", "str", "dth", "acc", "tmp", "hrt", "hrt"), server.alerts("anna"));
    }

    /** Starts a standard session with a GPS fix and waits for its first upload, which tells the app that the route runs. */
    private void startSession() {
        if (LBServiceSendServer.isServiceRunning) {
            session.stop();
        }
        int uploads = server.uploads("anna").size();
        band.sendMain(80, 300, 36.5, 80, 1000, 800);
        session.startAndConnect(band);
        session.choose(0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4641);
        fix.setLongitude(9.1919);
        shadowOf((LocationManager) session.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        band.sendMain(80, 300, 36.5, 80, 1000, 800);
        session.until(() -> server.uploads("anna").size() > uploads && LBServiceSendServer.server_status == 1
                && session.prefs.getInt("redzone", 0) == 170);
    }

    /** The band's value reaches the app and raises no alert. */
    private void quiet(String extra, Runnable send) {
        int alerts = server.alerts("anna").size();
        hear(extra, send);
        assertFalse(LBServiceSendServer.isAlert);
        assertEquals(alerts, server.alerts("anna").size());
    }

    /**
     * The band's value raises an alert with the sensor's code at the server, and the route status
     * that the server then gives opens the alarm screen for that sensor: the intent that opened it.
     */
    private Intent fires(String code, Class<?> screen, Runnable send) {
        int alerts = server.alerts("anna").size();
        send.run();
        session.until(() -> server.alerts("anna").size() > alerts);
        assertEquals(code, server.alerts("anna").get(alerts));
        Intent alarm = opened(screen);
        assertEquals(code, alarm.getStringExtra("alarm_sensor"));
        return alarm;
    }

    /** Waits for the app to open the screen: the intent that opened it first since the last one looked for. */
    private Intent opened(Class<?> screen) {
        Predicate<Intent> opens = intent -> intent.getComponent().getClassName().equals(screen.getName());
        session.until(() -> {
            int next = screens.size();
            for (Intent intent; (intent = shadowOf(session.app).getNextStartedActivity()) != null; ) {
                screens.add(next, intent); // newest first
            }
            return screens.stream().anyMatch(opens);
        });
        while (!opens.test(screens.get(0))) {
            screens.remove(0);
        }
        return screens.remove(0);
    }

    private void hear(String extra, Runnable send) {
        int before = count(extra);
        send.run();
        session.until(() -> count(extra) > before);
    }

    private int count(String extra) {
        return (int) heard.stream().filter(intent -> intent.hasExtra(extra)).count();
    }
}
