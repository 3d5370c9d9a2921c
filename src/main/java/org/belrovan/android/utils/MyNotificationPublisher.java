/*
 * Posts reminder notifications when an alarm broadcast arrives, for two kinds of broadcast. For
 * the daily alarm action, while the service flag is set and the "show_not" preference allows it,
 * it builds a message from the elapsed service time, re-arms the same alarm for 24 hours later,
 * shows the reminder, and then shows or clears a battery-optimization prompt. For the
 * disconnect-reminder action, it posts a warning only if the service is running and the BLE device
 * is still not connected. The two message-index lists persist across broadcasts handled by the
 * same instance.
 */
package org.belrovan.android.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.ble.BLEService;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.home.HomeActivity;

public class MyNotificationPublisher extends BroadcastReceiver {
    private static BroadcastReceiver instance;

    /**
     * Extra key under which the alarm carries its notification id; the id doubles as the
     * PendingIntent request code and the posted notification id.
     */
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION   = "notification";

    /**
     * Indices already shown from each message array, used to avoid repeats until every index in
     * the array has been used.
     */
    private ArrayList<Integer> index_less = new ArrayList<>();
    private ArrayList<Integer> index_more = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intents) {

        Log.w("LBBle","onreceive");
        // getAction() must be non-null here, since equals is called on it directly.
        if(intents.getAction().equals("com.example.alarmmanager.ACTION_ALARM") && LBServiceSendServer.isServiceRunning){
            // A missing "show_not" preference counts as enabled.
            if (context.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getBoolean("show_not", true)) {

                Intent intent = new Intent("com.example.alarmmanager.ACTION_ALARM");

                String msg = null;

                // Splits the running time into whole hours and minutes, e.g. 5025 s gives 1 h, 23
                // min and 45 s, so it takes the longer-session branch.
                int seconds = LBServiceSendServer.getInstantaneusServiceTime();
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                seconds = seconds % 60;


                //GENERA NOTIFICA
                if (hours == 0 && minutes <= 30) {
                    String[] strings_less = context.getResources().getStringArray(R.array.strings_less_30);

                    // Draws an index in 0..1, redrawing until it is one not yet used in this
                    // round.
                    int r_index = new Random().nextInt(2);

                    // Emptying the list once its size equals the array length starts a new round,
                    // so the redraw loop below always has an unused index to find.
                    if (index_less.size() == strings_less.length) {
                        index_less.clear();
                    }

                    while (index_less.contains(r_index)) {
                        r_index = new Random().nextInt(2);
                    }

                    msg = strings_less[r_index];

                    index_less.add(r_index);
                } else {
                    String[] strings_more = context.getResources().getStringArray(R.array.strings_more_30);

                    // Same non-repeating draw as above, over indices 0..4 of the longer-session
                    // messages.
                    int r_index = new Random().nextInt(5);

                    if (index_more.size() == strings_more.length) {
                        index_more.clear();
                    }

                    while (index_more.contains(r_index)) {
                        r_index = new Random().nextInt(5);
                    }

                    msg = strings_more[r_index];

                    // Only messages 2, 3 and 4 carry placeholders; each also gets the hours and
                    // minutes. Locale.US fixes the decimal point, e.g. a distance of 3.456 becomes
                    // "3.46" and 120.04 calories becomes "120.0".
                    switch (r_index) {
                        case 2:
                            msg = msg.replace("#steps", BiometricsService.steps + "").replace("#hours", hours + "").replace("#minutes", minutes + "");
                            break;
                        case 3:
                            msg = msg.replace("#km", String.format(Locale.US, "%.2f", Double.valueOf(BiometricsService.distance)) + "").replace("#hours", hours + "").replace("#minutes", minutes + "");
                            break;
                        case 4:
                            msg = msg.replace("#calories", String.format(Locale.US, "%.1f", Double.valueOf(BiometricsService.calories)) + "").replace("#hours", hours + "").replace("#minutes", minutes + "");
                            break;
                    }

                    index_more.add(r_index);

                }

                // The new alarm intent keeps the incoming id, defaulting to 0, so the next firing
                // is handled the same way.
                intent.putExtra(NOTIFICATION_ID, intents.getIntExtra(NOTIFICATION_ID, 0));

                // A matching action and request code identify the same PendingIntent as the
                // current alarm, so cancel() removes any pending copy and FLAG_UPDATE_CURRENT
                // refreshes its extras before it is set again.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, intents.getIntExtra(NOTIFICATION_ID, 0), intent, PendingIntent.FLAG_UPDATE_CURRENT);


                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                alarmManager.cancel(pendingIntent);

                // reschedule the same reminder one day later
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 86400000L, pendingIntent);


                int id = intents.getIntExtra(NOTIFICATION_ID, 0);

                Intent notificationIntent = new Intent(context, HomeActivity.class);

                // The tap target opens HomeActivity; using the notification id as request code
                // keeps one PendingIntent per reminder id.
                PendingIntent activity = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Resources res = context.getResources();
                Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.logo2);
                // The logo is decoded and scaled to 100x100 pixels on each broadcast.
                largeIcon = Bitmap.createScaledBitmap(largeIcon, 100, 100, true);

                NotificationCompat.Builder notification = new NotificationCompat.Builder(context, Constants.CHANNEL_HOURLY_NOT)
                        .setContentTitle(context.getString(R.string.belrovan))
                        .setContentText(msg)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(R.drawable.solo_logo)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{0, 250, 250, 250})
                        .setContentIntent(activity);

                NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes any notifications under ids 5 to 8 before the new reminder is posted.
                noti.cancel(5);
                noti.cancel(6);
                noti.cancel(7);
                noti.cancel(8);

                // Posting under the same id replaces the previous reminder with that id rather
                // than stacking a new one.
                noti.notify(id, notification.build());

                //END CREATING NOTIFICATION

                try {
                    // Runs after the reminder is posted, so any Throwable caught below leaves the
                    // reminder in place and is otherwise ignored.
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                    //has been introduced in android 6 Build.VERSION_CODES.M
                    //the device could doze...if the user optimizing the battery use of our app with belrovan
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // While the app is still subject to battery optimization, an ongoing
                        // prompt under id 17 links to the system settings screen; once the app is
                        // exempt, that prompt is removed.
                        if (!powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {

                            Intent intentOptimizeBatt = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            // FLAG_CANCEL_CURRENT discards any earlier settings PendingIntent with
                            // request code 0 and creates a new one.
                            PendingIntent pendingIntentOptimize = PendingIntent.getActivity(context, 0, intentOptimizeBatt, PendingIntent.FLAG_CANCEL_CURRENT);

                            Resources res_not = context.getResources();
                            Bitmap largeIcon_not = BitmapFactory.decodeResource(res_not, R.drawable.logo2);
                            largeIcon_not = Bitmap.createScaledBitmap(largeIcon_not, 100, 100, true);

                            final Notification notificationB = new NotificationCompat.Builder(context, Constants.CHANNEL_NORMAL)
                                    .setContentTitle(context.getString(R.string.belrovan))
                                    .setContentText(context.getString(R.string.opt_battery))
                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(context.getString(R.string.opt_battery)))
                                    .setSmallIcon(R.drawable.solo_logo)
                                    .setLargeIcon(largeIcon_not)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntentOptimize)
                                    .setOngoing(true)
                                    .build();

                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(17, notificationB);
                        } else {
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(17);
                        }
                    }


                } catch (Throwable t) {

                }
            }
        }

        // Checked independently of the first branch, so each broadcast is matched against both
        // actions.
        if(intents.getAction().equals("com.example.belrovan2.ACTION_DISCONNECT_REMINDER")){

            Log.w("LBBle","Notification for disconnection2");
            //disconnection notification to be shown if the device is still disconnected
            //else nothing
            if(LBServiceSendServer.isServiceRunning && !BLEService.mDevConnected) {
                Intent notificationIntent = new Intent(context, HomeActivity.class);

                // Request code 30 matches the notification id used below, and FLAG_CANCEL_CURRENT
                // replaces any earlier tap intent.
                PendingIntent activity = PendingIntent.getActivity(context, 30, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Resources res = context.getResources();
                Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.logo2);
                largeIcon = Bitmap.createScaledBitmap(largeIcon, 100, 100, true);

                NotificationCompat.Builder notification = new NotificationCompat.Builder(context, Constants.CHANNEL_DISCONNECTION)
                        .setContentTitle(context.getString(R.string.warning_txt))
                        .setContentText(context.getString(R.string.disconnect_warning))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(context.getString(R.string.disconnect_warning)))
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(R.drawable.solo_logo)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{0, 250, 250, 250})
                        .setContentIntent(activity);


                NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // A fixed id of 30 means repeated reminders replace one warning instead of adding
                // more.
                noti.notify(30, notification.build());
            }
        }

    }



}
