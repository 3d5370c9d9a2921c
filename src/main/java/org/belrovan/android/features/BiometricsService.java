/*
 * Collects live sensor readings from the Bluetooth layer and location fixes, keeps running
 * statistics on them, and republishes them as one combined local broadcast. The biometrics
 * receiver handles each ACTION_DATA_AVAILABLE intent, updating heart, temperature, step,
 * RR-interval and location state and writing results into the shared static sendIntent under its
 * lock, while the timer in supportIntent copies and broadcasts that intent every second whenever
 * biofrag or dashfrag is true. Timers started lazily from the receiver run calorie accounting
 * every minute, pace every second, walk/bike detection every 10 s, and heart and speed watchdogs,
 * and onDestroy cancels them. onStartCommand loads the user profile and base metabolic rate and
 * registers both receivers, so no data is processed before it runs; the second receiver turns each
 * Google Fit broadcast into a delta record queued to GoogleFitService.
 */
package org.belrovan.android.features;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.ble.BLEService;
import org.belrovan.android.database.IntentServiceDB;
import org.belrovan.android.googlefit.GoogleFitService;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.utils.Constants;

/**
 * A started, foreground-only service: onBind returns null, so clients cannot bind to it and talk
 * to it through broadcasts and the public static fields instead.
 */
public class BiometricsService extends Service {


    /**
     * Accumulates the latest value for every published key; the receiver (main thread) and several
     * Timer threads write into it, so every access is wrapped in synchronized (sendIntent), and
     * supportIntent broadcasts a copy, never the shared instance.
     */
    private final static Intent sendIntent = new Intent("com.example.bluetooth.le.ACTION_BIOM_READY");
    /**
     * Per-minute share of BMR, i.e. BMR / 1440; calculateCalories adds BMRm * 1.2 for each minute
     * without movement.
     */
    public static double BMRm;
    /**
     * Only read in the shown code: when neither flag is true the one-second broadcast timer is
     * cancelled on the next data intent, and biofrag also gates publishing of current_heart.
     */
    public static boolean dashfrag = false;
    public static boolean biofrag = false;
    /**
     * Distance seen by the previous calculateCalories call; the difference to distance is the
     * movement in the last minute.
     */
    public static double old_dist;
    /**
     * Static and reset to 0 in onStartCommand, so a restarted service starts counting from zero
     * while other classes can read the value.
     */
    public static int steps;
    public static double calories;
    public static double distance;
    Bitmap bitmap;
    public static boolean outdoortimer;
    public static double BMR;
    /**
     * Multiplier for indoor calories, replaced in onStartCommand by the value of the activity_type
     * entry chosen in preferences.
     */
    public double Fm = 2;
    public String Percorso_type;
    public TimerTask outdoortask;
    private int age;
    private float weight;
    private float height;
    private int max_heart = 0, min_heart = 0;
    private float avg_heart = 0;
    private int tot_hearts = 0;
    /**
     * Every non-zero heart sample is kept for the whole session; max and min are recomputed over
     * the entire list on each sample while the average uses the running total tot_hearts.
     */
    private ArrayList<Integer> heartrates_list = new ArrayList<>();
    private int current_heart = 0;
    private double max_temp = 0, min_temp = 0, avg_temp = 0;
    private double tot_temperatures = 0;
    private ArrayList<Double> temperatures_list = new ArrayList<>();
    private double current_temperature = 0;
    private int prev_steps = 0;
    /**
     * Step count at the start of the current 10 s walk/bike detection window.
     */
    private int reference_steps_mode = 0;
    /**
     * Step count at the moment outdoor distance switched to step-based estimation; distance then
     * grows from distance_ref by the steps taken since this reference.
     */
    private int reference_outdoor_steps = 0;
    private float avg_rr = 0;
    /**
     * Beat intervals derived from heart rate as 60 / bpm, consumed by the RMSSD calculation in
     * supportIntent.
     */
    private ArrayList<Double> rr_for_rmssd = new ArrayList<>();
    private ArrayList<Integer> rr_list = new ArrayList<>();
    private int current_irr = 0;
    private float current_speed = 0, max_speed = 0, avg_speed = 0;
    private ArrayList<Float> speed_list = new ArrayList<>();
    private float tot_speed = 0;
    /**
     * True while GPS accuracy is worse than 12 (metres, as Location.getAccuracy reports), which
     * makes the step handler estimate outdoor distance from steps.
     */
    private boolean isLowAccuracy = false;
    /**
     * Set when distance switches to step-based estimation and cleared when a later step update
     * arrives with good accuracy; it stops the switch from being re-armed repeatedly while
     * accuracy stays poor.
     */
    private boolean switch_method_enabled = false;
    private double prev_distance = 0, delta_distance = 0;
    /**
     * Distance value at the switch to step-based estimation; reset to 0 whenever a good GPS fix
     * adds distance.
     */
    private double distance_ref = 0;
    private double rythm_minutes = 0, rythm_seconds = 0;
    private double tot_rythm = 0;
    /**
     * Sliding window of up to 60 per-second values of 1 / distance delta, newest at index 0.
     */
    private ArrayList<Double> rythm_array = new ArrayList<>();
    private double altitude = 0, max_altitude = 0, min_altitude = 0;
    private double rise = 0, drop = 0;
    private ArrayList<Double> altitude_list = new ArrayList<>();
    private Location current_location;
    private Location prev_location;
    private long prev_time;
    private double vo2 = 0;
    private double MET = 0;
    /**
     * The timers are static, so they outlive a single instance; each is nulled after cancel so the
     * next creation check sees it as absent.
     */
    private static Timer refresh_timer;
    private double RMSSD = 0;
    private String gender;
    /**
     * Watchdog restarted on every heart sample; it fires ACTION_NO_HEART only if no new sample
     * arrives within 5 s.
     */
    private static CountDownTimer checkHeartTimer;
    private static CountDownTimer checkHeartTimer2;
    private static Timer varCalTimer;
    /**
     * MET-like factor chosen from the speed bands in calculateCalories; it keeps its previous
     * value when no band matches.
     */
    private float varCal = 0;
    private String mode = "walk";
    private static CountDownTimer checkModeTimer;
    private static CountDownTimer checkSpeedTimer;
    private boolean vibrate_enabled = false;
    /**
     * Cleared after a heart-zone alert and restored by checkHeartRangeTimer 60 s later, so at most
     * one alert notification is raised per minute.
     */
    private boolean heartRangeBool = true;
    private static Timer checkHeartRangeTimer;
    /**
     * Time of the previous Google Fit broadcast in ms; 0 means none has been seen yet.
     */
    private long last_insert = 0;
    private static Timer rythmTimer;
    /**
     * Baselines captured at the last Google Fit broadcast so each record carries only the change
     * since then.
     */
    private int prev_steps_fit = 0;
    private double prev_distance_fit = 0, prev_calories_fit = 0;

