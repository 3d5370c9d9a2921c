/*
 * Exercises BLEService against a simulated Wristband whose address is stored as the associated
 * device before each test. Every local broadcast for data, connect and disconnect is recorded in
 * order, and connect() starts the service and waits until the first heart value has been
 * broadcast. Tests then feed band packets and read back broadcast extras, stored preferences,
 * notifications, started services and started activities. Each service controller is kept in
 * services and destroyed after the test, and the static flags of LBServiceSendServer are reset,
 * since static state outlives the test instance.
 */
package org.belrovan.android.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.features.FindMyPhoneActivity;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.stubs.band.Wristband;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The link with the band: BLEService started as HomeActivity starts it, with the stored band. */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver gets, in arrival order; last() scans it from the end, and one test
     * clears it to start counting again.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Service controllers built here, destroyed in stopServices; connect() always adds the
     * BLEService controller first.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Wristband band;

    @Before
    public void bandAssociated() {
        // Static, so it is cleared to keep an adapter from an earlier test out of this one.
        HomeActivity.mBluetoothAdapter = null;
        // Granted at install on a phone (a normal permission of the manifest).
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        band = new Wristband("DreamWeaver ICT", "C0:00:00:00:00:02", "0102012345", "v2.41");
        // The same address is passed as device_ID when connect() starts the service.
        app.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("device_ID", band.getDevice().getAddress()).apply();
        IntentFilter filter = new IntentFilter("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        // The filter covers the data, connected and disconnected actions, the three that the tests
        // read back.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServices() {
        // These static flags are set by some tests, isServiceRunning to true and server_status to
        // 1, and would leak into later tests.
        LBServiceSendServer.isServiceRunning = false;
        LBServiceSendServer.server_status = 0;
        // Destroying each controller ends the services started by the test, including any
        // ScanService started by hand.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    @Test
    public void bandPacketsBecomeTheBroadcastValuesAndItsSerialAndVersionAreStored() throws Exception {
        // The packet is queued before connect(), which waits for a heart value; without it
        // awaitData would run out its full five seconds.
        band.sendMain(72, 300, 36.5, 80, 1234, 850);
        connect();
        band.sendMovement(1.0, 2.0, 1.5);
        idle(0);

        Intent main = last("com.example.bluetooth.le.EXTRA_DATA_HEART");
        assertEquals(72, main.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 0));
        assertEquals(36.5, main.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP", 0), 0.01);
        assertEquals(80, main.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_BATTERY", 0));
        assertEquals(1234, main.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS", 0));
        assertEquals(850, main.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_INTERVALUES", 0));
        assertEquals(2.0, last("com.example.bluetooth.le.EXTRA_DATA_ACC").getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_ACC", 0), 0.07);
        SharedPreferences prefs = app.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        // The band's serial and version are stored in the same preferences file that holds the
        // associated device_ID.
        assertEquals("0102012345", prefs.getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL", ""));
        // The version string v2.41 is expected back as the float 2.4; the 0.001 tolerance would
        // reject 2.41.
        assertEquals(2.4f, prefs.getFloat("com.belrovan.bluetoothleservice.EXTRA_DATA_VERSION", 0), 0.001);
    }

    @Test
    public void lowBatteryAndALostLinkAreNotified() throws Exception {
        band.sendMain(72, 300, 36.5, 20, 1234, 850);
        connect();
        LBServiceSendServer.isServiceRunning = true;

        // The battery value of 20 sent above shows up as the 20% in the notification text.
        Notification battery = shadowOf(notifications()).getNotification(3);
        assertEquals("Wristband battery: 20%", shadowOf(battery).getBigText().toString());

        band.dropLink();
        // One second of looper time lets the drop come through as a disconnect broadcast, the last
        // one recorded.
        idle(1000);
        assertEquals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", broadcasts.get(broadcasts.size() - 1).getAction());
        // The lost link starts ScanService; this intent is read off the queue of started services.
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(ScanService.class.getName(), scan.getComponent().getClassName());
        // 180000 ms is three minutes of looper time, after which the disconnect warning
        // notification is checked.
        idle(180000);
        Notification lost = shadowOf(notifications()).getNotification(30);
        assertEquals(app.getString(R.string.disconnect_warning), shadowOf(lost).getContentText().toString());
    }

    @Test
    public void aLostBandIsFoundAgainByTheScanAndReconnected() throws Exception {
        band.sendMain(72, 300, 36.5, 80, 1234, 850);
        connect();
        band.dropLink();
        idle(1000);
        assertFalse(band.isConnected());

        Intent scan = shadowOf(app).getNextStartedService();
        // The scan is built from the very intent BLEService started, with start id 1.
        services.add(Robolectric.buildService(ScanService.class, scan).create().startCommand(0, 1));
        // Cleared so that index 0 below is the first event after the reconnect and not the earlier
        // connect.
        broadcasts.clear();
        band.sendMain(75, 300, 36.6, 79, 1240, 800);
        band.advertise(-70);
        idle(1000);
        assertTrue(band.isConnected());
        assertEquals("com.example.bluetooth.le.ACTION_GATT_CONNECTED", broadcasts.get(0).getAction());
        // With the list cleared, this waits for a heart value from the new link only, the 75 sent
        // just above.
        awaitData();
        assertEquals(75, last("com.example.bluetooth.le.EXTRA_DATA_HEART").getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 0));

        // Once the link is closed and BLEService stopped (as the dashboard's connection timeout does),
        // the scan starts it again, with the metrics engine.
        HomeActivity.closeBLEConnection(true);
        idle(1000);
        // Index 0 is the BLEService controller added by connect(); the first ScanService stays in
        // the list, and a new instance starts with start id 2.
        services.remove(0).destroy();
        services.add(Robolectric.buildService(ScanService.class, scan).create().startCommand(0, 2));
        band.advertise(-70);
        idle(1000);
        // Two starts are queued in order: BiometricsService first, then BLEService carrying the
        // band's address.
        assertEquals(BiometricsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent link = shadowOf(app).getNextStartedService();
        assertEquals(BLEService.class.getName(), link.getComponent().getClassName());
        assertEquals(band.getDevice().getAddress(), link.getStringExtra("device_ID"));
    }

    @Test
    public void findMyPhoneAlarmRingsThePhoneUntilItsButtonIsTapped() throws Exception {
        // ShadowMediaPlayer needs media info for a data source, here one second long with no
        // preparation delay, before a player can use it.
        String sound = "android.resource://" + app.getPackageName() + "/" + R.raw.allarme_90;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Each player the code creates is recorded, so players.get(0) is the first one, the
        // alarm's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        LBServiceSendServer.server_status = 1; // a session under way, as the backend reports it
        band.sendMain(72, 300, 36.5, 80, 1234, 850);
        connect();

        band.sendAlarm(Wristband.FIND_MY_PHONE);
        idle(0);
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(FindMyPhoneActivity.class.getName(), ring.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the screen is built from
        // the recorded intent.
        ActivityController<FindMyPhoneActivity> screen = Robolectric.buildActivity(FindMyPhoneActivity.class, ring).create().start().resume();
        Vibrator vibrator = (Vibrator) screen.get().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(players.get(0).isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(FindMyPhoneActivity.isRinging);

        screen.get().findViewById(R.id.find_btn).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // END is the state a released player reaches, so the tap released the player as well as
        // stopping the vibration and clearing isRinging.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(FindMyPhoneActivity.isRinging);
    }

    private Intent last(String extra) {
        // Scans from the newest broadcast back and returns the first that carries the extra, or
        // null when none does; awaitData relies on that null.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).hasExtra(extra)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts BLEService as HomeActivity does after an association, and lets the band answer. */
    private void connect() throws InterruptedException {
        Intent start = new Intent(app, BLEService.class).putExtra("device_ID", band.getDevice().getAddress());
        // Start id 1 matches a first start; the controller is kept so stopServices can destroy it.
        services.add(Robolectric.buildService(BLEService.class, start).create().startCommand(0, 1));
        idle(0);
        // The connection is made by tasks on the main looper, so it is only checked after idle(0)
        // has run them.
        assertTrue(band.isConnected());
        awaitData();
    }

    /** BLEService asks for the band's values one second after discovery, on a timer thread. */
    private void awaitData() throws InterruptedException {
        // Up to 50 rounds of a real 100 ms sleep, about five seconds, because the timer thread
        // runs on wall time, not on the looper clock; idle(0) after each sleep delivers what it
        // posted to the main looper.
        for (int i = 0; i < 50 && last("com.example.bluetooth.le.EXTRA_DATA_HEART") == null; i++) {
            Thread.sleep(100);
            idle(0);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
