/*
 * Runs as a foreground Android service that collects sensor readings broadcast by the BLE layer,
 * sends them to the server on a fixed schedule, and raises alerts when readings cross set limits.
 * onStartCommand resets per-session state, starts the lock timers and a one-second session clock,
 * schedules reminder alarms, and registers a local receiver. That receiver's ACTION_DATA_AVAILABLE
 * branch updates the current values and then checks each alert rule in turn. Regular sends run
 * through sendServer on a 30 s timer, and each tick calls singleSend, which empties the
 * accelerometer and RR buffers into one post and returns the server's route status. An alert posts
 * an accident report, then polls every 10 s through a second timer until the returned status ends
 * the alert or passes it to decideAlarm; isAlert and server_status gate every alert rule except
 * the ALGORITMO extra.
 */
package org.belrovan.android.LBService;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.belrovan.android.R;
import org.belrovan.android.ble.BLEService;
import org.belrovan.android.ble.ScanService;
import org.belrovan.android.database.IntentServiceDB;
import org.belrovan.android.gps.GPSService;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.twilio.LBTwilioManager;
import org.belrovan.android.utils.Constants;
import org.belrovan.android.utils.MyNotificationPublisher;
import org.belrovan.comunicationlibrary.response.AvatarResponse;
import org.belrovan.comunicationlibrary.response.SimpleResponse;
import org.belrovan.comunicationlibrary.serializableObject.SessionStatus;

/**
 * Most timers and flags are static, so they outlive a single instance and are still there on the
 * next onStartCommand. onStartCommand and onDestroy cancel or replace the ones they manage before
 * creating new ones, so a repeated start does not stack duplicate clocks or receivers.
 */
public class LBServiceSendServer extends Service {

    /**
     * Set true in onStartCommand and false in onDestroy. singleSend only triggers the manual BLE
     * close while this is true, so nothing reconnects after the service has stopped.
     */
    public static boolean isServiceRunning = false;
    /**
     * Route status from the latest server response, written by the send and alert tasks. Every
     * alert rule except the ALGORITMO path requires it to equal ROUTE_STATUS_RUNNING. Because it
     * is static, it keeps its last value across restarts of the service.
     */
    public static int server_status;
    private static Thread check_variables_thread;
    /**
     * Lock timers: heart runs 20 s, temperature and tear run 60 s. Each onFinish clears its lock,
     * which lets that rule fire again. They are started once at launch and restarted when an alert
     * ends, through the poll in sendServer or through resetTimers.
     */
    private static CountDownTimer heartCountDown;
    private static CountDownTimer tempCountDown;
    private static CountDownTimer tearCountDown;
    /**
     * No-heart-data timers. noValueCountDown (45 s) and noValue180CountDown (180 s) restart on
     * every heart reading. Their onFinish starts the follow-up timers noValueAccCountDown (30 s)
     * and noValue120CountDown (120 s), and those set noValueAccBool and isDeathBool.
     */
    private static CountDownTimer noValueCountDown;
    private static CountDownTimer noValue180CountDown;
    private static CountDownTimer noValue120CountDown;
    private static CountDownTimer noValueAccCountDown;
    private static CountDownTimer checkConnectivityCountDown;
    /**
     * Non-null only while a panic press is active. It clears current_antipanic after 10 s and
     * nulls itself, so presses within that window do not extend it.
     */
    private static CountDownTimer panic_timer;
    /**
     * True from the moment an alert fires until the poll sees RUNNING or STOPPED, or resetTimers
     * runs. While it is true, no other rule-based alert can start.
     */
    public static boolean isAlert;
    /**
     * Created on the first temperature reading. It copies current_temperature into temperature5min
     * every 5 minutes and is not recreated while it is non-null.
     */
    private static Timer tempTimer;
    /**
     * One-second session clock. It is public and static, so the ACTION_SERVICE_STOPPED branch and
     * onDestroy can cancel it.
     */
    public static Timer service_timer;
    /**
     * Seconds counter for service_timer. It is broadcast and then incremented each tick, so the
     * first broadcast carries 0. Only onDestroy resets it.
     */
    private static int current_time;
    /**
     * insertTimer drives periodic database inserts. sendTimer drives the 30 s regular send.
     * sendTimerAlert drives the 10 s alert poll and is non-null only while an alert is being
     * polled.
     */
    private static Timer insertTimer;
    private static Timer sendTimer;
    private static Timer sendTimerAlert;
    /**
     * Route status returned by the last accident post, or -1 when none is pending. The regular
     * send resets it to -1 and broadcasts the end of the alert once the server reports RUNNING.
     */
    private static int myAlert = -1;

    /**
     * Short code of the last alert that posted without throwing; it is the same string passed to
     * doAccidentPost. decideAlarm forwards it as the "alarm_sensor" extra.
     */
    private String current_alarm;

    /**
     * Latest values taken from the BLE broadcasts. singleSend sends them and insertDatabase stores
     * them. current_heart is -1 before any heart reading and after a disconnect.
     */
    private double current_temperature;
    private int current_heart;
    private int current_steps;
    private boolean current_tear;
    private boolean current_antipanic;
    private Location current_location;

    public static boolean headphonesconnected;

    /**
     * Temperature sampled every 5 minutes by tempTimer. It starts at -273, which fails the
     * temperature rule's check of > -272, so no temperature alert can fire until the sampler has
     * run once.
     */
    private double temperature5min;
    /**
     * Locks that block their alert rule while true. Each is set true at start and again when its
     * alert fires, and cleared by the onFinish of the matching lock timer.
     */
    private boolean tear_lock;
    private boolean temp_lock;
    private boolean heart_lock;
    /**
     * isDeathBool: 300 s chain without heart data elapsed. noValueBool: 45 s without a heart
     * reading. noValue120Bool: set false by the 180 s timer. noValue180Bool: 180 s without a heart
     * reading. noValueAccBool: 30 s more after noValueBool was set.
     */
    private boolean isDeathBool;
    private boolean noValueBool;
    private boolean noValue120Bool;
    private boolean noValue180Bool;
    private boolean noValueAccBool;

    /**
     * Base period in seconds. Regular sends and database inserts run every 30 000 ms, and the
     * alert poll runs at (30 / 3) * 1000 = 10 000 ms.
     */
    private int send_interval = 30;
    private ConnectivityManager connectivityManager;
    /**
     * Buffers filled by the receiver and emptied by singleSend. Access to each is synchronized on
     * the collection itself, because the receiver and the send thread touch them concurrently.
     * rr_array is keyed by arrival time in milliseconds, so two readings in the same millisecond
     * keep only the last one.
     */
    private ArrayList<Double> acc_array = new ArrayList<Double>();
    private HashMap<Long, Integer> rr_array = new HashMap<Long, Integer>();
    private LocationManager locationManager;
    private BroadcastReceiver service_receiver;
    private MyNotificationPublisher publisher;
    /**
     * Counts accelerometer samples above 1.7 (after the offset) while the no-heart-data branches
     * are active. It resets only when it passes 3, so the counted samples need not be consecutive.
     */
    private int acc_counter;

    private NotificationManager notificationManager;

    /**
     * True at start and after each GATT disconnect. While it is true, a step count lower than the
     * baseline becomes the new baseline. The first non-decreasing reading sets it false.
     */
    public static boolean reset_bracc = true;

    /**
     * Start time in epoch milliseconds. It is sent as the "startperc" string with every database
     * insert, which tags rows with their session.
     */
    public static long start_service;

    /**
     * Steps counted in this session from the deltas between successive bracelet step counts. It is
     * reset to 0 when the first step reading sets the baseline.
     */
    public static int service_steps = 0;

