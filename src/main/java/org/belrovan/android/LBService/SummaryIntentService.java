/*
 * Turns one end-of-activity biometric summary into a remote upload, a local database record and a
 * shutdown of the running tracking services. Queued work only registers a local receiver for the
 * biometrics-ready action, and the receiver does the rest when that broadcast arrives. The upload
 * runs on an AsyncTask whose onPostExecute clears the service type, stops three services, closes
 * the BLE connection and unregisters the receiver. The database intent and the stopped broadcast
 * are sent right away on the receiving thread. The close_lock field lets only one summary be in
 * progress at a time.
 */
package org.belrovan.android.LBService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.belrovan.android.database.IntentServiceDB;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.gps.GPSService;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.http.HTTPPoster;

// final summary of biometric data computations.
// this intent service receives values such as steps, heart rate, speed and distance
//  to be packed and sent to the remote db, then stops the running services
public class SummaryIntentService extends JobIntentService {

    /**
     * Every call to enqueueWork uses this one job id for this service class.
     */
    private static int JOB_ID = 1000;

    /**
     * Set by the receiver before the upload starts and read by both the upload and the database
     * intent, so both use the same start time.
     */
    private long start_time;

    /**
     * True from the moment a summary is accepted until onPostExecute finishes; broadcasts that
     * arrive meanwhile are ignored.
     */
    private boolean close_lock = false;

    /**
     * A null intent is replaced with an empty one so the job can always be queued; onHandleWork
     * reads nothing from it.
     */
    public static void enqueueWork(Context context, Intent intent) {
        if(intent == null)
        {
            intent = new Intent();
        }
        enqueueWork(context, SummaryIntentService.class, JOB_ID, intent );
    }



