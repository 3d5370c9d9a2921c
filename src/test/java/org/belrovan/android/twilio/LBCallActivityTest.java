package org.belrovan.android.twilio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.belrovan.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The operations-centre call that an alarm opens. */
@RunWith(RobolectricTestRunner.class)
public class LBCallActivityTest {

    @Test
    public void callIsActiveWhileUpAndEndsFromTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        LBTwilioManager.startTwilio(app, "call-token");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        LBCallActivity screen = Robolectric.buildActivity(LBCallActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LBCallActivity.isTwilioActive);

        screen.findViewById(R.id.end_call_btn).performClick();
        assertFalse(LBCallActivity.isTwilioActive);
        assertTrue(screen.isFinishing());
    }
}
