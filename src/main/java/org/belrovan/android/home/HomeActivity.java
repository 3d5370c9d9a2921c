/*
 * Runs the signed-in home screen: a navigation drawer swaps DashBoardFragment, BiometricsFragment,
 * ProfileFragment, SettingsFragment and HelpFragment inside R.id.content, while four broadcast
 * receivers turn GATT, Bluetooth adapter, GPS and connectivity events into bottom-sheet messages.
 * onCreate reads the stored login data and, after a successful association, starts BLEService and
 * BiometricsService and arms a 15-second connection timeout that ACTION_GATT_CONNECTED cancels.
 * onResume checks the session token on a background task and re-registers receivers according to
 * which services report themselves running, and onPause unregisters all of them. Every
 * bottom-sheet message goes through the single bottomSheetDialogFragment field. The static
 * database handle opened in onStart is closed in onDestroy only when BLEService does not report
 * running.
 */
package org.belrovan.android.home;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.CircularArray;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.github.mikephil.charting.utils.Utils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.ble.BLEService;
import org.belrovan.android.ble.ScanService;
import org.belrovan.android.core.BiometricsFragment;
import org.belrovan.android.core.DashBoardFragment;
import org.belrovan.android.core.HelpFragment;
import org.belrovan.android.core.ProfileFragment;
import org.belrovan.android.core.SettingsFragment;
import org.belrovan.android.database.FeedReaderDbHelper;
import org.belrovan.android.database.IntentServiceDB;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.gps.GPSService;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.intro.MainActivity;
import org.belrovan.android.utils.Constants;
import org.belrovan.android.utils.GattAttributes;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.comunicationlibrary.response.LoginResponse;
import org.belrovan.comunicationlibrary.response.SimpleResponse;

/**
 * Questa classe rappresenta l'oggetto "principale", che gestisce la dashboard e il menu laterale:
 * - DashBoard
 * - Biometrics
 * - Profilo
 * - Settings
 * - Help
 * - Logout
 *
 * Oltre a ciò verifica che l'utente sia ancora loggato e gestisce i receiver
 * per lo stato della connessione BLE, del Bluetooth, del GPS e della rete.
 */
public class HomeActivity extends AppCompatActivity {

    //Association Success = 1
    //Association Failed = -1
    public int association_result;

    /**
     * Filled by retrieveLoginResponse from SharedPreferences rather than from a network call;
     * onCreate calls it once, right after setContentView.
     */
    public LoginResponse response;

    /**
     * Assigned in onCreate from getSupportFragmentManager(); onBackPressed commits through it,
     * while selectItem asks the activity for the support manager again, which is the same manager.
     */
    public FragmentManager fragmentManager;

    private Handler mHandler;

    private boolean mScanning;
    private static final long SCAN_PERIOD = 120000L;

    /**
     * These public static values belong to the class rather than to an activity instance, so they
     * keep their values when the activity is recreated and can be read or changed by any other
     * class in the app.
     */
    public static int counterDelta = 0;
    public static long timerResetNeg = 0;
    public static int mediaProxy = 0;
    public static int fixProxy = 0;
    public static int countNeg = 0;
    public static int countNmedia = 0;
    public static long timeProxy = -9999999999999L;
    public static int proxyValue = -1;
    public static int timeSwitch = 120;

    //Valori correnti di salute del paziente
    private int current_heart = 0;
    private double current_temp = 0.0;

    public static long timeDeltaPanic;

    public static boolean statoAllarme;

    public int age = 0;

    private boolean scan_enable = true;

    private List<ScanFilter> filters;
    private ScanSettings settings;

    //Intent usato per avviare BLEService
    public Intent serviceIntent;

    //Base di dati locale
    public static SQLiteDatabase myDatabase;
    /**
     * Static together with myDatabase: onStart creates both only while mDbHelper is null, and
     * onDestroy closes them and nulls mDbHelper when BLEService is not running, so a later onStart
     * opens a fresh database.
     */
    public static FeedReaderDbHelper mDbHelper;

    private CircularArray<String> list_features = new CircularArray<>();
    private int feature_index = 0;
    private String currentFeature;

    public static boolean panicNoStop = false;

    public static boolean imPanic = false;

    public static boolean slideOK = false;

    //Caratteristiche GATT da leggere, indicare e notificare
    private ArrayList<BluetoothGattCharacteristic> mGattCharacteristicsRead;
    /**
     * The indicate and notify queues are only reached once the read queue is empty;
     * getCharacteristicValues takes entries from the end of each list.
     */
    private ArrayList<BluetoothGattCharacteristic> mGattCharacteristicsIndicate;
    private ArrayList<BluetoothGattCharacteristic> mGattCharacteristicsNotify;

    /**
     * Request code handed to GoogleSignIn.requestPermissions; onActivityResult compares against it
     * to recognise the answer to the Google Fit consent screen.
     */
    private static final int REQUEST_OAUTH_REQUEST_CODE = 123;

    private Set<String> set = null;

    private boolean tick = false;

    private boolean isBound;

    private Runnable scan_procedure;
    private Runnable scan_procedure2;

    //Adapter del bluetooth
    public static BluetoothAdapter mBluetoothAdapter;
    /**
     * Assigned in onCreate; its adapter goes into the static mBluetoothAdapter, which onResume
     * also fills in if it is still null.
     */
    public BluetoothManager bluetoothManager;

    /**
     * Looked up lazily in onResume and again on each connectivity broadcast; it is only used to
     * read the active network.
     */
    private ConnectivityManager connectivityManager;

    //Bottom Sheet dialog usati per attirare l'attenzione nei messaggi
    private BottomSheetDialogFragment bottomSheetDialogFragment;

    //Timer che verifica se il servizio di invio è stato avviato
    public CountDownTimer checkStartedPerc;

    //Dialog per la connessione a Google Fit
    private AlertDialog dial_fit;

    //View generale del DrawerLayout (cassetto) e icone generali
    private DrawerLayout mDrawerLayout;
    private ImageButton drawerButton;
    /**
     * Public so the drawer can be refreshed from outside; selectItem and onBackPressed call
     * invalidateViews on it to move the highlighted row.
     */
    public ListView left_list;
    private TextView gps_text;
    /**
     * Found in onCreate; GPSReceiver looks it up again when it is null before switching the icon
     * for GPS off or for location accuracy.
     */
    private ImageView gps_icon;

    private DashBoardFragment.CardAdapter.ViewHolder biom_view;
    private TextSwitcher biom_value;

    /**
     * Index of the highlighted drawer row; MyLeftAdapter.getView compares each row position to it,
     * selectItem sets it to the tapped row and onBackPressed resets it to 0, the dashboard row.
     */
    public int selectedPosition = 0;

    //GPS variables
    public GoogleMap map;
    public boolean found_device;
    /**
     * Last location taken from a GPSReceiver ACTION_DATA_AVAILABLE broadcast that carries a
     * location extra; the map camera is centred on it.
     */
    public Location mLastLocation;
    public Location current_location;

    public String activity_type;

    //Riceve gli aggiornamenti GATT dal BLEService
    public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each local GATT broadcast, registered from onCreate,
        // onResume or the Bluetooth STATE_ON handler, and dispatches on the action string; only
        // the connected, disconnected and services-discovered actions change anything, while
        // data-available, descriptor-success and characteristic-read reach branches with no
        // statements.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            LayoutInflater inflater = getLayoutInflater();
            View convertView = inflater.inflate(R.layout.biometrics_summary, null);

            //Device CONNECTED
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

                //Start listening
                try{
                    // Unregistering first keeps mBluetoothStatusAdapter registered only once;
                    // Context.unregisterReceiver throws IllegalArgumentException when the receiver
                    // is not registered, and the empty catch absorbs it.
                    unregisterReceiver(mBluetoothStatusAdapter);
                }
                catch (Exception e){
                }

                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                registerReceiver(mBluetoothStatusAdapter, filter);

