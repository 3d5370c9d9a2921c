package org.belrovan.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.intro.LoginTest;
import org.belrovan.android.utils.MyNotificationPublisher;
import org.belrovan.stubs.server.ServerRule;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the drawer, each choice seen by the screen or service that reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LBServiceSendServer.isServiceRunning = false;
    }

    /** The unit of the dashboard's temperature cell. */
    static String temperatureUnit(HomeActivity home) {
        GridView grid = home.findViewById(R.id.biom_container);
        return ((TextView) grid.getChildAt(2).findViewById(R.id.unit)).getText().toString();
    }

    /**
     * The band connects with no activity running: the dashboard asks for the activity type, or not.
     * (Dashboards of earlier tests still listen; only the dialogs of this Home count.)
     */
    static boolean bandConnectedShowsTheChooser(HomeActivity home) {
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && context != home) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == home && dialog.isShowing() && dialog.findViewById(R.id.list_activities) != null) {
                shown = true;
                dialog.dismiss();
            }
        }
        return shown;
    }

    /** An activity reminder's alarm goes off while an activity runs: the notifications posted. */
    static int reminders(HomeActivity home) {
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        LBServiceSendServer.isServiceRunning = true;
        new MyNotificationPublisher().onReceive(home, new Intent("com.example.alarmmanager.ACTION_ALARM").putExtra(MyNotificationPublisher.NOTIFICATION_ID, 9));
        LBServiceSendServer.isServiceRunning = false;
        return shadowOf(notifications).size();
    }

    @Test
    public void eachSettingIsStoredWhereItsReadersLook() throws Exception {
        HomeActivity home = ProfileTest.openHome(server, "anna");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("°C", temperatureUnit(home));
        assertTrue(bandConnectedShowsTheChooser(home));
        assertEquals(2, reminders(home)); // the reminder, and the warning while the app is not exempt from battery optimisation

        ProfileTest.open(home, 3);
        assertTrue(((RadioButton) home.findViewById(R.id.units_international)).isChecked());
        assertTrue(((CompoundButton) home.findViewById(R.id.show_service_switch)).isChecked());
        assertTrue(((CompoundButton) home.findViewById(R.id.show_not_switch)).isChecked());
        assertEquals("25", ((EditText) home.findViewById(R.id.graph_entries_edit)).getText().toString());
        home.findViewById(R.id.units_imperial).performClick();
        home.findViewById(R.id.show_service_switch).performClick();
        home.findViewById(R.id.show_not_switch).performClick();
        ((EditText) home.findViewById(R.id.graph_entries_edit)).setText("40");

        SharedPreferences prefs = home.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        // As the biometrics screen and the graphs read it
        assertEquals(40, prefs.getInt("graph_entries", 25));
        assertEquals(0, reminders(home));
        ProfileTest.open(home, 0);
        assertEquals("°F", temperatureUnit(home));
        assertFalse(bandConnectedShowsTheChooser(home));
        // Without the chooser the dashboard starts the activity by itself, once the band's data has come
        assertEquals(home.getString(R.string.failed_connecting_associated), LoginTest.sheet(home.getSupportFragmentManager().findFragmentById(R.id.content).getChildFragmentManager()));
    }
}
