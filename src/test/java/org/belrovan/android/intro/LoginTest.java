package org.belrovan.android.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.belrovan.android.R;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.stubs.contacts.ContactsProvider;
import org.belrovan.stubs.server.ServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Log in from the start screen: standard and company accounts, and the errors on the way. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /** Registers an account as the registration screen does (Signin13Fragment); pin "" is a standard account. */
    public static void register(Context context, String username, String password, String pin) {
        HTTPPoster.registerUser(context, "Anna", "Rossi", "+39@3331234567", "anna@example.org", 645408000000L, "", "", "", "",
                false, "F", "165.0", "58.5", username, password, new HashMap<>(), "", Arrays.asList("+39@3330000001", "", ""),
                -1, -1, pin, false, false, false, null, false, "", "it_IT", "RUNNING", 2, 8000);
    }

    /** Idles the main looper until the views of the screen are back, or the answer has come. */
    public static void idleUntil(View busy, int busyVisibility) throws InterruptedException {
        for (int i = 0; i < 400 && busy.getVisibility() == busyVisibility; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the bottom sheet that the fragment manager shows, or null. */
    public static String sheet(FragmentManager fragments) {
        String message = null;
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof MyBottomSheetFragment && fragment.isAdded()) {
                message = fragment.getArguments().getString("message");
            }
        }
        return message;
    }

    /** Starts the app; the permission request it opens is left aside. */
    public static MainActivity launch() throws ClassNotFoundException {
        MainActivity activity = (MainActivity) LauncherTest.launch();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Lets the last sheet close, fills the login form (the business switch on with a PIN, off
     * without), taps Log in and waits for the answer; gives the message of the sheet shown.
     */
    public static String logIn(MainActivity activity, String username, String password, String pin) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ((EditText) activity.findViewById(R.id.username_login_edit)).setText(username);
        ((EditText) activity.findViewById(R.id.password_login_edit)).setText(password);
        if (((CompoundButton) activity.findViewById(R.id.switch_pin)).isChecked() != (pin != null)) {
            activity.findViewById(R.id.switch_pin).performClick();
        }
        if (pin != null) {
            assertTrue(activity.findViewById(R.id.pin_login_edit).isShown());
            ((EditText) activity.findViewById(R.id.pin_login_edit)).setText(pin);
        }
        activity.findViewById(R.id.login_btn).performClick();
        idleUntil(activity.progress_lay, View.VISIBLE);
        return sheet(activity.getSupportFragmentManager());
    }

    /** After the success sheet's two seconds, Home opens in place of the start screen. */
    static SharedPreferences assertHomeOpens(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        return activity.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void standardLoginIsRefusedWhileExpiredAndOpensHomeWithTheProfileOncePaid() throws Exception {
        MainActivity activity = launch();
        register(activity, "anna", "secret", "");

        assertEquals(activity.getString(R.string.account_expired), logIn(activity, "anna", "secret", null));
        assertNull(shadowOf(activity).getNextStartedActivity());

        server.setPaid("anna");
        assertEquals(activity.getString(R.string.logged_ok), logIn(activity, "anna", "secret", null));
        // The screen turns during the success sheet: Home still opens.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities(); // the new screen's permission requests
        SharedPreferences prefs = assertHomeOpens(activity);
        assertEquals("ver", prefs.getString("ambient", null));
        assertEquals("anna", prefs.getString("username", null));
        assertEquals("+39@0200000001", prefs.getString("central", null));
        assertEquals("F", prefs.getString("gender", null));
        assertEquals(58.5f, prefs.getFloat("weight", 0), 0);
        assertEquals(165f, prefs.getFloat("height", 0), 0);
        assertEquals(645408000000L, prefs.getLong("birthdate", 0));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1990, prefs.getInt("age", 0));
        assertEquals("1", prefs.getString("user_id", null));
        assertEquals("1.1", prefs.getString("max_version", null));
        // The session token that the backend knows: the session check passes with it.
        assertTrue(prefs.getString("TOKEN", "").length() > 0);
        assertFalse(HTTPPoster.isLogged(activity).isError());
    }

    @Test
    public void companyLoginWithThePinLogsInAtTheCompanysBackend() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        MainActivity activity = launch();
        register(activity, "bruno", "secret", "edi");
        server.setPaid("bruno");

        assertEquals(activity.getString(R.string.logged_ok), logIn(activity, "bruno", "secret", "edi"));
        SharedPreferences prefs = assertHomeOpens(activity);
        assertEquals("edi", prefs.getString("ambient", null));
        assertEquals("bruno", prefs.getString("username", null));
        assertEquals("+44@1310000002", prefs.getString("central", null));
        assertEquals(58.5f, prefs.getFloat("weight", 0), 0);
        assertFalse(HTTPPoster.isLogged(activity).isError());
        // The PIN edi files the operations centre's number in the phone book, under its name; the
        // next login files it again in place of the old one.
        assertEquals(activity.getString(R.string.central_phone_txt), centralContact(activity));
        assertEquals(activity.getString(R.string.logged_ok), logIn(launch(), "bruno", "secret", "edi"));
        assertEquals(activity.getString(R.string.central_phone_txt), centralContact(activity));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The name of the one contact that holds the centre's number of env edi. */
    private static String centralContact(Context context) {
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "+441310000002");
        try (Cursor contact = context.getContentResolver().query(lookup, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            assertEquals(1, contact.getCount());
            contact.moveToFirst();
            return contact.getString(0);
        }
    }

    @Test
    public void eachLoginErrorShowsItsSheet() throws Exception {
        MainActivity activity = launch();
        register(activity, "anna", "secret", "");
        register(activity, "bruno", "secret", "acme");
        String wrong = activity.getString(R.string.username_password_incorrect);

        assertEquals(wrong, logIn(activity, "anna", "", null));
        assertEquals(wrong, logIn(activity, "anna", "nope", null));
        assertEquals(activity.getString(R.string.pin_required), logIn(activity, "bruno", "secret", ""));
        assertEquals(wrong, logIn(activity, "nobody", "secret", "acme"));
        assertEquals(wrong, logIn(activity, "bruno", "nope", "acme"));
        assertEquals(activity.getString(R.string.account_expired), logIn(activity, "bruno", "secret", "acme"));
        // A company whose backend can't be reached
        assertEquals(activity.getString(R.string.error_connection), logIn(activity, "bruno", "secret", "nowhere"));
        // Turned while the answer is on its way: the answer finds no screen and is dropped.
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        ((EditText) turned.get().findViewById(R.id.username_login_edit)).setText("nobody");
        ((EditText) turned.get().findViewById(R.id.password_login_edit)).setText("secret");
        turned.get().findViewById(R.id.switch_pin).performClick();
        ((EditText) turned.get().findViewById(R.id.pin_login_edit)).setText("acme");
        turned.get().findViewById(R.id.login_btn).performClick();
        CountDownLatch answered = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(answered.await(30, TimeUnit.SECONDS));
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(turned.get()).clearNextStartedActivities(); // its permission requests
        assertNull(sheet(turned.get().getSupportFragmentManager()));

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(activity.getString(R.string.no_internet), logIn(activity, "anna", "secret", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