    /**
     * Binding is not supported, so the service only runs when started.
     */
    @Nullable
    @Override
    public IBinder onBind (Intent intent) {


        return null;
    }
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Logs the connected device address. Any exception, such as when no GATT object exists
        // yet, is swallowed so that startup continues.
        try{
            Log.i("INFO "," PATH STARTED WITH THIS ADDRESS : " + BLEService.getmBluetoothGatt().getDevice().getAddress());
        }catch (Exception ex){

        }

        // -1 marks that the next step reading becomes the baseline instead of being counted as
        // steps.
        BLEService.reference_steps = -1;
        start_service = Calendar.getInstance().getTimeInMillis();
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Drops the receiver from a previous start so that it is not registered twice. On the
        // first start there is nothing to unregister, and the exception is ignored.
        try{
            unregisterReceiver(publisher);
        }catch(Exception ex){
            //do nothing
        }

        publisher = new MyNotificationPublisher();

        // The publisher receives the alarm-action broadcasts that the four scheduled reminders
        // fire.
        registerReceiver(publisher, new IntentFilter("com.example.alarmmanager.ACTION_ALARM"));

        // Reminders at 08:00, 12:00, 16:00 and 20:00 use request codes 5 to 8. onDestroy cancels
        // the same codes through removeSchedulatedAlarms.
        scheduleNotification(getApplicationContext(), 8,5);
        scheduleNotification(getApplicationContext(), 12,6);
        scheduleNotification(getApplicationContext(), 16,7);
        scheduleNotification(getApplicationContext(), 20,8);

        scheduleGoogleFitSend();

        // Clears the no-data and death flags left from a previous start, because the static timers
        // that set them may still have fired.
        noValueBool = false;
        noValue120Bool = false;
        noValue180Bool = false;
        noValueAccBool = false;
        isDeathBool = false;
        acc_counter = 0;

        isServiceRunning = true;
        isAlert = false;
        current_heart = -1;
        heart_lock = true;
        // Heart alerts are blocked for the first 20 s, which gives the sensor time to settle
        // before the zone checks apply.
        heartCountDown = new CountDownTimer(20000, 1000){

            @Override
            public void onTick (long l) {

            }

            @Override
            public void onFinish () {

                heart_lock = false;
            }
        };
        heartCountDown.start();


        // Temperature and tear alerts are likewise blocked for 60 s after start.
        temperature5min = -273;
        temp_lock = true;
        tempCountDown = new CountDownTimer(60000, 1000){

            @Override
            public void onTick (long l) {

            }

            @Override
            public void onFinish () {
                temp_lock = false;
            }
        };
        tempCountDown.start();

        current_tear = false;
        tear_lock = true;
        tearCountDown = new CountDownTimer(60000, 1000){

            @Override
            public void onTick (long l) {

            }

            @Override
            public void onFinish () {
                tear_lock = false;
            }
        };
        tearCountDown.start();

        // Tapping the foreground notification opens HomeActivity.
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The label comes from the "service_type" preference. Any value other than standard,
        // indoor or outdoor leaves it empty, so the text is just activity_started_in.
        String type = "";

        if (getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("standard")) {
            type = getString(R.string.standard_txt);

        } else if (getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("indoor")) {
            type = getString(R.string.indoor_txt);

        } else if (getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("outdoor")) {
            type = getString(R.string.outdoor_txt);
        }

