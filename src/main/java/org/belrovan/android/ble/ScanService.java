/*
 * Runs a foreground service that scans over BLE for one stored device address and, on a match,
 * hands the device over to the connection services. onStartCommand reads the address from
 * preferences, builds two restart runnables, and starts either the legacy adapter scan (below
 * Lollipop) or the BluetoothLeScanner scan. Each scan start posts a restart after SCAN_PERIOD,
 * which stops the scan, closes any BLE connection and scans again 500 ms later unless BLEService
 * reports a connection. On a match the callback stops the scan, starts or reuses BLEService after
 * 1 s, and stops this service. Public static flags show whether the service and a scan are active.
 */
package org.belrovan.android.ble;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.belrovan.android.R;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.utils.Constants;

/* This class scans over BLE for the registered bracelet and, once it is
found, starts the services that connect to it. */

public class ScanService extends Service {

    /**
     * Set true in onStartCommand and false in onDestroy.
     */
    public static boolean isServiceRunning = false;
    /**
     * Length of each scan window in milliseconds: 300000 ms is five minutes, after which the
     * restart runnable stops the scan and starts a new one.
     */
    private static long SCAN_PERIOD = 300000;

    /**
     * True from a scan start until the next stop in either scanLeDevice overload or a restart
     * runnable.
     */
    public static boolean mScanning = false;

    /**
     * Read from preferences on every start, defaulting to "" when no address was saved.
     */
    private String reg_address;
    /**
     * Latches the first match so later results for the same device in the same scan window are
     * ignored; each scan start resets it to false.
     */
    private boolean found_device = false;
    /**
     * Created in onStartCommand, so scanLeDevice with enable true must not run before that.
     */
    private Handler mHandler;

    /**
     * reconnect restarts the legacy adapter scan, reconnect2 restarts the BluetoothLeScanner scan.
     */
    private Runnable reconnect, reconnect2;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind and the service is driven only by start and stop
        // requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Setting up the service foreground notification
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        // Tapping the notification opens HomeActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo2);

        // The logo is scaled to 100 by 100 pixels for the large notification icon.
        Bitmap icon_scaled = Bitmap.createScaledBitmap(icon, 100, 100, true);

