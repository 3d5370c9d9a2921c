package org.belrovan.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.belrovan.android.R;
import org.belrovan.android.intro.LoginTest;
import org.belrovan.android.intro.MainActivity;
import org.belrovan.stubs.server.ServerRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A registered, paid user (USERNAME, PASSWORD, a standard account) who logged in from the start
 * screen; Home is opened with the intent that the login started.
 */
public final class LoggedIn {

    public static final String USERNAME = "anna";
    public static final String PASSWORD = "secret";

    private LoggedIn() {
    }

    /** The intent with which the login opens Home, after the start screen's login went through. */
    public static Intent logIn(ServerRule server) throws Exception {
        MainActivity start = LoginTest.launch();
        LoginTest.register(start, USERNAME, PASSWORD, "");
        server.setPaid(USERNAME);
        assertEquals(start.getString(R.string.logged_ok), LoginTest.logIn(start, USERNAME, PASSWORD, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(start).getNextStartedActivity();
    }

    /** Logs in and opens Home (created, started, resumed and its session check answered). */
    public static ActivityController<HomeActivity> home(ServerRule server) throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, logIn(server)).setup();
        awaitTasks();
        return home;
    }

    /**
     * Lets the background tasks queued so far (Home's session check, logout) finish, one after the
     * other as AsyncTask runs them, and their answers reach the main thread.
     */
    public static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