                try{

                    // The sheet shown by onCreate while waiting for the link carries the tag
                    // "Connecting", so it is found by tag rather than through the field, which
                    // another message may have replaced in the meantime.
                    bottomSheetDialogFragment = (BottomSheetDialogFragment) getSupportFragmentManager().findFragmentByTag("Connecting");
                    if (bottomSheetDialogFragment != null) {
                        bottomSheetDialogFragment.dismiss();
                        bottomSheetDialogFragment = null;
                    }

                    // The success sheet stays for 4000 ms; any exception while building or showing
                    // it is logged as a warning and otherwise ignored, so the rest of the
                    // connection handling still runs.
                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", getString(R.string.connected_succesfully));
                    //Tipo di messaggio
                    bundle.putInt("type", 0);
                    //tempo di delay prima di far sparire bottom sheet
                    bundle.putLong("delay", 4000);

                    bottomSheetDialogFragment.setArguments(bundle);
                    bottomSheetDialogFragment.setCancelable(true);
                    // getTag() of a fragment that has not been added yet is null, so this sheet is
                    // shown without a tag and can later be reached only through the field, not by
                    // findFragmentByTag.
                    bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                }
                catch (Exception e){
                    Log.w("warning", e);
                }

                // A previous watchdog is cancelled first, so each connection event leaves at most
                // one pending ten-minute timer.
                if(checkStartedPerc != null){
                    checkStartedPerc.cancel();
                    checkStartedPerc = null;
                }
                if(!LBServiceSendServer.isServiceRunning){
                    // Watchdog of 600 × 1000 = 600000 ms (ten minutes) with a one-second interval
                    // and an empty onTick; only onFinish does work.
                    checkStartedPerc = new CountDownTimer(600 * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {
                            // Re-checked when the timer finishes because the sending service may
                            // have started during the ten minutes; if it runs by then, nothing is
                            // shown, otherwise service_not_started appears for 3000 ms.
                            if(!LBServiceSendServer.isServiceRunning){
                                try{

                                    if (bottomSheetDialogFragment != null) {
                                        bottomSheetDialogFragment.dismiss();
                                        bottomSheetDialogFragment = null;
                                    }

                                    // Any sheet still referenced is dismissed first so the warning
                                    // replaces an older message instead of stacking on top of it.
                                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("message", getString(R.string.service_not_started));
                                    //Tipo di messaggio
                                    bundle.putInt("type", 1);
                                    //tempo di delay prima di far sparire bottom sheet
                                    bundle.putLong("delay", 3000);

                                    bottomSheetDialogFragment.setArguments(bundle);
                                    bottomSheetDialogFragment.setCancelable(true);
                                    bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                }
                                catch (Exception e){

                                }
                            }
                        }
                    }.start();
                }

