package org.belrovan.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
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
import org.belrovan.stubs.server.ServerRule;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home, as a logged-in user finds it: the drawer, the session check and logout. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void stopServices() {
        LBServiceSendServer.isServiceRunning = false;
        BLEService.disconnect_pushed = false;
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    @Test
    public void drawerEntriesOpenTheirSectionsAndProfileAndLogoutWaitForTheActivityToStop() throws Exception {
        HomeActivity home = LoggedIn.home(server).get();
        // Google Fit's opt-in is asked over Home; Skip leaves it.
        AlertDialog fit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fit.isShowing());
        fit.findViewById(R.id.skip_txt).performClick();
        assertFalse(fit.isShowing());
        assertEquals(DashBoardFragment.class, content(home).getClass());

        Class<?>[] sections = {DashBoardFragment.class, BiometricsFragment.class, ProfileFragment.class, SettingsFragment.class, HelpFragment.class};
        for (int position : new int[]{1, 2, 3, 4, 0}) {
            pick(home, position);
            assertEquals(sections[position], content(home).getClass());
        }

        // While an activity session sends its data, Profile and Logout are refused with a sheet.
        LBServiceSendServer.isServiceRunning = true;
        pick(home, 2);
        assertEquals(home.getString(R.string.started_service), LoginTest.sheet(home.getSupportFragmentManager()));
        assertEquals(DashBoardFragment.class, content(home).getClass());
        pick(home, 5);
        assertEquals(home.getString(R.string.stop_before), LoginTest.sheet(home.getSupportFragmentManager()));
        assertFalse(home.isFinishing());
    }

    @Test
    public void sessionCheckKeepsALiveSessionAndSendsAnEndedOneBackToTheStart() throws Exception {
        ActivityController<HomeActivity> home = LoggedIn.home(server);
        assertFalse(home.get().isFinishing());
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        server.endSessions(LoggedIn.USERNAME);
        home.pause().resume();
        LoggedIn.awaitTasks();
        assertEquals(MainActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerClearsThePrefsAndOpensTheStart() throws Exception {
        HomeActivity home = LoggedIn.home(server).get();
        SharedPreferences prefs = home.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        String token = prefs.getString("TOKEN", "");

        pick(home, 5);
        LoggedIn.awaitTasks();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("", prefs.getString("TOKEN", null));
        assertEquals("", prefs.getString("ambient", null));
        assertEquals("", prefs.getString("username", null));
        assertEquals(LBResponseError.LOGIN_REQUIRED, HTTPPoster.isLogged(app, token, "ver").getError());
    }

    /** Picks a drawer entry as a tap does and lets the section change. */
    private static void pick(HomeActivity home, int position) {
        ListView list = home.left_list;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(500);
    }

    private static Fragment content(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
