// Stand-in for Google Fit's entry point (play-services-fitness, a Google service not served here):
// hands out the history client that writes fitness data for a signed-in Google account.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {

    private Fitness() {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(account.getEmail());
    }
}