        Bitmap largeIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.logo2), 100,
                100, true);

        Notification notification = new NotificationCompat.Builder(this, Constants.CHANNEL_NORMAL)
                .setContentTitle(getString(R.string.belrovan))
                .setContentText(getString(R.string.activity_started_in) + type)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.activity_started_in) + type))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.solo_logo)
                .setLargeIcon(largeIcon)
                .build();


        // Promotes the service to the foreground with notification id 1. The no-internet
        // notification uses id 10, so the two do not replace each other.
        startForeground(1, notification);

        // Cancels a clock left by an earlier start so that only one timer increments current_time.
        if (service_timer != null) {
            service_timer.cancel();
            service_timer = null;

        }

        // Starts at delay 0 and repeats every 1000 ms. current_time is not reset here, so after a
        // restart without onDestroy the count carries on.
        service_timer = new Timer();
        service_timer.schedule(new TimerTask() {
            public void run() {
                broadcastUpdate("com.example.bluetooth.le.ACTION_TIMER_EVENT", current_time);
                current_time++;
            }
        }, 0, 1000);


        // Removes the receiver from a previous start before a new one replaces the reference. On
        // the first start this throws, and the exception is ignored.
        try{
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(service_receiver);
        }catch (Exception ex){
            //do nothing
        }
        // Handles BLE broadcasts. The data branch first stores the new values, then runs
        // insertDatabase and starts the send timer, and then checks the alert rules in a fixed
        // order: panic codes, tear, death, accelerometer, temperature, heart zones. Each rule sets
        // isAlert first, so the checks after it cannot fire on the same broadcast.
        this.service_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive (Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {


                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

                    // A disconnect restarts step baselining, marks the heart value missing and
                    // cancels every no-data timer. This keeps the silence during a disconnect from
                    // counting toward the no-data or death chains.
                    reset_bracc = true;
                    current_heart = -1;
                    noValueBool = false;
                    noValue180Bool = false;
                    noValue120Bool = false;
                    noValueAccBool = false;
                    isDeathBool = false;

                    if (noValueCountDown != null) {
                        noValueCountDown.cancel();
                        noValueCountDown = null;
                    }
                    if (noValue120CountDown != null) {
                        noValue120CountDown.cancel();
                        noValue120CountDown = null;
                    }
                    if (noValue180CountDown != null) {
                        noValue180CountDown.cancel();
                        noValue180CountDown = null;
                    }
                    if (noValueAccCountDown != null) {
                        noValueAccCountDown.cancel();
                        noValueAccCountDown = null;
                    }

                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {



                    // Each heart reading clears the no-data flags and restarts the 45 s and 180 s
                    // watchdogs, so they only finish after that much time with no heart reading.
                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_HEART")) {
                        current_heart = intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", current_heart);

                        isDeathBool = false;
                        noValueBool = false;
                        if (noValueCountDown != null) {
                            noValueCountDown.cancel();
                            noValueCountDown = null;
                        }

                        // If no heart reading arrives for 45 s, noValueBool is set and a further
                        // 30 s timer starts; that timer's end sets noValueAccBool. A new heart
                        // reading cancels the 45 s timer but not a 30 s timer that has already
                        // started.
                        noValueCountDown = new CountDownTimer(45000, 1000){
                            @Override
                            public void onTick (long l) {

                            }

                            @Override
                            public void onFinish () {

                                noValueBool = true;
                                noValueAccBool = false;

                                if(noValueAccCountDown != null){
                                    noValueAccCountDown.cancel();
                                    noValueAccCountDown = null;
                                }

                                noValueAccCountDown = new CountDownTimer(30000, 1000){

                                    @Override
                                    public void onTick (long l) {

                                    }

                                    @Override
                                    public void onFinish () {

                                        Log.d("alert_type", "noValueAccBool true");
                                        noValueAccBool = true;
                                    }
                                }.start();

                            }
                        }.start();

                        noValue180Bool = false;
                        if(noValue180CountDown != null){
                            noValue180CountDown.cancel();
                            noValue180CountDown = null;
                        }
                        // If no heart reading arrives for 180 s, noValue180Bool is set and a 120 s
                        // timer starts, whose end sets isDeathBool, 300 s after the last reading.
                        // A new heart reading restarts only the 180 s stage.
                        noValue180CountDown = new CountDownTimer(180000, 1000){

                            @Override
                            public void onTick (long l) {

                            }

                            @Override
                            public void onFinish () {

                                noValue180Bool = true;
                                noValue120Bool = false;

                                if(noValue120CountDown != null){
                                    noValue120CountDown.cancel();
                                    noValue120CountDown = null;
                                }

                                noValue120CountDown = new CountDownTimer(120000, 1000){
                                    @Override
                                    public void onTick (long l) {

                                    }

                                    @Override
                                    public void onFinish () {

                                        isDeathBool = true;
                                    }
                                }.start();

                            }
                        }.start();

                    }

                    // Stores the reading. On the first reading it also starts the 5-minute
                    // sampler, which runs at once and then every 300 000 ms.
                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP")) {
                        current_temperature = intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP", current_temperature);

                        if (tempTimer == null) {
                            tempTimer = new Timer();
                            tempTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run () {
                                    temperature5min = current_temperature;
                                }
                            }, 0, 5 * 60 * 1000);
                        }
                    }

                    // Example: the baseline is 1200 and a reading of 1250 adds 50 to service_steps
                    // and moves the baseline to 1250. A later reading of 30 resets the baseline to
                    // 30 only if reset_bracc is true. Otherwise it is ignored, and counting
                    // resumes once readings pass 1250 again.
                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS")) {

                        if (BLEService.reference_steps == -1) {
                            // The first reading after a start only sets the baseline. The check
                            // below then sees an equal value, adds 0 and clears reset_bracc.
                            BLEService.reference_steps = intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS", 0);
                            service_steps = 0;
                        }

                        if (BLEService.reference_steps <= intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS", 0)) {

                            service_steps += intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS", 0) - BLEService.reference_steps;
                            BLEService.reference_steps = intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS", 0);
                            reset_bracc = false;

                        } else if (BLEService.reference_steps > intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS", 0)) {

                            if (reset_bracc) {
                                BLEService.reference_steps = intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS", 0);
                            }
                        }


                    }

                    // Panic codes: 1 is a panic press, handled here and again below where the
                    // alert fires. 4 sets current_tear and 16 clears it. Code 2 is only acted on
                    // further down, and any other value changes nothing here.
                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_PANIC")) {

                        if (intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_PANIC", 0) == 1) {
                            current_antipanic = true;
                            // Only one panic timer runs at a time, so a second press within 10 s
                            // leaves the first window's end unchanged.
                            if (panic_timer == null) {

                                panic_timer = new CountDownTimer(10000, 1000){
                                    @Override
                                    public void onTick (long l) {

                                    }

                                    @Override
                                    public void onFinish () {
                                        current_antipanic = false;
                                        panic_timer = null;
                                    }
                                }.start();

                            }
                        } else if (intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_PANIC", 0) == 4) {
                            current_tear = true;
                        } else if (intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_PANIC", 0) == 16) {
                            current_tear = false;
                        }


                    }

                    // Takes the position from GPSService.startLocation. The extra only signals
                    // that a position update happened.
                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_LOCATION")) {

                        current_location = GPSService.startLocation;
                    }

                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_ACC")) {
                        // Values are stored as the raw reading minus 1, and the thresholds 1.7 and
                        // 11 below use the same offset. singleSend takes this list, clears it
                        // and averages what it took.
                        synchronized (acc_array) {
                            acc_array.add(intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_ACC", 0) - 1);
                        }
                    }

                    // Stores the interval value under the arrival time. singleSend later sends the
                    // whole map and clears it.
                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_INTERVALUES")) {
                        synchronized (rr_array) {
                            rr_array.put((new Date().getTime()), intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_INTERVALUES", 0));
                        }
                    }


                    // Both calls are idempotent after the first data broadcast: insertDatabase and
                    // this check only create a timer when none exists. The regular 30 s send
                    // therefore starts with the first data that arrives.
                    insertDatabase();
                    if (sendTimer == null) {
                        sendTimer = new Timer();
                        sendServer(sendTimer, send_interval * 1000);
                    }

                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_PANIC")) {
                        // Panic press alert. Like every rule below, it needs no active alert and a
                        // RUNNING route. isAlert is set before the post starts, so a second press
                        // cannot start a second alert.
                        if (intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_PANIC", 0) == 1 && !isAlert && server_status == SessionStatus.ROUTE_STATUS_RUNNING) {
                            isAlert = true;
                            Log.d("alert_type", "Panic");

                            // Tells listeners that an alert has started. The same action with
                            // "status" false later announces its end.
                            final Intent alertIntent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alertIntent);

                            // Alert chain, repeated by every rule below: doInBackground posts the
                            // accident report with the alert code. onPostExecute, on the main
                            // thread, starts a thread that records the returned route status in
                            // myAlert. If the post succeeded, that thread runs one more singleSend
                            // to refresh server_status. Whatever the result, it then starts the 10
                            // s alert poll.
                            new AsyncTask<String, Void, SimpleResponse>() {

                                @Override
                                protected void onPostExecute(final SimpleResponse response) {

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run(){


                                            if (response != null) {
                                                if (response.getSessionStatus() != null) {
                                                    myAlert = response.getSessionStatus().getRouteStatus();
                                                }
                                            }

                                            // The follow-up send refreshes server_status straight
                                            // after the accident report instead of waiting up to
                                            // 30 s for the regular send.
                                            if (response != null){
                                                if(!response.isError()){
                                                    new AsyncTask<Void, Void, AvatarResponse>() {

                                                        @Override
                                                        protected void onPostExecute(AvatarResponse response) {


                                                            if (response != null) {
                                                                if (response.getSessionStatus() != null) {
                                                                    server_status = response.getSessionStatus().getRouteStatus();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        protected AvatarResponse doInBackground(Void... voids) {
                                                            return singleSend();

                                                        }

                                                    }.execute();
                                                }
                                            }

                                            // Starts the alert poll even when the post failed or
                                            // returned null, so the server status is still checked
                                            // every 10 s until the alert ends.
                                            sendTimerAlert = new Timer();
                                            sendServer(sendTimerAlert, (send_interval / 3) * 1000);
                                        }
                                    }).start();




                                }

                                @Override
                                protected SimpleResponse doInBackground(String... strings) {

                                    SimpleResponse resp = null;

                                    // If current_location is still null, the alert goes without a
                                    // position.
                                    try {
                                        // Latitude and longitude go as null when no position is
                                        // known. current_alarm is set only when the post returns
                                        // without throwing, so a failed post leaves the previous
                                        // code in place.
                                        resp = HTTPPoster.doAccidentPost(getApplicationContext(), new Date().getTime(),
                                                current_location == null ? null : current_location.getLatitude(), current_location == null ? null : current_location.getLongitude(), strings[0]);

                                        current_alarm = "pan";

                                    } catch (Exception e) {
                                        Log.w("warning", e);
                                    }


                                    return resp;
                                }
                            }.execute("pan");

                        }


                        // Code 2 fires an alert under the same conditions as a panic press and
                        // posts the code "uat".
                        if (intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_PANIC", 0) == 2 && !isAlert && server_status == SessionStatus.ROUTE_STATUS_RUNNING) {
                            isAlert = true;


                            final Intent alertIntent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alertIntent);

                            Log.d("alert_type", "Freefall");

                            new AsyncTask<String, Void, SimpleResponse>() {

                                @Override
                                protected void onPostExecute(final SimpleResponse response) {



                                    new Thread(new Runnable() {
                                        @Override
                                        public void run(){

                                            if (response != null) {
                                                if (response.getSessionStatus() != null) {
                                                    myAlert = response.getSessionStatus().getRouteStatus();
                                                }
                                            }

                                            if (response != null){
                                                if(!response.isError()){
                                                    new AsyncTask<Void, Void, AvatarResponse>() {

                                                        @Override
                                                        protected void onPostExecute(AvatarResponse response) {


                                                            if (response != null) {
                                                                if (response.getSessionStatus() != null) {
                                                                    server_status = response.getSessionStatus().getRouteStatus();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        protected AvatarResponse doInBackground(Void... voids) {
                                                            return singleSend();

                                                        }

                                                    }.execute();
                                                }
                                            }
                                            sendTimerAlert = new Timer();
                                            sendServer(sendTimerAlert, (send_interval / 3) * 1000);
                                        }
                                    }).start();
                                }

                                @Override
                                protected SimpleResponse doInBackground(String... strings) {

                                    SimpleResponse resp = null;

                                    try {
                                        resp = HTTPPoster.doAccidentPost(getApplicationContext(), new Date().getTime(),
                                                current_location == null ? null : current_location.getLatitude(), current_location == null ? null : current_location.getLongitude(), strings[0]);

                                        current_alarm = "uat";

                                    } catch (Exception e) {
                                        Log.w("warning", e);
                                    }


                                    return resp;
                                }
                            }.execute("uat");

                        }
                    }


                    // The tear rule fires either on an ALGORITMO extra, which skips the isAlert
                    // and route checks, or when the tear flag is set after its 60 s lock with no
                    // heart data for 45 s, a connected device, no active alert and a RUNNING
                    // route. The sleep broadcast that sendServer sends also reaches this receiver
                    // and can trigger this rule, since the condition reads no extra.
                    if (intent.hasExtra("ALGORITMO") || (current_tear && !tear_lock && noValueBool && BLEService.mDevConnected && !isAlert && server_status == SessionStatus.ROUTE_STATUS_RUNNING)) {


                        // HomeActivity.statoAllarme blocks a repeat for 120 000 ms, even on the
                        // ALGORITMO path, which has no isAlert check. The delayed reset is posted
                        // to the main looper.
                        if(!HomeActivity.statoAllarme) {

                            // An ALGORITMO trigger also resets HomeActivity.counterDelta and sets
                            // slideOK, which the tear-flag path leaves unchanged.
                            if(intent.hasExtra("ALGORITMO")){
                                HomeActivity.counterDelta = 0;
                                HomeActivity.slideOK = true;
                            }
                            HomeActivity.statoAllarme = true;

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.statoAllarme = false;
                                }
                            }, 120000);
                            
                            Log.e("ALGOSTRAPPO", "LATO SEND SERVER");

                            // The tear lock stays on until tearCountDown is restarted when the
                            // alert ends, then for 60 s more.
                            tear_lock = true;
                            isAlert = true;
                            final Intent alertIntent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alertIntent);
                            Log.d("alert_type", "Tear");


                            // Stops the 180 s and 45 s watchdogs so that they do not set their
                            // flags during this alert. Follow-up timers that have already started
                            // keep running.
                            if (noValue180CountDown != null) {
                                noValue180CountDown.cancel();
                                noValue180CountDown = null;
                            }
                            if(noValueCountDown != null){
                                noValueCountDown.cancel();
                                noValueCountDown = null;
                            }

                            new AsyncTask<String, Void, SimpleResponse>() {

                                @Override
                                protected void onPostExecute(final SimpleResponse response) {

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run(){


                                            if (response != null) {
                                                if (response.getSessionStatus() != null) {
                                                    myAlert = response.getSessionStatus().getRouteStatus();
                                                }
                                            }

                                            if (response != null){
                                                if(!response.isError()){
                                                    new AsyncTask<Void, Void, AvatarResponse>() {

                                                        @Override
                                                        protected void onPostExecute(AvatarResponse response) {


                                                            if (response != null) {
                                                                if (response.getSessionStatus() != null) {
                                                                    server_status = response.getSessionStatus().getRouteStatus();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        protected AvatarResponse doInBackground(Void... voids) {
                                                            return singleSend();

                                                        }

                                                    }.execute();
                                                }
                                            }

                                            sendTimerAlert = new Timer();
                                            sendServer(sendTimerAlert, (send_interval / 3) * 1000);
                                        }
                                    }).start();



                                }

                                @Override
                                protected SimpleResponse doInBackground(String... strings) {

                                    SimpleResponse resp = null;

                                    try {
                                        resp = HTTPPoster.doAccidentPost(getApplicationContext(), new Date().getTime(),
                                                current_location == null ? null : current_location.getLatitude(), current_location == null ? null : current_location.getLongitude(), strings[0]);

                                        current_alarm = "str";

                                    } catch (Exception e) {
                                        Log.w("warning", e);
                                    }


                                    return resp;
                                }
                            }.execute("str");
                        }
                    }

                    // The death alert needs the 300 s no-heart chain to have completed, no tear
                    // flag, a connected device, no active alert and a RUNNING route. The flag is
                    // cleared at once, so it fires once per completed chain. The sleep broadcast
                    // from sendServer also reaches this check.
                    if (isDeathBool && !current_tear && BLEService.mDevConnected && !isAlert && server_status == SessionStatus.ROUTE_STATUS_RUNNING) {

                        isDeathBool = false;

                        final Intent alertIntent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alertIntent);

                        isAlert = true;
                        Log.d("alert_type", "Death");

                        new AsyncTask<String, Void, SimpleResponse>() {

                            @Override
                            protected void onPostExecute(final SimpleResponse response) {

                                new Thread(new Runnable() {
                                    @Override
                                    public void run(){


                                        if (response != null) {
                                            if (response.getSessionStatus() != null) {
                                                myAlert = response.getSessionStatus().getRouteStatus();
                                            }
                                        }

                                        if (response != null){
                                            if(!response.isError()){
                                                new AsyncTask<Void, Void, AvatarResponse>() {

                                                    @Override
                                                    protected void onPostExecute(AvatarResponse response) {


                                                        if (response != null) {
                                                            if (response.getSessionStatus() != null) {
                                                                server_status = response.getSessionStatus().getRouteStatus();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    protected AvatarResponse doInBackground(Void... voids) {
                                                        return singleSend();

                                                    }

                                                }.execute();
                                            }
                                        }

                                        sendTimerAlert = new Timer();
                                        sendServer(sendTimerAlert, (send_interval / 3) * 1000);
                                    }
                                }).start();



                            }

                            @Override
                            protected SimpleResponse doInBackground(String... strings) {

                                SimpleResponse resp = null;

                                try {
                                    resp = HTTPPoster.doAccidentPost(getApplicationContext(), new Date().getTime(),
                                            current_location == null ? null : current_location.getLatitude(), current_location == null ? null : current_location.getLongitude(), strings[0]);

                                    current_alarm = "dth";

                                } catch (Exception e) {
                                    Log.w("warning", e);
                                }


                                return resp;
                            }
                        }.execute("dth");
                    }

                    // Values are compared as raw minus 1, the same offset used for the buffer. So
                    // 1.7 means a raw reading above 2.7, and 11 means a raw reading of 12 or more.
                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_ACC")) {

                        // Recovery by motion: while the 180 s flag is set, the fourth strong
                        // sample (acc_counter goes 1, 2, 3, 4) cancels all four no-data timers and
                        // clears noValue180Bool. This stops the death chain until the next heart
                        // reading restarts it.
                        if (noValue180Bool && intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_ACC", 0) - 1 > 1.7) {
                            acc_counter++;

                            if (acc_counter > 3) {
                                Log.d("alert_type", "acc > 1.7");
                                acc_counter = 0;


                                if (noValue120CountDown != null) {
                                    noValue120CountDown.cancel();
                                    noValue120CountDown = null;
                                }
                                if (noValueCountDown != null) {
                                    noValueCountDown.cancel();
                                    noValueCountDown = null;
                                }
                                if (noValue180CountDown != null) {
                                    noValue180CountDown.cancel();
                                    noValue180CountDown = null;
                                }
                                if (noValueAccCountDown != null) {
                                    noValueAccCountDown.cancel();
                                    noValueAccCountDown = null;
                                }

                                noValue180Bool = false;
                            }
                        }

                        // The same four-sample count applies when the 45 s flag is set, the 30 s
                        // stage has not finished and the tear flag is on. A sample that meets both
                        // branches increments acc_counter twice.
                        if (noValueBool && !noValueAccBool) {
                            if (current_tear) {
                                if (intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_ACC", 0) - 1 > 1.7) {
                                    acc_counter++;

                                    if (acc_counter > 3) {
                                        Log.d("alert_type", "acc > 1.7");
                                        acc_counter = 0;
                                        if (noValue120CountDown != null) {
                                            noValue120CountDown.cancel();
                                            noValue120CountDown = null;
                                        }
                                        if (noValueCountDown != null) {
                                            noValueCountDown.cancel();
                                            noValueCountDown = null;
                                        }
                                        if (noValue180CountDown != null) {
                                            noValue180CountDown.cancel();
                                            noValue180CountDown = null;
                                        }
                                        if (noValueAccCountDown != null) {
                                            noValueAccCountDown.cancel();
                                            noValueAccCountDown = null;
                                        }

                                        noValueAccBool = false;
                                    }
                                }
                            }
                        }

                        // A single strong sample fires the accelerometer alert. The log records
                        // the raw value, which is the stored value plus 1.
                        if (intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_ACC", 0) - 1 >= 11 && !isAlert && server_status == SessionStatus.ROUTE_STATUS_RUNNING) {
                            isAlert = true;
                            final Intent alertIntent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alertIntent);

                            Log.d("alert_type", "Acc value = " + intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_ACC", 0));



                            new AsyncTask<String, Void, SimpleResponse>() {

                                @Override
                                protected void onPostExecute(final SimpleResponse response) {

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run(){


                                            if (response != null) {
                                                if (response.getSessionStatus() != null) {
                                                    myAlert = response.getSessionStatus().getRouteStatus();
                                                }
                                            }

                                            if(response != null){
                                                if (!response.isError()){
                                                    new AsyncTask<Void, Void, AvatarResponse>() {

                                                        @Override
                                                        protected void onPostExecute(AvatarResponse response) {


                                                            if (response != null) {
                                                                if (response.getSessionStatus() != null) {
                                                                    server_status = response.getSessionStatus().getRouteStatus();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        protected AvatarResponse doInBackground(Void... voids) {
                                                            return singleSend();
                                                        }

                                                    }.execute();
                                                }
                                            }
                                            sendTimerAlert = new Timer();
                                            sendServer(sendTimerAlert, (send_interval / 3) * 1000);
                                        }
                                    }).start();


                                }

                                @Override
                                protected SimpleResponse doInBackground(String... strings) {

                                    SimpleResponse resp = null;

                                    try {
                                        resp = HTTPPoster.doAccidentPost(getApplicationContext(), new Date().getTime(),
                                                current_location == null ? null : current_location.getLatitude(), current_location == null ? null : current_location.getLongitude(), strings[0]);

                                        current_alarm = "acc";

                                    } catch (Exception e) {
                                        Log.w("warning", e);
                                    }


                                    return resp;
                                }
                            }.execute("acc");
                        }
                    }

                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP")) {
                        // Example: temperature5min is 20.0, so a reading of 50.0 or more, or -10.0
                        // or less, fires the alert. The lock must be off and the sampler must have
                        // run at least once.
                        if ((intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP", 0) >= (temperature5min + 30)
                                || intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP", 0) <= (temperature5min - 30))
                                && temperature5min > -272 && !isAlert && server_status == SessionStatus.ROUTE_STATUS_RUNNING && !temp_lock) {
                            temp_lock = true;
                            isAlert = true;
                            final Intent alertIntent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alertIntent);

                            Log.d("alert_type", "Temp");


                            new AsyncTask<String, Void, SimpleResponse>() {

                                @Override
                                protected void onPostExecute(final SimpleResponse response) {

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run(){


                                            if (response != null) {
                                                if (response.getSessionStatus() != null) {
                                                    myAlert = response.getSessionStatus().getRouteStatus();
                                                }
                                            }

                                            if (response != null){
                                                if (!response.isError()){
                                                    new AsyncTask<Void, Void, AvatarResponse>() {


                                                        @Override
                                                        protected void onPostExecute(AvatarResponse response) {



                                                            if (response != null) {
                                                                if (response.getSessionStatus() != null) {
                                                                    server_status = response.getSessionStatus().getRouteStatus();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        protected AvatarResponse doInBackground(Void... voids) {
                                                            return singleSend();
                                                        }

                                                    }.execute();
                                                }
                                            }

                                            sendTimerAlert = new Timer();
                                            sendServer(sendTimerAlert, (send_interval / 3) * 1000);
                                        }
                                    }).start();



                                }

                                @Override
                                protected SimpleResponse doInBackground(String... strings) {

                                    SimpleResponse resp = null;

                                    try {
                                        resp = HTTPPoster.doAccidentPost(getApplicationContext(), new Date().getTime(),
                                                current_location == null ? null : current_location.getLatitude(), current_location == null ? null : current_location.getLongitude(), strings[0]);

                                        current_alarm = "tmp";

                                    } catch (Exception e) {
                                        Log.w("warning", e);
                                    }


                                    return resp;
                                }
                            }.execute("tmp");

                        }
                    }

                    if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_HEART")) {
                        // Fires when the reading reaches the "redzone" preference, is not -1, and
                        // the heart lock is off. Until a red zone is stored, the default
                        // Integer.MAX_VALUE keeps any lower reading from firing. Example: with
                        // redzone 170, a reading of 172 fires.
                        if (intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 0) >= getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getInt("redzone", Integer.MAX_VALUE) && intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 0) != -1 && !heart_lock && !isAlert && server_status == SessionStatus.ROUTE_STATUS_RUNNING) {
                            heart_lock = true;
                            isAlert = true;
                            final Intent alertIntent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alertIntent);

                            Log.d("alert_type", "Red");


                            new AsyncTask<String, Void, SimpleResponse>() {

                                @Override
                                protected void onPostExecute(final SimpleResponse response) {

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run(){

                                            if (response != null) {
                                                if (response.getSessionStatus() != null) {
                                                    myAlert = response.getSessionStatus().getRouteStatus();
                                                }
                                            }

                                            if (response != null){
                                                if (!response.isError()){
                                                    new AsyncTask<Void, Void, AvatarResponse>() {


                                                        @Override
                                                        protected void onPostExecute(AvatarResponse response) {


                                                            if (response != null) {
                                                                if (response.getSessionStatus() != null) {
                                                                    server_status = response.getSessionStatus().getRouteStatus();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        protected AvatarResponse doInBackground(Void... voids) {
                                                            return singleSend();
                                                        }

                                                    }.execute();
                                                }
                                            }

                                            sendTimerAlert = new Timer();
                                            sendServer(sendTimerAlert, (send_interval / 3) * 1000);
                                        }
                                    }).start();



                                }

                                @Override
                                protected SimpleResponse doInBackground(String... strings) {

                                    SimpleResponse resp = null;

                                    try {
                                        resp = HTTPPoster.doAccidentPost(getApplicationContext(), new Date().getTime(),
                                                current_location == null ? null : current_location.getLatitude(), current_location == null ? null : current_location.getLongitude(), strings[0]);

                                        current_alarm = "hrt";

                                    } catch (Exception e) {
                                        Log.w("warning", e);
                                    }


                                    return resp;
                                }
                            }.execute("hrt");

                        }
                        // Fires when a positive reading is at or below "whitezone". The default of
                        // 0 together with the > 0 check means this rule cannot fire until a white
                        // zone is stored. Example: with whitezone 40, a reading of 38 fires and 0
                        // does not.
                        if (intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 0) <= getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getInt("whitezone", 0) && intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 0) > 0 && !heart_lock && !isAlert && server_status == SessionStatus.ROUTE_STATUS_RUNNING) {
                            heart_lock = true;
                            isAlert = true;
                            final Intent alertIntent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alertIntent);

                            Log.d("alert_type", "White ");


                            new AsyncTask<String, Void, SimpleResponse>() {

                                @Override
                                protected void onPostExecute(final SimpleResponse response) {

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run(){


                                            if (response != null) {
                                                if (response.getSessionStatus() != null) {
                                                    myAlert = response.getSessionStatus().getRouteStatus();
                                                }
                                            }

                                            if (response != null){
                                                if (!response.isError()){
                                                    new AsyncTask<Void, Void, AvatarResponse>() {


                                                        @Override
                                                        protected void onPostExecute(AvatarResponse response) {


                                                            if (response != null) {
                                                                if (response.getSessionStatus() != null) {
                                                                    server_status = response.getSessionStatus().getRouteStatus();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        protected AvatarResponse doInBackground(Void... voids) {
                                                            return singleSend();
                                                        }

                                                    }.execute();
                                                }
                                            }

                                            sendTimerAlert = new Timer();
                                            sendServer(sendTimerAlert, (send_interval / 3) * 1000);
                                        }
                                    }).start();



                                }

                                @Override
                                protected SimpleResponse doInBackground(String... strings) {

                                    SimpleResponse resp = null;

                                    try {
                                        resp = HTTPPoster.doAccidentPost(getApplicationContext(), new Date().getTime(),
                                                current_location == null ? null : current_location.getLatitude(), current_location == null ? null : current_location.getLongitude(), strings[0]);

                                        current_alarm = "hrt";

                                    } catch (Exception e) {
                                        Log.w("warning", e);
                                    }


                                    return resp;
                                }
                            }.execute("hrt");

                        }

                    }

                } else if ("com.example.belrovan2.ACTION_SERVICE_STOPPED".equals(action)) {

                    // A stop broadcast halts only the session clock. The other timers keep running
                    // until onDestroy.
                    if (LBServiceSendServer.service_timer != null) {
                        service_timer.cancel();
                        service_timer = null;
                    }

                }
            }
        };

        // All four actions come through LocalBroadcastManager, so only broadcasts sent within this
        // app reach service_receiver.
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("com.example.belrovan2.ACTION_SERVICE_STOPPED");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(service_receiver, filter);

        IntentFilter filter1 = new IntentFilter();
        // Connectivity changes are system broadcasts, so conn_receiver is registered on the
        // context and not on the local manager.
        filter1.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(conn_receiver, filter1);



        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again with all the resets above.
        return START_STICKY;
    }

    /**
     * Starts, only once while insertTimer is null, a 30 s fixed-rate task that queues the current
     * heart and temperature values to IntentServiceDB. The first run is immediate. Each row
     * carries the insert time and the session start.
     */
    private void insertDatabase () {
        if (insertTimer == null) {
            insertTimer = new Timer();
            insertTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run () {

                    // Skips inserts while the heart has sent nothing for 45 s, so stale values are
                    // not stored as new rows.
                    if (!noValueBool) {

                        // Only 0 is excluded, so -1, the value before any reading or after a
                        // disconnect, passes this check.
                        if(current_heart != 0){
                            Intent intent = new Intent(getApplicationContext(), IntentServiceDB.class);
                            intent.putExtra("action", "insertheart");
                            intent.putExtra("valueheart", current_heart);
                            intent.putExtra("timestamp", new Date().getTime());
                            intent.putExtra("startperc", String.valueOf(start_service));
                            IntentServiceDB.enqueueWork(getApplicationContext(), intent);
                        }

                        // A temperature of 0 or below, including the unset default, is not stored.
                        if(current_temperature > 0){
                            Intent intent1 = new Intent(getApplicationContext(), IntentServiceDB.class);
                            intent1.putExtra("action", "insertheat");
                            intent1.putExtra("valuetemp", current_temperature);
                            intent1.putExtra("timestamp", new Date().getTime());
                            intent1.putExtra("startperc", String.valueOf(start_service));
                            IntentServiceDB.enqueueWork(getApplicationContext(), intent1);
                        }

                    }
                }
            }, 0, send_interval * 1000);

        }
    }

    /**
     * Schedules on the given timer, at the given period with no initial delay, a task that sends
     * the current data and handles the reply. The same task drives both the regular send
     * (sendTimer, 30 s) and the alert poll (sendTimerAlert, 10 s), so either can end an alert.
     */
    private void sendServer (Timer timer, int time) {


        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run () {

                try {
                    Log.i("DATI "," HEART " + current_heart + " TEMPERATURE " + current_temperature + " STEPS " + service_steps
                    + " LOCATION " + current_location + " ACCELEROMETER " + acc_array + " CURRENT TEAR " + current_tear);
                } catch (Exception e) {
                    Log.w("warning", e);
                }

                // singleSend runs in doInBackground. The reply is handled on a new thread that
                // onPostExecute starts, instead of on the main thread itself.
                new AsyncTask<Void, Void, AvatarResponse>() {

                    @Override
                    protected void onPostExecute(final AvatarResponse response) {



                        new Thread(new Runnable() {
                            @Override
                            public void run(){

                                // A pending accident status is cleared as soon as any reply
                                // reports RUNNING, and listeners are told the alert is over.
                                if (myAlert != -1) {
                                    if (response != null) {
                                        if (response.getSessionStatus() != null) {
                                            if (response.getSessionStatus().getRouteStatus() == SessionStatus.ROUTE_STATUS_RUNNING) {
                                                myAlert = -1;
                                                Intent intent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");
                                                intent.putExtra("status", false);
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            }
                                        }
                                    }
                                }

                                // A reply without a session status skips the status handling but
                                // still broadcasts its sleep data below.
                                if(response != null){
                                    if(response.getSessionStatus() != null){
                                        server_status = response.getSessionStatus().getRouteStatus();
                                        // Stores the device version reported by the server. While
                                        // a device is connected, listeners are asked to compare
                                        // versions.
                                        getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE)
                                                .edit().putString("max_version", response.getSessionStatus().getDreamweaverVersion()).apply();
                                        if(BLEService.mDevConnected){
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                                                    new Intent("com.example.belrovan2.ACTION_CHECK_VERSION"));
                                        }

                                        // sendTimerAlert is non-null only while an alert is being
                                        // polled. Statuses 0 and 1 end the alert: the poll stops,
                                        // isAlert clears and the three lock timers restart.
                                        // Statuses 3 to 6 stop the poll and hand over to
                                        // decideAlarm. Any other status keeps polling. The check
                                        // and the clearing are one step, so two answers handled at
                                        // once act on the alert once.
                                        synchronized (LBServiceSendServer.class) {
                                            if(sendTimerAlert != null){

                                                if(server_status != SessionStatus.ROUTE_STATUS_ALARM && server_status != SessionStatus.ROUTE_STATUS_HELP && server_status != SessionStatus.ROUTE_STATUS_FAKE_ALARM && server_status != SessionStatus.ROUTE_STATUS_ALARM_STOPPABLE_60){

                                                    if(server_status == SessionStatus.ROUTE_STATUS_RUNNING || server_status == SessionStatus.ROUTE_STATUS_STOPPED){

                                                        Intent intent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");
                                                        intent.putExtra("status", false);
                                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                                        sendTimerAlert.cancel();
                                                        sendTimerAlert = null;
                                                        isAlert = false;
                                                        heartCountDown.start();
                                                        tempCountDown.start();
                                                        tearCountDown.start();

                                                        Log.d("alert_type", "running");

                                                    } else {
                                                        Log.d("alert_type", "alert");
                                                    }

                                                }else{
                                                    sendTimerAlert.cancel();
                                                    sendTimerAlert = null;
                                                    decideAlarm(response);
                                                }
                                            }
                                        }
                                    }
                                    // Reuses the data action, so this service's own receiver also
                                    // gets it. Its data branch then runs with only the sleep
                                    // extras: it stores nothing new but still checks the tear and
                                    // death rules.
                                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                                    intent.putExtra("com.example.belrovan2.EXTRA_DATA_SLEEP_HOURS", response.getSleepHours());
                                    intent.putExtra("com.example.belrovan2.EXTRA_DATA_SLEEP_TIMES", response.getSleepTimes());
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }
                            }
                        }).start();





                    }


                    @Override
                    protected AvatarResponse doInBackground (Void... params) {

                        Log.d("lbhttp", "singleSend()");
                        return singleSend();


                    }
                }.execute();

                // Fetches the heart zones from the server on each tick until both are stored.
                // Index 0 becomes whitezone and index 1 becomes redzone.
                if (getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE)
                        .getInt("whitezone", -1) == -1 || getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE)
                        .getInt("redzone", -1) == -1) {
                    new AsyncTask<Void, Void, Integer[]>() {

                        @Override
                        protected void onPostExecute (final Integer... integers) {

                            new Thread(new Runnable() {
                                @Override
                                public void run(){
                                    Log.i("INFO "," red " + String.valueOf(integers[1]) + " white " + String.valueOf(integers[0]));

                                    getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE)
                                            .edit().putInt("whitezone", integers[0]).apply();

                                    getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE)
                                            .edit().putInt("redzone", integers[1]).apply();
                                }
                            }).start();


                        }

                        @Override
                        protected Integer[] doInBackground (Void... params) {

                            return HTTPPoster.getWhiteRedZones(getApplicationContext());
                        }
                    }.execute();

                }

            }
        }, 0, time);

    }


    /**
     * Sends the session clock value to local listeners under "timer_value".
     */
    private void broadcastUpdate (final String action, int intValue) {
        final Intent intent = new Intent(action);
        intent.putExtra("timer_value", intValue);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Cancels all timers, receivers and scheduled alarms that this service created, and clears the
     * step baseline and the running flag. The lock countdowns are left as they are, since
     * resetTimers and the next start reuse or replace them.
     */
    @Override
    public void onDestroy () {

        // Resets the baseline so that a later session starts counting steps from its own first
        // reading.
        BLEService.reference_steps = -1;
        isServiceRunning = false;
        current_time = 0;
        stopForeground(true);

        try{
            unregisterReceiver(publisher);
        }catch (Exception ex){
            //do nothing
        }



        current_time = 0;


        try{
            unregisterReceiver(conn_receiver);
        }catch (Exception ex){
            //do nothing
        }


        if (service_timer != null) {
            service_timer.cancel();
            service_timer = null;
        }

        if (insertTimer != null) {
            insertTimer.cancel();
            insertTimer = null;
        }

        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }

        if (sendTimerAlert != null) {
            sendTimerAlert.cancel();
            sendTimerAlert = null;
        }

        if (tempTimer != null) {
            tempTimer.cancel();
            tempTimer = null;
        }

        if(noValueCountDown != null){
            noValueCountDown.cancel();
            noValueCountDown = null;
        }
        if (noValue180CountDown != null) {
            noValue180CountDown.cancel();
            noValue180CountDown = null;
        }
        if (noValue120CountDown != null) {
            noValue120CountDown.cancel();
            noValue120CountDown = null;
        }
        if (noValueAccCountDown != null) {
            noValueAccCountDown.cancel();
            noValueAccCountDown = null;
        }

        if (checkConnectivityCountDown != null) {
            checkConnectivityCountDown.cancel();
            checkConnectivityCountDown = null;
        }

        try{
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.service_receiver);
        }catch (Exception ex){
            //do nothing
        }

        // Cancels the four reminders by the same action and request codes used in
        // scheduleNotification. PendingIntent matching ignores extras, so these cancels match the
        // scheduled ones.
        removeSchedulatedAlarms(getApplicationContext(), 5);
        removeSchedulatedAlarms(getApplicationContext(), 6);
        removeSchedulatedAlarms(getApplicationContext(), 7);
        removeSchedulatedAlarms(getApplicationContext(), 8);
        ((AlarmManager) this.getSystemService(Context.ALARM_SERVICE)).cancel(
                PendingIntent.getBroadcast(this, 10, new Intent("com.example.googlefit.ACTION_GOOGLE_FIT"), 0));
        // The notification manager may not have been fetched yet if connectivity never changed, so
        // it is looked up before removing the no-internet notification, id 10.
        if(this.notificationManager == null){
            this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        this.notificationManager.cancel(10);

        super.onDestroy();

    }

    /**
     * When the app's task is removed, the service restarts itself and reopens HomeActivity in a
     * fresh task with "hide" set. This happens only on Android versions below KitKat, or on KitKat
     * whose release string is 4.4.2.
     */
    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        if((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Build.VERSION.RELEASE.equals("4.4.2")) || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            Intent restartService = new Intent(this,
                    this.getClass());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(restartService);
            } else {
                startService(restartService);
            }

            Intent pref = new Intent(this, HomeActivity.class);
            pref.putExtra("hide", true);
            pref.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(pref);
        }

    }

    /**
     * Sends one snapshot of the current readings and returns the server's reply, or null if the
     * post throws. Synchronizing on the service keeps the regular send, the alert poll and the
     * follow-up sends from running at the same time. Without that, two of them could split one
     * buffer batch between two posts.
     */
    private AvatarResponse singleSend () {

        synchronized (this){

            AvatarResponse resp = null;

            // Asks GPSService to run its accelerometer averaging before the snapshot is taken.
            GPSService.gpssService.controlMediaAccelerometer();

            if(BLEService.getmBluetoothGatt() != null){
                if(((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getConnectionState(BLEService.getmBluetoothGatt().getDevice(),BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED){
                    Log.i("INFO "," CONNECTED TO " + BLEService.getmBluetoothGatt().getDevice().getAddress() + " STATUS " + ((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getConnectionState(BLEService.getmBluetoothGatt().getDevice(),BluetoothProfile.GATT));
                }else{
                    Log.i("INFO "," NO GATT CONNECTION");

                }
            }

            // When there is no GATT object or the device reports it is disconnected, and no scan
            // is running, closeBLEConnection(false) is posted to the main looper.
            if(BLEService.getmBluetoothGatt() == null || ((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getConnectionState(BLEService.getmBluetoothGatt().getDevice(),BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED){
                if(!ScanService.mScanning && isServiceRunning){

                    // Close the connection on the main thread
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run( ) {
                            Log.i("INFO "," CALLING MANUAL CLOSING CONNECTION SINGLE SEND");
                            HomeActivity.closeBLEConnection(false);

                        }
                    });


                    Log.i("INFO "," OPS. Dreamweaver disconnected and scan was off. Start scanning again");

                }
            }
            // This is the mean of the stored accelerometer values since the last send. Example:
            // 0.2 and 0.4 give 0.3. An empty list, or a mean of exactly 0, is sent as -1.0.
            // The buffers are taken and cleared at once, whether or not the post succeeds. Each
            // batch is sent at most once, and samples from a failed post are dropped.
            ArrayList<Double> acc_sent;
            HashMap<Long, Integer> rr_sent;
            synchronized (acc_array) {
                acc_sent = new ArrayList<Double>(acc_array);
                acc_array.clear();
            }
            synchronized (rr_array) {
                rr_sent = new HashMap<Long, Integer>(rr_array);
                rr_array.clear();
            }
            double sum_acc = 0;
            for(int i = 0; i < acc_sent.size(); i++){
                sum_acc += acc_sent.get(i);
            }
            if(acc_sent.size() > 0){
                sum_acc /= acc_sent.size();
            }

            if(sum_acc == 0){
                sum_acc = -1.0;
            }

            // Falls back to GPSService's start position when no location update has arrived. The
            // chosen value is kept in current_location for later sends.
            if (current_location == null) {
                current_location = GPSService.startLocation;
            }

            // With a location, postDatasBracc sends the coordinates. Without one, customSend sends
            // null in their place. Both send the steps, the RR map, the headphone flag and the
            // averaged accelerometer value.
            try {
                if ( current_location != null)
                    resp = HTTPPoster.postDatasBracc(getApplicationContext(), current_temperature, current_heart,
                            current_location.getLatitude(), current_location.getLongitude(), service_steps, rr_sent, headphonesconnected, sum_acc);
                else
                    resp = HTTPPoster.customSend(getApplicationContext(), current_temperature, current_heart,
                            null, service_steps, rr_sent, headphonesconnected, sum_acc);


            } catch (Exception e) {
                Log.w("warning", e);
            }


            return resp;

        }


    }

    /**
     * Maps a route status that ends the poll to what the user sees. ALARM and FAKE_ALARM open
     * AlertActivity, and STOPPABLE_60 opens NeedHelpActivity, each with the alert code and the
     * status. All four alarm statuses start LBTwilioManager with the token from the reply. RUNNING
     * and unknown statuses broadcast the end of the alert, and STOPPED only logs.
     */
    private void decideAlarm (SimpleResponse response) {
        Log.i("INFO "," Response " + response);
        switch (response.getSessionStatus().getRouteStatus()) {

            case SessionStatus.ROUTE_STATUS_STOPPED:
                Log.d("alert_type", "status_stopped");

                break;

            case SessionStatus.ROUTE_STATUS_RUNNING:

                Intent intent = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");
                intent.putExtra("status", false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                Log.i("listener", "Arrivato running");


                break;

            // The activity is started from the service, so FLAG_ACTIVITY_NEW_TASK is required.
            case SessionStatus.ROUTE_STATUS_ALARM:
                Log.d("alert_type", "status_alarm");

                Intent intent1 = new Intent(getApplicationContext(), AlertActivity.class);
                intent1.putExtra("alarm_sensor", current_alarm);
                intent1.putExtra("alarm_type", SessionStatus.ROUTE_STATUS_ALARM);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                LBTwilioManager.startTwilio(getApplicationContext(), response.getSessionStatus().getTwilioToken());
                break;

            // Help status starts only LBTwilioManager and opens no screen.
            case SessionStatus.ROUTE_STATUS_HELP:
                Log.d("alert_type", "status_help");

                LBTwilioManager.startTwilio(getApplicationContext(), response.getSessionStatus().getTwilioToken());
                break;

            case SessionStatus.ROUTE_STATUS_FAKE_ALARM:
                Log.d("alert_type", "status_fake_alarm");

                Intent intent2 = new Intent(getApplicationContext(), AlertActivity.class);
                intent2.putExtra("alarm_sensor", current_alarm);
                intent2.putExtra("alarm_type", SessionStatus.ROUTE_STATUS_FAKE_ALARM);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);
                LBTwilioManager.startTwilio(getApplicationContext(), response.getSessionStatus().getTwilioToken());

                break;

            case SessionStatus.ROUTE_STATUS_ALARM_STOPPABLE_60:
                Log.d("alert_type", "status_stoppable_60");

                Intent intent3 = new Intent(getApplicationContext(), NeedHelpActivity.class);
                intent3.putExtra("alarm_sensor", current_alarm);
                intent3.putExtra("alarm_type", SessionStatus.ROUTE_STATUS_ALARM_STOPPABLE_60);
                intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent3);
                LBTwilioManager.startTwilio(getApplicationContext(), response.getSessionStatus().getTwilioToken());

                break;

            // Unknown statuses are handled like RUNNING: listeners are told the alert has ended.
            default:
                Intent intent4 = new Intent("com.belrovan.bluetoothleservice.ACTION_ALERT");
                intent4.putExtra("status", false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent4);
                Log.i("listener", "Arrivato running");
                Log.d("alert_type", "status_error");

                break;
        }

    }

    /**
     * Ends the alert state from outside the service. The lock countdowns are started again, so
     * heart alerts resume after 20 s and temperature and tear alerts after 60 s. A timer that does
     * not exist yet is skipped.
     */
    public static void resetTimers () {
        isAlert = false;
        if (heartCountDown != null) {
            heartCountDown.start();
        }
        if(tempCountDown != null){
            tempCountDown.start();
        }
        if(tearCountDown != null){
            tearCountDown.start();
        }
    }

    /**
     * Keeps notification id 10 in step with the network state. It is removed when an active
     * network is connected and posted as an ongoing notification when there is no active network.
     * An active network that is not connected changes nothing.
     */
    public final BroadcastReceiver conn_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, final Intent intent) {
            final String action = intent.getAction();
            if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")){

                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                if (info != null) {
                    if (info.isConnected()) {
                        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.cancel(10);

                    }
                } else {

                    // setOngoing keeps the notification from being swiped away, so it stays until
                    // connectivity returns or onDestroy cancels id 10.
                    Bitmap largeIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.logo2), 100,
                            100, true);

                    Notification notification = new NotificationCompat.Builder(getApplicationContext(), Constants.CHANNEL_NORMAL)
                            .setContentTitle(getString(R.string.belrovan))
                            .setContentText(getString(R.string.no_internet3))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(getString(R.string.no_internet3)))
                            .setSmallIcon(R.drawable.solo_logo)
                            .setLargeIcon(largeIcon)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .build();

                    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.notify(10, notification);

                }

            }
        }
    };

    /**
     * Schedules one exact wake-up at the given hour, today or tomorrow, for the alarm action with
     * the id as both extra and request code. FLAG_UPDATE_CURRENT makes a second call with the same
     * id replace the earlier alarm.
     */
    private void scheduleNotification(Context context, int hour,int id) {
        Intent notificationIntent = new Intent("com.example.alarmmanager.ACTION_ALARM");
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION_ID,id);
        PendingIntent pi = PendingIntent.getBroadcast(this, id, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Example: at 13:30 the 12:00 reminder moves to tomorrow, while the 16:00 one stays today.
        if( calendar.before(Calendar.getInstance()))
        {
            calendar.add(Calendar.DATE,1);
        }

        long triggertime = calendar.getTimeInMillis();


        am.setExact(AlarmManager.RTC_WAKEUP,triggertime, pi);

    }
    /**
     * Seconds since the session clock started, as of its last tick.
     */
    public static int getInstantaneusServiceTime(){return current_time;}
    /**
     * Cancels the reminder with this id by rebuilding a matching PendingIntent.
     * FLAG_CANCEL_CURRENT also cancels the PendingIntent itself.
     */
    private void removeSchedulatedAlarms(Context context, int id){
        Intent notificationIntent = new Intent("com.example.alarmmanager.ACTION_ALARM");
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION_ID,id);
        PendingIntent pi = PendingIntent.getBroadcast(this, id, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Starts a repeating broadcast of the Google Fit action with request code 10, first at the
     * current time and then every 10 000 ms. onDestroy cancels it with the same action and code.
     */
    private void scheduleGoogleFitSend(){


        Intent intentStart = new Intent("com.example.googlefit.ACTION_GOOGLE_FIT");
        PendingIntent pIntentStart = PendingIntent.getBroadcast(this, 10, intentStart, 0);
        AlarmManager alarms = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();

        long mLastUpdateTimeMilliSec = calendar.getTimeInMillis();



        alarms.setRepeating(AlarmManager.RTC_WAKEUP, mLastUpdateTimeMilliSec, 10*1000, pIntentStart);

    }
}
