package org.belrovan.android.twilio;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the call with the operations centre after an alarm.
 */
public class LBTwilioManager {

    public static final String EXTRA_TOKEN = "org.belrovan.android.twilio.EXTRA_TOKEN";

    /**
     * Opens the call screen with the access token that the server sent. The caller is a service,
     * so the screen starts in a new task.
     */
    public static void startTwilio(Context context, String token) {
        Intent intent = new Intent(context, LBCallActivity.class);
        intent.putExtra(EXTRA_TOKEN, token);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