        Notification notification = new NotificationCompat.Builder(this, Constants.CHANNEL_NORMAL)
                .setContentTitle("BelroVan")
                .setContentText(getApplicationContext().getString(R.string.scanning_txt))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getApplicationContext().getString(R.string.scanning_txt)))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.solo_logo)
                .setLargeIcon(icon_scaled)
                .setOngoing(true).build();

        // Promotes the service to the foreground under notification id 20; on Android O and later
        // a service started with startForegroundService must call startForeground soon after
        // starting.
        startForeground(20, notification);

    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.i("INFO ", " STARTED SCAN");

        isServiceRunning = true;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "lightbringer2Prefs", Context.MODE_PRIVATE);
        reg_address = prefs.getString("device_ID", "");

        // Bound to the looper of the thread running onStartCommand. It carries the periodic
        // restarts and the rescans they post, which onDestroy removes from this handler.
        mHandler = new Handler();

        // Runs SCAN_PERIOD after a legacy scan starts; the rescan it posts goes through
        // scanLeDevice, which posts reconnect again, so the cycle repeats about every SCAN_PERIOD
        // plus 500 ms until a connection exists.
        reconnect = new Runnable() {
            @Override
            public void run() {

                // The shared adapter may not be set yet, so it is fetched from BluetoothManager.
                if (HomeActivity.mBluetoothAdapter == null) {
                    final BluetoothManager bluetoothManager = (BluetoothManager)
                            getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    HomeActivity.mBluetoothAdapter = bluetoothManager.getAdapter();
                }
                mScanning = false;
                HomeActivity.mBluetoothAdapter.stopLeScan(mLeScanCallback_scan);
                HomeActivity.closeBLEConnection(true);
                // This handler is separate from mHandler, so removing reconnect in onDestroy does
                // not cancel a rescan already queued here.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        //try to re-scan
                        if(!BLEService.mDevConnected)
                        {
                            HomeActivity.closeBLEConnection(true);
                            scanLeDevice(true, mLeScanCallback_scan, getApplicationContext());
                        }
                    }
                }, 500);
            }
        };

        // Same restart cycle for the BluetoothLeScanner path; the follow-up rescan is posted on
        // mHandler, so onDestroy's removeCallbacksAndMessages cancels it too.
        reconnect2 = new Runnable() {
            @Override
            public void run() {
                BluetoothLeScanner bt_scanner= HomeActivity.mBluetoothAdapter.getBluetoothLeScanner();

                mScanning = false;
                // getBluetoothLeScanner returns null while Bluetooth is off, so stopping is
                // skipped then.
                if (bt_scanner != null) {
                    bt_scanner.flushPendingScanResults(mLeScanCallback2_scan);
                    bt_scanner.stopScan(mLeScanCallback2_scan);
                }
                HomeActivity.closeBLEConnection(true);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        //try to re-scan
                        if(!BLEService.mDevConnected)
                        {
                            HomeActivity.closeBLEConnection(true);
                            scanLeDevice(true, mLeScanCallback2_scan, getApplicationContext(), 0);
                        }
                    }
                }, 500);
            }
        };

        // ScanCallback and BluetoothLeScanner exist from API 21, so the newer callback is built
        // only there; older devices use the legacy adapter callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLeScanCallback2_scan = new ScanCallback() {
                public void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
                        Log.i("INFO ", " SCANNING");
                        // Results without an advertised name are skipped before the name is
                        // compared.
                        if ((result.getDevice()) != null && result.getDevice().getName() != null) {
                            Log.i("INFO ", "FOUND DEVICE: " + result.getDevice().getName() + " " + result.getDevice().getAddress());
                            Log.i("INFO", " REG DEVICE: " + reg_address);

                            // A match needs the trimmed advertised name to equal the expected
                            // name, the address to equal reg_address, and no earlier match; a
                            // result with the right name but another address is only logged.
                            if (result.getDevice().getName().trim().equals("DreamWeaver ICT") && result.getDevice().getAddress().equals(reg_address) && !found_device) {
                                found_device = true;

                                // The stop is posted to the main looper, so it runs on the main
                                // thread after this callback returns.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scanLeDevice(false, mLeScanCallback2_scan, getApplicationContext(), 0);
                                    }
                                });

                                // After 1000 ms, if BLEService is not running, BiometricsService
                                // and BLEService are started with the address as the device_ID
                                // extra, using foreground starts on O and later; otherwise the
                                // running BLEService is initialized and told to connect.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        //Try connecting
                                        if (!BLEService.isServiceRunning) {
                                            Intent intent = new Intent(getApplicationContext(), BLEService.class);
                                            intent.putExtra("device_ID", reg_address);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                getApplicationContext().startForegroundService(new Intent(getApplicationContext(), BiometricsService.class));
                                                getApplicationContext().startForegroundService(intent);
                                            } else {
                                                getApplicationContext().startService(new Intent(getApplicationContext(), BiometricsService.class));
                                                getApplicationContext().startService(intent);
                                            }
                                        } else {
                                            if (BLEService.initialize()) {
                                                BLEService.connect(reg_address);
                                            } else {
                                                Log.i("INFO ", "Not connected to the device");
                                            }
                                        }
                                    }
                                }, 1000);
                                Log.i("INFO ", " STOPPING SELF 2");
                                // stopSelf leads to onDestroy, which stops the scan and clears
                                // mHandler; the two main-looper posts above use their own handlers
                                // and still run afterwards.
                                stopSelf();
                            }
                        }
                    }
                }

                // Batched results are not examined; only onScanResult can produce a match.
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);

                }

                // A failure is only logged; the reconnect2 posted before startScan still restarts
                // the scan after SCAN_PERIOD.
                public void onScanFailed(int errorCode) {
                    Log.i("INFO ", " No device has been found");
                    super.onScanFailed(errorCode);
                }
            };

            scanLeDevice(true, mLeScanCallback2_scan, getApplicationContext(),0);

        }
        else
        {
            scanLeDevice(true, mLeScanCallback_scan, getApplicationContext());
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent, which is why the intent is nullable.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("INFO ", " STOPPED SCAN DESTROY");

        // Tears down the same path that onStartCommand chose for this API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            mHandler.removeCallbacks(reconnect);
            scanLeDevice(false, mLeScanCallback_scan, getApplicationContext());
        }
        else
        {
            // Clears every pending post on mHandler, including reconnect2 and any rescan it
            // queued.
            mHandler.removeCallbacksAndMessages(null);
            scanLeDevice(false,mLeScanCallback2_scan,getApplicationContext(),0);

        }

        // Passing true also removes the ongoing notification.
        stopForeground(true);

        isServiceRunning = false;
    }

    //This is the callback function for lower Android versions.
    private BluetoothAdapter.LeScanCallback mLeScanCallback_scan = new BluetoothAdapter.LeScanCallback() {

        // Initialized with the instance, so it exists before onStartCommand uses it on older
        // devices; the match test, main-looper stop, delayed hand-off and stopSelf mirror the
        // ScanCallback version.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.v("scan", "SCANNING");

            if(device != null && device.getName() != null) {
                Log.i("INFO ", "RSSI: " + rssi + " DEVICE: " + device.getName() + " " + device.getAddress() + " REG DEVICE: " + reg_address);
                if (device.getName().trim().equals("DreamWeaver ICT") && device.getAddress().equals(reg_address) && !found_device) {
                    found_device = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(false, mLeScanCallback_scan, getApplicationContext());
                        }
                    });

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            //Try connecting
                            if (!BLEService.isServiceRunning) {
                                Intent intent = new Intent(getApplicationContext(), BLEService.class);
                                intent.putExtra("device_ID", reg_address);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    getApplicationContext().startForegroundService(new Intent(getApplicationContext(), BiometricsService.class));
                                    getApplicationContext().startForegroundService(intent);
                                } else {
                                    getApplicationContext().startService(new Intent(getApplicationContext(), BiometricsService.class));
                                    getApplicationContext().startService(intent);
                                }
                            } else {
                                if (BLEService.initialize()) {
                                    BLEService.connect(reg_address);
                                } else {
                                    Log.i("INFO ", "Not connected to the device");
                                }
                            }
                        }
                    }, 1000);
                    Log.i("INFO ", " STOP SELF 1");
                    stopSelf();

                }
            }

        }

    };

    /**
     * Legacy overload: enabling posts reconnect after SCAN_PERIOD, resets the match flag and
     * starts the adapter scan; disabling stops the scan for the given callback.
     */
    public void scanLeDevice(final boolean enable, final BluetoothAdapter.LeScanCallback mCallback, final Context mContext) {

        if (enable) {
            // Restarts the scan after a pre-defined scan period.
            mHandler.postDelayed(reconnect, SCAN_PERIOD);

            mScanning = true;

            // Reset so a new scan window can match again after an earlier match.
            found_device = false;

            if (HomeActivity.mBluetoothAdapter == null) {
                final BluetoothManager bluetoothManager = (BluetoothManager)
                        getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                HomeActivity.mBluetoothAdapter = bluetoothManager.getAdapter();
            }
            HomeActivity.mBluetoothAdapter.startLeScan(mCallback);

        } else {
            if (HomeActivity.mBluetoothAdapter == null) {
                final BluetoothManager bluetoothManager = (BluetoothManager)
                        getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                HomeActivity.mBluetoothAdapter = bluetoothManager.getAdapter();
            }
            mScanning = false;
            HomeActivity.mBluetoothAdapter.stopLeScan(mCallback);
        }
    }

    // Device scan callback.
    private ScanCallback mLeScanCallback2_scan;

    //This is the new BLE scanner for newer Android Smartphones
    public void scanLeDevice(final boolean enable, final ScanCallback mCallback, final Context mContext, int mode) {
        // The adapter is resolved first; if the LE scanner is null, as when Bluetooth is off,
        // nothing starts or stops and no restart is posted, which ends the restart cycle.
        Log.i("INFO ", " CALLBACK " + mCallback + " SCAN MODE " + mode + " ENABLE " + enable);
        if (HomeActivity.mBluetoothAdapter == null) {
            final BluetoothManager bluetoothManager = (BluetoothManager)
                    getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            HomeActivity.mBluetoothAdapter = bluetoothManager.getAdapter();
        }
         BluetoothLeScanner bt_scanner= HomeActivity.mBluetoothAdapter.getBluetoothLeScanner();

        if(bt_scanner!=null) {
            if (enable) {
                // Restarts the scan after a pre-defined scan period.
                mHandler.postDelayed(reconnect2, SCAN_PERIOD);

                mScanning = true;

                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(mode)
                        .build();
                List<ScanFilter> filters = new ArrayList<ScanFilter>();

                // Reset so this scan window can report a new match.
                found_device = false;
                bt_scanner.startScan(mCallback);
            } else {
                mScanning = false;
                // Flushing hands any batched results to the callback before the scan stops.
                bt_scanner.flushPendingScanResults(mCallback);
                bt_scanner.stopScan(mCallback);
            }
        }

    }
}
