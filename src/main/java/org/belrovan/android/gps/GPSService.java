/*
 * Runs a foreground Android service that tracks location while saving power: the mean magnitude of
 * accelerometer samples decides when GPS updates are turned back on, and the distance moved
 * between two fixes decides when they are turned off. onStartCommand posts the notification, picks
 * a LocationRequest from the stored service type and the alert flag, registers GNSS status
 * callbacks and raw GPS updates, and fused updates follow once the location settings check
 * succeeds. Each fused result and each cached last location goes out as a local broadcast. Calls
 * to controlMediaAccelerometer drive the on/off cycle, and alert broadcasts keep GPS on and
 * tighten the request. Nearly all of this state lives in static fields shared by the callbacks.
 */
package org.belrovan.android.gps;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Timer;
import java.util.TimerTask;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.utils.Constants;

/**
 * Most fields are static, so they belong to the class rather than to one instance and are read and
 * written from sensor, location, timer and broadcast callbacks alike; gpssService exposes the
 * instance created in onCreate.
 */
public class GPSService extends Service {

    public static GPSService gpssService=null;
    /**
     * Set to null by stopGPS and onDestroy; the task posted by startGPS fetches it again when it
     * finds it null, and the watchdog timers skip their check while it is null.
     */
    public static LocationManager locationManager=null;
    /**
     * Replaced on every checkLocationSettings call, so startGPS and fetchLocation always pass
     * whichever request was built last.
     */
    private LocationRequest mLocationRequest;

    /**
     * Tracks whether location updates are active rather than whether the service exists: set true
     * by onStartCommand and startGPS, false by stopGPS and onDestroy, and read by
     * controlMediaAccelerometer and the alert receiver to decide whether GPS must be started.
     */
    public static boolean isServiceRunning=false;
    static float accelerometermean=0;
    static int accelerometernumberofvalues=0;
    static float sumofaccelerometer=0;

    static Location currentlocation=null;

    /**
     * Shared sample accumulator: the sensor listener adds to it and controlMediaAccelerometer
     * reads and resets it, and every access in this class is synchronized on this object.
     */
    private static MediaAccelometer mediaAccelometer=new MediaAccelometer();
    /**
     * Counts calls to controlMediaAccelerometer since the last reset; reaching exactly 11 triggers
     * the distance check.
     */
    private static int countsend=0;
    /**
     * 0 arms algo for a single run and algo sets it back to 1 after running with a start location;
     * it starts at 1, so algo does nothing until the first 11th call arms it.
     */
    private static int controlCallback=1;
    /**
     * Latest fix, written by coreListener from the raw GPS provider and by fetchLocation from the
     * fused last location.
     */
    private Location mLastLocation;
    /**
     * Reference point for the 100 m movement test: set by the first fix while it is null, and
     * moved to the latest fix whenever algo finds relevant movement.
     */
    public static Location startLocation=null;
    /**
     * Set by the alert receiver; while true, stopGPS does nothing and controlMediaAccelerometer
     * neither arms the distance check nor reads the accelerometer mean.
     */
    private static boolean inAlert=false;

    /**
     * Created by fetchLocation or startGPS and cleared by stopGPS and onDestroy; the alert
     * receiver only rebuilds the request while it is non-null.
     */
    private static FusedLocationProviderClient mFusedLocationClient=null;
    /**
     * Created in onStartCommand and used by every fused request and removal below, so those calls
     * depend on onStartCommand having run first.
     */
    private static LocationCallback mLocationCallback;


    /**
     * Keeps a running sum and count of acceleration magnitudes so a mean can be taken over
     * whatever samples arrived between two reads.
     */
    private static class MediaAccelometer{
        private int count=0;
        private double sum=0;

