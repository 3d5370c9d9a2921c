/*
 * Runs as a foreground service that sends the choice made on the alarm screen to the server. An
 * "alert" extra of false first sends a local ACTION_ALERT broadcast with status false, then a
 * stop-alert request; true sends a help request. Each request runs on an AsyncTask. A failed, null
 * or cancelled result starts another request with the same flag, and a result with error value 0
 * calls LBServiceSendServer.resetTimers() and stops the service.
 */
package org.belrovan.android.LBService;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.belrovan.android.R;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.utils.Constants;
import org.belrovan.comunicationlibrary.response.SimpleResponse;

public class SendAlertService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Tapping the foreground notification opens HomeActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeActivity.class), 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo2);
        Bitmap largeIcon = Bitmap.createScaledBitmap(icon, 100, 100, true);


        // A START_STICKY restart delivers a null intent. In that case, or when the extra is
        // absent, the service posts no notification and sends nothing.
        if (intent != null && intent.hasExtra("alert")) {
            final Notification notification;
            if (!intent.getBooleanExtra("alert", false)) {
                notification = new NotificationCompat.Builder(this, Constants.CHANNEL_NORMAL)
                        .setContentTitle("BelroVan")
                        .setContentText(getApplicationContext().getString(R.string.send_ok_signal))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getApplicationContext().getString(R.string.send_ok_signal)))
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.solo_logo)
                        .setLargeIcon(largeIcon)
                        .setOngoing(true)
                        .build();
            } else {
                notification = new NotificationCompat.Builder(this, Constants.CHANNEL_NORMAL)
                        .setContentTitle("BelroVan")
                        .setContentText(getApplicationContext().getString(R.string.send_alert_signal))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getApplicationContext().getString(R.string.send_alert_signal)))
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.solo_logo)
                        .setLargeIcon(largeIcon)
                        .setOngoing(true)
                        .build();
            }

            // Id 40 keeps this notification apart from the alarm screen's id 1, so neither
            // replaces the other.
            startForeground(40, notification);

            sendAlert(intent.getBooleanExtra("alert", false));

        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes the id 40 notification once stopSelf ends the service.
        stopForeground(true);
        super.onDestroy();
    }

    private void sendAlert(final boolean alert) {
        new AsyncTask<Void, Void, SimpleResponse>() {


            // can use UI thread here
            protected void onCancelled(SimpleResponse result) {
                super.onCancelled(result);

                // A cancelled task starts a fresh request with the same flag.
                sendAlert(alert);

            }

            protected void onPostExecute(SimpleResponse result) {
                if (result != null) {
                    // Only an error value of 0 counts as success. Any other value, or a null
                    // response, starts another request at once.
                    if (result.getError().getValue() == 0) {
                        LBServiceSendServer.resetTimers();
                        stopSelf();
                    } else {
                        sendAlert(alert);
                    }
                } else
                    sendAlert(alert);
            }

            @Override
            protected SimpleResponse doInBackground(Void... voids) {
                SimpleResponse response = null;
                // For an OK, local receivers are told the alarm ended before the stop-alert
                // request is made, and each retry broadcasts again.
                if (!alert) {

                    // send alert broadcast
                    Intent intent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");
                    intent.putExtra("status", false);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    response = HTTPPoster.stopAlert(getApplicationContext());

                } else {

                    response = HTTPPoster.askForHelp(getApplicationContext());

                }
                return response;
            }
        }.execute();
    }
}