    /**
     * The first broadcast only records baselines; each later one sends the change since the
     * previous broadcast, e.g. service_steps 500 then 620 gives delta_steps 120, and calories and
     * distance are differenced the same way.
     */
    private BroadcastReceiver googleFitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String nomeAzione = intent.getAction();

            if ("com.example.googlefit.ACTION_GOOGLE_FIT".equals(nomeAzione)) {
                // Skips sending on the first broadcast because there is no earlier baseline to
                // subtract from.
                if (last_insert != 0) {
                    Intent i = new Intent();
                    int delta_steps = LBServiceSendServer.service_steps - prev_steps_fit;
                    i.putExtra("delta_steps", delta_steps);
                    i.putExtra("current_speed", current_speed);
                    i.putExtra("current_heart", current_heart);
                    i.putExtra("calories", calories - prev_calories_fit);
                    i.putExtra("distance", distance - prev_distance_fit);
                    i.putExtra("last_insert", last_insert);
                    // Position fields are added only when a fix exists, and altitude and accuracy
                    // only when the fix carries them.
                    if (current_location != null) {
                        i.putExtra("latitude", current_location.getLatitude());
                        i.putExtra("longitude", current_location.getLongitude());
                        if (current_location.hasAltitude()) {
                            i.putExtra("altitude", current_location.getAltitude());
                        }
                        if (current_location.hasAccuracy()) {
                            i.putExtra("accuracy", current_location.getAccuracy());
                        }
                    }
                    // The baselines below are still advanced when Google Fit is disabled, so
                    // enabling it later does not send a large backlog.
                    if (getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getBoolean("googlefit_enabled", false)) {
                        JobIntentService.enqueueWork(context, GoogleFitService.class, GoogleFitService.JOB_ID, i);
                    }
                }
                // Baselines are updated after the work is queued, so the extras above always refer
                // to the previous broadcast.
                last_insert = Calendar.getInstance().getTimeInMillis();
                prev_steps_fit = LBServiceSendServer.service_steps;
                prev_distance_fit = distance;
                prev_calories_fit = calories;
            }
        }
    };

    /**
     * Runs once per ACTION_DATA_AVAILABLE intent; an intent may carry several extras at once and
     * each present extra is handled in turn in the blocks below.
     */
    private BroadcastReceiver biometricsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String nomeAzione = intent.getAction().toString();

            // Broadcast-timer housekeeping happens on every data intent, whatever extras it
            // carries: stop publishing when no screen flag is set, start it when one is set and no
            // timer exists.
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(nomeAzione)) {
                if (!(biofrag || dashfrag)) {
                    if (refresh_timer != null) {
                        refresh_timer.cancel();
                        refresh_timer = null;
                    }
                }
                if (refresh_timer == null && (biofrag || dashfrag)) {
                    supportIntent();
                }
                // Heart handling: rearm watchdogs, update statistics, check the heart-rate zones,
                // then derive VO2, MET and the beat interval.
                if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_HEART")) {
                    vibrate_enabled = false;
                    if (checkHeartTimer != null) {
                        checkHeartTimer.cancel();
                        checkHeartTimer = null;
                    }
                    // Recreated rather than restarted so the 5 s countdown always begins at the
                    // latest sample.
                    checkHeartTimer = new CountDownTimer(5000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            Intent nh = new Intent("com.belrovan.bluetoothleservice.ACTION_NO_HEART");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(nh);
                        }
                    };
                    checkHeartTimer.start();
                    if (checkHeartTimer2 != null) {
                        checkHeartTimer2.cancel();
                        checkHeartTimer2 = null;
                    }
                    // After 45 s without a heart sample vibrate_enabled becomes true; each new
                    // sample sets it back to false above.
                    checkHeartTimer2 = new CountDownTimer(45000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            vibrate_enabled = true;
                        }
                    };
                    checkHeartTimer2.start();
                    // A missing value reads as 0, and a 0 reading skips the statistics update but
                    // still runs the zone and MET code below.
                    current_heart = intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 0);
                    if (current_heart != 0) {
                        if (biofrag) {
                            synchronized (sendIntent) {
                                sendIntent.putExtra("current_heart", current_heart);
                            }
                        }
                        // A sample above the previous session maximum is stored in the database;
                        // the first sample is never stored because the list is still empty.
                        if (heartrates_list.size() > 0) {
                            if (current_heart > Collections.max(heartrates_list)) {
                                Intent intent2 = new Intent(context, IntentServiceDB.class);
                                intent2.putExtra("action", "insertheart");
                                intent2.putExtra("timestamp", new Date().getTime());
                                intent2.putExtra("valueheart", current_heart);
                                String percorso = String.valueOf(LBServiceSendServer.start_service);
                                intent2.putExtra("startperc", percorso);
                                IntentServiceDB.enqueueWork(context, intent2);
                            }
                        }
                        // The sample is added after the maximum check so the comparison is against
                        // earlier samples only.
                        heartrates_list.add(current_heart);
                        tot_hearts += current_heart;
                        max_heart = Collections.max(heartrates_list);
                        min_heart = Collections.min(heartrates_list);
                        avg_heart = (float) tot_hearts / heartrates_list.size();
                        synchronized (sendIntent) {
                            sendIntent.putExtra("max_heart", max_heart);
                            sendIntent.putExtra("min_heart", min_heart);
                            sendIntent.putExtra("avg_heart", avg_heart);
                        }
                    }
                    // Zone checks run only while no alert is pending and the LBServiceSendServer
                    // session is running.
                    if (heartRangeBool && !vibrate_enabled && LBServiceSendServer.isServiceRunning) {
                        // The redzone and whitezone preferences default to -1, so with no zones
                        // saved nearly every reading falls outside the band and goes to the alarm
                        // branch.
                        if (current_heart < getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getInt("redzone", -1) && current_heart > getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getInt("whitezone", -1)) {
                            // Inside the band a warning is raised only within 10 bpm of either
                            // edge; e.g. with whitezone 100 and redzone 170, 165 and 105 warn
                            // while 130 does not.
                            if (current_heart >= getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getInt("redzone", -1) - 10 || current_heart <= getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getInt("whitezone", -1) + 10) {
                                // The byte written depends on whether the stored device version
                                // value exceeds 2.3.
                                if (getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getFloat("com.belrovan.bluetoothleservice.EXTRA_DATA_VERSION", 0) > 2.3f) {
                                    byte[] toSend = {0x07};
                                    BLEService.writeCharacteristic(BLEService.UUID_VIBRATION_SERVICE, BLEService.UUID_VIBRATION_CHARA, toSend);
                                } else {
                                    byte[] toSend = {0x01};
                                    BLEService.writeCharacteristic(BLEService.UUID_VIBRATION_SERVICE, BLEService.UUID_VIBRATION_CHARA, toSend);
                                }
                                // Cancelling id 26 first replaces any earlier warning or alarm
                                // with this one.
                                NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                                mgr.cancel(26);
                                // The logo is decoded once and reused; a failure leaves the large
                                // icon null and the notification is still shown.
                                if (bitmap == null) {
                                    try {
                                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo2);
                                        bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
                                    } catch (NullPointerException e) {
                                    }
                                }
                                NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), Constants.CHANNEL_NORMAL)
                                        .setLargeIcon(bitmap)
                                        .setSmallIcon(R.drawable.solo_logo)
                                        .setContentTitle("BelroVan")
                                        .setContentText(getApplicationContext().getString(R.string.red_white_alert))
                                        .setAutoCancel(true)
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getApplicationContext().getString(R.string.red_white_alert)));
                                mgr.notify(26, notification.build());
                                heartRangeBool = false;
                                // The reset timer is only created if none is pending; its task
                                // cancels itself and removes the notification after 60 s.
                                if (checkHeartRangeTimer == null) {
                                    checkHeartRangeTimer = new Timer();
                                    checkHeartRangeTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            heartRangeBool = true;
                                            if (checkHeartRangeTimer != null) {
                                                checkHeartRangeTimer.cancel();
                                                checkHeartRangeTimer = null;
                                            }
                                            NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                                            Log.w("LBBle", "canceling notification5");
                                            mgr.cancel(26);
                                        }
                                    }, 60000);
                                }
                            }
                        } else {
                            // Reading outside the white-to-red band: a different vibration byte is
                            // written and an ongoing, vibrating notification is posted with the
                            // same id, cleared by the same 60 s reset.
                            if (getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getFloat("com.belrovan.bluetoothleservice.EXTRA_DATA_VERSION", 0) > 2.3f) {
                                byte[] toSend = {(byte) 0x09};
                                BLEService.writeCharacteristic(UUID.fromString("00000a01-0000-1000-8000-00805f9b34fb"), UUID.fromString("00000a02-0000-1000-8000-00805f9b34fb"), toSend);
                            } else {
                                byte[] toSend = {0x03};
                                BLEService.writeCharacteristic(UUID.fromString("00000a01-0000-1000-8000-00805f9b34fb"), UUID.fromString("00000a02-0000-1000-8000-00805f9b34fb"), toSend);
                            }
                            NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                            mgr.cancel(26);
                            if (bitmap == null) {
                                try {
                                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo2);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
                                } catch (NullPointerException e) {
                                }
                            }
                            NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), Constants.CHANNEL_NORMAL)
                                    .setLargeIcon(bitmap)
                                    .setSmallIcon(R.drawable.solo_logo)
                                    .setContentTitle("BelroVan")
                                    .setContentText(getApplicationContext().getString(R.string.red_white_alarm))
                                    .setAutoCancel(false)
                                    .setOngoing(true)
                                    .setVibrate(new long[]{0, 250, 250, 250})
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getApplicationContext().getString(R.string.red_white_alarm)));
                            mgr.notify(26, notification.build());
                            heartRangeBool = false;
                            if (checkHeartRangeTimer == null) {
                                checkHeartRangeTimer = new Timer();
                                checkHeartRangeTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        heartRangeBool = true;
                                        if (checkHeartRangeTimer != null) {
                                            checkHeartRangeTimer.cancel();
                                            checkHeartRangeTimer = null;
                                        }
                                        NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                                        mgr.cancel(26);
                                    }
                                }, 60000);
                            }
                        }
                    }
                    // Example: redzone 180 and avg_heart 120 give 15.3 * 1.5 = 22.95; with no
                    // samples yet vo2 keeps its previous value.
                    if (avg_heart > 0) {
                        vo2 = 15.3 * (getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getInt("redzone", 0) / avg_heart);
                    }
                    synchronized (sendIntent) {
                        sendIntent.putExtra("vo2", vo2);
                    }
                    // Reads gender again from preferences with an empty default, so a value other
                    // than M or F publishes MET as -1. Example for M, age 40, weight 70, heart
                    // 120: (8.068 + 13.916 + 75.708 - 55.0969) * 200 / 1025.08 is about 8.31.
                    if (getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("gender", "").equals("M")) {
                        MET = (200 * ((0.2017 * age) + (0.1988 * weight) + (0.6309 * current_heart) - 55.0969)) / (14.644 * weight);
                    } else if (getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("gender", "").equals("F")) {
                        MET = (200 * ((0.074 * age) + (0.1263 * weight) + (0.4472 * current_heart) - 20.4022)) / (14.644 * weight);
                    } else {
                        MET = -1;
                    }
                    synchronized (sendIntent) {
                        sendIntent.putExtra("MET", MET);
                    }
                    // Beat interval in seconds, e.g. 75 bpm gives 0.8; zero or missing readings
                    // are not added.
                    if (intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 1) > 0) {
                        rr_for_rmssd.add(60d / intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 1));
                    }
                    // Calorie accounting starts on the first heart sample once a service type is
                    // set, zeroing distance and old_dist and then running calculateCalories
                    // immediately and every 60 s.
                    if (varCalTimer == null && !getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("")) {
                        distance = old_dist = 0;
                        varCalTimer = new Timer();
                        varCalTimer.scheduleAtFixedRate(outdoortask, 0, 60000);
                    }
                }
                // Temperature statistics mirror the heart ones: a new session maximum is stored in
                // the database, and max and min are taken over the full list.
                if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP")) {
                    current_temperature = intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP", 0);
                    synchronized (sendIntent) {
                        sendIntent.putExtra("current_temperature", current_temperature);
                    }
                    if (temperatures_list.size() > 0) {
                        if (current_temperature > Collections.max(temperatures_list)) {
                            Intent intent2 = new Intent(context, IntentServiceDB.class);
                            intent2.putExtra("action", "insertheat");
                            intent2.putExtra("timestamp", new Date().getTime());
                            intent2.putExtra("valuetemp", current_temperature);
                            String percorso = String.valueOf(LBServiceSendServer.start_service);
                            intent2.putExtra("startperc", percorso);
                            IntentServiceDB.enqueueWork(context, intent2);
                        }
                    }
                    temperatures_list.add(current_temperature);
                    tot_temperatures += current_temperature;
                    max_temp = Collections.max(temperatures_list);
                    min_temp = Collections.min(temperatures_list);
                    avg_temp = tot_temperatures / temperatures_list.size();
                    synchronized (sendIntent) {
                        sendIntent.putExtra("max_temp", max_temp);
                        sendIntent.putExtra("min_temp", min_temp);
                        sendIntent.putExtra("avg_temp", avg_temp);
                    }
                }
                // While the LBServiceSendServer session runs, steps come from its counter and the
                // intent's value is ignored; otherwise the intent's value is used, falling back to
                // the current count.
                if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS")) {
                    if (LBServiceSendServer.isServiceRunning) {
                        steps = LBServiceSendServer.service_steps;
                        if (checkModeTimer == null) {
                            // Self-repeating 10 s window: onFinish classifies the window, stores
                            // the mode in preferences, moves the reference and starts the same
                            // timer again.
                            checkModeTimer = new CountDownTimer(10000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    // More than 10 steps in 10 s counts as walking; e.g. 15 steps
                                    // gives 90 > 60, walk, while 8 steps gives 48, bike.
                                    if ((steps - reference_steps_mode) * 6 > 60) {
                                        mode = "walk";
                                    } else {
                                        mode = "bike";
                                    }
                                    getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("mode", mode).apply();
                                    reference_steps_mode = steps;
                                    checkModeTimer.start();
                                }
                            };
                            checkModeTimer.start();
                        }
                    } else {
                        steps = intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS", steps);
                    }
                    // Distance and the published step count change only when the step count moved
                    // since the previous step intent.
                    if (steps != prev_steps) {
                        synchronized (sendIntent) {
                            sendIntent.putExtra("steps", steps);
                        }
                        if (getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "standard").equals("outdoor")) {
                            // Poor GPS: distance grows from the reference by steps / 1.312 / 1000,
                            // e.g. 1312 steps since the switch add 1.0; nothing is added in bike
                            // mode.
                            if (isLowAccuracy) {
                                if (!mode.equals("bike") && (steps - reference_outdoor_steps) > 0) {
                                    distance = distance_ref + (steps - reference_outdoor_steps) / 1.312 / 1000;
                                }
                            } else {
                                // GPS is good again: rebase the step reference on the current
                                // distance and clear the switch flag so a later loss of accuracy
                                // can switch again.
                                if (steps > reference_outdoor_steps && switch_method_enabled) {
                                    reference_outdoor_steps = steps;
                                    distance_ref = distance;
                                    switch_method_enabled = false;
                                }
                            }
                        } else {
                            // Non-outdoor types derive distance from steps alone, e.g. 2624 steps
                            // give 2.0.
                            distance = (steps / 1.312) / 1000;
                        }
                        synchronized (sendIntent) {
                            sendIntent.putExtra("distance", distance);
                            // Calories are republished here along with distance, though only
                            // calculateCalories changes them.
                            sendIntent.putExtra("calories", calories);
                        }
                    }
                    prev_steps = steps;
                }
                // The average is recomputed from the whole growing list on every sample.
                if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_INTERVALUES")) {
                    current_irr = intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_INTERVALUES", 0);
                    synchronized (sendIntent) {
                        sendIntent.putExtra("current_irr", current_irr);
                    }
                    rr_list.add(current_irr);
                    avg_rr = 0;
                    for (int i = 0; i < rr_list.size(); i++) {
                        avg_rr += rr_list.get(i);
                    }
                    avg_rr = avg_rr / rr_list.size();
                    synchronized (sendIntent) {
                        sendIntent.putExtra("avg_rr", avg_rr);
                    }
                }
                // The previous fix is kept before replacing it, so distance and altitude changes
                // are measured between consecutive location intents.
                if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_LOCATION")) {
                    prev_location = current_location;
                    current_location = (Location) intent.getParcelableExtra("com.example.bluetooth.le.EXTRA_DATA_LOCATION");
                    // Without either location permission the handler returns early, after the fix
                    // has already been stored but before speed, distance or pace are updated.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    if (getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("outdoor")) {
                        // Speed in km/h from getSpeed in m/s; anything under 2 km/h is treated as
                        // standing still, e.g. 0.5 m/s gives 1.8 and is published as 0.
                        if (current_location != null && current_location.hasSpeed()) {
                            current_speed = current_location.getSpeed() * 3.6f;
                            if (current_speed < 2) {
                                current_speed = 0;
                            }
                            Log.d("speed", "SPEED " + current_speed);
                            speed_list.add(current_speed);
                            tot_speed += current_speed;
                            max_speed = Collections.max(speed_list);
                            avg_speed = tot_speed / speed_list.size();
                            synchronized (sendIntent) {
                                sendIntent.putExtra("current_speed", current_speed);
                                sendIntent.putExtra("max_speed", max_speed);
                                sendIntent.putExtra("avg_speed", avg_speed);
                            }
                            if (checkSpeedTimer != null) {
                                checkSpeedTimer.cancel();
                                checkSpeedTimer = null;
                            }
                            // Resets current_speed to 0 if no fix with speed arrives within 10 s.
                            checkSpeedTimer = new CountDownTimer(10000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    current_speed = 0;
                                    synchronized (sendIntent) {
                                        sendIntent.putExtra("current_speed", current_speed);
                                    }
                                }
                            };
                            checkSpeedTimer.start();
                        }
                    }
                    if (prev_location != null && current_location != null && getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("outdoor")) {
                        // Only fixes accurate to 12 m add GPS distance, and only while moving at 2
                        // km/h or more; distanceTo is in metres, so it is divided by 1000.
                        if (current_location.getAccuracy() <= 12) {
                            isLowAccuracy = false;
                            if (current_location.getSpeed() * 3.6 >= 2) {
                                distance = distance + (current_location.distanceTo(prev_location) / 1000f);
                                synchronized (sendIntent) {
                                    sendIntent.putExtra("distance", distance);
                                }
                                distance_ref = 0;
                            }
                        } else {
                            // A poor fix switches distance to step-based estimation once, provided
                            // steps have advanced beyond the last reference.
                            if (steps > reference_outdoor_steps && !switch_method_enabled) {
                                reference_outdoor_steps = steps;
                                distance_ref = distance;
                                switch_method_enabled = true;
                                isLowAccuracy = true;
                            }
                        }
                        // Altitude is used only when both fixes report a positive altitude, the
                        // current fix is accurate and the user is moving; e.g. 100 then 103 adds 3
                        // to rise, 103 then 101 adds 2 to drop.
                        if (current_location.getAltitude() > 0 && prev_location.getAltitude() > 0 && current_location.getAccuracy() <= 12) {
                            if (current_location.getSpeed() * 3.6 >= 2) {
                                altitude = current_location.getAltitude();
                                synchronized (sendIntent) {
                                    sendIntent.putExtra("altitude", altitude);
                                }
                                altitude_list.add(altitude);
                                max_altitude = Collections.max(altitude_list);
                                min_altitude = Collections.min(altitude_list);
                                synchronized (sendIntent) {
                                    sendIntent.putExtra("max_altitude", max_altitude);
                                    sendIntent.putExtra("min_altitude", min_altitude);
                                }
                                if (current_location.getAltitude() >= prev_location.getAltitude()) {
                                    rise = rise + Math.abs(current_location.getAltitude() - prev_location.getAltitude());
                                } else {
                                    drop = drop + Math.abs(prev_location.getAltitude() - current_location.getAltitude());
                                }
                                synchronized (sendIntent) {
                                    sendIntent.putExtra("rise", rise);
                                    sendIntent.putExtra("drop", drop);
                                }
                            }
                        }
                    }
                    // Pace timer is created on the first location intent and then runs every
                    // second on its own thread.
                    if (rythmTimer == null) {
                        rythmTimer = new Timer();
                        rythmTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // Distance change in the last second; negative changes, such as
                                // the reset to 0 when calorie accounting starts, count as 0.
                                delta_distance = distance - prev_distance;
                                if (delta_distance < 0) {
                                    delta_distance = 0;
                                }
                                // Only changes strictly between 0 and 1 update pace; otherwise
                                // pace is published as -1 for both parts.
                                if (delta_distance > 0 && delta_distance < 1) {
                                    if (getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("outdoor")) {
                                        if (current_speed > 2) {
                                            // At 60 entries the oldest value (at the end) is
                                            // dropped before the newest is inserted at the front,
                                            // so the window never exceeds 60.
                                            if (rythm_array.size() >= 60) {
                                                rythm_array.remove(rythm_array.size() - 1);
                                            }
                                            rythm_array.add(0, 1 / delta_distance);
                                            for (int a = 0; a < rythm_array.size(); a++) {
                                                tot_rythm += rythm_array.get(a);
                                            }
                                            // Example: an average of 500 gives minutes 500 / 60 =
                                            // 8.33 and seconds 500 % 60 = 20; the minutes value is
                                            // not rounded down.
                                            rythm_minutes = ((tot_rythm / rythm_array.size()) % 3600) / 60;
                                            rythm_seconds = ((tot_rythm / rythm_array.size()) % 3600) % 60;
                                            tot_rythm = 0;
                                        }
                                    } else {
                                        if (rythm_array.size() >= 60) {
                                            rythm_array.remove(rythm_array.size() - 1);
                                        }
                                        rythm_array.add(0, 1 / delta_distance);
                                        for (int a = 0; a < rythm_array.size(); a++) {
                                            tot_rythm += rythm_array.get(a);
                                        }
                                        rythm_minutes = ((tot_rythm / rythm_array.size()) % 3600) / 60;
                                        rythm_seconds = ((tot_rythm / rythm_array.size()) % 3600) % 60;
                                        tot_rythm = 0;
                                    }
                                    synchronized (sendIntent) {
                                        sendIntent.putExtra("rythm_minutes", rythm_minutes);
                                        sendIntent.putExtra("rythm_seconds", rythm_seconds);
                                    }
                                } else {
                                    synchronized (sendIntent) {
                                        sendIntent.putExtra("rythm_minutes", -1d);
                                        sendIntent.putExtra("rythm_seconds", -1d);
                                    }
                                }
                                // Stored on every tick, including those that published -1, so the
                                // next delta covers exactly one second.
                                prev_distance = distance;
                            }
                        }, 0, 1000);
                    }
                }
            }
        }
    };


    /**
     * Started from the biometrics receiver only when no refresh timer exists; the receiver cancels
     * it when neither screen flag is set.
     */
    private void supportIntent() {
        // Computes RMSSD every second and broadcasts the collected biometrics
        refresh_timer = new Timer();
        refresh_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                double sum = 0;
                try {
                    // RMSSD: square each difference between consecutive beat intervals, average
                    // over the n-1 differences, take the root and scale by 1000; e.g. 0.8, 0.75,
                    // 0.8 give sum 0.005, mean 0.0025, root 0.05, so 50.
                    for (int i = 0; i < rr_for_rmssd.size() - 1; i++) {
                        sum = sum + (rr_for_rmssd.get(i + 1) - rr_for_rmssd.get(i)) * (rr_for_rmssd.get(i + 1) - rr_for_rmssd.get(i));
                    }
                    RMSSD = Math.sqrt(sum / (rr_for_rmssd.size() - 1)) * 1000;
                    Intent snapshot;
                    synchronized (sendIntent) {
                        sendIntent.putExtra("RMSSD", RMSSD);
                        sendIntent.setAction("com.example.bluetooth.le.ACTION_BIOM_READY");
                        // The copy is made under the lock so the broadcast carries a consistent
                        // set of extras while other threads keep writing to sendIntent.
                        snapshot = new Intent(sendIntent);
                    }
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(snapshot);
                } catch (Exception e) {
                    // Any exception ends only the current tick; the timer keeps running and tries
                    // again a second later.
                    return;
                }
            }
        }, 0, 1000);
    }

    public BiometricsService() {
    }

    /**
     * START_STICKY lets the system restart the service; each call re-reads the profile, resets
     * calories and steps, and re-registers both receivers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo2);
        bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
        Notification notification = new NotificationCompat.Builder(this, Constants.CHANNEL_NORMAL)
                .setContentTitle(getString(R.string.belrovan))
                .setContentText(getString(R.string.dreamweaver_connected))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.dreamweaver_connected)))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.solo_logo)
                .setLargeIcon(bitmap)
                .build();
        startForeground(1, notification);
        // Profile defaults when nothing is saved: age 40, weight 70, height 170.
        age = getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getInt("age", 40);
        // getFloat throws ClassCastException when the key was saved with another type, so the
        // defaults are used in that case.
        try {
            weight = getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getFloat("weight", 70);
        } catch (ClassCastException e) {
            weight = 70;
        }
        try {
            height = getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getFloat("height", 170);
        } catch (ClassCastException e) {
            height = 170;
        }
        // The activity index selects an activity_type entry; an index beyond the enum's range
        // throws here.
        Fm = Constants.activity_type.values()[getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getInt("activityIndex",0)].getValue();
        gender = getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("gender", "M");
        prev_time = Calendar.getInstance().getTimeInMillis();
        calories = 0;
        steps = 0;
        // Example for M with the defaults: 5 + 699.3 + 1062.5 - 196.8 = 1570, so BMRm is about
        // 1.09 per minute; any gender other than M uses -161 instead of 5.
        if (gender.equals("M")) {
            BMR = 5 + (9.99 * weight) + (6.25 * height) - (4.92 * age);
        } else {
            BMR = -161 + (9.99 * weight) + (6.25 * height) - (4.92 * age);
        }
        BMRm = BMR / 1440;
        // Unregistering first keeps a repeated onStartCommand from registering the same receiver
        // twice; the exception when it was not registered is ignored.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(biometricsReceiver);
        } catch (Exception e) {
        }
        IntentFilter biometricsIntentFilter = new IntentFilter();
        biometricsIntentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(biometricsReceiver, biometricsIntentFilter);
        try {
            unregisterReceiver(googleFitReceiver);
        } catch (Exception e) {
        }
        registerReceiver(googleFitReceiver, new IntentFilter("com.example.googlefit.ACTION_GOOGLE_FIT"));
        prev_distance = 0;
        // Publishes the current mode so other readers of the preference see a value before the
        // first detection window ends.
        getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("mode", mode).apply();
        return START_STICKY;
    }

    /**
     * Runs on the varCalTimer thread every 60 s; each call adds one minute of calories according
     * to the service_type preference and publishes the new total.
     */
    public void calculateCalories() {
        // old_dist is advanced on every call, even when no calories are added, so the delta always
        // covers the last minute only.
        double delta_dist = (distance - old_dist);
        old_dist = distance;
        Percorso_type = getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "");
        // An empty type adds nothing and publishes nothing; an unknown non-empty type adds nothing
        // but still publishes the total.
        if (!Percorso_type.equals("")) {
            switch (Percorso_type) {
                case "indoor": {
                    outdoortimer = false;
                    // Indoor ignores distance: e.g. weight 70 and Fm 2 add 70 * 2 / 60, about 2.33
                    // per minute.
                    calories = calories + (weight * Fm) / 60;
                }
                break;
                case "outdoor": {
                    // Outdoor with movement uses the current fix's speed in km/h; without a fix
                    // nothing is added for that minute.
                    if (delta_dist > 0) {
                        if (current_location != null) {
                            float speed = current_location.getSpeed() * 3.6f;
                            // Walking bands: e.g. 5 km/h falls in 4.8 to 6.4, so varCal is 5 and
                            // weight 70 adds 70 * 5 / 60, about 5.83.
                            if (mode.equals("walk")) {
                                if (speed < 3.2) {
                                    varCal = 2.5f;
                                } else if (speed >= 3.2 && speed < 4.8) {
                                    varCal = 3.5f;
                                } else if (speed >= 4.8 && speed < 6.4) {
                                    varCal = 5;
                                } else if (speed >= 6.4 && speed < 8) {
                                    varCal = 8;
                                } else if (speed >= 8 && speed < 8.5) {
                                    varCal = 9;
                                } else if (speed >= 8.5 && speed < 9.6) {
                                    varCal = 10;
                                } else if (speed >= 9.6 && speed < 10.7) {
                                    varCal = 11;
                                } else if (speed >= 10.7 && speed < 11.2) {
                                    varCal = 11.5f;
                                } else if (speed >= 11.2 && speed < 12) {
                                    varCal = 12.5f;
                                } else if (speed >= 12 && speed < 12.8) {
                                    varCal = 13.5f;
                                } else if (speed >= 12.8 && speed < 13.7) {
                                    varCal = 14;
                                } else if (speed >= 13.7 && speed < 14.4) {
                                    varCal = 15;
                                } else if (speed >= 14.4 && speed < 16) {
                                    varCal = 16;
                                } else if (speed >= 16) {
                                    varCal = 18;
                                }
                            } else if (mode.equals("bike")) {
                                // Bike bands rise up to 16 at 30 to 40 km/h, while 40 km/h and
                                // above use 4.
                                if (speed < 16) {
                                    varCal = 4;
                                } else if (speed >= 16 && speed < 20) {
                                    varCal = 6;
                                } else if (speed >= 20 && speed < 26) {
                                    varCal = 8;
                                } else if (speed >= 26 && speed < 30) {
                                    varCal = 11;
                                } else if (speed >= 30 && speed < 40) {
                                    varCal = 16;
                                } else if (speed >= 40) {
                                    varCal = 4;
                                }
                            } else {
                                // Any mode other than walk or bike uses factor 1.
                                varCal = 1;
                            }
                            calories = calories + (weight * varCal) / 60;
                        }
                    } else {
                        // No movement in the last minute adds resting energy, BMRm * 1.2, e.g.
                        // about 1.31 with the default profile.
                        outdoortimer = false;
                        calories = calories + (BMRm * 1.2);
                    }
                }
                break;
                case "standard": {
                    outdoortimer = false;
                    if (delta_dist > 0) {
                        // Standard type scales calories by the distance covered in the minute,
                        // e.g. weight 70 and 0.1 add 7.
                        calories = calories + (weight * delta_dist);
                    } else {
                        calories = calories + (BMRm * 1.2);
                    }
                }
                break;
            }
            synchronized (sendIntent) {
                sendIntent.putExtra("calories", calories);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per instance; varCalTimer schedules this same task when calorie accounting
        // starts.
        outdoortask = new TimerTask() {
            @Override
            public void run() {
                calculateCalories();
            }
        };
    }

    /**
     * Cancels every timer and nulls the static references so a later instance recreates them, then
     * unregisters both receivers, ignoring errors if they were not registered.
     */
    public void onDestroy() {
        stopForeground(true);
        if (checkModeTimer != null) {
            checkModeTimer.cancel();
            checkModeTimer = null;
        }
        if (checkHeartTimer != null) {
            checkHeartTimer.cancel();
            checkHeartTimer = null;
        }
        if (checkHeartTimer2 != null) {
            checkHeartTimer2.cancel();
            checkHeartTimer2 = null;
        }
        if (refresh_timer != null) {
            refresh_timer.cancel();
            refresh_timer = null;
        }
        if (checkHeartRangeTimer != null) {
            checkHeartRangeTimer.cancel();
            checkHeartRangeTimer = null;
        }
        if (checkSpeedTimer != null) {
            checkSpeedTimer.cancel();
            checkSpeedTimer = null;
        }
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(biometricsReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(googleFitReceiver);
        } catch (Exception e) {
        }
        if (varCalTimer != null) {
            varCalTimer.cancel();
            varCalTimer = null;
        }
        if (rythmTimer != null) {
            rythmTimer.cancel();
            rythmTimer = null;
        }
        super.onDestroy();
    }
}
