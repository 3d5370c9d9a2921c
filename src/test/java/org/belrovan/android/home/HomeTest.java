/*
 * Drives HomeActivity under Robolectric against the stub server rule. A logged-in Home comes from
 * LoggedIn, drawer taps go through pick, and the bottom sheets are read with LoginTest.sheet. The
 * tests cover the drawer's sections and its refusals while LBServiceSendServer.isServiceRunning is
 * set, the session check on resume, logout, and the sheets that band, Bluetooth, GPS and network
 * changes raise. The main looper's clock is advanced with idleFor instead of real waits. The GPS
 * reminder is the exception, being polled in real time.
 */
package org.belrovan.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.ble.BLEService;
import org.belrovan.android.core.BiometricsFragment;
import org.belrovan.android.core.DashBoardFragment;
import org.belrovan.android.core.HelpFragment;
import org.belrovan.android.core.ProfileFragment;
import org.belrovan.android.core.SettingsFragment;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.intro.LoginTest;
import org.belrovan.android.intro.MainActivity;
import org.belrovan.comunicationlibrary.response.LBResponseError;
import org.belrovan.stubs.band.Wristband;
import org.belrovan.stubs.server.ServerRule;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home, as a logged-in user finds it: the drawer, the session check, logout and the state sheets. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services this test builds by hand. They are destroyed after the test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void stopServices() {
        // These are static fields, so a value set by one test would otherwise reach the next.
        LBServiceSendServer.isServiceRunning = false;
        BLEService.disconnect_pushed = false;
        for (ServiceController<?> service : services) {
            // Each BLEService built in a test is destroyed here, ending its part in that test.
            service.destroy();
        }
    }

    @Test
    public void drawerEntriesOpenTheirSectionsAndProfileAndLogoutWaitForTheActivityToStop() throws Exception {
        ActivityController<HomeActivity> controller = LoggedIn.home(server);
        HomeActivity home = controller.get();
        // Google Fit's opt-in is asked over Home; Skip leaves it.
        AlertDialog fit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fit.isShowing());
        fit.findViewById(R.id.skip_txt).performClick();
        assertFalse(fit.isShowing());
        assertEquals(DashBoardFragment.class, content(home).getClass());

        // Indexed by drawer position. Position 5, used further down, is Logout and has no section.
        Class<?>[] sections = {DashBoardFragment.class, BiometricsFragment.class, ProfileFragment.class, SettingsFragment.class, HelpFragment.class};
        // Visits each section once and ends back on the dashboard, so every pick changes the shown
        // fragment.
        for (int position : new int[]{1, 2, 3, 4, 0}) {
            pick(home, position);
            assertEquals(sections[position], content(home).getClass());
        }
        // Recreated (as when the phone is turned), Home shows the section it showed, alone.
        pick(home, 1);
        // Recreate rebuilds the activity, so the reference is fetched again.
        controller.recreate();
        home = controller.get();
        assertEquals(BiometricsFragment.class, content(home).getClass());
        // Counts fragments placed in the content container. One means the restored section was not
        // joined by a freshly added one.
        assertEquals(1, home.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.content).count());
        pick(home, 0);

        // While an activity session sends its data, Profile and Logout are refused with a sheet.
        LBServiceSendServer.isServiceRunning = true;
        pick(home, 2);
        // Profile is refused and the dashboard stays shown.
        assertEquals(home.getString(R.string.started_service), LoginTest.sheet(home.getSupportFragmentManager()));
        assertEquals(DashBoardFragment.class, content(home).getClass());
        pick(home, 5);
        assertEquals(home.getString(R.string.stop_before), LoginTest.sheet(home.getSupportFragmentManager()));
        // Logout is refused too, so Home does not finish.
        assertFalse(home.isFinishing());
    }

    @Test
    public void sessionCheckKeepsALiveSessionAndSendsAnEndedOneBackToTheStart() throws Exception {
        ActivityController<HomeActivity> home = LoggedIn.home(server);
        assertFalse(home.get().isFinishing());
        // With a live session, nothing else was started.
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        server.endSessions(LoggedIn.USERNAME);
        // Pause then resume runs the check again. awaitTasks waits for its server call before Home
        // is checked.
        home.pause().resume();
        LoggedIn.awaitTasks();
        assertEquals(MainActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerClearsThePrefsAndOpensTheStart() throws Exception {
        HomeActivity home = LoggedIn.home(server).get();
        SharedPreferences prefs = home.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        // Kept so the server can be asked about it after logout.
        String token = prefs.getString("TOKEN", "");

        pick(home, 5);
        LoggedIn.awaitTasks();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Defaults of null show that each key is kept but emptied to "", not removed.
        assertEquals("", prefs.getString("TOKEN", null));
        assertEquals("", prefs.getString("ambient", null));
        assertEquals("", prefs.getString("username", null));
        // The old token now needs a login, so the server ended that session.
        assertEquals(LBResponseError.LOGIN_REQUIRED, HTTPPoster.isLogged(app, token, "ver").getError());
    }

    @Test
    public void bandBluetoothGpsAndNetworkChangesShowTheirSheets() throws Exception {
        // Static, so it is cleared before this Home is built.
        HomeActivity.mBluetoothAdapter = null;
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Wristband band = new Wristband("DreamWeaver ICT", "C0:00:00:00:00:02", "0102012345", "v2.41");
        Intent login = LoggedIn.logIn(server);
        // The paired band's address is stored where Home reads it.
        app.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("device_ID", band.getDevice().getAddress()).apply();

        // Home as the association opens it: it starts the link with the band.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, login.putExtra("association", 1)
                .putExtra("association_message", app.getString(R.string.association_ok)).putExtra("device_ID", band.getDevice().getAddress())).setup();
        HomeActivity home = controller.get();
        assertEquals(home.getString(R.string.connecting_txt), sheet(home));
        Intent link = null;
        // Keeps the last BLEService intent that was started. Other started services are ignored.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            link = BLEService.class.getName().equals(started.getComponent().getClassName()) ? started : link;
        }
        // Robolectric does not run started services by itself. The service is built from that
        // intent and kept for teardown.
        services.add(Robolectric.buildService(BLEService.class, link).create().startCommand(0, 1));
        idle(500);
        assertTrue(band.isConnected());
        assertEquals(home.getString(R.string.connected_succesfully), sheet(home));

        band.dropLink();
        // 1500 ms of looper time for the dropped link to show as a reconnect.
        idle(1500);
        assertEquals(home.getString(R.string.reconnecting), sheet(home));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The shadow adapter is switched off and the state broadcast is sent too, as the system
        // would.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(500);
        assertEquals(home.getString(R.string.turn_ble_on), sheet(home));

        // GPSService reports the GPS off: Home reminds the user while it stays off.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GPS_OFF"));
        // Polls in real time, up to 40 × 50 ms = 2 s. Each round reads the sheet, which also idles
        // the main looper.
        for (int i = 0; i < 40 && !home.getString(R.string.gps_required).equals(sheet(home)); i++) {
            Thread.sleep(50);
        }
        assertEquals(home.getString(R.string.gps_required), sheet(home));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GPS_ON"));

        // Back to Home without a network, and then the network coming and going while data is sent.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LBServiceSendServer.isServiceRunning = true;
        // Pause then resume brings Home back while the session is still sending. There is no
        // network at that point.
        controller.pause().resume();
        idle(500);
        assertEquals(home.getString(R.string.no_internet3), sheet(home));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 2500 ms of looper time for the sheet to go once the network is back.
        idle(2500);
        // Null means no sheet is shown.
        assertNull(sheet(home));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(500);
        assertEquals(home.getString(R.string.no_internet3), sheet(home));
    }

    /** Picks a drawer entry as a tap does and lets the section change. */
    private static void pick(HomeActivity home, int position) {
        ListView list = home.left_list;
        // The adapter builds the row view for the click. The row id is the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(500);
    }

    private static String sheet(HomeActivity home) {
        // The looper is idled first, so posted sheet changes are applied before the read.
        shadowOf(Looper.getMainLooper()).idle();
        return LoginTest.sheet(home.getSupportFragmentManager());
    }

    private static Fragment content(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks that fall due within the next ms milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
