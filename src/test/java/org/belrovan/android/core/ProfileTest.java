/*
 * Tests the profile screen from drawer entry 2 against ServerRule. A password dialog guards it,
 * and its five lists fill from what registration sent. An edit, saved after the terms are
 * accepted, changes the server account and the stored weight. A save or deletion is refused once
 * another device has logged in and loaded the user, and a real deletion removes the account, stops
 * four services and returns to the start screen. openHome and open also serve BiometricsTest and
 * HelpTest.
 */
package org.belrovan.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.belrovan.android.R;
import org.belrovan.android.ble.BLEService;
import org.belrovan.android.ble.ScanService;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.gps.GPSService;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.intro.LoginTest;
import org.belrovan.android.intro.MainActivity;
import org.belrovan.comunicationlibrary.serializableObject.Addres;
import org.belrovan.stubs.server.ServerRule;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The profile from the drawer: the password check, the lists from the server, a save, the account deleted. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Registers a paid account as the registration screen does (with its home address "casa1"),
     * logs in from the start screen with password "secret" and gives the Home screen that opens.
     */
    public static HomeActivity openHome(ServerRule server, String username) throws Exception {
        // The same HTTP call as the registration screen, sent to the rule's server.
        MainActivity start = LoginTest.launch();
        Addres address = new Addres();
        address.setLine1("Via del Corso 200");
        address.setCity("Roma");
        address.setZiporpostcode("00186");
        address.setStateprovincecounty("RM");
        address.setCountry("Italy");
        HashMap<String, Addres> addresses = new HashMap<>();
        addresses.put("casa1", address);
        // Values read back later: the phone shows without its +39 prefix, it_IT as Italiano,
        // RUNNING as Running, 2 and 8000 in the fitness list, and 58.5 and 165.0 in personal info.
        HTTPPoster.registerUser(start, "Anna", "Rossi", "+39@3331234567", "anna@example.org", 645408000000L, "", "", "", "",
                false, "F", "165.0", "58.5", username, "secret", addresses, "", Arrays.asList("+39@3330000001", "", ""),
                -1, -1, "", false, false, false, null, false, "", "it_IT", "RUNNING", 2, 8000);
        // Marked as paid after registration and before login, so the login sees a paid account.
        server.setPaid(username);
        // Five seconds of looper time for the registration answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ((EditText) start.findViewById(R.id.username_login_edit)).setText(username);
        ((EditText) start.findViewById(R.id.password_login_edit)).setText("secret");
        start.findViewById(R.id.login_btn).performClick();
        LoginTest.idleUntil(start.progress_lay, View.VISIBLE);
        // Two more seconds let the login answer start Home; the started intent is only recorded,
        // so Home is built from it here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent home = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    /** Picks a drawer entry and waits for its screen. */
    public static void open(HomeActivity home, int entry) {
        // getChildAt counts visible children, so entry is both the child index and the position
        // only while the drawer list isn't scrolled.
        home.left_list.performItemClick(home.left_list.getChildAt(entry), entry, entry);
        // Half a second of looper time lets the chosen screen come up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the profile from the drawer; gives its password dialog. */
    static Dialog openProfile(HomeActivity home) {
        open(home, 2);
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the password dialog and waits for the server's answer. */
    static void unlock(Dialog dialog, String password) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.password_input)).setText(password);
        dialog.findViewById(R.id.submit).performClick();
        LoginTest.idleUntil(dialog.findViewById(R.id.password_progress), View.VISIBLE);
    }

    static View row(HomeActivity home, int list, int row) {
        // Index among the list's laid-out children; null if that row isn't laid out.
        return ((ListView) home.findViewById(list)).getChildAt(row);
    }

    static EditText entry(HomeActivity home, int list, int row) {
        return row(home, list, row).findViewById(R.id.profile_entry);
    }

    static EditText number(HomeActivity home, int list, int row) {
        return row(home, list, row).findViewById(R.id.number_entry);
    }

    /** Confirms the profile, accepts the terms and waits until the dashboard is back. */
    static void save(HomeActivity home) throws InterruptedException {
        home.findViewById(R.id.confirm_btn).performClick();
        // Lets the terms dialog show before it becomes the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CompoundButton) terms.findViewById(R.id.switch1)).setChecked(true);
        terms.findViewById(R.id.next_security).performClick();
        // Polls up to 400 times 25 ms, about ten seconds of real time, since the save's server
        // answer arrives off the main thread; the last idle runs what it posted.
        for (int i = 0; i < 400 && !(home.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DashBoardFragment); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DashBoardFragment);
    }

    @Test
    public void theProfileShowsTheServersDataAndSavesAnEdit() throws Exception {
        HomeActivity home = openHome(server, "anna");
        // The user object before the edit, to check later which fields the save left alone.
        JSONObject before = server.account("anna").getJSONObject("U");
        Dialog dialog = openProfile(home);
        unlock(dialog, "secret");
        // The right password closes the dialog and fills the lists.
        assertFalse(dialog.isShowing());
        assertEquals(home.getString(R.string.valid_access), LoginTest.sheet(home.getSupportFragmentManager()));

        // The five lists, from what registration sent
        assertEquals("3331234567", number(home, R.id.contacts_listview, 0).getText().toString());
        assertEquals("anna@example.org", entry(home, R.id.contacts_listview, 1).getText().toString());
        assertEquals("Italiano", ((Spinner) row(home, R.id.contacts_listview, 2).findViewById(R.id.language_picker)).getSelectedItem());
        assertEquals("58.5", entry(home, R.id.personal_info_listview, 3).getText().toString());
        assertEquals("165.0", entry(home, R.id.personal_info_listview, 4).getText().toString());
        assertEquals("Roma", entry(home, R.id.address_listview, 0).getText().toString());
        assertEquals("Via del Corso 200", entry(home, R.id.address_listview, 1).getText().toString());
        assertEquals("3330000001", number(home, R.id.emergency_listview, 0).getText().toString());
        assertEquals("Running", ((Spinner) row(home, R.id.fitness_listview, 0).findViewById(R.id.language_picker)).getSelectedItem());
        assertEquals("2", entry(home, R.id.fitness_listview, 1).getText().toString());
        assertEquals("8000", entry(home, R.id.fitness_listview, 2).getText().toString());

        entry(home, R.id.contacts_listview, 1).setText("anna.rossi@example.org");
        entry(home, R.id.personal_info_listview, 3).setText("61");
        entry(home, R.id.address_listview, 0).setText("Milano");
        // Emergency row 1 was empty; typed without a prefix, the number is saved with +1, while
        // row 0 keeps its +39.
        number(home, R.id.emergency_listview, 1).setText("3330000002");
        entry(home, R.id.fitness_listview, 2).setText("10000");
        save(home);

        assertEquals(home.getString(R.string.modification_ok), LoginTest.sheet(home.getSupportFragmentManager()));
        JSONObject after = server.account("anna").getJSONObject("U");
        assertEquals("anna.rossi@example.org", after.getString("E"));
        assertEquals("61", after.getString("W"));
        // The city of the address saved under casa1.
        assertEquals("Milano", after.getJSONObject("L").getJSONObject("casa1").getString("C"));
        assertEquals("+1@3330000002", after.getJSONObject("K").getString("contactphone2"));
        assertEquals("+39@3330000001", after.getJSONObject("K").getString("contactphone"));
        // TS comes back as a number.
        assertEquals(10000, after.getInt("TS"));
        // What the profile doesn't edit goes back as it came
        for (String key : new String[]{"N", "S", "A", "H", "T", "U", "IA", "IF", "J", "P", "R"}) {
            // Compared as strings, so 2 and "2" count as equal.
            assertEquals(key, before.get(key).toString(), after.get(key).toString());
        }
        // The edited weight is also kept locally, as a float.
        assertEquals(61f, home.getSharedPreferences("lightbringer2Prefs", 0).getFloat("weight", 0), 0);
    }

    /** Another phone of the user logs in and opens the profile: the server issues a new save token. */
    private static void openProfileElsewhere(String username) throws Exception {
        // Logs in from device "other" and loads the user with that login's token T, which makes
        // the server issue a new save token.
        JSONObject login = post("login", new JSONObject().put("N", username).put("P", "secret").put("D", "other"));
        post("user/load", new JSONObject().put("T", login.getString("T")).put("P", "secret"));
    }

    private static JSONObject post(String call, JSONObject body) throws Exception {
        // Talks to the server directly, not through the app; readAllBytes below needs Java 9 or
        // later.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://ver.backend.example/MobileApp/" + call).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aWrongPasswordIsRefusedAndSoAreASaveAndADeletionWithAnOutdatedToken() throws Exception {
        HomeActivity home = openHome(server, "anna");
        Dialog dialog = openProfile(home);
        // A wrong password keeps the dialog open and fills no list.
        unlock(dialog, "wrong");
        assertEquals(home.getString(R.string.password_incorrect), LoginTest.sheet(home.getSupportFragmentManager()));
        assertTrue(dialog.isShowing());
        assertEquals(0, ((ListView) home.findViewById(R.id.contacts_listview)).getChildCount());

        unlock(dialog, "secret");
        assertFalse(dialog.isShowing());
        entry(home, R.id.contacts_listview, 1).setText("anna.rossi@example.org");
        // Comes after the unlock, so the token this Home holds is outdated when it saves.
        openProfileElsewhere("anna");
        save(home);
        assertEquals(home.getString(R.string.error_connection), LoginTest.sheet(home.getSupportFragmentManager()));
        // The server still has the old e-mail.
        assertEquals("anna@example.org", server.account("anna").getJSONObject("U").getString("E"));

        // Unlocking again gets a fresh token, which the next login elsewhere outdates before the
        // deletion.
        unlock(openProfile(home), "secret");
        openProfileElsewhere("anna");
        home.findViewById(R.id.delete_account_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = home.getString(R.string.error_connection);
        // Polls until Home finishes or the error sheet shows, whichever comes first, for about ten
        // seconds at most.
        for (int i = 0; i < 400 && !home.isFinishing() && !error.equals(LoginTest.sheet(home.getSupportFragmentManager())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(error, LoginTest.sheet(home.getSupportFragmentManager()));
        assertFalse(home.isFinishing());
        assertNotNull(server.account("anna"));
    }

    @Test
    public void deletingTheAccountRemovesItStopsTheServicesAndGoesBackToTheStart() throws Exception {
        HomeActivity home = openHome(server, "anna");
        unlock(openProfile(home), "secret");
        home.findViewById(R.id.delete_account_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until Home finishes, for about ten seconds at most.
        for (int i = 0; i < 400 && !home.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertNull(server.account("anna"));
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The stops are checked in this order: scan, biometrics, GPS, then the BLE service.
        for (Class<?> service : new Class<?>[]{ScanService.class, BiometricsService.class, GPSService.class, BLEService.class}) {
            assertEquals(service.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        }
    }
}