    /**
     * Only arms the receiver; the summary itself is built later in onReceive, from the extras of
     * the biometrics-ready broadcast rather than from the queued intent.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_BIOM_READY");
        // register the bypass receiver for this intent service
        try{
        // If work is handled again on the same service instance, unregistering first stops this
        // receiver being registered twice, which would deliver each broadcast twice; the exception
        // when it is not registered yet is ignored.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(summary_receiver);} catch (Exception e){}
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(summary_receiver, filter);

    }


    // receiver of summary biometric data
    private BroadcastReceiver summary_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.example.bluetooth.le.ACTION_BIOM_READY".equals(intent.getAction().toString())) {
                Log.e("flagbio", "sono nel bradcast di summary");
                if(!close_lock)
                {
                    close_lock = true;

                    Calendar calendar = Calendar.getInstance();
                    // The start time is now minus the service time in milliseconds. For example, a
                    // clock at 1,000,000 ms with a service time of 90 gives 910,000. It is set before
                    // the upload starts, which sends it.
                    calendar.setTimeInMillis( calendar.getTimeInMillis() - (LBServiceSendServer.getInstantaneusServiceTime()*1000));
                    start_time = calendar.getTimeInMillis();

                    // send summary values to remote db
                    new AsyncTask<String, Void, Void>() {
                        // Runs on the main thread after doInBackground returns, so services are
                        // stopped and the connection closed only after the upload call.
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            Intent pul = new Intent();
                            pul.putExtra("startperc", String.valueOf(start_time));
                            // By the time this runs, the upload has already read service_type;
                            // clearing it earlier would send doInBackground into the WALKING or
                            // BIKING branch.
                            getApplicationContext().getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE).edit().putString("service_type", "").apply();
                            SummaryIntentService.this.sendBroadcast(new Intent("com.example.googlefit.ACTION_GOOGLE_FIT"));

                            // A failure stopping one service is logged and skips the stops after
                            // it, but the BLE close and unregistering below still run.
                            try {
                                getApplicationContext().stopService(new Intent(getApplicationContext(), LBServiceSendServer.class));
                                getApplicationContext().stopService(new Intent(getApplicationContext(), GPSService.class));
                                getApplicationContext().stopService(new Intent(getApplicationContext(), BiometricsService.class));
                            } catch (Exception e)
                            {
                                Log.w("warning",e);
                            }

                            Log.i("INFO "," CALLING MANUAL CLOSING CONNECTION STOP PERC");
                            HomeActivity.closeBLEConnection(true);

                            // After unregistering, later biometrics-ready broadcasts are not
                            // handled until a new job is queued; an error here is ignored.
                            try {
                                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(summary_receiver);
                            } catch (Exception e)
                            {
                            }

                            // Released only after teardown, so a new summary is accepted once the
                            // previous one is fully closed.
                            close_lock = false;
                        }

                        // Builds a one-row list of string fields and posts it with the serial
                        // passed to execute.
                        @Override
                        protected Void doInBackground(String... strings) {

                            // Activity name from preferences: service_type "standard" gives
                            // UNKNOWN and "indoor" gives OTHER. Any other value falls through to
                            // mode, so an empty service_type with mode "bike" gives BIKING, and
                            // with any other mode WALKING.
                            String service_name = "UNKNOWN";
                            if(getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE).getString("service_type","").equals("standard"))
                            {
                                service_name = "UNKNOWN";
                            } else if(getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE).getString("service_type","").equals("indoor"))
                            {
                                service_name = "OTHER";
                            } else {
                                if(getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE).getString("mode","").equals("bike")) {
                                    service_name = "BIKING";
                                } else {
                                    service_name = "WALKING";
                                }
                            }



                            ArrayList<Map<String,String>> res = new ArrayList<>();
                            Map<String, String> data = new HashMap<>();

                            data.put("attivita", service_name);
                            data.put("hrtmax", String.valueOf(intent.getIntExtra("max_heart", 0)));
                            data.put("hrtmin", String.valueOf(intent.getIntExtra("min_heart", 0)));
                            // The casts truncate, so an average heart rate of 72.8 is sent as
                            // "72"; calories and distance are truncated the same way, while the
                            // other doubles keep their decimals.
                            data.put("hrtavg", String.valueOf((int) intent.getFloatExtra("avg_heart", 0f)));
                            // The step count comes from the shared counter in LBServiceSendServer,
                            // not from the broadcast extras.
                            data.put("step",String.valueOf(LBServiceSendServer.service_steps));
                            data.put("speedmax", String.valueOf(intent.getFloatExtra("max_speed", 0f)));
                            data.put("speedavg", String.valueOf(intent.getFloatExtra("avg_speed", 0f)));
                            data.put("tempmax", String.valueOf(intent.getDoubleExtra("max_temp", 0.0)));
                            data.put("tempmin", String.valueOf(intent.getDoubleExtra("min_temp", 0.0)));
                            data.put("tempavg", String.valueOf(intent.getDoubleExtra("avg_temp", 0.0)));
                            data.put("calorie", String.valueOf((int) intent.getDoubleExtra("calories", 0.0)));
                            data.put("distanza", String.valueOf((int) intent.getDoubleExtra("distance", 0.0)));
                            data.put("ritmomedio", String.valueOf(intent.getDoubleExtra("rythm", 0.0)));
                            data.put("altmax", String.valueOf(intent.getDoubleExtra("max_altitude", 0.0)));
                            data.put("altmin", String.valueOf(intent.getDoubleExtra("min_altitude", 0.0)));
                            data.put("ascesa", String.valueOf(intent.getDoubleExtra("rise", 0.0)));
                            data.put("discesa", String.valueOf(intent.getDoubleExtra("drop", 0.0)));
                            data.put("oraavvio", String.valueOf(start_time));
                            // Service time is multiplied by 1000 to send milliseconds, matching
                            // the subtraction used for start_time.
                            data.put("durata", String.valueOf(LBServiceSendServer.getInstantaneusServiceTime() * 1000));
                            Log.i("INFO " , " Service lasted " + String.valueOf(LBServiceSendServer.getInstantaneusServiceTime() * 1000) + " millisecs");

                            res.add(data);
                            Log.i("INFO " , " STOPPED PERC" );
                            // strings[0] is the serial read from preferences in execute,
                            // defaulting to an empty string when none is stored.
                            HTTPPoster.stopPerc(SummaryIntentService.this.getApplicationContext(),strings[0],res);
                            return null;
                        }
                    }.execute(getApplicationContext().getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL",""));



                    // intent for the local database service with the summary values
                    Intent bypass = new Intent(getApplicationContext(),IntentServiceDB.class);
                    // The local record is queued at once, without waiting for the upload, and
                    // takes each value from the broadcast with its original type.
                    bypass.putExtra("action","insertsummary");
                    // Unlike the upload, this stores the raw service_type string, which is read
                    // here before onPostExecute clears it.
                    bypass.putExtra("attivita", getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE).getString("service_type",""));
                    bypass.putExtra("hrtmax", intent.getIntExtra("max_heart", 0));
                    bypass.putExtra("hrtmin", intent.getIntExtra("min_heart", 0));
                    bypass.putExtra("hrtavg", intent.getFloatExtra("avg_heart", 0f));
                    // Here steps come from the broadcast's steps extra, not from the shared
                    // counter that the upload sends.
                    bypass.putExtra("step",intent.getIntExtra("steps",0));
                    bypass.putExtra("speedmax", intent.getFloatExtra("max_speed", 0f));
                    bypass.putExtra("speedavg", intent.getFloatExtra("avg_speed", 0f));
                    bypass.putExtra("tempmax", intent.getDoubleExtra("max_temp", 0.0));
                    bypass.putExtra("tempmin", intent.getDoubleExtra("min_temp", 0.0));
                    bypass.putExtra("tempavg", intent.getDoubleExtra("avg_temp", 0.0));
                    bypass.putExtra("calorie", intent.getDoubleExtra("calories", 0.0));
                    bypass.putExtra("distanza", intent.getDoubleExtra("distance", 0.0));
                    bypass.putExtra("ritmomedio", intent.getDoubleExtra("rythm", 0.0));
                    bypass.putExtra("altmax", intent.getDoubleExtra("max_altitude", 0.0));
                    bypass.putExtra("altmin", intent.getDoubleExtra("min_altitude", 0.0));
                    bypass.putExtra("ascesa", intent.getDoubleExtra("rise", 0.0));
                    bypass.putExtra("discesa", intent.getDoubleExtra("drop", 0.0));
                    bypass.putExtra("oraavvio", String.valueOf(start_time));
                    // The 1000L factor makes the product a long, so the duration extra is stored
                    // as a long number of milliseconds.
                    bypass.putExtra("durata", LBServiceSendServer.getInstantaneusServiceTime() * 1000L);
                    bypass.putExtra("timestamp",new Date().getTime());
                    bypass.putExtra("username", getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE).getString("username",""));
                    IntentServiceDB.enqueueWork(getApplicationContext(), bypass);

                    // Announced right after the upload is started, so listeners hear that the
                    // service stopped before the upload and the teardown in onPostExecute have
                    // finished.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.example.belrovan2.ACTION_SERVICE_STOPPED"));
                }
            }
        }
    };

}
