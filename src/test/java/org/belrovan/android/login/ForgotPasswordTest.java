/*
 * Runs the forgot-password dialog opened from the login screen against the stub server. submit
 * fills the username, taps submit and idles until the dialog's progress view is no longer VISIBLE.
 * The test then reads the outcome either from the bottom sheet in LoginFragment's child fragment
 * manager or from the confirmation dialog. It polls the server's recorded recovery mails, because
 * the mail may be recorded after the dialog shows.
 */
package org.belrovan.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.belrovan.android.R;
import org.belrovan.android.intro.LoginTest;
import org.belrovan.android.intro.MainActivity;
import org.belrovan.stubs.server.ServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Forgot password: LoginFragment's dialog asks the account service, then has the mail sent. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /** Types the username into the forgot-password dialog, submits it and waits for the answer. */
    private static void submit(Dialog dialog, String username) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        dialog.findViewById(R.id.submit).performClick();
        // idleUntil tries at most 400 rounds of 25 ms, about ten seconds, then idles once more.
        LoginTest.idleUntil(dialog.findViewById(R.id.submit_progress), View.VISIBLE);
    }

    @Test
    public void knownUserGetsTheMailAndAnUnknownOneTheMessage() throws Exception {
        MainActivity activity = LoginTest.launch();
        LoginTest.register(activity, "anna", "secret", "");
        // The sheets are added to this fragment's child manager, not to the activity's, so that is
        // the manager queried.
        LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.login_fragment);
        activity.findViewById(R.id.forgot_password).performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        assertTrue(forgot.isShowing());

        submit(forgot, "");
        assertEquals(activity.getString(R.string.username_missing), LoginTest.sheet(login.getChildFragmentManager()));

        submit(forgot, "nobody");
        assertEquals(activity.getString(R.string.forgot_password_wrong), LoginTest.sheet(login.getChildFragmentManager()));

        // The username is sent with spaces around it, and the mail is recorded for "anna", so the
        // spaces are dropped before the request.
        submit(forgot, " anna ");
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.email_sent), ((TextView) sent.findViewById(android.R.id.message)).getText().toString());
        // This uses the same 400 × 25 ms bound as idleUntil.
        for (int i = 0; i < 400 && server.recoveryMails().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(Collections.singletonList("anna"), server.recoveryMails());

        // button1 is the positive button; pressing it closes both the confirmation dialog and the
        // dialog that asked for the username.
        sent.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sent.isShowing());
        assertFalse(forgot.isShowing());

        // The screen turned while the answer was on its way: the answer finds no screen and is dropped.
        activity.findViewById(R.id.forgot_password).performClick();
        forgot = ShadowDialog.getLatestDialog();
        ((EditText) forgot.findViewById(R.id.username)).setText("nobody");
        forgot.findViewById(R.id.submit).performClick();
        // The screen is rebuilt right after submit, before the answer arrives.
        activity.recreate();
        LoginTest.idleUntil(forgot.findViewById(R.id.submit_progress), View.VISIBLE);
        // The old dialog still shows its submit label, so the dropped answer changed nothing on
        // it.
        assertEquals(activity.getString(R.string.submit_txt), ((TextView) forgot.findViewById(R.id.submit)).getText().toString());
    }
}
