/*
 * Runs the sign-in tutorial under Robolectric, starting from the start screen. The sign-in click
 * must start TutorialSigninActivity. Its skip button opens registration while the tutorial stays
 * open. Advancing the main looper's clock then drives the timed demo: it types into both fields,
 * shows and hides a hint dialog, and ends on a completion dialog. That dialog's positive button
 * opens registration and finishes the tutorial.
 */
package org.belrovan.android.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.belrovan.android.R;
import org.belrovan.android.intro.LauncherTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sign-in tutorial, opened from the start screen's sign-in button. */
@RunWith(RobolectricTestRunner.class)
public class TutorialSigninActivityTest {

    @Test
    public void tutorialPlaysItsDemoAndSkipOrStartOpenRegistration() throws Exception {
        // The click only records the started Intent on the launcher's shadow, so the tutorial is
        // then built from that same Intent.
        Activity start = LauncherTest.launch();
        start.findViewById(R.id.signin_btn).performClick();
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(TutorialSigninActivity.class.getName(), opened.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible.
        TutorialSigninActivity tutorial = Robolectric.buildActivity(TutorialSigninActivity.class, opened).setup().get();

        tutorial.findViewById(R.id.skip_btn).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        // Skipping leaves the tutorial alive: it is not finishing, unlike after the end dialog's
        // button below.
        assertFalse(tutorial.isFinishing());

        // The demo: the fields are typed in, the hint is shown and taken away, then the end dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // idleFor runs every task due within the advanced 9 seconds; the regex accepts 9 to 11 X
        // characters rather than one exact count.
        assertTrue(((EditText) tutorial.findViewById(R.id.tutorial1_edit)).getText().toString().matches("X{9,11}"));
        // getLatestDialog returns the most recently shown dialog, which at this point is the hint.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(tutorial.getString(R.string.hold_down), ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
        // Twelve more seconds, 21 in all, by which the hint is gone, the second field is filled
        // and the end dialog is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(hint.isShowing());
        assertTrue(((EditText) tutorial.findViewById(R.id.tutorial2_edit)).getText().toString().matches("X{9,11}"));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals(tutorial.getString(R.string.tutorial_completed_message), ((TextView) done.findViewById(android.R.id.message)).getText().toString());

        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs whatever the click posted to the main looper before the started Intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}