                // Cancelling the 15-second connection timeout armed in onCreate stops its onFinish
                // from tearing down the services and showing the connection-failed sheet now that
                // the link is up.
                if(timerConnection != null){
                    timerConnection.cancel();
                    timerConnection = null;
                }
            }
            //Device DISCONNECTED (EVENTUALLY PRESSING DISCONNECT BUTTON)
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

                //Se la disconnessione è stata richiesta, smette di ascoltare
                if(BLEService.disconnect_pushed){
                    // closeBLEConnection sets disconnect_pushed before BLEService.disconnect runs,
                    // so a requested disconnect removes all three receivers here; a drop that was
                    // not requested keeps them registered so the reconnection can be followed.
                    try {
                        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGattUpdateReceiver);
                    }
                    catch (Exception e){

                    }

                    try{
                        unregisterReceiver(mBluetoothStatusAdapter);
                    }
                    catch (Exception e){

                    }

                    try{
                        unregisterReceiver(conn_receiver);
                    }
                    catch (Exception e){
                    }
                }

                // An enabled adapter means the link dropped while Bluetooth stayed on; a disabled
                // one means Bluetooth was switched off, which gets the turn_ble_on prompt with no
                // delay argument.
                if(mBluetoothAdapter.isEnabled()){

                    // Only a drop that was not requested shows the reconnecting sheet; a requested
                    // disconnect with Bluetooth on shows nothing.
                    if(!BLEService.disconnect_pushed){
                        try{
                            if (bottomSheetDialogFragment != null) {
                                bottomSheetDialogFragment = null;
                            }

                            bottomSheetDialogFragment = new MyBottomSheetFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("message", getString(R.string.reconnecting));
                            //Tipo di messaggio
                            bundle.putInt("type", 1);
                            //tempo di delay prima di far sparire bottom sheet
                            bundle.putLong("delay", 4000);

                            bottomSheetDialogFragment.setArguments(bundle);
                            bottomSheetDialogFragment.setCancelable(true);
                            bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                        }
                        catch (Exception e){
                        }

                        // device_ID defaults to an empty string; with no stored device the
                        // reconnecting sheet just shown is dismissed again at once.
                        SharedPreferences settings = getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
                        String device_ID = settings.getString("device_ID", "");

                        if (device_ID.equals("")) {
                            try{
                                if (bottomSheetDialogFragment != null) {
                                    bottomSheetDialogFragment.dismiss();
                                    bottomSheetDialogFragment = null;
                                }

                            }
                            catch (Exception e){

                            }
                        }
                    }
                }
                else{
                    try{
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }

                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", getString(R.string.turn_ble_on));
                        //Tipo di messaggio
                        bundle.putInt("type", 2);

                        bottomSheetDialogFragment.setArguments(bundle);
                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    }
                    catch (Exception e){

                    }
                }
            //Services DISCOVERED
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                if(intent.hasExtra("isBootLoader")){

                    boolean boot_status = intent.getBooleanExtra("isBootLoader", true);

                    // When the device reports bootloader mode any current sheet is dismissed, and
                    // the boot_loader message is shown only if disconnect_pushed is set at that
                    // moment.
                    if(boot_status){
                        try{
                            if (bottomSheetDialogFragment != null) {
                                bottomSheetDialogFragment.dismiss();
                                bottomSheetDialogFragment = null;
                            }
                            if(BLEService.disconnect_pushed){
                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("message", getString(R.string.boot_loader));
                                //Tipo di messaggio
                                bundle.putInt("type", 1);
                                //tempo di delay prima di far sparire bottom sheet
                                bundle.putLong("delay", 4000);

                                bottomSheetDialogFragment.setArguments(bundle);
                                bottomSheetDialogFragment.setCancelable(true);

                                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                            }
                        }
                        catch (Exception e){

                        }

                    }
                }

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {

            }
        }
    };

    //Monitora gli stati del BLE
    public final BroadcastReceiver mBluetoothStatusAdapter = new BroadcastReceiver() {
        // Registered with Context.registerReceiver for ACTION_STATE_CHANGED; EXTRA_STATE defaults
        // to BluetoothAdapter.ERROR, which matches no case, and the TURNING_OFF and TURNING_ON
        // states only break out.
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {

                    case BluetoothAdapter.STATE_OFF:

                        try{

                            if (bottomSheetDialogFragment != null) {
                                bottomSheetDialogFragment.dismiss();
                                bottomSheetDialogFragment = null;
                            }

                            // STATE_OFF replaces any sheet with the turn_ble_on prompt, kept for
                            // 6000 ms.
                            bottomSheetDialogFragment = new MyBottomSheetFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("message", getString(R.string.turn_ble_on));
                            //Tipo di messaggio
                            bundle.putInt("type", 2);
                            //tempo di delay prima di far sparire bottom sheet
                            bundle.putLong("delay", 6000);

                            bottomSheetDialogFragment.setArguments(bundle);
                            bottomSheetDialogFragment.setCancelable(true);
                            bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                        }
                        catch (Exception e){

                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    // STATE_ON clears the prompt and re-registers mGattUpdateReceiver with the
                    // same six actions used in onCreate and onResume, removing it first so it is
                    // not registered twice.
                    case BluetoothAdapter.STATE_ON:

                        try{
                            if (bottomSheetDialogFragment != null) {
                                bottomSheetDialogFragment.dismiss();
                                bottomSheetDialogFragment = null;
                            }
                        }
                        catch (Exception e){

                        }

                        //Start listening
                        try{
                            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGattUpdateReceiver);
                        }
                        catch (Exception e){

                        }

                        final IntentFilter UpdateFilters = new IntentFilter();
                        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
                        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_CHARACTERISTIC_READ");
                        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGattUpdateReceiver, UpdateFilters);

                        // When the user did not ask to disconnect and a device_ID is stored, the
                        // current sheet is dismissed; the nested reconnecting message depends on
                        // disconnect_pushed as read at that point.
                        if(!BLEService.disconnect_pushed){
                            SharedPreferences settings = getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
                            String device_ID = settings.getString("device_ID", "");

                            if (!device_ID.equals("")) {
                                try{
                                    if (bottomSheetDialogFragment != null) {
                                        bottomSheetDialogFragment.dismiss();
                                        bottomSheetDialogFragment = null;
                                    }
                                    if(BLEService.disconnect_pushed){
                                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("message", getString(R.string.reconnecting));
                                        //Tipo di messaggio
                                        bundle.putInt("type", 1);
                                        //tempo di delay prima di far sparire bottom sheet
                                        bundle.putLong("delay", 4000);

                                        bottomSheetDialogFragment.setArguments(bundle);
                                        bottomSheetDialogFragment.setCancelable(true);
                                        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                    }

                                }
                                catch (Exception e){

                                }
                            }
                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    /**
     * Static, so the timeout armed by one HomeActivity instance survives recreation and can still
     * be cancelled by ACTION_GATT_CONNECTED in the new instance; onFinish resets it to null so a
     * later association can arm another.
     */
    private static CountDownTimer timerConnection;

    //Timer per gestire mancato GPS
    private static Timer timerNoGPS;

    //GPS utilities receiver
    public final BroadcastReceiver GPSReceiver = new BroadcastReceiver() {
        // Handles the GPS on and off broadcasts, ACTION_DATA_AVAILABLE, which it shares with
        // mGattUpdateReceiver, and the sending-service stop action.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GPS_ON".equals(action)) {
                // GPS back on cancels the repeating reminder and clears the static handle, so a
                // later GPS-off broadcast can create a new one.
                if(timerNoGPS != null){
                    if(timerNoGPS != null){
                        timerNoGPS.cancel();
                    }
                    timerNoGPS = null;
                }
            } else if ("com.example.bluetooth.le.ACTION_GPS_OFF".equals(action)) {

                // Only one reminder Timer exists at a time because creation is skipped while the
                // handle is set. scheduleAtFixedRate with delay 0 and period 5 × 60 × 1000 =
                // 300000 ms runs the check at once and then every five minutes, on the Timer's own
                // thread.
                if(timerNoGPS == null){
                    timerNoGPS = new Timer();
                    timerNoGPS.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            // While the GPS provider stays off, each run replaces the sheet with
                            // gps_required for 4000 ms; once it is on again, the task cancels its
                            // own Timer and nulls the handle, which ends the repetition.
                            if( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                                try{

                                    if (bottomSheetDialogFragment != null) {
                                        bottomSheetDialogFragment.dismiss();
                                        bottomSheetDialogFragment = null;
                                    }

                                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("message", getString(R.string.gps_required));
                                    //Tipo di messaggio
                                    bundle.putInt("type", 2);
                                    //tempo di delay prima di far sparire bottom sheet
                                    bundle.putLong("delay", 4000);

                                    bottomSheetDialogFragment.setArguments(bundle);
                                    bottomSheetDialogFragment.setCancelable(true);
                                    bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                }
                                catch (Exception e){

                                }
                            }
                            else{
                                if(timerNoGPS != null){
                                    timerNoGPS.cancel();
                                }
                                timerNoGPS = null;
                            }
                        }
                    }, 0, 5 * 60 * 1000);
                }

                // The icon switches to no_gps right away, independently of the first timer run.
                if(gps_icon == null){
                    gps_icon = (ImageView) findViewById(R.id.gps_icon);
                }

                gps_icon.setImageResource(R.drawable.no_gps);


            } else if("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)){

                // Only broadcasts that carry a location extra are handled; other
                // ACTION_DATA_AVAILABLE broadcasts change nothing in this receiver.
                if(intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_LOCATION")){

                    try{
                        mLastLocation = intent.getParcelableExtra("com.example.bluetooth.le.EXTRA_DATA_LOCATION");

                        // The accuracy icon changes only while the sending service runs with
                        // service_type set to outdoor in preferences and the location reports an
                        // accuracy.
                        if(LBServiceSendServer.isServiceRunning &&
                                getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("outdoor")){

                            if(mLastLocation.hasAccuracy()){
                                if(gps_icon == null){
                                    gps_icon = (ImageView) findViewById(R.id.gps_icon);
                                }

                                float accuracy = mLastLocation.getAccuracy();

                                // Accuracy is a radius in metres: up to 12 gives high_gps, above
                                // 12 up to 20 gives medium_gps, anything larger low_gps; for
                                // example 15.0 fails the first test and passes the second, so
                                // medium_gps is shown.
                                if(accuracy <= 12.0f){
                                    gps_icon.setImageResource(R.drawable.high_gps);
                                }
                                else if(accuracy <= 20.0f){
                                    gps_icon.setImageResource(R.drawable.medium_gps);
                                }
                                else{
                                    gps_icon.setImageResource(R.drawable.low_gps);
                                }
                            }
                        }

                        // The camera moves to the location at zoom 18 whatever the service state;
                        // if map is still null the call throws and the empty catch skips the
                        // update.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 18));
                    }
                    catch(Exception e){

                    }
                }
            }
            else if("com.example.belrovan2.ACTION_SERVICE_STOPPED".equals(intent.getAction())){
                // When the sending service stops, the reminder Timer is cancelled so no more
                // gps_required sheets appear.
                if(timerNoGPS != null){
                    timerNoGPS.cancel();
                    timerNoGPS = null;
                }
            }
        }
    };

    //Monitors the networks status
    public final BroadcastReceiver conn_receiver = new BroadcastReceiver() {
        // Receives the system CONNECTIVITY_ACTION broadcast, registered in onResume only while the
        // sending service runs; a connected active network clears the current sheet after 2000 ms,
        // and no active network shows no_internet3 for 3000 ms.
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {

                    if(activeNetwork.isConnectedOrConnecting() && activeNetwork.isConnected()){

                        // new Handler() binds to the calling thread's looper; a receiver
                        // registered through the Context without a handler runs on the main
                        // thread, so the delayed dismissal runs there too.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    if (bottomSheetDialogFragment != null) {
                                        bottomSheetDialogFragment.dismiss();
                                        bottomSheetDialogFragment = null;
                                    }
                                }
                                catch(Exception e){

                                }
                            }
                        }, 2000);

                    }
                } else {
                    try{
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }

                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", getString(R.string.no_internet3));
                        //Tipo di messaggio
                        bundle.putInt("type", 2);
                        //tempo di delay prima di far sparire bottom sheet
                        bundle.putLong("delay", 3000);

                        bottomSheetDialogFragment.setArguments(bundle);
                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    }
                    catch (Exception e){

                    }
                }
            }
        }
    };

    /**
     * Starts the session check, then rebuilds receivers and prompts: the GATT receiver always, the
     * Bluetooth, GPS and connectivity receivers only while their service reports running, then
     * prompts for Bluetooth off, no network and GPS off; super.onResume() runs last.
     */
    @Override
    protected void onResume() {

        //Verifica se l'utente è ancora loggato
        new AsyncTask<Void,Void,SimpleResponse>(){

            // Runs on a background thread with the TOKEN and ambient values from preferences, each
            // an empty string when absent.
            protected SimpleResponse doInBackground(Void... al) {

                return HTTPPoster.isLogged(getApplicationContext(),
                        getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("TOKEN", ""),
                        getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("ambient", ""));
            }

            @Override
            protected void onPostExecute(SimpleResponse response){

                int errNumber = response.getError().getValue();

                // Only LOGIN_REQUIRED acts: receivers are removed, a live BLE link is closed as a
                // requested disconnect, and the user is sent to MainActivity while this activity
                // finishes; every other error value leaves the screen as it is.
                switch (response.getError()){

                    //Utente non loggato
                    case LOGIN_REQUIRED:

                        try{
                            unregisterReceiver(mBluetoothStatusAdapter);
                        }
                        catch (Exception e){

                        }

                        try{

                            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(GPSReceiver);
                        }
                        catch(Exception e){

                        }

                        if(BLEService.mDevConnected){
                            Log.i("INFO ", " CALLING MANUAL CLOSING CONNECTION LOGOUT");
                            closeBLEConnection(true);
                        }

                        try {
                            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGattUpdateReceiver);
                        }
                        catch (Exception e){

                        }

                        Intent gotoMain = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(gotoMain);
                        finish();
                        break;

                    //Utente loggato senza errori
                    default:
                        break;
                }
            }
        }.execute();

        //OnResume will contain all broadcasts receiver checks

        //to avoid multiple bottom dialog instanced
        if(BLEService.mDevConnected){
            // With the device already connected, the Connecting sheet from onCreate is no longer
            // needed and is found by its tag.
            try{
                bottomSheetDialogFragment = (BottomSheetDialogFragment) getSupportFragmentManager().findFragmentByTag("Connecting");
                if (bottomSheetDialogFragment != null) {
                    bottomSheetDialogFragment.dismiss();
                    bottomSheetDialogFragment = null;
                }
            }
            catch (Exception e){

            }
        }

        //If BLE service is running
        if(BLEService.isServiceRunning){
            // Same unregister-then-register pattern as the receivers, so repeated resumes leave a
            // single registration.
            try{
                unregisterReceiver(mBluetoothStatusAdapter);
            }
            catch (Exception e){

            }

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mBluetoothStatusAdapter, filter);
        }

        //If GPS service is running
        if(GPSService.isServiceRunning){
            try{

                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(GPSReceiver);
            }
            catch(Exception e){

            }

            // The filter matches the one built in onCreate, so GPSReceiver hears the same five
            // actions whichever method registered it.
            final IntentFilter updateFilters = new IntentFilter();
            updateFilters.addAction("com.example.bluetooth.le.ACTION_GPS_ON");
            updateFilters.addAction("com.example.bluetooth.le.ACTION_GPS_OFF");
            updateFilters.addAction("com.example.bluetooth.le.ACTION_GPS_WARNING");
            updateFilters.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            updateFilters.addAction("com.example.belrovan2.ACTION_SERVICE_STOPPED");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(GPSReceiver, updateFilters);
        }

        //Always This broadcast
        try{
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGattUpdateReceiver);
        }
        catch (Exception e){

        }

        // mGattUpdateReceiver is registered on every resume, unlike the three conditional
        // receivers, and onPause removes it unconditionally.
        final IntentFilter UpdateFilters = new IntentFilter();
        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
        UpdateFilters.addAction("com.example.bluetooth.le.ACTION_CHARACTERISTIC_READ");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGattUpdateReceiver, UpdateFilters);

        //If sending service is running
        if(LBServiceSendServer.isServiceRunning){
            //Sending services change checker
            try{
                unregisterReceiver(conn_receiver);
            }
            catch (Exception e){
            }

            IntentFilter conn_filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(conn_receiver, conn_filter);
        }

        // Normally already set by onCreate; if getAdapter returned null there, the lookup is
        // repeated here before isEnabled is called.
        if(mBluetoothAdapter == null){
            mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }

        // The turn_ble_on prompt appears only while BLEService runs with the adapter disabled, and
        // it carries no delay argument.
        if(!mBluetoothAdapter.isEnabled() && BLEService.isServiceRunning){

            try{

                if (bottomSheetDialogFragment != null) {
                    bottomSheetDialogFragment.dismiss();
                    bottomSheetDialogFragment = null;
                }

                bottomSheetDialogFragment = new MyBottomSheetFragment();
                Bundle bundle = new Bundle();
                bundle.putString("message", getString(R.string.turn_ble_on));
                //Tipo di messaggio
                bundle.putInt("type", 2);

                bottomSheetDialogFragment.setArguments(bundle);
                bottomSheetDialogFragment.setCancelable(true);
                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
            }
            catch (Exception e){

            }
        }

        if(connectivityManager == null){
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }

        // A null active network means no connection at all and shows no_internet3; a network that
        // exists but is not connected shows nothing here.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            try{

                if (bottomSheetDialogFragment != null) {
                    bottomSheetDialogFragment.dismiss();
                    bottomSheetDialogFragment = null;
                }

                bottomSheetDialogFragment = new MyBottomSheetFragment();
                Bundle bundle = new Bundle();
                bundle.putString("message", getString(R.string.no_internet3));
                //Tipo di messaggio
                bundle.putInt("type", 2);
                bottomSheetDialogFragment.setArguments(bundle);
                bottomSheetDialogFragment.setCancelable(true);

                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
            }
            catch (Exception e){

            }
        }

        // When GPS is off and the sending service runs, the same five-minute reminder Timer as in
        // GPSReceiver starts unless one already exists; when GPS is on, any reminder is cancelled.
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            if(LBServiceSendServer.isServiceRunning){
                if(timerNoGPS == null){
                    timerNoGPS = new Timer();
                    timerNoGPS.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            if( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                                try{

                                    if (bottomSheetDialogFragment != null) {
                                        bottomSheetDialogFragment.dismiss();
                                        bottomSheetDialogFragment = null;
                                    }

                                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("message", getString(R.string.gps_required));
                                    //Tipo di messaggio
                                    bundle.putInt("type", 2);
                                    //tempo di delay prima di far sparire bottom sheet
                                    bundle.putLong("delay", 4000);

                                    bottomSheetDialogFragment.setArguments(bundle);
                                    bottomSheetDialogFragment.setCancelable(true);
                                    bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                }
                                catch (Exception e){

                                }
                            }
                            else{
                                if(timerNoGPS != null){
                                    timerNoGPS.cancel();
                                }
                                timerNoGPS = null;
                            }
                        }
                    }, 0, 5 * 60 * 1000);
                }
            }
        }
        else{
            if(timerNoGPS != null){
                timerNoGPS.cancel();
            }
            timerNoGPS = null;
        }

        super.onResume();
    }

    /**
     * Builds the screen, acts on the association extras, registers GPSReceiver, creates
     * notification channels on API 26 and newer, and finally offers Google Fit linking;
     * setContentView must precede retrieveLoginResponse because that method writes into the
     * welcome_name view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With hide set to true the task moves to the background, but creation still completes so
        // the activity is ready when brought forward again.
        if(getIntent().hasExtra("hide")){
            boolean toHide = getIntent().getBooleanExtra("hide", false);

            if(toHide){
                moveTaskToBack(true);
            }
        }

        setContentView(R.layout.activity_home);

        // Initialises the MPAndroidChart utilities with the application context before any
        // fragment is added.
        Utils.init(getApplicationContext());

        // Two colours, #ECE9E6 at the top fading to white at the bottom, go to the two-colour
        // overload, which draws TOP_BOTTOM with 20-pixel rounded corners.
        int colors_array[] = new int[]{Color.parseColor("#ECE9E6"), Color.parseColor("#FFFFFF")};

        setGradientColor(colors_array[0], colors_array[1], (RelativeLayout) findViewById(R.id.background_lay));

        retrieveLoginResponse();

        mHandler = new Handler();

        found_device = false;

        // Created once here; the association branch adds the device_ID extra before BLEService is
        // started with it.
        serviceIntent = new Intent(getApplicationContext(), BLEService.class);

        final DashBoardFragment dashFrag = new DashBoardFragment();
        fragmentManager = getSupportFragmentManager();
        // The dashboard is always the first fragment in R.id.content. onBackPressed relies on that
        // to decide whether to leave or go back to it. A recreated activity gets its fragments back.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.content, dashFrag).commit();
        }

        getFragmentManager().executePendingTransactions();

        drawerButton = (ImageButton) findViewById(R.id.drawer_btn);
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        left_list = (ListView)findViewById(R.id.list_view_drawer);
        gps_text = (TextView) findViewById(R.id.gps);

        Typeface custom_font = Typeface.createFromAsset(getApplicationContext().getAssets(),  "font/Bariol.ttf");
        gps_text.setTypeface(custom_font);

        gps_icon = (ImageView) findViewById(R.id.gps_icon);

        // Drawer labels come from R.array.left_entries; rows 0 to 4 map to fragments in selectItem
        // and row 5 to logout in DrawerItemClickListener.
        ArrayList<String> section_name = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.left_entries)));
        left_list.setAdapter(new MyLeftAdapter(getApplicationContext(), section_name));
        left_list.setOnItemClickListener(new DrawerItemClickListener());

        TextView welcome_name = (TextView) findViewById(R.id.welcome_name);

        welcome_name.setTypeface(custom_font);

        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        //Get the BLE adapter
        bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        //Getting Intent Result
        association_result = getIntent().getIntExtra("association", 0);

        // association defaults to 0 when the extra is missing, which matches neither branch and
        // shows nothing. A success with GPS off only asks for GPS and starts no service; with GPS
        // on it starts BLEService and BiometricsService, listens for GATT events and waits up to
        // 15 seconds for a connection.
        if(association_result == 1){ //ASSOCIATION SUCCESSFULL
            try{
                if (bottomSheetDialogFragment != null) {
                    bottomSheetDialogFragment.dismiss();
                    bottomSheetDialogFragment = null;
                }

                bottomSheetDialogFragment = new MyBottomSheetFragment();
                Bundle bundle = new Bundle();
                // The message text comes from the launching intent; if association_message is
                // missing, the sheet receives null as its message.
                bundle.putString("message", getIntent().getStringExtra("association_message"));
                //Tipo di messaggio
                bundle.putInt("type", 0);
                //tempo di delay prima di far sparire bottom sheet
                bundle.putLong("delay", 2000);

                bottomSheetDialogFragment.setArguments(bundle);
                bottomSheetDialogFragment.setCancelable(true);
                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
            }
            catch (Exception e){

            }

            // BLEService gets the device_ID from the intent that launched this activity; the extra
            // is set before the service is started below.
            serviceIntent.putExtra("device_ID", getIntent().getStringExtra("device_ID"));

            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // GPS must be on before the services start; otherwise the gps_required sheet replaces
            // the association message right away.
            if( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {

                try{

                    if (bottomSheetDialogFragment != null) {
                        bottomSheetDialogFragment.dismiss();
                        bottomSheetDialogFragment = null;
                    }

                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", getString(R.string.gps_required));
                    //Tipo di messaggio
                    bundle.putInt("type", 2);
                    //tempo di delay prima di far sparire bottom sheet
                    bundle.putLong("delay", 4000);

                    bottomSheetDialogFragment.setArguments(bundle);
                    bottomSheetDialogFragment.setCancelable(true);
                    bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                }
                catch (Exception e){

                }
            }
            else{
                //Starting Bluetooth Service
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a service started while the app may be in the background has to
                    // be started with startForegroundService, after which the service itself must
                    // call startForeground.
                    startForegroundService(serviceIntent);

                    Intent biometricsServiceIntent = new Intent(getApplicationContext(), BiometricsService.class);
                    startForegroundService(biometricsServiceIntent);
                }
                else{
                    startService(serviceIntent);

                    Intent biometricsServiceIntent = new Intent(getApplicationContext(), BiometricsService.class);
                    startService(biometricsServiceIntent);
                }

                //Listening to GATT updates
                try{
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGattUpdateReceiver);
                }
                catch (Exception e){

                }

                IntentFilter fil_update = new IntentFilter();
                fil_update.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                fil_update.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                fil_update.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                fil_update.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                fil_update.addAction("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
                fil_update.addAction("com.example.bluetooth.le.ACTION_CHARACTERISTIC_READ");
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGattUpdateReceiver, fil_update);

                try{
                    if (bottomSheetDialogFragment != null) {
                        bottomSheetDialogFragment.dismiss();
                        bottomSheetDialogFragment = null;
                    }

                    // Not cancellable, tagged Connecting and given no delay argument;
                    // ACTION_GATT_CONNECTED, onResume with a live link, or the timeout below find
                    // it by that tag.
                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", getString(R.string.connecting_txt));
                    //Tipo di messaggio
                    bundle.putInt("type", 1);

                    bottomSheetDialogFragment.setArguments(bundle);
                    bottomSheetDialogFragment.setCancelable(false);
                    bottomSheetDialogFragment.show(getSupportFragmentManager(), "Connecting");
                }
                catch (Exception e){

                }

                // Armed only when no timeout exists: 1000 × 15 = 15000 ms with a one-second empty
                // tick.
                if(timerConnection == null){

                    timerConnection = new CountDownTimer(1000 * 15, 1000) {
                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {

                            // On timeout the link is closed as a requested disconnect and the
                            // scan, biometrics, GPS and BLE services are stopped; the static
                            // handle is then cleared so another association can arm a new timer.
                            closeBLEConnection(true);
                            stopService(new Intent(getApplicationContext(), ScanService.class));
                            stopService(new Intent(getApplicationContext(), BiometricsService.class));
                            stopService(new Intent(getApplicationContext(), GPSService.class));
                            stopService(new Intent(getApplicationContext(), BLEService.class));

                            timerConnection = null;

                            try{
                                // The Connecting sheet is located by tag because the field may
                                // point to a later message by now.
                                bottomSheetDialogFragment = (BottomSheetDialogFragment) getSupportFragmentManager().findFragmentByTag("Connecting");
                                if (bottomSheetDialogFragment != null) {
                                    bottomSheetDialogFragment.dismiss();
                                    bottomSheetDialogFragment = null;
                                }

                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("message", getString(R.string.failed_connecting_associated));
                                //Tipo di messaggio
                                bundle.putInt("type", 2);
                                //tempo di delay prima di far sparire bottom sheet
                                bundle.putLong("delay", 4000);

                                bottomSheetDialogFragment.setArguments(bundle);
                                bottomSheetDialogFragment.setCancelable(true);
                                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                            }
                            catch (Exception e){

                            }

                            // The dashboard is reset only when it is the visible fragment in
                            // R.id.content; other screens are left alone.
                            Fragment dashboard_fragment = getSupportFragmentManager().findFragmentById(R.id.content);
                            if (dashboard_fragment != null && dashboard_fragment instanceof DashBoardFragment && dashboard_fragment.isVisible()) {
                                ((DashBoardFragment) dashboard_fragment).resetUI();
                            }
                        }
                    }.start();
                }
            }
        }
        else if (association_result == -1){ //ASSOCIATION FAILED
            // A failed association shows the message supplied in association_message for 4000 ms
            // and starts nothing.
            try{
                if (bottomSheetDialogFragment != null) {
                    bottomSheetDialogFragment.dismiss();
                    bottomSheetDialogFragment = null;
                }

                bottomSheetDialogFragment = new MyBottomSheetFragment();
                Bundle bundle = new Bundle();
                bundle.putString("message", getIntent().getStringExtra("association_message"));
                //Tipo di messaggio
                bundle.putInt("type", 2);
                //tempo di delay prima di far sparire bottom sheet
                bundle.putLong("delay", 4000);
                bottomSheetDialogFragment.setArguments(bundle);
                bottomSheetDialogFragment.setCancelable(true);
                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
            }
            catch (Exception e){

            }
        }

        try{

            // GPSReceiver is registered here regardless of service state, whereas onResume
            // registers it only while GPSService runs.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(GPSReceiver);
        }
        catch(Exception e){

        }

        final IntentFilter updateFilters = new IntentFilter();
        updateFilters.addAction("com.example.bluetooth.le.ACTION_GPS_ON");
        updateFilters.addAction("com.example.bluetooth.le.ACTION_GPS_OFF");
        updateFilters.addAction("com.example.bluetooth.le.ACTION_GPS_WARNING");
        updateFilters.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        updateFilters.addAction("com.example.belrovan2.ACTION_SERVICE_STOPPED");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(GPSReceiver, updateFilters);

        //Creating notification channel
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Four channels are created: Normal at IMPORTANCE_LOW, then Disconnection, Hourly
            // Notification and Silent at IMPORTANCE_DEFAULT. The first three share the vibration
            // pattern 0, 250, 250, 250, which alternates off and on durations in milliseconds.
            // Creating a channel whose ID already exists does not add a duplicate, so this runs on
            // every onCreate.
            CharSequence name = "Channel Normal";
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_NORMAL, name, importance);
            channel.setDescription(description);
            channel.setVibrationPattern(new long[]{ 0, 250, 250, 250 });

            // Add the channel
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(channel);

            name = "Channel Disconnection";
            description = getString(R.string.channel_description);
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel2 = new NotificationChannel(Constants.CHANNEL_DISCONNECTION, name, importance);
            channel2.setDescription(description);
            // Disconnection and Hourly channels play the default notification sound, with no audio
            // attributes passed.
            channel2.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            channel2.setVibrationPattern(new long[]{ 0, 250, 250, 250 });
            // Add the channel
            NotificationManager notificationManager2 =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager2.createNotificationChannel(channel2);

            name = "Channel Hourly Notification";
            description = getString(R.string.channel_description);
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel3 = new NotificationChannel(Constants.CHANNEL_HOURLY_NOT, name, importance);
            channel3.setDescription(description);
            channel3.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            channel3.setVibrationPattern(new long[]{ 0, 250, 250, 250 });
            // Add the channel
            NotificationManager notificationManager3 =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager3.createNotificationChannel(channel3);

            name = "Channel Silent";
            description = getString(R.string.channel_description);
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel4 = new NotificationChannel(Constants.CHANNEL_SILENT, name, importance);
            channel4.setDescription(description);
            // setSound(null, null) removes any sound from the Silent channel, which also gets no
            // vibration pattern.
            channel4.setSound(null, null);
            // Add the channel
            NotificationManager notificationManager4 =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager4.createNotificationChannel(channel4);
        }

        // googlefit_enabled defaults to false, so the Google Fit dialog appears on every creation
        // until a permission grant, or permissions already present, store true.
        SharedPreferences settings = getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        boolean singed_fit = settings.getBoolean("googlefit_enabled", false);

        if(!singed_fit){
            View dialogView = getLayoutInflater().inflate(R.layout.google_fit_dialog, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.internet_dialog);
            dialogBuilder.setView(dialogView);
            // Not cancellable: only the connect button or the skip text closes it, and skip stores
            // nothing, so the dialog returns on the next creation.
            dialogBuilder.setCancelable(false);

            Button connect_fit_btn = (Button) dialogView.findViewById(R.id.connect_fit_btn);

            connect_fit_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d("LBFit", "starting fit");

                    // Write access is requested for eight data types: distance, heart rate,
                    // heart-rate summary, speed, calories, steps, activity segments and location
                    // samples.
                    final FitnessOptions fitnessOptions =
                            FitnessOptions.builder()
                                    .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                                    .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                                    .addDataType(DataType.AGGREGATE_HEART_RATE_SUMMARY, FitnessOptions.ACCESS_WRITE)
                                    .addDataType(DataType.TYPE_SPEED, FitnessOptions.ACCESS_WRITE)
                                    .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
                                    .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                                    .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                                    .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
                                    .build();

                    // With permissions missing for the last signed-in account, the consent flow
                    // starts and its answer arrives in onActivityResult with
                    // REQUEST_OAUTH_REQUEST_CODE; with them already granted the flag is stored at
                    // once. Either way the dialog closes.
                    if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getApplicationContext()), fitnessOptions)) {
                        GoogleSignIn.requestPermissions(
                                HomeActivity.this,
                                REQUEST_OAUTH_REQUEST_CODE,
                                GoogleSignIn.getLastSignedInAccount(getApplicationContext()),
                                fitnessOptions);
                        Log.d("LBFit", "requestPermissions");

                    }
                    else {
                        SharedPreferences settings = getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
                        settings.edit().putBoolean("googlefit_enabled", true).apply();

                        Log.d("LBFit", "hasPermissions");
                    }

                    // dial_fit is already assigned here, because clicks can only happen after the
                    // dialog created below has been shown.
                    dial_fit.dismiss();
                }
            });

            TextView skip_txt = (TextView) dialogView.findViewById(R.id.skip_txt);

            skip_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dial_fit.dismiss();
                }
            });

            dial_fit = dialogBuilder.create();
            dial_fit.requestWindowFeature(Window.FEATURE_NO_TITLE);
            try{
                // Any exception from show() is ignored, leaving the flag unset, so the dialog is
                // offered again on a later creation.
                dial_fit.show();
            }
            catch(Exception e){

            }

            // On API 19 and older the dialog window background is made transparent after show().
            if (Build.VERSION.SDK_INT <= 19) {
                dial_fit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

    }

    //Called after create method (onPostCreate)
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {

        // All four receivers are removed on every pause, including ones onResume did not register;
        // the empty catches absorb the errors for those, and onResume registers again only what is
        // needed.
        super.onPause();

        //Unregister receiver during background usage
        try{
            unregisterReceiver(mBluetoothStatusAdapter);
        }
        catch(Exception e){

        }

        try{

            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(GPSReceiver);
        }
        catch(Exception e){

        }

        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGattUpdateReceiver);
        }
        catch (Exception e){

        }

        try{
            unregisterReceiver(conn_receiver);
        }
        catch(Exception e){

        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        //Creating SQLiteDB
        try{
            // The static helper and database are created only while mDbHelper is null and then
            // reused by later instances; the create action is queued once through
            // IntentServiceDB.enqueueWork at that time.
            if(mDbHelper == null){
                mDbHelper = new FeedReaderDbHelper(getApplicationContext());
                myDatabase = mDbHelper.getWritableDatabase();

                Intent dbIntent =  new Intent(getApplicationContext(), IntentServiceDB.class);
                dbIntent.putExtra("action", "create");
                IntentServiceDB.enqueueWork(getApplicationContext(), dbIntent);
            }

        }
        catch (Exception e){
            Log.w("warning", e);
        }
    }

    //Handle the back pressed event on physical button
    @Override
    public void onBackPressed() {

        // On the dashboard the task goes to the background without finishing the activity, so
        // services and state remain; on any other screen the drawer highlight is reset to row 0
        // and the dashboard replaces the current fragment.
        if(getSupportFragmentManager().getFragments().get(0).getClass().getCanonicalName().equals("org.belrovan.android.core.DashBoardFragment")){
            moveTaskToBack(true);
        }
        else{
            left_list.invalidateViews();
            selectedPosition = 0;

            // The new DashBoardFragment gets Position 0 and is not added to the back stack, so the
            // next back press finds the dashboard and moves the task back.
            Fragment dashboard = new DashBoardFragment();
            Bundle dashboard_args = new Bundle();
            dashboard_args.putInt("Position", 0);
            dashboard.setArguments(dashboard_args);
            fragmentManager.beginTransaction()
                    .replace(R.id.content, dashboard)
                    .commit();
        }
    }

    /**
     * Only the Google Fit consent request is handled; RESULT_OK stores googlefit_enabled and shows
     * fit_ok for 4000 ms, while any other result stores nothing, so the Fit dialog is offered
     * again on the next onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_OAUTH_REQUEST_CODE) {
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A cancelled screen can answer with no data, and then there is no sign-in result.
            Log.d("LBFit", "onactivityresult "+resultCode+" requestcode "+requestCode+(signInResult != null ? signInResult.getStatus() : null));
            if(resultCode == Activity.RESULT_OK){
                Log.w("LBFit", "REQUEST_OAUTH_REQUEST_CODE ok");

                SharedPreferences settings = getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
                settings.edit().putBoolean("googlefit_enabled", true).apply();

                try{
                    if (bottomSheetDialogFragment != null) {
                        bottomSheetDialogFragment.dismiss();
                        bottomSheetDialogFragment = null;
                    }

                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", getString(R.string.fit_ok));
                    //Tipo di messaggio
                    bundle.putInt("type", 0);
                    //tempo di delay prima di far sparire bottom sheet
                    bundle.putLong("delay", 4000);

                    bottomSheetDialogFragment.setArguments(bundle);
                    bottomSheetDialogFragment.setCancelable(true);
                    bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                }
                catch (Exception e){
                    Log.w("warning", e);
                }
            }
        }
    }

    //Runs on UI Thread
    private void selectItem(final int position){

        // On Lollipop and newer, leaving the dashboard fades the map fragment's view to alpha 0.99
        // over 400 ms, the same length as the delay before the fragment swap below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(selectedPosition == 0 && position != 0){
                if(getSupportFragmentManager().findFragmentById(R.id.mapView) != null){
                    ObjectAnimator animation = ObjectAnimator.ofFloat(getSupportFragmentManager().findFragmentById(R.id.mapView).getView(), "alpha", 0.99f);
                    animation.setDuration(400);
                    animation.start();
                }
            }
        }

        // invalidateViews schedules the rows to be rebuilt on a later layout pass, so the
        // selectedPosition set next is the one MyLeftAdapter.getView sees when it highlights a
        // row.
        left_list.invalidateViews();
        selectedPosition = position;

        mDrawerLayout.closeDrawer(Gravity.LEFT);

        // The swap waits 400 ms on the main looper so the drawer closes first. Each case replaces
        // R.id.content only if the current fragment's class differs, so tapping the open screen
        // does nothing; the row index travels as the Position argument, and positions outside 0 to
        // 4 match no case.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        switch (position) {

                            case 0: //Dashboard
                            {
                                if(!getSupportFragmentManager().findFragmentById(R.id.content).getClass().getCanonicalName().equals("org.belrovan.android.core.DashBoardFragment")) {
                                    Fragment dashboard = new DashBoardFragment();
                                    Bundle dashboard_args = new Bundle();
                                    dashboard_args.putInt("Position", position);
                                    dashboard.setArguments(dashboard_args);
                                    getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.content, dashboard)
                                            .commit();
                                }
                                break;
                            }
                            case 1: //Biometrics
                            {
                                if(!getSupportFragmentManager().findFragmentById(R.id.content).getClass().getCanonicalName().equals("org.belrovan.android.core.BiometricsFragment")) {
                                    Fragment biometrics = new BiometricsFragment();
                                    Bundle biometricsArgs = new Bundle();
                                    biometricsArgs.putInt("Position", position);
                                    biometrics.setArguments(biometricsArgs);
                                    getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.content, biometrics)
                                            .commit();
                                }
                                break;
                            }
                            case 2: //Profile
                            {
                                if(!getSupportFragmentManager().findFragmentById(R.id.content).getClass().getCanonicalName().equals("org.belrovan.android.core.ProfileFragment")){

                                    Fragment profile = new ProfileFragment();
                                    Bundle profileArgs = new Bundle();
                                    profileArgs.putInt("Position", position);
                                    profile.setArguments(profileArgs);
                                    getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.content, profile)
                                            .commit();
                                }

                                break;
                            }
                            case 3: //Settings
                            {
                                if(!getSupportFragmentManager().findFragmentById(R.id.content).getClass().getCanonicalName().equals("org.belrovan.android.core.SettingsFragment")){

                                    Fragment settings = new SettingsFragment();
                                    Bundle settingsArgs = new Bundle();
                                    settingsArgs.putInt("Position", position);
                                    settings.setArguments(settingsArgs);
                                    getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.content, settings)
                                            .commit();
                                }

                                break;
                            }
                            case 4: //Help
                            {
                                if(!getSupportFragmentManager().findFragmentById(R.id.content).getClass().getCanonicalName().equals("org.belrovan.android.core.HelpFragment")){

                                    Fragment help = new HelpFragment();
                                    Bundle helpArgs = new Bundle();
                                    helpArgs.putInt("Position", position);
                                    help.setArguments(helpArgs);
                                    getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.content, help)
                                            .commit();
                                }

                                break;
                            }
                        }
                    }
                },
                400);
    }

    /**
     * Issues at most one GATT operation per call, taking and removing the last element of the
     * first non-empty list in the order read, indicate, notify, so repeated calls drain all three.
     * Nothing happens while mGattCharacteristicsRead is null. Example: with two read entries and
     * one notify entry, calls one and two read the second and then the first read entry, and call
     * three enables the notification.
     */
    private void getCharacteristicValues(){

        BluetoothGattCharacteristic characteristic;


        if(mGattCharacteristicsRead != null){

            if(mGattCharacteristicsRead.size() > 0){

                characteristic = mGattCharacteristicsRead.get(mGattCharacteristicsRead.size()-1);
                mGattCharacteristicsRead.remove(mGattCharacteristicsRead.size()-1);

                if((characteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_READ) > 0){
                    BLEService.readCharacteristic(characteristic);
                    Log.i("INFO ", " Charact UUID "+ characteristic.getUuid().toString());
                }
            }
            else{

                if(mGattCharacteristicsIndicate != null){

                    if(mGattCharacteristicsIndicate.size() > 0){

                        characteristic = mGattCharacteristicsIndicate.get(mGattCharacteristicsIndicate.size()-1);
                        mGattCharacteristicsIndicate.remove(mGattCharacteristicsIndicate.size()-1);

                        if((characteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0){
                            BLEService.setCharacteristicIndication(characteristic);
                        }
                    }
                    else{
                        if(mGattCharacteristicsNotify != null){
                            if(mGattCharacteristicsNotify.size() > 0){

                                characteristic = mGattCharacteristicsNotify.get(mGattCharacteristicsNotify.size()-1);
                                mGattCharacteristicsNotify.remove(mGattCharacteristicsNotify.size()-1);

                                if((characteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0){

                                    // Enabling notification takes two steps: the local
                                    // setCharacteristicNotification call and writing
                                    // ENABLE_NOTIFICATION_VALUE to the Client Characteristic
                                    // Configuration descriptor on the device.
                                    BLEService.setCharacteristicNotification(characteristic, true);
                                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    BLEService.getmBluetoothGatt().writeDescriptor(descriptor);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Method hit when activity enter OnDestroy
     * Unregister all receiver and closes the database if BLEService is not running
     */
    @Override
    protected void onDestroy() {

        Log.i("INFO ", " HOME KILLED");

        super.onDestroy();

        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGattUpdateReceiver);
        }
        catch (Exception e){

        }

        try{
            unregisterReceiver(mBluetoothStatusAdapter);
        }
        catch(Exception e){

        }

        try{

            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(GPSReceiver);
        }
        catch(Exception e){

        }

        try{
            unregisterReceiver(conn_receiver);
        }
        catch(Exception e){

        }

        // The static database is closed only when BLEService does not report running; mDbHelper is
        // then nulled so the next onStart reopens it, and any exception is logged as a warning.
        if(!BLEService.isServiceRunning){
            try{
                myDatabase.close();

                if(mDbHelper != null){
                    mDbHelper.close();
                }
                mDbHelper = null;
            }
            catch (Exception e){
                Log.w("warning", e);
            }
        }
    }

    /**
     * Three-colour overload drawing from bottom to top, while the two-colour one below draws top
     * to bottom; both build a rectangle with 20-pixel corners and replace the layout's background
     * with it.
     */
    public void setGradientColor(int start, int center, int end, RelativeLayout relLayout){

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {start,center, end});

        //For setting GradientDrawable Shape
        gradient.setShape(GradientDrawable.RECTANGLE);

        //Raggio degli angoli
        gradient.setCornerRadius(20f);

        relLayout.setBackgroundDrawable(gradient);
    }

    /**
     * Used by onCreate for the page background.
     */
    public void setGradientColor(int start, int end, RelativeLayout relLayout){

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {start, end});

        //For setting GradientDrawable Shape
        gradient.setShape(GradientDrawable.RECTANGLE);

        //Raggio degli angoli
        gradient.setCornerRadius(20f);

        relLayout.setBackgroundDrawable(gradient);
    }

    /**
     * Builds the LoginResponse from stored preferences, with defaults 0 for the zones, birth date
     * and age, empty strings for central and gender, 70 for weight and 170 for height. It also
     * sets the welcome text, so it must run after setContentView.
     */
    private void retrieveLoginResponse(){
        //retrive login response from sharedpreferences

        response = new LoginResponse();

        SharedPreferences settings = getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        response.setRedzone(settings.getInt("redzone", 0));

        response.setWhitezone(settings.getInt("whitezone", 0));

        response.setBirthDate(settings.getLong("birthdate", 0));

        response.setCentral(settings.getString("central", ""));

        response.setGender(settings.getString("gender",""));

        try{
            // getFloat throws ClassCastException when the stored value is not a float, so a weight
            // saved as a long is read on the second attempt; 70 applies only when the key is
            // missing. Height below follows the same pattern with 170.
            response.setWeight((double) settings.getFloat("weight", 70));
        }
        catch(ClassCastException e){
            response.setWeight((double) settings.getLong("weight", 70));
        }

        try{
            response.setHeight((double) settings.getFloat("height", 170));
        }
        catch(ClassCastException e){
            response.setHeight((double) settings.getLong("height", 170));
        }

        //Retrieving age
        age = settings.getInt("age", 0);

        ((TextView)findViewById(R.id.welcome_name)).setText(getString(R.string.welcome_txt) + " " + getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username", ""));
    }

    /**
     * Calls the logout endpoint on a background thread, then on the main thread clears TOKEN,
     * ambient and username whatever the result, so the session ends locally even when the server
     * call fails, and removes all four receivers.
     */
    private void disconnetUser(){
        new AsyncTask<Void,String,Boolean>(){

            protected Boolean doInBackground(Void... al) {

                return HTTPPoster.logoutUser(getApplicationContext());
            }

            @Override
            protected void onPostExecute(Boolean result){

                Log.i("INFO ", " Res " + result);

                getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("TOKEN", "").apply();
                getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("ambient", "").apply();
                getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("username", "").apply();

                try {
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGattUpdateReceiver);
                }
                catch (Exception e){

                }

                try{
                    unregisterReceiver(mBluetoothStatusAdapter);
                }
                catch(Exception e){

                }

                try{

                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(GPSReceiver);
                }
                catch(Exception e){

                }

                try{
                    unregisterReceiver(conn_receiver);
                }
                catch(Exception e){

                }
            }
        }.execute();
    }

    /**
     * Sets the flag immediately and disconnects one second later on the main looper, so the
     * ACTION_GATT_DISCONNECTED handling already sees the flag; logging out passes true, for
     * example, so mGattUpdateReceiver unregisters itself instead of showing the reconnecting
     * sheet.
     */
    public static void closeBLEConnection(boolean disconnect_pushed){

        BLEService.disconnect_pushed = disconnect_pushed;
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        BLEService.disconnect();
                    }
                }, 1000);
    }

    /**
     * Logout (row 5) and Profile (row 2) are guarded: while the sending service runs, logout shows
     * stop_before and Profile shows started_service instead of navigating; any other row, and
     * Profile while the service is stopped, goes to selectItem.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if(position == 5 || (position == 2 && LBServiceSendServer.isServiceRunning)){

                if(position == 5){

                    // Logout order: close BLE as a requested disconnect, start the background
                    // logout, open MainActivity, then finish this activity.
                    if(!LBServiceSendServer.isServiceRunning){
                        Log.i("INFO ", " CALLING MANUAL CLOSING CONNECTION LOGOUT ENTRY");
                        closeBLEConnection(true);

                        disconnetUser();

                        Intent gotoMain = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(gotoMain);
                        finish();
                    }
                    else{

                        mDrawerLayout.closeDrawer(Gravity.LEFT);

                        try{
                            if (bottomSheetDialogFragment != null) {
                                bottomSheetDialogFragment.dismiss();
                                bottomSheetDialogFragment = null;
                            }

                            bottomSheetDialogFragment = new MyBottomSheetFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("message", getString(R.string.stop_before));
                            //Tipo di messaggio
                            bundle.putInt("type", 2);
                            //tempo di delay prima di far sparire bottom sheet
                            bundle.putLong("delay", 3000);

                            bottomSheetDialogFragment.setArguments(bundle);
                            bottomSheetDialogFragment.setCancelable(true);
                            bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                        }
                        catch (Exception e){

                        }
                    }
                }
                else if(position == 2){
                    if(LBServiceSendServer.isServiceRunning){
                        try{
                            if (bottomSheetDialogFragment != null) {
                                bottomSheetDialogFragment.dismiss();
                                bottomSheetDialogFragment = null;
                            }

                            bottomSheetDialogFragment = new MyBottomSheetFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("message", getString(R.string.started_service));
                            //Tipo di messaggio
                            bundle.putInt("type", 2);
                            //tempo di delay prima di far sparire bottom sheet
                            bundle.putLong("delay", 3000);

                            bottomSheetDialogFragment.setArguments(bundle);
                            bottomSheetDialogFragment.setCancelable(true);
                            bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                        }
                        catch (Exception e){

                        }
                    }
                }
            }
            else{
                selectItem(position);
            }
        }
    }

    /**
     * Drawer row adapter over the label list; each row is styled from the outer selectedPosition,
     * so refreshing the list is enough to move the highlight.
     */
    class MyLeftAdapter extends BaseAdapter {

        private ArrayList<String> array;
        private LayoutInflater inflater;
        private Context context;

        public MyLeftAdapter(Context context, ArrayList<String> array) {
            this.array = array;
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            return array.size();
        }

        @Override
        public Object getItem(int position) {

            return array.get(position);
        }

        @Override
        public long getItemId(int position) {
            // indexOf returns the first equal label, so duplicate labels share an id; with labels
            // A, B, A, position 2 reports id 0.
            return array.indexOf(getItem(position));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they come; every styling property is set again below so
            // a recycled row does not keep the highlight of its previous position.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.left_element, parent, false);
            }

            // The Bariol font is loaded from assets again on each getView call.
            Typeface custom_font = Typeface.createFromAsset(context.getAssets(),  "font/Bariol.ttf");

            TextView line_txt = (TextView) convertView.findViewById(R.id.link_txt);
            line_txt.setTypeface(custom_font);
            line_txt.setText(array.get(position));

            // The selected row gets the back_element background, text colour #0D47A1 and elevation
            // 8 on Lollipop and newer; every other row is inverted, with a #0D47A1 background,
            // white text and elevation 0.
            if(selectedPosition == position){

                convertView.setBackground(getResources().getDrawable(R.drawable.back_element));
                line_txt.setTextColor(Color.parseColor("#0D47A1"));

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    RelativeLayout lay = (RelativeLayout) convertView.findViewById(R.id.left_element_lay);
                    lay.setElevation(8);
                }
            }
            else{
                convertView.setBackgroundColor(Color.parseColor("#0D47A1"));
                line_txt.setTextColor(Color.WHITE);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    RelativeLayout lay = (RelativeLayout) convertView.findViewById(R.id.left_element_lay);
                    lay.setElevation(0);
                }
            }

            return convertView;
        }

        /**
         * Returns an empty array, so the adapter offers no autofill options.
         */
        @Override
        public CharSequence[] getAutofillOptions() {
            return new CharSequence[0];
        }
    }
}
