package org.belrovan.android.LBService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import ng.max.slideview.SlideView;

import org.belrovan.android.R;
import org.belrovan.android.core.DashboardSession;
import org.belrovan.android.twilio.LBCallActivity;
import org.belrovan.android.twilio.LBTwilioManager;
import org.belrovan.comunicationlibrary.serializableObject.SessionStatus;
import org.belrovan.stubs.band.Wristband;
import org.belrovan.stubs.server.ServerRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** Accidents in a running session: the band's values that raise an alert, the alarm screens, their answers and the call. */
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://org.belrovan.android/" + R.raw.allarme_90),
                new ShadowMediaPlayer.MediaInfo(90000, 0));
        session.openHome(band);
        server.setZones("anna", 60, 170);
    }

    @After
    public void endSession() {
        session.close();
        LBCallActivity.isTwilioActive = false;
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

    @Test
    public void anAlarmRingsOnItsScreenWithTheCallUntilTheWearerSlidesItAwayAndTheRouteRunsAgain() {
        // The operations centre declares an alarm: the screen counts down 90 s, rings and vibrates.
        server.setVerdict("anna", SessionStatus.ROUTE_STATUS_ALARM);
        startSession();
        Intent alarm = fires("pan", AlertActivity.class, () -> band.sendAlarm(Wristband.PANIC));
        opened(LBCallActivity.class);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<AlertActivity> screen = Robolectric.buildActivity(AlertActivity.class, alarm).setup();
        assertEquals(session.app.getString(R.string.panic), text(screen.get(), R.id.alert_txt));
        int left = Integer.parseInt(text(screen.get(), R.id.alert_countdown));
        DashboardSession.idle(10000);
        assertEquals(left - 10, Integer.parseInt(text(screen.get(), R.id.alert_countdown)));
        assertEquals(R.raw.allarme_90, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        ShadowVibrator vibrator = shadowOf((Vibrator) screen.get().getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());

        // Sliding it away tells the server "I'm OK": the route runs again, and the sound and vibration stop with the screen.
        slide(screen.get().findViewById(R.id.slideView));
        assertTrue(screen.get().isFinishing());
        session.until(() -> server.routeStatus("anna") == SessionStatus.ROUTE_STATUS_RUNNING && !LBServiceSendServer.isAlert);
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void theWearerAnswersAnAlarmStoppableWithin60sOnItsScreenAndTalksToTheCentreUntilTheCallEnds() {
        // A first alarm: the wearer is fine.
        startSession();
        Intent ask = fires("uat", NeedHelpActivity.class, () -> band.sendAlarm(Wristband.FREE_FALL));
        NeedHelpActivity screen = Robolectric.buildActivity(NeedHelpActivity.class, ask).setup().get();
        slide(screen.findViewById(R.id.slideView));
        assertTrue(screen.isFinishing());
        session.until(() -> server.routeStatus("anna") == SessionStatus.ROUTE_STATUS_RUNNING && !LBServiceSendServer.isAlert);
        // The system restarts the answer service, sticky, without its intent: it waits for the next answer.
        assertEquals(Service.START_STICKY, Robolectric.buildService(SendAlertService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1));

        // A second one: the call with the operations centre opens with the server's token, and the wearer asks for help.
        startSession();
        ask = fires("pan", NeedHelpActivity.class, () -> band.sendAlarm(Wristband.PANIC));
        Intent call = opened(LBCallActivity.class);
        assertEquals(server.callToken("anna"), call.getStringExtra(LBTwilioManager.EXTRA_TOKEN));
        ActivityController<LBCallActivity> callScreen = Robolectric.buildActivity(LBCallActivity.class, call).setup();
        DashboardSession.idle(0);
        assertTrue(LBCallActivity.isTwilioActive);
        assertEquals(session.app.getString(R.string.call_connected), text(callScreen.get(), R.id.call_state_txt));
        screen = Robolectric.buildActivity(NeedHelpActivity.class, ask).setup().get();
        slide(screen.findViewById(R.id.slideView2));
        session.until(() -> server.routeStatus("anna") == SessionStatus.ROUTE_STATUS_HELP && !LBServiceSendServer.isAlert);

        // The wearer ends the call from its screen.
        callScreen.get().findViewById(R.id.end_call_btn).performClick();
        assertFalse(LBCallActivity.isTwilioActive);
        assertTrue(callScreen.get().isFinishing());
    }

    @Test
    public void aPanicBeforeAnyGpsFixStillReachesTheCentre() {
        band.sendMain(80, 300, 36.5, 80, 1000, 800);
        session.startAndConnect(band);
        session.choose(0);
        band.sendMain(80, 300, 36.5, 80, 1000, 800);
        session.until(() -> !server.uploads("anna").isEmpty() && LBServiceSendServer.server_status == 1);
        fires("pan", NeedHelpActivity.class, () -> band.sendAlarm(Wristband.PANIC));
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

    /** Drags the slider's thumb from its start to its end and lets go there. */
    private static void slide(SlideView slider) {
        int y = slider.getHeight() / 2, end = slider.getWidth();
        long time = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, end, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, end, y, 0));
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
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
