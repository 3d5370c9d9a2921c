/*
 * Starts the app the way the home screen's launcher does, then checks the first screen and the
 * permission request it makes. launch resolves the package's launch intent from the manifest,
 * builds whatever activity that intent names through setup() and drains the main looper. The test
 * therefore checks the manifest's real entry point rather than assuming MainActivity; LoginTest
 * reuses launch.
 */
package org.belrovan.android.intro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.belrovan.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The start: the manifest's launcher opens on the login screen and asks for the permissions. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts the activity that the manifest names MAIN/LAUNCHER, as the home screen does. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from a name at runtime, so the cast cannot be checked; the method's
        // SuppressWarnings covers it.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs the work the activity posted while it was starting, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherOpensTheLoginScreenAndAsksForThePermissions() throws Exception {
        Activity activity = launch();

        assertTrue(activity instanceof MainActivity);
        // The progress overlay is hidden at start; LoginTest.logIn waits on this same view.
        assertEquals(View.INVISIBLE, ((MainActivity) activity).progress_lay.getVisibility());
        for (int id : new int[]{R.id.username_login_edit, R.id.password_login_edit, R.id.switch_pin,
                R.id.forgot_password, R.id.login_btn, R.id.signin_btn}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(activity.getString(R.string.login_txt), ((Button) activity.findViewById(R.id.login_btn)).getText().toString());
        assertEquals(activity.getString(R.string.signin_txt), ((Button) activity.findViewById(R.id.signin_btn)).getText().toString());
        assertEquals(activity.getString(R.string.forgot_password_txt), ((TextView) activity.findViewById(R.id.forgot_password)).getText().toString());

        // It asks for the permissions that the services and screens check, and only while missing.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 1 and asks for the four permissions in this exact order.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(permissions, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Once the permissions are granted, a fresh launch asks for nothing, so the request
        // appears only while a permission is missing.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }
}
