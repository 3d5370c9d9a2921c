/*
 * Keeps one static GATT connection to a wearable sensor, turns its characteristic updates into
 * local broadcasts, and drives reconnection and reminder notifications when the link drops.
 * onStartCommand puts the service in the foreground and calls initialize and connect;
 * mGattCallback then discovers services and sorts the characteristics of interest into read and
 * notify lists. getCharacteristicValues works through those lists one request per GATT callback,
 * reads first and notification enables after. Each value that arrives goes through the
 * characteristic overload of broadcastUpdate, which decodes it, updates the proximity baseline
 * kept in static HomeActivity fields and raises battery and find-my-phone reactions. Nearly all
 * state is static and shared with HomeActivity, ScanService and LBServiceSendServer, so the static
 * helpers need mContext to have been set by onStartCommand first.
 */
package org.belrovan.android.ble;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.features.FindMyPhoneActivity;
import org.belrovan.android.gps.GPSService;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.twilio.LBCallActivity;
import org.belrovan.android.utils.Constants;
import org.belrovan.android.utils.GattAttributes;
import org.belrovan.android.utils.MyNotificationPublisher;
import org.belrovan.comunicationlibrary.serializableObject.SessionStatus;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BLEService extends Service {

    /**
     * Fetched lazily; initialize keeps the first instance and on later calls only reads the
     * adapter from it again.
     */
    private static android.bluetooth.BluetoothManager mBluetoothManager;
    private static BluetoothAdapter mBluetoothAdapter;
    private static String mBluetoothDeviceAddress;
    /**
     * The single live GATT client. connect overwrites it and close releases and nulls it;
     * readCharacteristic and the notification and indication helpers return early while it is
     * null.
     */
    private static BluetoothGatt mBluetoothGatt;
    /**
     * Holds a BluetoothProfile STATE_ constant: CONNECTING from connect and the callback,
     * CONNECTED on a confirmed connection, DISCONNECTED from resetDisconnection.
     */
    public static int mConnectionState;
    /**
     * Application context captured in onStartCommand; the callbacks, runnables and most static
     * helpers use it, so they must not run before the service has been started once.
     */
    private static Context mContext;

    /**
     * Work lists filled by onServicesDiscovered and consumed from the end by
     * getCharacteristicValues, one entry per GATT callback. The notify list is also walked from
     * the front when notifications are being disabled in onDescriptorWrite.
     */
    private static ArrayList<BluetoothGattCharacteristic> mGattCharacteristicsNotify;
    /**
     * Created empty on every discovery; getCharacteristicValues reaches the notify list only
     * through the branch that requires this list to be non-null.
     */
    private static ArrayList<BluetoothGattCharacteristic> mGattCharacteristicsIndicate;
    private static ArrayList<BluetoothGattCharacteristic> mGattCharacteristicsRead;

    /**
     * Characteristics that have delivered a value, each added once by broadcastUpdate;
     * onDescriptorRead re-enables notifications on the first entry.
     */
    public static ArrayList<BluetoothGattCharacteristic> registeredCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

    /**
     * step_enabled and steps_notify gate the first descriptor write: while steps_notify is true
     * and step_enabled is false, a successful enable write triggers a descriptor read so
     * onDescriptorRead can rewrite the first registered characteristic's descriptor. steps_notify
     * returns to true in resetDisconnection.
     */
    private static boolean step_enabled = false;
    public static boolean steps_notify = true;

    private static boolean reconnect = true;

    private static Intent notifIntent;
    private static Intent serviceIntent;

    /**
     * Set on a confirmed connection and cleared by resetDisconnection and onDestroy;
     * postDisconnectNotification only notifies while it is false.
     */
    public static boolean mDevConnected = false;
    public static boolean isServiceRunning = false;

    /**
     * disconnect_pushed picks the branch taken by resetDisconnection and blocks the scan restart
     * when the adapter comes back on; a confirmed connection clears it.
     */
    public  static  boolean disconnect_pushed = false;
    public  static  boolean connect_pushed = false;
    /**
     * Cancelled and nulled as soon as a connection is confirmed, and again in onDestroy.
     */
    private static Timer connection_timer;

    /**
     * checkConnectivityTimer is the 5 s watchdog armed on connection and cancelled by the first
     * characteristic change; notificationCountDown is cancelled on connection and in onDestroy.
     */
    private static CountDownTimer checkConnectivityTimer;
    private static CountDownTimer checkHeartTimer;
    private static CountDownTimer notificationCountDown;

    /**
     * Set by every characteristic change and cleared only when the connection watchdog expires
     * without one.
     */
    public static boolean isReceivingData = false;

    public static boolean found_device = false;
    /**
     * Main-looper handler created lazily by whichever path needs it first; the reminder and
     * headset runnables are posted on it.
     */
    private static Handler mHandler;

    /**
     * current_tear follows the alarm codes handled in broadcastUpdate: set by 4, cleared by 16.
     */
    public static boolean current_tear = false;
    /**
     * Step count captured from the first valid steps value while LBServiceSendServer is not
     * running; -1 means none captured yet.
     */
    public static int reference_steps = -1;

    /**
     * Device resolved by the latest connect call.
     */
    private static BluetoothDevice dev;
    /**
     * Receiver for the disconnect reminder action, created in resetDisconnection and unregistered
     * before each re-registration, in removeSchedulatedAlarms and in onDestroy.
     */
    private static BroadcastReceiver publisher;

    private static Context cxt;

    /**
     * True when discovery finds the characteristic checked for it in onServicesDiscovered; the
     * single-argument broadcastUpdate then adds an isBootLoader extra.
     */
    private static boolean isBootLoader = false;

    /**
     * Each flag marks that its battery level notification was already shown; onStartCommand and
     * resetDisconnection clear all four, so each level is announced once per connection cycle.
     */
    private static boolean batt20 = false , batt15 = false , batt10 = false, batt5 = false;


    //scan headset
    private static int TIMEOFHEADSETSCAN = 120000;
    private static Handler heart_handler;
    /**
     * Proxy handed over to checkForHeadphones' listener; it is closed again right after its
     * connected devices are counted.
     */
    static BluetoothHeadset mBluetoothHeadset;
    /**
     * Keeps headphonesRunnable from being posted twice; cleared only by resetDisconnection after a
     * user-requested disconnect.
     */
    static boolean headphonesunning =false;

    /**
     * Counts vibration writes in the current burst; writeCharacteristic sends at most three and
     * then resets it to 0.
     */
    private static int vibcounter = 0;

    /**
     * Mirrors PowerManager.isPowerSaveMode, refreshed by mBluetoothStatusAdapter on each power
     * save change broadcast.
     */
    public static boolean powersaveactive = false;

    // Implements callback methods for GATT events that the app cares about.
    // For example, connection change and services discovered.
    private
    static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Runs on a binder thread. Status 133 short-circuits to
        // HomeActivity.closeBLEConnection(false) before newState is looked at. A connection is
        // accepted only while the adapter is still enabled; then pending timers and disconnect
        // reminders are cancelled, the data watchdog is armed, the adapter and power receiver is
        // re-registered, the connected broadcast is sent and service discovery starts.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            String intentAction;
            Log.i("BLE STATUS ", " " + status);
            if (status == 133) {
                HomeActivity.closeBLEConnection(false);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connected callback arriving after the adapter was switched off is ignored
                // entirely: no state changes and discovery does not start.
                if (((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {

                    try {

                        if (connection_timer != null) {
                            connection_timer.cancel();
                            connection_timer = null;
                        }
                    }
                    catch (Exception e){

                    }
                    // Clearing disconnect_pushed means a later drop is treated as involuntary and
                    // triggers a reconnection attempt in resetDisconnection.
                    mDevConnected = true;
                    disconnect_pushed = false;
                    intentAction = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    NotificationManager notM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes the ongoing lost-connectivity notification (id 2) that
                    // resetDisconnection posts while the adapter is off.
                    notM.cancel(2);
                    try {
                        // Stops the three-minute reminder loop; mHandler stays null until
                        // resetDisconnection or the headset scheduling creates it, hence the
                        // caught NullPointerException.
                        mHandler.removeCallbacks(postDisconnectNotification);
                    }
                    catch (NullPointerException npe){
                    }
                        Log.w("LBBle", "onconnectionstatechanged disconnection2");
                        // Also clears a disconnect reminder already on screen with id 30.
                        notM.cancel(30);

                    // CountDownTimer is driven by a Handler, so it is created and started on the
                    // main looper rather than on this callback thread.
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            if (notificationCountDown != null) {
                                notificationCountDown.cancel();
                                notificationCountDown = null;
                            }

                            if (checkConnectivityTimer != null) {
                                checkConnectivityTimer.cancel();
                                checkConnectivityTimer = null;
                            }

                            // Watchdog: if no notification reaches onCharacteristicChanged within
                            // 5000 ms and ScanService is not running, the link is treated as dead
                            // and closed. A device that connects but never streams is therefore
                            // dropped about five seconds after connecting.
                            checkConnectivityTimer = new CountDownTimer(5000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    if (!ScanService.isServiceRunning) {
                                        isReceivingData = false;
                                        HomeActivity.closeBLEConnection(false);
                                    }
                                }
                            }.start();

                        }
                    });

                    try {
                        // Unregistering first keeps a single registration of
                        // mBluetoothStatusAdapter across reconnects; the IllegalArgumentException
                        // thrown when it was not registered yet is swallowed.
                        mContext.unregisterReceiver(mBluetoothStatusAdapter);
                        android.util.Log.w("debug", "unregistering receiver");
                    } catch (Exception e) {
                    }

                    IntentFilter f1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    f1.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
                    mContext.registerReceiver(mBluetoothStatusAdapter, f1);
                    android.util.Log.w("debug", "registering receiver");
                    // The two-argument overload carries the device address in the device_ID extra.
                    broadcastUpdate(intentAction , gatt.getDevice().getAddress());
                    Log.i(Constants.TAG, "Attempting to start service discovery");
                    // The result arrives in onServicesDiscovered, which starts the read and notify
                    // chain.
                    mBluetoothGatt.discoverServices();
                      Log.e("LBHeadset","POSTING TIMER");
                    // The headset check is scheduled once: the first run happens TIMEOFHEADSETSCAN
                    // (120000 ms, two minutes) after the first connection and it then repeats
                    // itself.
                    if (!headphonesunning) {
                        if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
                        headphonesunning = true;
                        mHandler.postDelayed(headphonesRunnable, TIMEOFHEADSETSCAN);
                    }

                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // Disconnection handling is delegated; the flag tells HomeActivity whether the
                // user asked for it.
                HomeActivity.closeBLEConnection(disconnect_pushed);
            } else if (newState == BluetoothProfile.STATE_CONNECTING){
                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
            }
        }


        // Sorts the discovered characteristics by UUID into fresh work lists, replacing lists left
        // from an earlier connection. Three UUIDs go to the notify list and two to the read list;
        // the same values are decoded by the characteristic overload of broadcastUpdate. Finding
        // the characteristic that sets isBootLoader ends the connection instead of starting the
        // chain.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("GATT DISC SERVICES", " " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> gattServices = BLEService.getSupportedGattServices();
                // Null only when mBluetoothGatt was closed before this callback ran.
                if (gattServices == null) {
                    Log.i("gatt ", " gatt service = null");
                    return;
                }
                mGattCharacteristicsNotify = new ArrayList<BluetoothGattCharacteristic>();
                mGattCharacteristicsIndicate = new ArrayList<BluetoothGattCharacteristic>();
                mGattCharacteristicsRead = new ArrayList<BluetoothGattCharacteristic>();
                isBootLoader = false;

                for (BluetoothGattService gattService : gattServices) {
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                        if (gattCharacteristic.getUuid().toString().equals("00000c00-0000-1000-8000-00805f9b34fb")) {
                            mGattCharacteristicsNotify.add(gattCharacteristic);
                        }
                        if (gattCharacteristic.getUuid().toString().equals("00000f02-0000-1000-8000-00805f9b34fb")) {
                            mGattCharacteristicsNotify.add(gattCharacteristic);
                        }

                        if (gattCharacteristic.getUuid().toString().equals("00000d02-0000-1000-8000-00805f9b34fb")) {
                            mGattCharacteristicsNotify.add(gattCharacteristic);
                        }

                        if (gattCharacteristic.getUuid().toString().equals("00002a25-0000-1000-8000-00805f9b34fb")) {
                            mGattCharacteristicsRead.add(gattCharacteristic);
                        }

                        if (gattCharacteristic.getUuid().toString().equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                            mGattCharacteristicsRead.add(gattCharacteristic);
                        }

                        // Any service carrying this characteristic sets the flag; it is reset
                        // above before each pass, so a previous device does not carry its value
                        // over.
                        if (gattCharacteristic.getUuid().toString().equals("00060001-f8ce-11e4-abf4-0002a5d5c51b")) {
                            isBootLoader = true;
                        }

                        Log.i("GATT ", " Charatt UUID " + gattCharacteristic.getUuid());
                    }

                }

                // Sent before the chain starts; it carries the isBootLoader extra when the flag is
                // set.
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");

                if (!isBootLoader) {
                    // Starts the first request of the chain: before O it is posted to the main
                    // looper, from O on it runs on a Timer thread after a one-second delay.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getCharacteristicValues();
                            }
                        });
                    }
                    else{
                        Timer t = new Timer();

                       t.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               getCharacteristicValues();
                           }
                       },1000);
                    }
                }
                else{
                    // Passes true, the same flag value that a user-requested disconnect passes to
                    // closeBLEConnection.
                    HomeActivity.closeBLEConnection(true);
                }
            } else {
                Log.w(Constants.TAG, "onServicesDiscovered received: " + status);
            }
        }

        // Each successful read broadcasts the decoded value plus ACTION_CHARACTERISTIC_READ and
        // then asks getCharacteristicValues for the next request, so reads are issued strictly one
        // after another. A failed read does not advance the chain.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
                broadcastUpdate("com.example.bluetooth.le.ACTION_CHARACTERISTIC_READ");

                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            getCharacteristicValues();
                        }
                    });
                }
                else{
                    getCharacteristicValues();

                }

            }
        }

        // A completed vibration write carrying {3} or {1} is sent again, and writeCharacteristic's
        // vibcounter caps the repeats. Trace from vibcounter 0: the first call writes (1), the
        // next two callbacks write again (2, 3), and the following callback finds 3, resets to 0
        // and sends nothing, so the pattern goes out three times. Other payloads are not repeated.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);



            if (characteristic.getUuid().equals(UUID_VIBRATION_CHARA)) {

                if (Arrays.equals(characteristic.getValue(), new byte[]{3})) {

                    writeCharacteristic(UUID_VIBRATION_SERVICE, UUID_VIBRATION_CHARA, new byte[]{3});

                }

                else if  (Arrays.equals(characteristic.getValue(), new byte[]{(byte)1})) {

                    writeCharacteristic(UUID_VIBRATION_SERVICE, UUID_VIBRATION_CHARA, new byte[]{(byte) 1});

                }

            }
        }

        // Any incoming notification proves the link carries data: it disarms the connection
        // watchdog, broadcasts the decoded value and stops ScanService if that is still running.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {


            isReceivingData = true;

            if (checkConnectivityTimer != null) {
                checkConnectivityTimer.cancel();
                checkConnectivityTimer = null;
            }
            broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            if (ScanService.isServiceRunning) {
                Log.i("SCAN ", " STOPPING SCAN 6");
                mContext.stopService(new Intent(mContext, ScanService.class));
            }

        }

        // Second half of the steps_notify handshake: whatever descriptor was read, the client
        // configuration descriptor of the first registered characteristic is rewritten with the
        // enable value and step_enabled is set, so the following onDescriptorWrite continues the
        // chain. With nothing registered yet no write is made and the chain stops here.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {

            if (registeredCharacteristics.size() > 0) {

                BluetoothGattDescriptor defaultDescriptor = registeredCharacteristics.get(0).getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                defaultDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                mBluetoothGatt.writeDescriptor(defaultDescriptor);

                step_enabled = true;
            }


        }

        // Any write other than a disable broadcasts ACTION_DESCRIPTOR_SUCCESS and continues the
        // notify chain, except the first one while steps_notify is true and step_enabled is false,
        // which detours through readDescriptor and onDescriptorRead. A disable write instead
        // advances the teardown walk at the bottom.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            if (descriptor.getValue() != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {

                if (steps_notify) {

                    if (step_enabled == false) {

                        //Read the current characteristic's value
                        mBluetoothGatt.readDescriptor(descriptor);

                    } else {

                        broadcastUpdate("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
                        // After the first success, later enable writes take the plain branch below
                        // until resetDisconnection sets steps_notify again.
                        steps_notify = false;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    getCharacteristicValues();
                                }
                            });
                        }
                        else{
                            getCharacteristicValues();

                        }

                    }

                } else {

                    broadcastUpdate("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
                    steps_notify = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getCharacteristicValues();
                            }
                        });
                    }
                    else{
                        getCharacteristicValues();

                    }
                }



            } else {

                // A disable write walks the notify list: the head is dropped and the next entry is
                // disabled. Once no next entry remains, the connection is closed on the main thread.
                if (mGattCharacteristicsNotify.size() > 1) {

                    // Example: with entries A, B, C and A just disabled, A is removed and B
                    // disabled; B's callback removes B and disables C; C's callback finds one
                    // entry left and closes the connection.
                    mGattCharacteristicsNotify.remove(0);

                    setCharacteristicNotification(mGattCharacteristicsNotify.get(0), false);

                } else {

                    // close runs on the main looper rather than inside this GATT callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    });
                }
            }
        }
    };



    /**
     * Local broadcasts reach only receivers registered through LocalBroadcastManager in this
     * process.
     */
    private static void broadcastUpdate(final String action) {

        Intent intent = new Intent(action);
        if(isBootLoader){
            intent.putExtra("isBootLoader",true);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    /**
     * Used for the connected broadcast so receivers learn which device address connected.
     */
    private static void broadcastUpdate(final String action, final String deviceID) {

        Intent intent = new Intent(action);
        intent.putExtra("device_ID", deviceID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    /**
     * Builds one intent per value and always sends it at the end, even when no extra was added, as
     * for the blackbox characteristic or an empty serial payload. The branch is chosen by
     * characteristic UUID; every branch except serial, version and blackbox also records the
     * characteristic in registeredCharacteristics.
     */
    private static void broadcastUpdate(final String action,
                                        final BluetoothGattCharacteristic characteristic) {


        final Intent intent = new Intent(action);

        // Payload layout in hex characters of bytesToHex: 0-2 mode, 2-6 the proximity value Vx,
        // 6-8 and 8-10 the whole and tenths parts of the temperature, 10-12 battery, 12-18 steps,
        // 18-20 the value sent as EXTRA_DATA_INTERVALUES. Later fields are decoded only when the
        // payload is long enough.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            if (!registeredCharacteristics.contains(characteristic)) {

                registeredCharacteristics.add(characteristic);
            }

            int flag = characteristic.getProperties();
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }

          // Example: bytes 01 01 2C 24 05 32 give subvalues "01012C240532", so mode 1, Vx 0x012C =
          // 300, temperature 36 + 5 * 0.1 = 36.5 and battery 0x32 = 50.
          String subvalues = bytesToHex(characteristic.getValue());

            int mode = parseHex(subvalues.substring(0,2));

            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_HEART",mode );
            Date date = new Date();
            long ms = date.getTime();



            // The baseline logic runs only while LBServiceSendServer reports no alert and no panic
            // is flagged; it keeps HomeActivity.proxyValue (Vi) following slow drift so that only
            // a sharp drop below it tags the intent.
            if (LBServiceSendServer.isAlert == false && HomeActivity.imPanic == false) {

                int Vx = parseHex(subvalues.substring(2, 6));

                Log.e("ALGOSTRAPPO", "DATA " + new Date() + " - PROX: " + Vx);
                // algoritmo per tenere vivo physx facendo un riallineamento quando necessario

                if (HomeActivity.proxyValue == -1) {

                    Log.e("ALGOSTRAPPO", " ALGO1 INIZIALIZZAZIONE " + " Vi " + HomeActivity.proxyValue + " Vx " + Vx);
                    // The first sample after proxyValue was reset to -1 seeds both the live and
                    // the fixed baseline 20 above the reading, e.g. Vx 300 gives Vi 320, and
                    // restarts the timing window and panic counters.
                    HomeActivity.fixProxy = HomeActivity.proxyValue = Vx + 20;
                    HomeActivity.timeProxy = ms;
                    HomeActivity.panicNoStop = false;
                    HomeActivity.imPanic = false;
                    HomeActivity.countNeg = 0;
                }

                // A reading 1 to 70 below Vi is collected for the running mean; with Vi 320 and Vx
                // 300, 300 is added to mediaProxy and countNmedia goes up by one.
                if ((HomeActivity.proxyValue - Vx <= 70) && (HomeActivity.proxyValue - Vx > 0) && HomeActivity.statoAllarme == false) {

                    HomeActivity.mediaProxy += Vx;
                    HomeActivity.countNmedia++;
                    // controllo se Vx < Vi e inizio a calcolare la media

                }
                // A move of 71 to 119 in either direction rebases Vi straight to Vx and restarts
                // the mean and the window, e.g. Vi 320 and Vx 220 give Vi 220. Differences from
                // 120 to 200 change nothing here.
                if (((HomeActivity.proxyValue - Vx > 70) && (HomeActivity.proxyValue - Vx < 120) || ((Vx - HomeActivity.proxyValue > 70) && (Vx - HomeActivity.proxyValue < 120))) && HomeActivity.statoAllarme == false) {
                    HomeActivity.proxyValue = Vx;
                    HomeActivity.countNmedia = 0;
                    HomeActivity.mediaProxy = 0;
                    HomeActivity.timeProxy = ms;
                    if (HomeActivity.countNeg != 0) {
                        HomeActivity.countNeg = 0;

                    }

                    // se Vx si discosta da Vi di un certo delta allora azzero tempo e media e cambio Vi = Vx
                }
                Log.e("ALGOSTRAPPO", " ALGO1 Vi " + HomeActivity.proxyValue);
                // Once timeSwitch seconds have passed since timeProxy, Vi becomes the integer mean
                // of the collected readings, e.g. 300, 310 and 290 give 900 / 3 = 300. A Vx of
                // exactly 4 skips this step, and when nothing was collected only the window
                // restarts.
                if (((ms - HomeActivity.timeProxy) / 1000 >= HomeActivity.timeSwitch && isServiceRunning && Vx != 4) && HomeActivity.slideOK == false && HomeActivity.statoAllarme == false) {
                    // se il tempo di accensione raggiunge SWITCH minuti allora azzero il timer e
                    // aggiusto Vi sulla media dei valori dei minuti passati
                    if (HomeActivity.countNeg != 0) {
                        HomeActivity.countNeg = 0;
                    }
                    Log.e("ALGOSTRAPPO", " ALGO1 PASSATI >= " + HomeActivity.timeSwitch / 60 + " minuti ");

                    if (HomeActivity.countNmedia != 0) {
                        int newVi = HomeActivity.mediaProxy / HomeActivity.countNmedia;
                        Log.e("ALGOSTRAPPO", " MEDIA CALC " + newVi);
                        HomeActivity.proxyValue = newVi;
                        HomeActivity.mediaProxy = 0;
                        HomeActivity.countNmedia = 0;
                    }
                    HomeActivity.timeProxy = ms;
                }

                // A drop of more than 200 below Vi counts counterDelta up to 6; from the seventh
                // such sample on, each one tags the intent with ALGORITMO set to strappo. Within
                // this method counterDelta is cleared only by the negative reset below.
                if (HomeActivity.proxyValue - Vx > 200 && HomeActivity.slideOK == false) {

                    if (HomeActivity.counterDelta<6){
                        HomeActivity.counterDelta++;
                    }
                    else {
                        intent.putExtra("ALGORITMO", "strappo");
                        Log.e("ALGOSTRAPPO", " ALGO1 Vi - Vx " + (HomeActivity.proxyValue - Vx));
                        Log.e("ALGOSTRAPPO", " ALGO1 LANCIO ALLARME");
                    }
                    if (HomeActivity.countNeg != 0) {
                        HomeActivity.countNeg = 0;
                    }

                } else if (HomeActivity.proxyValue - Vx < -200 && HomeActivity.slideOK == false && HomeActivity.statoAllarme == false && HomeActivity.panicNoStop == false && (((ms - HomeActivity.timeDeltaPanic) / 1000) > 60)) {

                    // Pseudo custom timer per schiacciare il valore negativo, 8 cicli consecutivi
                    if (HomeActivity.countNeg < 8) {
                        HomeActivity.countNeg++;
                    } else {
                        // A reading more than 200 above Vi, with no alarm state or pending panic,
                        // is counted; the ninth such reading in a row rebases both baselines to Vx
                        // + 20, restarts the window and stamps timerResetNeg, from which the alarm
                        // branch derives timeDeltaPanic.
                        HomeActivity.countNeg = 0;
                        HomeActivity.counterDelta =0;
                        Log.e("ALGOSTRAPPO", " ALGO1 RESET NEGATIVO");

                        HomeActivity.fixProxy = HomeActivity.proxyValue = Vx + 20;
                        HomeActivity.timeProxy = ms;
                        HomeActivity.mediaProxy = 0;
                        HomeActivity.countNmedia = 0;
                        HomeActivity.timerResetNeg = ms;
                    }
                } else if (HomeActivity.panicNoStop){

                    // panicNoStop, set by an alarm packet, is cleared by the next proximity sample
                    // that hits neither large-delta branch.
                    HomeActivity.panicNoStop = false;
                }
            }

            // Durante un allarme ripristiniamo il valore fisso del physx.
            if (LBServiceSendServer.isAlert == true && HomeActivity.statoAllarme == false) {
                // While the server reports an alert, Vi is pinned to fixProxy and the window
                // restarts on every sample, so drift tracking is held still until the alert ends.
                HomeActivity.proxyValue = HomeActivity.fixProxy;
                HomeActivity.timeProxy = ms;
            }

            double temp = 0;
            if(subvalues.length()>6) {
                // A payload of exactly four bytes fills the whole-degree part but no tenths byte,
                // so no temperature extra is sent.
                temp = parseHex(subvalues.substring(6, 8));
            }

            if (subvalues.length()>8) {
                temp += parseHex(subvalues.substring(8,10))*0.1;

                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP", temp);

            }
            if(subvalues.length()>10) {
                int batt = parseHex(subvalues.substring(10, 12));
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_BATTERY", batt);

                // Notifications fire only on an exact match, so a reading that jumps from 21 to 19
                // never announces 20; all four levels share id 3, so a newer one replaces the
                // older.
                if (batt==20 && batt20==false){
                    batt20=true;
                    Bitmap cicon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo2), 100, 100, true);

                    String title = "BelroVan";

                    String subTitle = mContext.getString(R.string.battery_level)+ ""+batt;

                    // The big text substitutes the level into the _batt placeholder of the
                    // resource string, while the short text appends the number to the unmodified
                    // string.
                    String context_text = mContext.getString(R.string.battery_level).replace("_batt",""+batt);

                    Notification notification = new NotificationCompat.Builder(mContext, Constants.CHANNEL_DISCONNECTION)
                            .setContentTitle(title)
                            .setContentText(subTitle)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context_text))
                            .setSmallIcon(R.drawable.solo_logo)
                            .setLargeIcon(cicon)
                            .setVibrate(new long[]{0, 250, 250, 250})
                            .build();
                    NotificationManager notM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    notM.notify(3, notification);
                }
                else if (batt==15 && batt15==false){
                    batt15=true;
                    Bitmap cicon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo2), 100, 100, true);

                    String title = "BelroVan";

                    String subTitle = mContext.getString(R.string.battery_level)+ ""+batt;

                    String context_text = mContext.getString(R.string.battery_level).replace("_batt",""+batt);

                    Notification notification = new NotificationCompat.Builder(mContext, Constants.CHANNEL_DISCONNECTION)
                            .setContentTitle(title)
                            .setContentText(subTitle)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context_text))
                            .setSmallIcon(R.drawable.solo_logo)
                            .setLargeIcon(cicon)
                            .setVibrate(new long[]{0, 250, 250, 250})
                            .build();
                    NotificationManager notM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    notM.notify(3, notification);
                }

                else if (batt==10 && batt10==false){
                    batt10=true;
                    Bitmap cicon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo2), 100, 100, true);

                    String title = "BelroVan";

                    String subTitle = mContext.getString(R.string.battery_level)+ ""+batt;

                    String context_text = mContext.getString(R.string.battery_level).replace("_batt",""+batt);

                    Notification notification = new NotificationCompat.Builder(mContext, Constants.CHANNEL_DISCONNECTION)
                            .setContentTitle(title)
                            .setContentText(subTitle)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context_text))
                            .setSmallIcon(R.drawable.solo_logo)
                            .setLargeIcon(cicon)
                            .setVibrate(new long[]{0, 250, 250, 250})
                            .build();
                    NotificationManager notM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    notM.notify(3, notification);

                }
                else if (batt==5 && batt5==false){
                    batt5=true;
                    Bitmap cicon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo2), 100, 100, true);

                    String title = "BelroVan";


                    String subTitle = mContext.getString(R.string.battery_level)+ ""+batt;

                    String context_text = mContext.getString(R.string.battery_level).replace("_batt",""+batt);

                    Notification notification = new NotificationCompat.Builder(mContext, Constants.CHANNEL_DISCONNECTION)
                            .setContentTitle(title)
                            .setContentText(subTitle)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context_text))
                            .setSmallIcon(R.drawable.solo_logo)
                            .setLargeIcon(cicon)
                            .setVibrate(new long[]{0, 250, 250, 250})
                            .build();
                    NotificationManager notM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    notM.notify(3, notification);

                }
            }

            if (subvalues.length() > 12){

                // Steps are a 24-bit big-endian count, e.g. bytes 00 01 F4 give 500; the three
                // listed raw values are not reported as steps.
                int steps = parseHex(subvalues.substring(12, 18));

                if (steps != 0x80 && steps != 0xC0 && steps != 0xF0 ){

                    intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS",steps );

                    // Only the first valid count is kept, and only while LBServiceSendServer is
                    // not running.
                    if (reference_steps == -1 && LBServiceSendServer.isServiceRunning == false)
                        reference_steps = steps;
                }

            }

            if (subvalues.length() > 18){
                int inter = parseHex(subvalues.substring(18, 20));
                // Multiplied by ten before sending, so a byte 0x06 is reported as 60.
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_INTERVALUES", inter*10);

            }
        }

        else if (UUID_SERIAL_MEASUREMENT.equals(characteristic.getUuid())) {

            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));

                // Each byte became two hex digits and a space, so byte k starts at character 3k:
                // bytes 0 and 1 come from 0-2 and 3-5, bytes 2 to 4 from 6-15 with spaces removed.
                // Example: 01 02 00 30 39 give 1, 2 and 0x003039 = 12345, so the serial reads
                // 0102012345.
                Integer consonants_model_id = new Integer( parseHex(stringBuilder.substring(6,15).replace(" ","").trim()));

                String model_serial = String.format("%02d",parseHex(stringBuilder.substring(0,2)))+String.format("%02d",parseHex(stringBuilder.substring(3,5)))+String.format("%06d",consonants_model_id);

                Log.v("LBBle", "device serial number " + model_serial);

                intent.putExtra("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL",model_serial);
                // Stored for later sessions; resetDisconnection blanks it again on every
                // disconnection.
                SharedPreferences sP = mContext.getSharedPreferences("lightbringer2Prefs", 0);
                sP.edit().putString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL",model_serial).apply();

            }
        }
        else if (UUID_VERSION_MEASUREMENT.equals(characteristic.getUuid())) {

            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {

                // The version text loses its first character and keeps at most three more, e.g.
                // "V1.75" becomes "1.7" and then 1.7f. getGvalue compares the stored value against
                // 1.7 to choose its decoding.
                String device_version = new String(data);

                Log.v("LBBle", "device version number <8 " + device_version +" size "+data.length);

                device_version = device_version.substring(1);
                if (device_version.length()>3)
                device_version = device_version.substring(0,3);

                Log.v("LBBle", "device version float " + Float.valueOf(device_version));

                intent.putExtra("com.belrovan.bluetoothleservice.EXTRA_DATA_VERSION",  Float.valueOf(device_version).floatValue());
                SharedPreferences sP = mContext.getSharedPreferences("lightbringer2Prefs", 0);
                // The float is read back from the intent so the stored and the broadcast value
                // match.
                sP.edit().putFloat("com.belrovan.bluetoothleservice.EXTRA_DATA_VERSION",intent.getFloatExtra("com.belrovan.bluetoothleservice.EXTRA_DATA_VERSION",0)).apply();


            }
        }
        else if (UUID_ACCELEROMETER_MEASUREMENT.equals(characteristic.getUuid())) {
            if (!registeredCharacteristics.contains(characteristic)) {

                registeredCharacteristics.add(characteristic);

            }

            byte[] x_y_z = characteristic.getValue();

            String subvalues = bytesToHex(x_y_z);

            // Payloads longer than 18 bytes carry the battery level in their last byte, which is
            // cut off before the acceleration is computed; shorter payloads are decoded whole.
            if (x_y_z.length>18){
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_ACC",getGvalue(Arrays.copyOfRange(x_y_z,0,x_y_z.length-1)));

                // String.format prints a byte in its unsigned two-digit form, so the battery value
                // here ranges 0 to 255.
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_BATTERY", parseHex(String.format("%02X", x_y_z[x_y_z.length-1])));
        }
        else {
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_ACC",getGvalue(x_y_z));
        }




        }

        else if (UUID_ALARM_MEASUREMENT.equals(characteristic.getUuid())) {
            if (!registeredCharacteristics.contains(characteristic)) {

                registeredCharacteristics.add(characteristic);

            }
            String subvalues = bytesToHex(characteristic.getValue());

            // The whole payload is parsed as one hex number, so a single byte 0x08 gives alarm 8.
            int alarm = parseHex(subvalues);
            Log.e("LBBle","RECEIVED ALARM VALUE >"+alarm+"< IF 1 ANTIPANICO IF 2 FREEFALL IF 4 NOPRESENZA IF 16 SIPRESENZA IF 8 FINDMYPHONE IF 32 INTERMEDIATE STEP IGNORE");


            Date dateTime = new Date();
            Long now = dateTime.getTime();
            // timeDeltaPanic is the time since the last negative baseline reset; under one second
            // it sets imPanic, which suspends the proximity logic in the heart branch.
            HomeActivity.timeDeltaPanic = now - HomeActivity.timerResetNeg;
            Log.e("ALGOSTRAPPO", " tempo delta "+HomeActivity.timeDeltaPanic/1000);
            // panicNoStop blocks the negative reset until the next ordinary proximity sample
            // clears it.
            HomeActivity.panicNoStop = true;
            if ((HomeActivity.timeDeltaPanic / 1000) < 1) {
                HomeActivity.imPanic = true;
            }

            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_PANIC",alarm );
            //nopresenza
            if (alarm == 4){
                current_tear = true;
            }
            //sipresenza
            else if (alarm == 16)
                current_tear = false;
            else if (alarm == 8){
                //findmyphone
                if (!LBCallActivity.isTwilioActive){
                    // The find-my-phone screen opens only when it is not already ringing,
                    // LBCallActivity's active flag is off and the server session is in alert or
                    // running state; FLAG_ACTIVITY_NEW_TASK is required to start an activity from
                    // a non-activity context.
                    if (FindMyPhoneActivity.isRinging == false && (LBServiceSendServer.server_status == SessionStatus.ROUTE_STATUS_ALERT ||
                            LBServiceSendServer.server_status == SessionStatus.ROUTE_STATUS_RUNNING) ) {
                        Intent findmyphone = new Intent(mContext,FindMyPhoneActivity.class);
                        findmyphone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(findmyphone);
                    }
                }
            }
        }

        else if (UUID_BLACKBOX.equals(characteristic.getUuid())) {

        }
        else{
            if (!registeredCharacteristics.contains(characteristic)) {

                registeredCharacteristics.add(characteristic);

            }

             final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                // Unrecognised characteristics are forwarded as their raw text followed by a
                // spaced hex dump in the heart extra.
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_HEART",new String(data) + "\n" + stringBuilder.toString());
                   }
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Tears down what outlives a connection: the foreground notification, notifications 2, 30, 31
     * and 45, the disconnect reminder callback, all three timers and both receivers. Static fields
     * not reset here keep their values into the next start.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        NotificationManager notM = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notM.cancel(2);
        Log.w("LBBle", "ondestroy disconnection2");
        try {
            mHandler.removeCallbacks(postDisconnectNotification);
        }
        catch (NullPointerException npe){
        }
        notM.cancel(30);
        notM.cancel(31);
        notM.cancel(45);
        mDevConnected = false;
        isServiceRunning = false;
        if (checkConnectivityTimer != null) {
            checkConnectivityTimer.cancel();
            checkConnectivityTimer = null;
        }
        if (notificationCountDown != null) {
            notificationCountDown.cancel();
            notificationCountDown = null;
        }
        if (connection_timer != null) {
            connection_timer.cancel();
            connection_timer = null;
        }
        try {
            mContext.unregisterReceiver(mBluetoothStatusAdapter);
            android.util.Log.w("debug", "unregistering receiver");
        } catch (Exception e) {
        }
        try {
            Log.w("LBBle", "unregistering receiver");
            mContext.unregisterReceiver(publisher);
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Bound clients get this instance through LocalBinder; most state is static and reachable
        // without binding as well.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public static boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            // mContext must already hold the application context; onStartCommand sets it before
            // calling this.
            mBluetoothManager = (android.bluetooth.BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(Constants.TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is read again on every call even when the manager was cached.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(Constants.TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */

    public static boolean connect(final String address) {
        // Each call overwrites dev, mBluetoothGatt and the saved address; the outcome arrives
        // later in mGattCallback.onConnectionStateChange.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(Constants.TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(Constants.TAG, "Device not found.  Unable to connect.");

            return false;
        }

        dev = device;

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        Log.d(Constants.TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        // Set here as well as in the callback so callers see CONNECTING immediately.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return mBluetoothGatt != null;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public static void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {

            Log.w(Constants.TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.i("GATT", " DISCONNECTED");
        Log.w("LBBle", "disconnect disconnection2");
        // The GATT is closed right after disconnect, and resetDisconnection is called directly to
        // apply the disconnected state and pick the follow-up from disconnect_pushed.
        mBluetoothGatt.disconnect();
        close();
        resetDisconnection();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public static void close() {
        if (mBluetoothGatt == null) {

            Log.i("GATT", " NOT CLOSED");
            return;
        }
        Log.i("GATT", " CLOSED");
        // A closed BluetoothGatt cannot be reused; the next connect creates a fresh one.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public static void readCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(Constants.TAG, "BluetoothAdapter not initialized");
            return;
        }

        // The boolean result is ignored; the platform refuses a new request while another is in
        // flight, and the chain in getCharacteristicValues issues each next request only from the
        // previous one's callback.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public static void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                     boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {


            Log.w(Constants.TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Only these three characteristics get their client configuration descriptor written, so
        // only they produce an onDescriptorWrite callback; a missing descriptor is skipped
        // silently. The local registration below is done for every characteristic.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()) ||
                UUID_ACCELEROMETER_MEASUREMENT.equals(characteristic.getUuid()) ||
                UUID_ALARM_MEASUREMENT.equals(characteristic.getUuid())) {

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));

            if (descriptor != null) {


                if (enabled == true) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);

                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);

                }


            }



        }
        try {
            // Local registration lets the stack pass this characteristic's notifications to
            // onCharacteristicChanged; any exception is swallowed.
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
        catch (Exception e){}
    }

    /**
     * Enables indication on a given characteristic.
     *
     * @param characteristic Characteristic to act on.
     */
    public static void setCharacteristicIndication(
            BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {

            Log.w(Constants.TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Only the alarm characteristic gets the indication value written; any other
        // characteristic is ignored.
        if (UUID_ALARM_MEASUREMENT.equals(characteristic.getUuid())) {
            UUID descriptorUUID = UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public static List<BluetoothGattService> getSupportedGattServices() {
        // Null when no GATT is open.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    public static BluetoothGatt getmBluetoothGatt() {

        return mBluetoothGatt;
    }

    //controllo headset connessi
    public static void checkForHeadphones(){
        Log.e("LBHeadset","CHECKING FOR HEADPHONES");
        // Get the default adapter
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // getProfileProxy answers asynchronously; the listener stores whether any headset is
        // connected in LBServiceSendServer.headphonesconnected and closes the proxy in the same
        // callback, so each check opens and releases one proxy.
        BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = (BluetoothHeadset) proxy;

                    if (mBluetoothHeadset.getConnectedDevices().size() > 0) {
                        Log.e("LBHeadset","THERE'S AN HEADSET CONNECTED");
                        LBServiceSendServer.headphonesconnected = true;
                    }
                    else {
                        Log.e("LBHeadset","THERE IS NO HEADSET CONNECTED");
                        LBServiceSendServer.headphonesconnected = false;
                    }
                }
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            }

            public void onServiceDisconnected(int profile) {
                mBluetoothHeadset = null;
            }
        };
        mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);

        }

    //runnable che ripete il controllo degli headset
    private static Runnable headphonesRunnable = new Runnable() {
        // Reposts itself every TIMEOFHEADSETSCAN ms until resetDisconnection removes it after a
        // user-requested disconnect.
        @Override
        public void run() {
            checkForHeadphones();
            mHandler.postDelayed(this, TIMEOFHEADSETSCAN);
        }
    };
    /**
     * Matched against incoming characteristics in broadcastUpdate and the notification helpers;
     * the literals in onServicesDiscovered use the same values for the heart, accelerometer,
     * alarm, serial and version entries.
     */
    public static final UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString("00000c00-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_TEMP_MEASUREMENT =
            UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_VERSION_MEASUREMENT =
            UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_SERIAL_MEASUREMENT =
            UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_ACCELEROMETER_MEASUREMENT =
            UUID.fromString("00000f02-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_ALARM_MEASUREMENT =
            UUID.fromString("00000d02-0000-1000-8000-00805f9b34fb");

    /**
     * The service and characteristic pair addressed by writeCharacteristic and repeated by
     * onCharacteristicWrite.
     */
    public static final UUID UUID_VIBRATION_CHARA =
            UUID.fromString("00000a02-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_VIBRATION_SERVICE =
            UUID.fromString("00000a01-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_BLACKBOX =
            UUID.fromString("00000902-0000-1000-8000-00805f9b34fb");



    private static int parseHex(String hexNumber) {
        // Base-16 parse of the whole string, e.g. "2C" gives 44; non-hex text throws
        // NumberFormatException.
        return Integer.parseInt(hexNumber, 16);
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        // Two uppercase digits per byte, high nibble first, no separator: {0x0A, (byte) 0xFF}
        // gives "0AFF". Masking with 0xFF keeps negative bytes from sign-extending into the lookup
        // index.
        char[] hexChars= new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on every start, including a START_STICKY restart that passes a null intent. The
        // service goes to the foreground with id 1 before connecting, then connects to the address
        // in the device_ID extra or, after such a restart, to the one saved in preferences.
        cxt = getApplicationContext();
        Log.i("BLE ", " STARTED BLEService");

        isServiceRunning = true;
        mContext = getApplicationContext();


        // The text depends on whether LBServiceSendServer is already running: a plain connected
        // message, or the activity prefix followed by the text for the saved service_type, where
        // an unknown type leaves only the prefix.
        if (LBServiceSendServer.isServiceRunning == false) {

            Intent notificationIntent = new Intent(this, HomeActivity.class);

            PendingIntent intent1 = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Bitmap cicon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo2), 100, 100, true);

            String title = "BelroVan";

            String subTitle = mContext.getString(R.string.dreamweaver_connected);

            Notification notification = new NotificationCompat.Builder(this,Constants.CHANNEL_NORMAL)
                    .setContentTitle(title)
                    .setContentText(subTitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(subTitle))
                    .setContentIntent(intent1)
                    .setSmallIcon(R.drawable.solo_logo)
                    .setLargeIcon(cicon)
                    .setOngoing(true)
                    .build();

            startForeground(1, notification);
        }
        else {
            Intent notificationIntent = new Intent(this, HomeActivity.class);

            PendingIntent intent1 = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            String subTitle = "";

            SharedPreferences sharedPreferences = getSharedPreferences("lightbringer2Prefs", 0);

            if (sharedPreferences.getString("service_type", "")
                    .equals("standard")) {
                subTitle = getString(R.string.standard_txt);
            } else if (sharedPreferences.getString("service_type", "")
                    .equals("indoor")) {
                subTitle = getString(R.string.indoor_txt);
            } else if (sharedPreferences.getString("service_type", "")
                    .equals("outdoor")) {
                subTitle = getString(R.string.outdoor_txt);
            }

            Bitmap cicon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo2), 100, 100, true);

            String title = "BelroVan";

            subTitle = mContext.getString(R.string.activity_started_in) + "" + subTitle;

            Notification notification = new NotificationCompat.Builder(this,Constants.CHANNEL_NORMAL)
                    .setContentTitle(title)
                    .setContentText(subTitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(subTitle))

                    .setContentIntent(intent1)
                    .setSmallIcon(R.drawable.solo_logo)
                    .setLargeIcon(cicon)
                    .setOngoing(true)
                    .build();

            startForeground(1, notification);

        }

        if (initialize()) {

            if (intent != null) {

                // An intent without a non-blank device_ID connects nothing; only the null intent
                // of a restart falls back to preferences.
                if (intent.hasExtra("device_ID") && ((intent.getStringExtra("device_ID")).equals("") == false)) {

                    Log.i("CALL ", " CONNECT");
                    connect(intent.getStringExtra("device_ID"));
                }

            } else {

                SharedPreferences sharedPreferences = getSharedPreferences("lightbringer2Prefs", 0);
                if (sharedPreferences.getString("device_ID", "").equals("") == false) {

                    Log.i("CALL ", " CONNECT");
                    connect(sharedPreferences.getString("device_ID", ""));

                } else {
                    Log.i("BLE ", " Not connected to the device");
                }

            }
        }

        // Clearing the battery flags lets each level notify again after a restart.
        batt5=false;
        batt10=false;
        batt15=false;
        batt20=false;

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Only on API 19 release 4.4.2 or older, removing the task restarts BiometricsService and
        // this service with the saved device_ID and relaunches HomeActivity in a fresh task with
        // the hide extra.
        if (Build.VERSION.SDK_INT == 19 && Build.VERSION.RELEASE.equals("4.4.2") || Build.VERSION.SDK_INT < 19) {
            Intent restartServiceIntent = new Intent(this, this.getClass());
            SharedPreferences sp = getSharedPreferences("lightbringer2Prefs", 0);
            restartServiceIntent.putExtra("device_ID", sp.getString("device_ID", ""));
            if(Build.VERSION.SDK_INT>=26){
                startForegroundService(new Intent(getApplicationContext(), BiometricsService.class));
                startForegroundService(restartServiceIntent);
            } else{
                startService(new Intent(getApplicationContext(), BiometricsService.class));
                startService(restartServiceIntent);
            }


            Intent startMain = new Intent(this, HomeActivity.class);
            startMain.putExtra("hide",true);
            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(startMain);
        }
    }

    private static double getGvalue(byte[] valueArray) {

        // The decoding depends on the version stored by broadcastUpdate's version branch; with
        // none stored, the default 0 selects the older path. From 1.7 each byte is an unsigned
        // sample scaled by 0.06274 and the largest is returned, e.g. 0x20 = 32 gives about 2.008.
        if (mContext.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getFloat("com.belrovan.bluetoothleservice.EXTRA_DATA_VERSION",0) >= 1.7F) {
            short[] shortArray = new short[valueArray.length];
            for (int x = 0;x<shortArray.length;x++)
            {
                shortArray[x] =(short) (valueArray[x] & 0x00FF);

            }
            double[] xyz = new double[shortArray.length];
            for (int x = 0;x<xyz.length;x++)
            {
                xyz[x] =(shortArray[x] * 0.06274);

            }
            return getMaxValue(xyz);

        }

        // Older format: 10-bit signed samples laid out as all x, then all y, then all z; each is
        // divided by 32, averaged per axis, and the length of the three means returned. With 12
        // bytes, 6 samples, x samples 64 and 64 give mean 2.0, and with y and z means 0 the result
        // is 2.0. One or two samples beyond a multiple of three are ignored.
        short[] acc_values_xyz = valuesToShort(valueArray);
        double x_values[] = new double[acc_values_xyz.length / 3];
        double y_values[] = new double[acc_values_xyz.length / 3];
        double z_values[] = new double[acc_values_xyz.length / 3];

        for (int x = 0; x < acc_values_xyz.length / 3; x++) {
            x_values[x] = acc_values_xyz[x] / 32.0;
        }
        for (int x = acc_values_xyz.length / 3; x < ((acc_values_xyz.length / 3) * 2); x++) {
            y_values[x - acc_values_xyz.length / 3] = acc_values_xyz[x] / 32.0;

        }

        for (int x = (acc_values_xyz.length / 3) * 2; x < (acc_values_xyz.length / 3) * 3; x++) {
            z_values[x - ((acc_values_xyz.length / 3) * 2)] = acc_values_xyz[x] / 32.0;

        }

        double mean_x = getMediavalue(x_values);
        double mean_y = getMediavalue(y_values);
        double mean_z = getMediavalue(z_values);

        return makeGsingle(mean_x, mean_y, mean_z);
    }


    /**
     * Returns the largest element, starting from 0, so input with no positive value gives 0; an
     * empty array throws ArrayIndexOutOfBoundsException at numbers[0].
     */
    public static double getMaxValue(double[] numbers) {  
        double puntatore = numbers[0];
        double highVal = 0;
        double rawVal = 0;
        for (int i=0; i<numbers.length;i++){
            puntatore = puntatore*0.6 + numbers[i]*0.4;
            if (puntatore > highVal){
                highVal = puntatore;
            }
            if (numbers[i] > rawVal){
                rawVal = numbers[i];
            }
        }
        return rawVal;
    }  

    // Converts little-endian byte pairs into signed 10-bit accelerometer samples.
    private static short[] valuesToShort(byte[] b) {
        short[] acc_shorts = new short[b.length / 2];

        for (int x = 0; x < acc_shorts.length; x++) {

            // Bit 9 is the sign: lo 0x40, hi 0x00 gives 64, while lo 0xFF, hi 0x03 has bit 9 set,
            // so the low nine bits 0x1FF are extended with 0xFE00 into 0xFFFF, i.e. -1. Bits above
            // bit 9 are dropped and an odd trailing byte is ignored.
            if (((short) (((b[2 * x + 1] << 8) | (b[2 * x] & 0xFF)) & 0x0200) >> 9) == 0) {
                acc_shorts[x] = (short) (((b[2 * x + 1] << 8) | (b[2 * x] & 0xFF)) & 0x01FF);
            } else {
                acc_shorts[x] = (short) ((((b[2 * x + 1] << 8) | (b[2 * x] & 0xFF)) & 0x01FF) | 0xFE00);
            }

        }

        return acc_shorts;
    }

    private static double makeGsingle(double x, double y, double z) {
        // Euclidean length, e.g. (3, 4, 0) gives 5.
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static double getMediavalue(double[] valuexs) {
        // Arithmetic mean; an empty array divides 0.0 by 0 and yields NaN rather than throwing.
        double mean = 0.0;
        for (int x = 0; x < valuexs.length; x++) {
            mean = mean + valuexs[x];
        }
        mean = mean / valuexs.length;
        return mean;
    }

    public static void writeCharacteristic(UUID service_UUID,
                                           UUID characteristic_UUID, byte[] value) {

        // Only the vibration characteristic is handled; other UUIDs do nothing. vibcounter limits
        // a burst, shared with onCharacteristicWrite's repeats, to three writes; the call that
        // finds the limit reached writes nothing and resets it, so the next call starts a new
        // burst.
        if (characteristic_UUID.equals(BLEService.UUID_VIBRATION_CHARA)) {
            Log.e("LBBle", "START OF WRITE " + vibcounter + " byt " + value[0]);
            if (vibcounter < 3 && mBluetoothGatt != null) {

                BluetoothGattService mCustomService = mBluetoothGatt.getService(service_UUID);

                // A missing service or characteristic returns without touching vibcounter.
                if (mCustomService == null) {
                    // Failure handling
                    return;
                }

                BluetoothGattCharacteristic mCharacteristic = mCustomService.getCharacteristic(characteristic_UUID);

                if (mCharacteristic == null) {
                    // Failure handling
                    return;
                }

                vibcounter++;

                mCharacteristic.setValue(value);
                mBluetoothGatt.writeCharacteristic(mCharacteristic);
                Log.e("LBBle", "SENT OF WRITE  byt " + value[0]);

            } else {
                vibcounter = 0;
            }
        }

    }

    /**
     * Handles at most one list entry per call, and the callback of the request it issues calls it
     * again, so the lists drain one entry at a time: all read entries first, then the notify
     * entries. Entries are taken from the end, so they run in reverse discovery order. When the
     * lists are empty it does nothing and the chain ends.
     */
    private static void getCharacteristicValues(){


        if (mGattCharacteristicsRead != null) {

            if (mGattCharacteristicsRead != null && mGattCharacteristicsRead.size() > 0) {

                BluetoothGattCharacteristic characteristic = mGattCharacteristicsRead
                        .get(mGattCharacteristicsRead.size() - 1);
                mGattCharacteristicsRead.remove(mGattCharacteristicsRead.size() - 1);

                final int chraracteristicProperties = characteristic.getProperties();

                if ((chraracteristicProperties | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {

                    // READ property is set
                    readCharacteristic(characteristic);
                    Log.i("BLE ", " Charact " + characteristic.getUuid().toString());

                }

            } else if (mGattCharacteristicsIndicate != null) {

                if (mGattCharacteristicsIndicate != null && mGattCharacteristicsIndicate.size() > 0) {

                    BluetoothGattCharacteristic characteristic = mGattCharacteristicsIndicate
                            .get(mGattCharacteristicsIndicate.size() - 1);
                    mGattCharacteristicsIndicate.remove(mGattCharacteristicsIndicate.size() - 1);

                    final int chraracteristicProperties = characteristic.getProperties();

                    if ((chraracteristicProperties | BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {

                        setCharacteristicIndication(characteristic);

                    }

                } else if (mGattCharacteristicsNotify != null && mGattCharacteristicsNotify.size() > 0) {

                    // Notify entries are reached only inside the branch for a non-null indicate
                    // list; onServicesDiscovered creates that list empty, so after discovery this
                    // branch is where notify entries are handled.
                    BluetoothGattCharacteristic characteristic = mGattCharacteristicsNotify
                            .get(mGattCharacteristicsNotify.size() - 1);
                    mGattCharacteristicsNotify.remove(mGattCharacteristicsNotify.size() - 1);

                    final int chraracteristicProperties = characteristic.getProperties();

                    if ((chraracteristicProperties | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                        // For the heart, accelerometer and alarm characteristics this call already
                        // writes the enable value; the write below repeats it for every notify
                        // entry, and its completion in onDescriptorWrite triggers the next step.
                        setCharacteristicNotification(characteristic, true);

                        BluetoothGattDescriptor defaultDescriptor = characteristic
                                .getDescriptor(UUID
                                        .fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                        defaultDescriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        try {
                            getmBluetoothGatt().writeDescriptor(defaultDescriptor);
                        } catch (Exception e) {
                            Log.w("warning", e);
                        }

                    }
                }
            }
        }

    }

    /*
   * Setup repeating Disconnect timer
   */
    private static void scheduleDisconnectNotification(Context context,int notificationId) {

        Log.w("LBBle","scheduleDisconnectNotification disconnection2");
        Intent alarmIntent = new Intent("com.example.belrovan2.ACTION_DISCONNECT_REMINDER");
        // A repeating RTC_WAKEUP alarm fires immediately and then every 180000 ms (three minutes),
        // broadcasting the reminder action that the MyNotificationPublisher receiver registered in
        // resetDisconnection listens for; notificationId is the PendingIntent request code.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, notificationId, alarmIntent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final long interval = 180000L;
        Calendar calendar = Calendar.getInstance();

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),interval, broadcast);

    }

    /*
    * removes Disconnect repeating timer
    */
    private static void removeSchedulatedAlarms(final Context context,int notificationID) {

        Log.w("LBBle","removeSchedulatedAlarms disconnection2");
        Intent notificationIntent = new Intent("com.example.belrovan2.ACTION_DISCONNECT_REMINDER");

        notificationIntent.putExtra( MyNotificationPublisher.NOTIFICATION_ID,notificationID);
        // The alarm is matched by action and request code; extras such as NOTIFICATION_ID take no
        // part in PendingIntent matching.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, notificationID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(broadcast);
        try {
            Log.w("LBBle", "unregistering receiver");
            // The reminder receiver is unregistered too; the exception when it is not registered
            // is ignored.
            context.unregisterReceiver(publisher);
        }
        catch (Exception e){}
        }


    /*
    basic disconnection event
     */

    private static void resetDisconnection()
    {
        // Applies the disconnected state shared by every disconnection path: flags, the
        // disconnected broadcast and a blanked saved serial, then one of three follow-ups below.
        mDevConnected = false;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        steps_notify = true;
        broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        Log.i("GATT " , " DISCONNECTED PUSHED "+disconnect_pushed);

        SharedPreferences sp = mContext.getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE);
        sp.edit().putString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL","").apply();

        // A user-requested disconnect stops the scan, server, biometrics and GPS services and this
        // service itself, and removes the reminder and the headset check so neither keeps running.
        if (disconnect_pushed == true) {
            mContext.stopService(new Intent(mContext, ScanService.class));
            mContext.stopService(new Intent(mContext, LBServiceSendServer.class));
            mContext.stopService(new Intent(mContext, BiometricsService.class));
            mContext.stopService(new Intent(mContext, GPSService.class));
            mContext.stopService(new Intent(mContext, BLEService.class));
            try {
                mHandler.removeCallbacks(postDisconnectNotification);
                mHandler.removeCallbacks(headphonesRunnable);
                LBServiceSendServer.headphonesconnected = false;
                headphonesunning = false;
            }
            catch (NullPointerException npe){

            }
            Log.w("LBBle", "Aresetdisconnection disconnection2");
        }
        else {
            // With the adapter on, reconnection is attempted: the reminder receiver is
            // re-registered, the three-minute reminder loop restarts from zero, and ScanService
            // starts with BLEMODE 1.
            if (mBluetoothAdapter.isEnabled()) {

                Log.w("LBBle", "Bresetdisconnection disconnection2");
                try {
                    Log.w("LBBle", "unregistering receiver");
                    mContext.unregisterReceiver(publisher);
                } catch (Exception e) {
                }
                publisher = new MyNotificationPublisher();
                Log.w("LBBle", "creating receiver");
                mContext.registerReceiver(publisher,
                        new IntentFilter("com.example.belrovan2.ACTION_DISCONNECT_REMINDER"));

                if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
                Log.w("LBBle", " mHandler.postDelayed(postDisconnec");
                try {
                    // Removing before posting keeps a single reminder loop even if this path runs
                    // twice in a row.
                    mHandler.removeCallbacks(postDisconnectNotification);
                }
                catch (NullPointerException npe){
                }
                mHandler.postDelayed(postDisconnectNotification,180000L);

                Intent scanServiceIntent = new Intent(mContext, ScanService.class);
                scanServiceIntent.putExtra("BLEMODE",1);
                // From API 26 a service started while the app may be in the background must go
                // through startForegroundService.
                if (Build.VERSION.SDK_INT>=26) {
                    mContext.startForegroundService(scanServiceIntent);
                }
                else{
                    mContext.startService(scanServiceIntent);
                }
            } else {
                // With the adapter off, no scan starts; an ongoing notification with id 2 is shown
                // instead, which a later connection and onDestroy cancel.
                Intent notificationIntent = new Intent(mContext, HomeActivity.class);

                PendingIntent intent = PendingIntent.getActivity(mContext, 0,
                        notificationIntent, 0);


                Bitmap cicon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo2), 100, 100, true);

                String title = "BelroVan";

                String subTitle = mContext.getString(R.string.lost_connectivity_ble);

                Notification notification = new NotificationCompat.Builder(mContext,Constants.CHANNEL_NORMAL)
                        .setSmallIcon(R.drawable.solo_logo)
                        .setLargeIcon(cicon)
                        .setContentTitle(title)
                        .setContentText(subTitle)
                        .setAutoCancel(false)
                        .setContentIntent(intent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(subTitle))
                        .setOngoing(true)
                        .build();
                NotificationManager notM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notM.notify(2, notification);
            }

        }
        // Battery flags are reset on every path so levels are announced again on the next
        // connection.
        batt5=false;
        batt10=false;
        batt15=false;
        batt20=false;

    }

    //runnable per postare la notifica di disconnessione ogni 3 minuti
    static  Runnable postDisconnectNotification = new Runnable() {
        @Override
        public void run() {
            // Runs every 180000 ms from its first posting and always reposts itself; it shows
            // notification 30 only while LBServiceSendServer is running and no device is
            // connected. The loop stops only through removeCallbacks on connection, in onDestroy
            // and after a user-requested disconnect.
            Log.w("LBBle","Runnable postDisconnectNotification");
            if (LBServiceSendServer.isServiceRunning && mDevConnected == false) {
            Intent notificationIntent = new Intent(mContext, HomeActivity.class);
            // Request code 30 with FLAG_CANCEL_CURRENT gives this reminder its own PendingIntent,
            // separate from the one with request code 31.
            PendingIntent intent = PendingIntent.getActivity(mContext, 30,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Bitmap cicon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo2), 100, 100, true);

            String title = mContext.getString(R.string.warning_txt);

            String subTitle = mContext.getString(R.string.disconnect_warning);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,Constants.CHANNEL_DISCONNECTION)
                    .setContentTitle(title)
                    .setContentText(subTitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getString(R.string.disconnect_warning)))
                    .setLargeIcon(cicon)
                    .setSmallIcon(R.drawable.solo_logo)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[] { 0, 250, 250, 250 })
                    .setContentIntent(intent);

            NotificationManager mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            mNM.notify(30, builder.build());
            }
            mHandler.postDelayed(this,180000L);

        }
    };

    //runnable per postare la notifica di bluetooth lasciato spento
    static Runnable postBLEOffNotification = new Runnable() {
        @Override
        public void run() {
            // Same loop pattern for a switched-off adapter: every 180000 ms it shows notification
            // 31 while LBServiceSendServer is running. It is posted when the adapter turns off and
            // removed when it turns on.
            Log.w("LBBle","Runnable postLEOffNotification");
            if (LBServiceSendServer.isServiceRunning == true) {
                Intent notificationIntent = new Intent(mContext, HomeActivity.class);
                PendingIntent intent = PendingIntent.getActivity(mContext, 31,
                        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Bitmap cicon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo2), 100, 100, true);

                String title = mContext.getString(R.string.warning_txt);

                String subTitle = mContext.getString(R.string.turn_ble_on);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,Constants.CHANNEL_DISCONNECTION)
                        .setContentTitle(title)
                        .setContentText(subTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(subTitle))
                        .setLargeIcon(cicon)
                        .setSmallIcon(R.drawable.solo_logo)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{0, 250, 250, 250})
                        .setContentIntent(intent);

                NotificationManager mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                mNM.notify(31, builder.build());

            }
            mHandler.postDelayed(this,180000L);

        }
    };


    /**
     * Registered on each confirmed connection for adapter state and power save changes.
     */
    private static final BroadcastReceiver mBluetoothStatusAdapter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();


            // STATE_OFF arms the adapter-off reminder, first shown three minutes later; STATE_ON
            // clears that reminder and its notification and restarts scanning unless the user
            // disconnected. Intermediate states such as TURNING_ON fall through the switch
            // untouched.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:
                        if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());

                        Log.w("LBBle", " mHandler.postDelayed(postDisconnec");
                        try {
                            mHandler.removeCallbacks(postBLEOffNotification);
                        }
                        catch (NullPointerException npe){
                        }
                        mHandler.postDelayed(postBLEOffNotification,180000);

                        Log.w("LBBle","ble turning off");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(31);
                         if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
                         Log.w("LBBle", " mHandler.postDelayed(postDisconnec");
                        try {
                            mHandler.removeCallbacks(postBLEOffNotification);
                        }
                        catch (NullPointerException npe){
                        }
                            Intent pop = new Intent(context, ScanService.class);
                            pop.putExtra("BLEMODE", 1);
                            if (disconnect_pushed == false) {


                                if (Build.VERSION.SDK_INT >= 26) {
                                    mContext.startForegroundService(pop);
                                } else {
                                    mContext.startService(pop);
                                }
                        }
                        break;
                }
            }

            else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                PowerManager pm = (PowerManager) mContext.getSystemService(POWER_SERVICE);
                // isPowerSaveMode needs API 21, so on older releases powersaveactive keeps its
                // previous value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (pm.isPowerSaveMode()) {
                        powersaveactive=true;
                        Log.w("debug","IS_POWER_SAVE_MODE_CHANGED");
                    }
                    else {
                        powersaveactive=false;
                        Log.w("debug","ISNOT_POWER_SAVE_MODE_CHANGED");

                    }
                }

                Log.w("debug","ACTION_POWER_SAVE_MODE_CHANGED");

            }
        }
    };

}