        private void addAcc(final double toadd){
            this.sum += toadd;
            this.count++;
        }
        /**
         * Returns sum/count and resets both, so each read covers a fresh window; for example
         * samples 9.8, 10.0 and 12.4 give 32.2 / 3 = 10.73. With no samples since the last read,
         * the double division 0.0 / 0 yields NaN.
         */
        private double getMedia(Context c){
            final double avg = this.sum/this.count;
            this.sum = 0;
            this.count = 0;
            return avg;
        }
        /**
         * True only when both fixes exist and Location.distanceTo reports at most 100 metres
         * between them; a missing fix counts as relevant movement, so algo then keeps GPS on.
         */
        private boolean verifyDistance(Location a, Location b){
            if(a != null && b!= null){
                final double distance = a.distanceTo(b);
                Log.i("listener","distance = "+distance);
                if(distance <= 100){
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
    }

    /**
     * Stays null on devices without an accelerometer; thereIsAcclerometer records which case
     * onCreate found.
     */
    private Sensor accelerometer;
    private static SensorManager sensorManager;
    private boolean thereIsAcclerometer=false;

    /**
     * At most one watchdog timer exists: it is created only when null after GPS stops, and
     * cancelled and nulled when GPS starts again or the service is destroyed, so repeated stop
     * events do not stack timers.
     */
    private static Timer noGPStimer=null;

    /**
     * Listener for the raw GPS provider that only records fixes for the distance test and does not
     * broadcast them; the first fix arriving while startLocation is null becomes the new reference
     * point.
     */
    private LocationListener coreListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            if(startLocation == null){
                startLocation = mLastLocation;
            }
        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {}
        @Override
        public void onProviderEnabled(String s) {}
        @Override
        public void onProviderDisabled(String s) {}

    };

    /**
     * Only one of the two is created per start, chosen by API level: GnssStatus.Callback from
     * Android N (API 24) on, the older GpsStatus.Listener below it.
     */
    private static GnssStatus.Callback GNSSCallback=null;
    private static GpsStatus.Listener GPSCallback=null;
    /**
     * Standard gravity in m/s²; a device lying still reports an acceleration magnitude close to
     * this value because the sensor includes gravity.
     */
    private static final double G=9.80665;
    public GPSService() {
        super();
    }
    /**
     * Registers the accelerometer at SENSOR_DELAY_NORMAL with a maximum report latency of
     * 5,000,000 µs, so samples may be batched for up to 5 seconds; samples begin accumulating here
     * whether or not GPS is on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        gpssService=this;
        //Acceleromter
        sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null){
            thereIsAcclerometer=true;
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Log.i("listener","listener creato");
            sensorManager.registerListener(sensorEventListener, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL, 5000000);
        }else{
            thereIsAcclerometer=false;
        }
    }
    /**
     * Returning null refuses binding, so the service is driven through start commands and
     * broadcasts.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start builds the foreground notification, the fused result callback, the status
     * callback for the current API level and the raw GPS listener, then returns START_STICKY so
     * the system recreates the service after killing it.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning=true;
        //setup notification
        Intent intentReturn = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intentReturn, 0);
        // The suffix comes from the "service_type" preference; any value other than standard,
        // indoor or outdoor, including the empty default, leaves no suffix.
        String txtNotification="";
        if(getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("standard")){
            txtNotification+=getString(R.string.standard_txt);
        }else if(getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("indoor")){
            txtNotification+=getString(R.string.indoor_txt);
        }else if(getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("outdoor")){
            txtNotification+=getString(R.string.outdoor_txt);
        }

        // The logo is scaled to 100 × 100 pixels with filtering for use as the large icon.
        final Bitmap logo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo2),100,100,true);
        Notification notification = new NotificationCompat.Builder(this, Constants.CHANNEL_NORMAL)
                .setContentTitle(getString(R.string.belrovan))
                .setContentText(getString(R.string.activity_started_in)+txtNotification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.activity_started_in) + txtNotification))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.solo_logo)
                .setLargeIcon(logo)
                .build();

        // Promotes the service to the foreground under notification id 1, the notification that
        // stopForeground(true) removes in onDestroy.
        startForeground(1, notification);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Every fused result is forwarded as a local broadcast carrying only the most recent
        // location of the batch, under the same action and extra that fetchLocation uses for the
        // cached last location.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.w("LGps","mLocationCallback.onLocationResult");
                final Intent intentLocal = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                intentLocal.putExtra("com.example.bluetooth.le.EXTRA_DATA_LOCATION", locationResult.getLastLocation());
                final LocalBroadcastManager b = LocalBroadcastManager.getInstance(getApplicationContext());
                b.sendBroadcast(intentLocal);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }
        };


        // This path needs both fine and coarse permission, whereas startGPS and fetchLocation go
        // on when either one is granted; without them only a log line is written here, no location
        // source is registered, yet the alert receiver below is still registered.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.i("INFO ", " GPS PERMITTED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                GNSSCallback = new GnssStatus.Callback() {
                    // When the GPS engine starts: rebuild the request for the current mode,
                    // announce GPS on, clear the lost-GPS notification 45 and stop the watchdog,
                    // then run algo so an armed distance check can use the new fixes.
                    @Override
                    public void onStarted() {
                        Log.i("INFO ", " ACCESO GPS");
                        if(getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("outdoor")){
                            // Outdoor mode always asks for 5 s high accuracy; otherwise 25 s
                            // balanced power, unless LBServiceSendServer.isAlert is true, which
                            // also gives 5 s high accuracy. The same three-way choice recurs
                            // throughout this class.
                            checkLocationSettings(5000, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY);
                        }else if(!LBServiceSendServer.isAlert){
                            checkLocationSettings(25000, 25000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        }else{
                            checkLocationSettings(5000, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY);
                        }
                        //DISATTIVO LISTENER PER NO-GPS
                        final Intent intent2 = new Intent("com.example.bluetooth.le.ACTION_GPS_ON");
                        final LocalBroadcastManager b2 = LocalBroadcastManager.getInstance(getApplicationContext());
                        b2.sendBroadcast(intent2);
                        //DISATTIVO LA NOTIFICA PER LOST GPS
                        final Context c = getApplicationContext();
                        NotificationManager myNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                        myNotificationManager.cancel(45);
                        if(noGPStimer != null){
                            noGPStimer.cancel();
                            noGPStimer=null;
                        }
                        super.onStarted();
                        algo();
                    }

                    // When the GPS engine stops: announce GPS off and start the watchdog that nags
                    // the user if the provider stays disabled.
                    @Override
                    public void onStopped() {
                        Log.i("INFO ", " SPENTO GPS");
                        //ATTIVO LISTENER PER NO-GPS
                        final Intent intent2 = new Intent("com.example.bluetooth.le.ACTION_GPS_OFF");
                        final LocalBroadcastManager b2 = LocalBroadcastManager.getInstance(getApplicationContext());
                        b2.sendBroadcast(intent2);
                        //inzio Timer
                        if(noGPStimer == null){
                            noGPStimer = new Timer();
                            // The timer first fires after 30000 * 6 = 180000 ms (3 minutes) and
                            // then every 3 minutes; each run posts the notification only if the
                            // GPS provider is still disabled, so a quick re-enable shows nothing.
                            noGPStimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    if (locationManager != null) {
                                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                            final Context c = getApplicationContext();
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            PendingIntent openGPSintent = PendingIntent.getActivity(c, 0, intent, 0);
                                            final Bitmap bitmap_src= BitmapFactory.decodeResource(c.getResources(), R.drawable.logo2);
                                            final Bitmap logo=Bitmap.createScaledBitmap(bitmap_src,100,100,true);
                                            // Ongoing and not auto-cancelled, so it stays until
                                            // GPS restarts and cancels id 45; tapping it opens the
                                            // system location settings screen.
                                            Notification n = new NotificationCompat.Builder(c, Constants.CHANNEL_DISCONNECTION)
                                                    .setSmallIcon(R.drawable.solo_logo) //<-----------solo logo
                                                    .setLargeIcon(logo) //<-----------logo grd
                                                    .setContentTitle("BelroVan")
                                                    .setContentText(c.getString(R.string.lost_gps))
                                                    .setAutoCancel(false)
                                                    .setContentIntent(openGPSintent)
                                                    .setStyle(new NotificationCompat.BigTextStyle()
                                                            .bigText(c.getString(R.string.lost_gps)))
                                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                                    .setVibrate(new long[]{0, 250, 250, 250})
                                                    .setOngoing(true)
                                                    .build();
                                            final NotificationManager myNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                                            // Reusing id 45 makes each repeat replace the previous
                                            // notification instead of stacking, and lets onStarted
                                            // and GPS_EVENT_STARTED remove it.
                                            myNotificationManager.notify(45, n);
                                        }
                                    }
                                }
                            }, 30000*6, 30000*6);
                        }

                        super.onStopped();
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        super.onFirstFix(ttffMillis);
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        super.onSatelliteStatusChanged(status);
                    }
                };
                //starting everything....
                if(getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("outdoor")){
                    checkLocationSettings(5000, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY);
                }else if(!LBServiceSendServer.isAlert){
                    checkLocationSettings(25000, 25000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                }else{
                    checkLocationSettings(5000, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY);
                }
                // Unregistering first keeps a callback left from an earlier start from being
                // registered twice; any exception from either step is ignored.
                try {
                    synchronized (locationManager) {
                        if (locationManager != null) {
                            locationManager.unregisterGnssStatusCallback(GNSSCallback);
                        }
                    }
                } catch(Exception ignored){
                }
                try {
                    synchronized (locationManager) {
                        if (locationManager != null) {
                            locationManager.registerGnssStatusCallback(GNSSCallback);
                        }
                    }
                } catch(Exception ignored){
                }
            } else {
                //versione precedente alla 7.0 (Nougat)
                GPSCallback = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) {
                        if(event == GpsStatus.GPS_EVENT_STOPPED) {
                            final Intent intent2 = new Intent("com.example.bluetooth.le.ACTION_GPS_OFF");
                            final LocalBroadcastManager b = LocalBroadcastManager.getInstance(getApplicationContext());
                            b.sendBroadcast(intent2);
                            if(noGPStimer == null){
                                noGPStimer = new Timer();
                                // Same 3-minute watchdog as in onStopped, posting notification 45
                                // while the GPS provider stays disabled.
                                noGPStimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (locationManager != null) {
                                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                            final Context c = getApplicationContext();
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            PendingIntent openGPSintent = PendingIntent.getActivity(c, 0, intent, 0);
                                            final Bitmap bitmap_src= BitmapFactory.decodeResource(c.getResources(), R.drawable.logo2);
                                            final Bitmap logo=Bitmap.createScaledBitmap(bitmap_src,100,100,true);
                                            Notification n = new NotificationCompat.Builder(c, Constants.CHANNEL_DISCONNECTION)
                                                    .setSmallIcon(R.drawable.solo_logo) //<-----------solo logo
                                                    .setLargeIcon(logo) //<-----------logo grd
                                                    .setContentTitle("BelroVan")
                                                    .setContentText(c.getString(R.string.lost_gps))
                                                    .setAutoCancel(false)
                                                    .setContentIntent(openGPSintent)
                                                    .setStyle(new NotificationCompat.BigTextStyle()
                                                            .bigText(c.getString(R.string.lost_gps)))
                                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                                    .setVibrate(new long[]{0, 250, 250, 250})
                                                    .setOngoing(true)
                                                    .build();
                                            final NotificationManager myNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                                            myNotificationManager.notify(45, n);
                                        }
                                        }
                                    }
                                 }, 30000*6, 30000*6);
                            }
                        }else if(event == GpsStatus.GPS_EVENT_STARTED){
                            //notificare che il gps è stato riattivato
                            final Intent intent2 = new Intent("com.example.bluetooth.le.ACTION_GPS_ON");
                            final LocalBroadcastManager b = LocalBroadcastManager.getInstance(getApplicationContext());
                            b.sendBroadcast(intent2);
                            //DISATTIVO LA NOTIFICA PER LOST GPS
                            final Context c = getApplicationContext();
                            NotificationManager myNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                            myNotificationManager.cancel(45);
                            // Rebuilds the request on restart so the interval reflects the mode
                            // and alert flag at that moment.
                            if(getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("outdoor")){
                                checkLocationSettings(5000, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY);
                            }else if(!LBServiceSendServer.isAlert){
                                checkLocationSettings(25000, 25000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                            }else{
                                checkLocationSettings(5000, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY);
                            }
                            if(noGPStimer != null){
                                noGPStimer.cancel();
                                noGPStimer=null;
                            }
                            algo();
                        }
                    }
                };
                if(getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("outdoor")){
                    checkLocationSettings(5000, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY);
                }else if(!LBServiceSendServer.isAlert){
                    checkLocationSettings(25000, 25000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                }else{
                    checkLocationSettings(5000, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY);
                }
                // Remove before add avoids a duplicate listener; unlike the N+ path, a failure on
                // removal is logged.
                try {
                    synchronized (locationManager) {
                        if (locationManager != null) {
                            locationManager.removeGpsStatusListener(GPSCallback);
                        }
                    }
                } catch(Exception ex){
                    Log.w("warning",ex);
                }
                try {
                    synchronized (locationManager) {
                        if (locationManager != null) {
                            locationManager.addGpsStatusListener(GPSCallback);
                        }
                    }
                } catch(Exception ex){
                }
            }
            // Raw GPS updates with a 25000 ms minimum time and 0 m minimum distance feed
            // coreListener on both API paths.
            try {
                synchronized (locationManager) {
                    if (locationManager != null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 25000, 0, coreListener);
                    }
                }
            } catch(Exception ex){

            }
        }else{
            //manca il permesso
            Log.i("INFO ", " ACCESO GPS");
        }
        //open connection to alert if there is any alert
        final IntentFilter filterAlert = new IntentFilter("com.belrovan.bluetoothleservice.ACTION_ALERT");
        // The alert receiver listens on the app-local broadcast manager and is unregistered in
        // onDestroy.
        final LocalBroadcastManager b = LocalBroadcastManager.getInstance(getApplicationContext());
        b.registerReceiver(alert_receiver, filterAlert);
        // START_STICKY asks the system to recreate the service after it is killed for resources.
        return START_STICKY;
    }

    /**
     * Acts only while armed (controlCallback 0) and once a start location exists. Within 100 m of
     * it, GPS is stopped and the accelerometer re-registered so its mean can restart GPS; farther
     * away, GPS stays on, the accelerometer is dropped and the start point moves to the latest
     * fix. Example: fixes 80 m apart stop GPS, 250 m apart move the reference. With startLocation
     * null it stays armed and retries on the next call.
     */
    public void algo(){
        if(controlCallback == 0){
            if(startLocation != null){
                if ((mLastLocation != null) && (startLocation != null)) {
                    Log.i("listener","Calcolata distanza tra "+startLocation+" e "+mLastLocation);
                    Log.i("listener","Start loc "+startLocation.getLatitude()+" - "+startLocation.getLongitude());
                    Log.i("listener","End loc "+mLastLocation.getLatitude()+" - "+mLastLocation.getLongitude());
                }
                boolean resultVerify = false;
                if (mediaAccelometer != null) {
                    synchronized (mediaAccelometer) {
                        if (mediaAccelometer != null) {
                            resultVerify = mediaAccelometer.verifyDistance(startLocation, mLastLocation);
                        }
                    }
                }
                if(resultVerify){
                    Log.i("listener","Spostamento non rilevante disattiviamo GPS");
                    // During an alert stopGPS makes no change, but the accelerometer is registered
                    // again all the same.
                    stopGPS();
                    sensorManager.registerListener(sensorEventListener, accelerometer,SensorManager.SENSOR_DELAY_NORMAL, 5000000);
                }else{
                    Log.i("listener","Spostamento rilevante GPS rimane attivo rimuovo listener");
                    sensorManager.unregisterListener(sensorEventListener);
                    // The next 100 m test measures from here; if mLastLocation is null,
                    // startLocation becomes null and the next fix from coreListener or
                    // fetchLocation sets it.
                    startLocation = mLastLocation;
                }
                // Moves controlCallback from 0 to 1, disarming algo until
                // controlMediaAccelerometer arms it again.
                controlCallback++;
            }
        }
    }

    /**
     * On the 11th call without an alert, arms algo and either starts GPS or runs the check at
     * once, then resets the count. On other calls while GPS is off and no alert is active, it
     * reads the mean: at or below G * 1.17 = 11.47 m/s² the device counts as still; above it GPS
     * starts. If the count reaches 11 during an alert, it keeps rising past 11 and this branch is
     * not taken again until the alert receiver resets countsend.
     */
    public void controlMediaAccelerometer(){
        countsend++;
        if((countsend == 11) && !inAlert){
            controlCallback=0;
            Log.i("listener","Passati 300sec");
            if(!isServiceRunning){
                Log.i("listener","GPS non attivo -> attiviamo");
                // Since controlCallback is now 0, algo runs when the started GPS reports onStarted
                // or GPS_EVENT_STARTED.
                startGPS();
            }else{
                algo();
            }
            countsend=0;
        }else if((!isServiceRunning) && (!inAlert)){
            double media = 0;
            synchronized (mediaAccelometer) {
                media = mediaAccelometer.getMedia(getApplicationContext());
            }
            Log.i("listener"," Calcolata media : "+media);
            // Example: a still device at (0, 0, 9.81) averages 9.81 and GPS stays off, while a
            // mean of 13 from (3, 4, 12) starts it; a NaN mean from an empty window fails this
            // test and also starts GPS.
            if(media <= G*1.17d){
                // Registering again keeps sampling for the next window while GPS stays off.
                sensorManager.registerListener(sensorEventListener, accelerometer,SensorManager.SENSOR_DELAY_NORMAL, 5000000);
            }else{
                Log.i("listener","Media rilevante,GPS disattivato -> Attivo GPS rimuovo listener");
                startGPS();
                sensorManager.unregisterListener(sensorEventListener);
            }
        }
    }

    //LISTENER per Accellerometro
    private static SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Magnitude of the acceleration vector including gravity; taking abs does not change
            // the squares. Example: (3, -4, 12) gives sqrt(9 + 16 + 144) = 13.
            final float xval = Math.abs(event.values[0]);
            final float yval = Math.abs(event.values[1]);
            final float zval = Math.abs(event.values[2]);
            final double toAdd=Math.sqrt(Math.pow(xval,2)+Math.pow(yval,2)+Math.pow(zval,2));
            // Any exception while adding a sample is swallowed, so that sample is simply dropped.
            try {
                if(mediaAccelometer != null){
                    synchronized (mediaAccelometer){
                        if(mediaAccelometer != null){
                            mediaAccelometer.addAcc(toAdd);
                        }
                    }
                }
            } catch (Exception e) {}
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
   };

