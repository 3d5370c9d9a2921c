/*
 * Turns the extras of one work intent into Google Fit history entries, one single-point data set
 * per measured value. Interval values span from the intent's "last_insert" time to now, while
 * instant values are points at now. Each insert runs on its own and is not awaited, and a failure
 * is only logged, so one rejected type does not stop the others.
 */
package org.belrovan.android.googlefit;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.Calendar;

/**
 * Writes to Google Fit, for the signed-in Google account, what BiometricsService measured since
 * its last insert: steps, calories and distance over [last_insert, now], and heart rate, speed and
 * location as samples taken now.
 */
public class GoogleFitService extends JobIntentService {
    /**
     * JobIntentService ties queued work to this id, so every enqueue of this service must pass the
     * same value.
     */
    public static final int JOB_ID = 4000;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // Without an account the whole batch is dropped here and is not retried later.
        if (account == null) {
            Log.w("LBFit", "no signed-in Google account");
            return;
        }
        HistoryClient history = Fitness.getHistoryClient(this, account);

        // A missing "last_insert" reads as 0, so the interval would start at the epoch.
        long start = intent.getLongExtra("last_insert", 0);
        long now = Calendar.getInstance().getTimeInMillis();

        // A value of zero was not measured in the interval and is left out. Distance comes in km
        // and speed in km/h; Google Fit takes metres and metres per second.
        int steps = intent.getIntExtra("delta_steps", 0);
        if (steps > 0) {
            insert(history, DataType.TYPE_STEP_COUNT_DELTA, new DataPoint(start, now).setValue("steps", steps));
        }
        double calories = intent.getDoubleExtra("calories", 0);
        if (calories > 0) {
            insert(history, DataType.TYPE_CALORIES_EXPENDED, new DataPoint(start, now).setValue("calories", calories));
        }
        double distance = intent.getDoubleExtra("distance", 0);
        if (distance > 0) {
            // For example, 1.5 km is written as 1500 m.
            insert(history, DataType.TYPE_DISTANCE_DELTA, new DataPoint(start, now).setValue("distance", distance * 1000));
        }
        int heart = intent.getIntExtra("current_heart", 0);
        if (heart > 0) {
            insert(history, DataType.TYPE_HEART_RATE_BPM, new DataPoint(now, now).setValue("bpm", heart));
        }
        float speed = intent.getFloatExtra("current_speed", 0);
        if (speed > 0) {
            // For example, 18 km/h divided by 3.6 is written as 5 m/s.
            insert(history, DataType.TYPE_SPEED, new DataPoint(now, now).setValue("speed", speed / 3.6));
        }
        // A location is sent only when "latitude" is present; a missing "longitude" would then
        // read as 0.
        if (intent.hasExtra("latitude")) {
            DataPoint location = new DataPoint(now, now)
                    .setValue("latitude", intent.getDoubleExtra("latitude", 0))
                    .setValue("longitude", intent.getDoubleExtra("longitude", 0));
            if (intent.hasExtra("altitude")) {
                location.setValue("altitude", intent.getDoubleExtra("altitude", 0));
            }
            if (intent.hasExtra("accuracy")) {
                location.setValue("accuracy", intent.getFloatExtra("accuracy", 0));
            }
            insert(history, DataType.TYPE_LOCATION_SAMPLE, location);
        }
    }

    /**
     * Wraps one point in a data set of the given type, because insertData takes whole data sets.
     */
    private void insert(HistoryClient history, final DataType dataType, DataPoint dataPoint) {
        history.insertData(new DataSet(dataType).add(dataPoint)).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w("LBFit", "insert of " + dataType.getName() + " failed", e);
            }
        });
    }
}