    /**
     * An ACTION_ALERT intent carrying a "status" extra ends the alert, clearing inAlert and
     * countsend; any ACTION_ALERT intent without one starts an alert and turns GPS on if it was
     * off. Either way the fused request is then rebuilt when a client exists.
     */
    private BroadcastReceiver alert_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            if ("com.belrovan.bluetoothleservice.ACTION_ALERT".equals(intent.getAction().toString())) {
                if(intent.hasExtra("status")){
                    //alert off, metto alert a false
                    inAlert=false;
                    countsend=0;
                    Log.i("listener"," inAlert "+inAlert+ " context "+context);
                }else if(!intent.hasExtra("status") || intent.hasExtra("disattiva")){
                    //allarme
                    inAlert=true;
                    Log.i("listener"," inAlert "+inAlert+ " context "+context);
                    // GPS is started only when it was off, and the 11-call count restarts with it.
                    if(!isServiceRunning){
                        startGPS();
                        countsend=0;
                    }
                }
                // Rebuilds the fused request; the interval choice reads
                // LBServiceSendServer.isAlert rather than the local inAlert.
                if(mFusedLocationClient!=null){
                    resetLocationUpdates();
                }
            }



        }
    };

    /**
     * Marks updates active before the permission check, so isServiceRunning is true even when it
     * returns early; it returns only if both fine and coarse permission are missing. Fused updates
     * use the last built request on the main looper, and a task posted to the main thread
     * re-registers the status callback and the raw GPS listener.
     */
    @SuppressLint("MissingPermission")
    public void startGPS(){
        isServiceRunning = true;
        Log.i("listener","startgps start");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if(mFusedLocationClient == null){
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        }
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());

        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    if (locationManager == null) {
                        // stopGPS and onDestroy null this field, so it is fetched again here
                        // before use.
                        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    }
                    try {
                        synchronized (locationManager) {
                            // Each pair unregisters before registering so repeated starts leave
                            // one status callback in place.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                locationManager.unregisterGnssStatusCallback(GNSSCallback);
                                locationManager.registerGnssStatusCallback(GNSSCallback);
                            } else {
                                locationManager.removeGpsStatusListener(GPSCallback);
                                locationManager.addGpsStatusListener(GPSCallback);
                            }
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 25000, 0, coreListener);
                        }
                    }catch (Exception ex){

                    }
                }
            });
        } catch (Exception ex){
            Log.i("listener","error",ex);
        }
    }

    /**
     * Has no effect during an alert. Otherwise removes fused updates, the raw GPS listener and the
     * status callback, and nulls both the client and the manager so the next startGPS or
     * fetchLocation builds them again.
     */
    public void stopGPS(){
        if(!inAlert){
            isServiceRunning=false;
            try {
                synchronized (mFusedLocationClient) {
                    if (mFusedLocationClient != null) {
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                        mFusedLocationClient=null;
                    }
                }
            } catch (Exception ignored){
            }
            try {
                synchronized (locationManager) {
                    if (locationManager != null) {
                        locationManager.removeUpdates(coreListener);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            locationManager.unregisterGnssStatusCallback(GNSSCallback);
                        } else {
                            locationManager.removeGpsStatusListener(GPSCallback);
                        }
                        locationManager = null;
                    }
                }
            } catch (Exception ignored){
            }
        }
    }

    /**
     * Acts only on Android versions below KitKat or on KitKat release 4.4.2: removes fused updates
     * and the older GPS listener, restarts this service and relaunches HomeActivity in a new,
     * cleared task with the "hide" extra set to true.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
        // && binds tighter than ||, so this reads as (KitKat and release "4.4.2") or any API level
        // below KitKat.
        if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.RELEASE.equals("4.4.2") || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
            try{
                synchronized (mFusedLocationClient){
                    if (mFusedLocationClient != null) {
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    }
                }
            } catch(Exception ignored){
            }
            try {
                synchronized (locationManager) {
                    if (locationManager != null) {
                        locationManager.removeGpsStatusListener(GPSCallback);
                    }
                }
            } catch(Exception ignored){
            }
            Intent restartService = new Intent(getApplicationContext(),
                    getClass());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(restartService);
            }else{
                startService(restartService);
            }
            Intent restartApp = new Intent(getApplicationContext(), HomeActivity.class);
            restartApp.putExtra("hide", true);
            restartApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restartApp);
        }

    }

    /**
     * interval is the preferred update period and intervalfast the fastest rate at which updates
     * may still be delivered, both in milliseconds.
     */
    protected void createLocationRequest(long interval,long intervalfast,int priority) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(interval);
        mLocationRequest.setFastestInterval(intervalfast);
        mLocationRequest.setPriority(priority);
    }

    /**
     * interval is the update interval in ms, intervalfast the fastest interval in ms, and priority a LocationRequest
     * priority. Each call replaces mLocationRequest.
     */
    private void checkLocationSettings(long interval,long intervalfast,int priority){
        // The settings check runs asynchronously; only its outcome decides whether fused updates
        // start.
        createLocationRequest(interval,intervalfast,priority);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        Task<LocationSettingsResponse> task=LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        // Success means the device settings meet the request, so fused updates can begin.
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                fetchLocation();
            }
        });
        // The failure's ApiException status code is broadcast as the warning type so receivers can
        // tell which settings problem occurred; no updates start in this case.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                final Intent gpsintent = new Intent("com.example.bluetooth.le.ACTION_GPS_WARNING");
                gpsintent.putExtra("com.example.bluetooth.le.EXTRA_GPS_WARNING_TYPE", ((ApiException) e).getStatusCode());
                final LocalBroadcastManager b = LocalBroadcastManager.getInstance(getApplicationContext());
                b.sendBroadcast(gpsintent);
            }
        });
    }

    /**
     * Replaces the fused client with a new one on each call and requests updates with a null
     * looper, which delivers callbacks on the calling thread's looper. Any cached last location is
     * broadcast like a fused result and also seeds mLastLocation and startLocation; failures of
     * the last-location and availability tasks are ignored.
     */
    @SuppressLint("MissingPermission")
    public void fetchLocation(){

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (mFusedLocationClient != null) {
            if (mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null) != null) {
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
            }
            if (mFusedLocationClient.getLastLocation() != null) {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {

                        // getLastLocation succeeds with null when no location is cached, so
                        // nothing is broadcast or stored then.
                        if (location != null) {
                            final Intent intentLocal = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                            intentLocal.putExtra("com.example.bluetooth.le.EXTRA_DATA_LOCATION", location);
                            final LocalBroadcastManager b = LocalBroadcastManager.getInstance(getApplicationContext());
                            b.sendBroadcast(intentLocal);
                            mLastLocation = location;
                            if(startLocation == null){
                                startLocation = mLastLocation;
                            }
                        }
                    }
                });
            }
            if (mFusedLocationClient.getLastLocation() != null)
                mFusedLocationClient.getLastLocation().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
            if (mFusedLocationClient.getLocationAvailability() != null)
                mFusedLocationClient.getLocationAvailability().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });

        }
    }

    /**
     * Removes current fused updates, then rebuilds the request; updates resume only after the
     * settings check succeeds and fetchLocation runs, leaving no fused updates in between.
     */
    private void resetLocationUpdates(){
        try {
            synchronized (mFusedLocationClient) {
                if (mFusedLocationClient != null) {
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                }
            }
        } catch (Exception ignored){
        }
        if(getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("outdoor")){
            checkLocationSettings(5000, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY);
        }else if(!LBServiceSendServer.isAlert){
            checkLocationSettings(25000, 25000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }else{
            checkLocationSettings(5000, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Besides clearing the client, manager and timer references, it resets isServiceRunning and
     * countsend; inAlert, startLocation and controlCallback keep their values for a later start in
     * the same process.
     */
    @Override
    public void onDestroy() {
        try {
            // Teardown order: fused updates, raw GPS listener and status callback, alert receiver,
            // timer, accelerometer listener, then foreground state. Each step is guarded so one
            // failure does not skip the rest.
            synchronized (mFusedLocationClient) {
                if (mFusedLocationClient != null) {
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    mFusedLocationClient=null;
                }
            }
        } catch (Exception ignored){
        }
        try {
            synchronized (locationManager) {
                if (locationManager != null) {
                    locationManager.removeUpdates(coreListener);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locationManager.unregisterGnssStatusCallback(GNSSCallback);
                    } else {
                        locationManager.removeGpsStatusListener(GPSCallback);
                    }
                    locationManager = null;
                }
            }
        } catch (Exception ignored){
        }
        try {
            final LocalBroadcastManager b = LocalBroadcastManager.getInstance(getApplicationContext());
            b.unregisterReceiver(alert_receiver);
        } catch (Exception ignored){
        }
        if(noGPStimer != null){
            noGPStimer.cancel();
            noGPStimer=null;
        }
        if(sensorManager != null){
            sensorManager.unregisterListener(sensorEventListener);
        }
        // true removes the foreground notification with id 1 posted in onStartCommand.
        stopForeground(true);
        isServiceRunning=false;
        countsend=0;
        super.onDestroy();
    }
}
