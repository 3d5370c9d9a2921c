/*
 * Runs a two-phase Bluetooth LE pairing screen. First it scans until a device with the expected
 * name prefix appears, keeps collecting for one more second and picks the strongest signal. Then
 * it scans again only for that address and turns its signal strength into a progress gauge until
 * the user holds the device close for three seconds. On API 21 and later the ScanCallback pair and
 * the BluetoothLeScanner overload of scanLeDevice are used; below that the LeScanCallback pair and
 * the adapter overload are used. Both phases share the started flag, the static timer and timer2,
 * scan_enable and mDevice. On success the address is stored in preferences and sent home with
 * association 1; timeouts and a lost signal send association -1 with a message.
 */
package org.belrovan.android.ble;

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
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextSwitcher;

import com.github.glomadrian.dashedcircularprogress.DashedCircularProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belrovan.android.R;
import org.belrovan.android.home.HomeActivity;

/**
 * The association state is kept in instance fields, but the two countdown timers are static, so
 * their references outlive a single instance until an exit path cancels and clears them.
 */
@SuppressWarnings("ALL")
public class BLEAssociationActivity extends AppCompatActivity {

    /**
     * This flag has two uses. During discovery it marks that the one-second collection window is
     * running, and it is reset to false when that window ends. The association phase therefore
     * starts with it false and reuses it to mark that the three-second hold at 100 percent is in
     * progress.
     */
    private boolean started = false;
    /**
     * Three-second hold timer, started when the gauge first reaches 100; if it finishes,
     * association succeeds. It is set back to null in its own onFinish and whenever the value
     * drops below 100 during the hold.
     */
    private static CountDownTimer timer;
    /**
     * Watchdog that ends the screen with a lost-connectivity result. It runs five seconds when
     * armed on a sighting of the chosen device, and six seconds when armed after the value falls
     * back from 100.
     */
    private static CountDownTimer timer2;
    /**
     * The strongest-signal device chosen when the discovery window closes. The association
     * callbacks compare addresses against it, and its address is what gets saved on success.
     */
    private BluetoothDevice mDevice;

    /**
     * Stays true while the flow is live. Back press, lost-signal and success paths set it false,
     * which turns any pending two-minute timeout into a no-op and makes the end of discovery stop
     * the association scan instead of starting it.
     */
    private boolean scan_enable = true;
    /**
     * Set inside the gauge listener on its first callback, so the listener is set again on each
     * matching result until the gauge reports a value change.
     */
    private boolean progress_registered = false;

    /**
     * Holds the two-minute scan timeouts, so that onDestroy can drop all of them with one call.
     */
    private Handler mHandler;
    /**
     * Obtained lazily from the shared adapter on the associate click or at a scan start; the stop
     * branch of scanLeDevice skips the scanner calls while this is still null.
     */
    private BluetoothLeScanner mScanner;
    /**
     * Rebuilt on each scan start: an empty filter list, so every advertiser is reported and the
     * name or address matching happens in the callbacks, together with low-latency scan settings.
     */
    private List<ScanFilter> filters;
    private ScanSettings settings;

    /**
     * Lollipop discovery results, one per address. They are sorted by signal strength when the
     * window closes and are not cleared anywhere, so index 0 is the strongest device collected so
     * far.
     */
    private List<ScanResult> results;
    /**
     * Pre-Lollipop counterpart of results, holding BLEResult pairs of a device and the RSSI from
     * its first sighting.
     */
    private List<BLEResult> results_old;
    /**
     * Addresses already stored in either result list, used to keep one entry per device; later
     * sightings of a known address do not update its stored RSSI.
     */
    private List<String> results_address;

    /**
     * The most recent ScanCallback timeout runnable; the stop branch of scanLeDevice removes only
     * this instance from mHandler.
     */
    private Runnable scan_procedure;
    /**
     * True between a scan start and the next stop; onBackPressed reads it to decide whether a stop
     * has to be posted.
     */
    private boolean mScanning;
    private static final long SCAN_PERIOD = 120000;	// 2 minutes


    /**
     * The associate button starts the flow and hides itself. progress and textSwitcher belong to
     * the association fragment and are looked up only after it is attached, so they stay null
     * until associate is pressed.
     */
    private Button associate;
    private DashedCircularProgress progress;
    private TextSwitcher textSwitcher;
    private FragmentManager fragmentManager;
    private Button skip;
    /**
     * Read from the launching intent extra "skip", default 0. A value of 0 shows the skip button;
     * any other value hides it. The value is also passed on to the tutorial fragment.
     */
    private int skip_enable;



    /**
     * Sets up the tutorial fragment and buttons, builds the Lollipop scan callbacks and creates
     * mHandler; no scan starts until the associate button is pressed.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_association);

        skip_enable = getIntent().getIntExtra("skip",0);
        associate = (Button)findViewById(R.id.associate_btn);
        skip = (Button) findViewById(R.id.skip_btn);

        // The tutorial fragment receives the same skip value through its arguments bundle, so it
        // can adapt to whether skipping is offered.
        Fragment fragment = new TutorialBLEAssociationFragment();
        Bundle args = new Bundle();
        args.putInt("skip",skip_enable);
        fragment.setArguments(args);
        fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.content_frame, fragment).commit();


        // Skipping leaves for HomeActivity without scanning. The button is hidden as soon as
        // associate is pressed, so no scan or timer is running when it can be clicked.
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });

        if(skip_enable == 0) {
            skip.setVisibility(View.VISIBLE);
        }
        else{
            skip.setVisibility(View.INVISIBLE);
        }

        // Swaps in the association fragment and starts the discovery phase, first asking the user
        // to enable Bluetooth when it is off.
        associate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip is hidden once scanning begins, so the only ways out are back, the timeouts
                // or a result.
                skip.setVisibility(View.INVISIBLE);
                BLEAssociationFragment fragment = new BLEAssociationFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                // Forcing the commit now makes findFragmentById return the new fragment with its
                // view, which the two lookups below need right away.
                fragmentManager.executePendingTransactions();
                // The gauge and the text switcher are read from the association fragment's view;
                // the callbacks later update these two references directly.
                progress = (DashedCircularProgress) ((BLEAssociationFragment)fragmentManager.findFragmentById(R.id.content_frame)).getView().findViewById(R.id.simple);
                textSwitcher = (TextSwitcher) ((BLEAssociationFragment)fragmentManager.findFragmentById(R.id.content_frame)).getView().findViewById(R.id.explaination_txt);
                associate.setVisibility(View.INVISIBLE);
                textSwitcher.setText(getString(R.string.scanning_txt));

                // The adapter lives in a static field of HomeActivity and is filled here only when
                // nothing has set it earlier.
                if(HomeActivity.mBluetoothAdapter == null){
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    HomeActivity.mBluetoothAdapter = bluetoothManager.getAdapter();
                }

                // The LE scanner API exists only from API 21; older devices use the adapter's own
                // startLeScan in the second scanLeDevice overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mScanner == null) {
                    mScanner = HomeActivity.mBluetoothAdapter.getBluetoothLeScanner();
                }


                // With Bluetooth off, the system enable dialog is shown with request code 101, and
                // scanning continues from onActivityResult once the user answers.
                if (!HomeActivity.mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 101);
                }
                else{
                    // The start is posted to the main looper instead of being called directly,
                    // which keeps it in queue order with the stops that other paths post the same
                    // way.
                    Handler handler = new Handler(getMainLooper());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                scanLeDevice(true, mLeScanCallback2_scan);
                            }
                        });

                    }
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                scanLeDevice(true, mLeScanCallback_scan);
                            }
                        });

                    }
                }
            }
        });

        // The lists are created after the click listener is set but before any click can run it,
        // so they exist when the first result arrives.
        results_address = new ArrayList<>();
        results = new ArrayList<>();
        results_old = new ArrayList<>();


        // Device scan callback for association.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Discovery callback: keeps one result per address for devices with the expected name
            // prefix. The first such result opens a one-second window, after which the strongest
            // device is chosen and the association scan takes over.
            mLeScanCallback2_scan = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Unnamed advertisers are skipped, because the name prefix is the only
                        // test for a candidate device.
                        if (result.getDevice() != null && result.getDevice().getName() != null) {
                            Log.i("RSSI ", "" + result.getRssi());
                            Log.i("DEVICE ", " " + result.getDevice().getName() + " " + result.getDevice().getAddress());

                            if (result.getDevice().getName().startsWith("DreamWeaver")) {
                                if (!results_address.contains(result.getDevice().getAddress())) {
                                    results_address.add(result.getDevice().getAddress());
                                    results.add(result);
                                }

                                // Only the first matching result opens the window. Results that
                                // arrive during the next second are still collected, and started
                                // is reset when the window ends.
                                if (!started) {
                                    started = true;
                                    // A 1000 ms countdown with a 1000 ms tick serves as a one-shot
                                    // one-second delay; onTick does nothing.
                                    CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {

                                        }

                                        @Override
                                        public void onFinish() {
                                            started = false;

                                            Handler handler = new Handler(getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The discovery scan is stopped through a
                                                    // main-looper post. That post is queued ahead of the
                                                    // association start below, so the discovery timeout
                                                    // is removed before the association scan posts its
                                                    // own.
                                                    scanLeDevice(false, mLeScanCallback2_scan);
                                                }
                                            });

                                            // Sorts by descending RSSI. For -60 and -75, compare
                                            // returns -75 - -60 = -15, so the -60 result moves to
                                            // index 0.
                                            Collections.sort(results, new Comparator<ScanResult>() {
                                                @Override
                                                public int compare(ScanResult o1, ScanResult o2) {
                                                    return o2.getRssi() - o1.getRssi();
                                                }
                                            });

                                            for (ScanResult res : results) {
                                                Log.i("INFO ", " RSSI " + res.getRssi() + " DEVICE ADRESS " + res.getDevice().getAddress() + " INDEX " + results.indexOf(res));

                                            }

                                            // The list cannot be empty here, because the window
                                            // opens only after a matching result was added to it.
                                            mDevice = results.get(0).getDevice(); // reference to first ble object

                                            // If a fragment is still in the frame, the pager moves
                                            // forward one page and the prompt asks for the device
                                            // to be brought close.
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
                                                        ViewPager viewPager = (ViewPager) getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
                                                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                                        textSwitcher.setText(getString(R.string.put_dreamweaver_close));
                                                    }
                                                }
                                            });

                                            Handler handler2 = new Handler(getMainLooper());
                                            // When back was pressed during the window, scan_enable
                                            // is false, and the association scan is only stopped,
                                            // never started.
                                            if (scan_enable) {
                                                handler2.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scanLeDevice(true, mLeScanCallback2_associate);
                                                    }
                                                });
                                            } else {
                                                handler2.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scanLeDevice(false, mLeScanCallback2_associate);
                                                    }
                                                });

                                            }
                                        }
                                    };
                                    countDownTimer.start();

                                }
                            }
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };

            // Association callback: reacts only to mDevice's address, restarts the lost-signal
            // watchdog and maps RSSI onto the gauge, whose listener decides between hold, retry
            // and success.
            mLeScanCallback2_associate = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (result.getDevice() != null && result.getDevice().getName() != null) {
                            Log.i("RSSI: ", "" + result.getRssi());
                            Log.i("DEVICE: ", result.getDevice().getName() + " " + result.getDevice().getAddress());
                            // Every other device is ignored here, including other devices with the
                            // matching name prefix.
                            if (result.getDevice().getAddress().equals(mDevice.getAddress())) {
                                // On this path the five-second watchdog is rebuilt only when
                                // timer2 already exists, for example after a drop from 100 armed
                                // the six-second one; while timer2 is null, this branch arms none.
                                if (timer2 != null) {
                                    timer2.cancel();
                                    timer2 = null;
                                    timer2 = new CountDownTimer(5000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {

                                        }

                                        @Override
                                        public void onFinish() {
                                            // Five seconds without a sighting: scan_enable is
                                            // cleared so the pending two-minute timeout does
                                            // nothing, the scan stops, and home receives
                                            // association -1 with the lost-connectivity text.
                                            scan_enable = false;
                                            Handler handler = new Handler(getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scanLeDevice(false, mLeScanCallback2_associate);
                                                }
                                            });

                                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                            intent.putExtra("association", -1);
                                            intent.putExtra("association_message", getString(R.string.lost_connectivity));
                                            startActivity(intent);
                                            finish();

                                        }
                                    };
                                    timer2.start();

                                }
                                // RSSI is mapped linearly from -100 dBm to -65 dBm onto 0 to 100.
                                // For example, -65 gives 35/35*100 = 100, -82 gives 18/35*100 ≈
                                // 51.4 and -100 gives 0. Only the upper end is clamped, so
                                // readings below -100 give negative values.
                                float perc = (Float.valueOf(result.getRssi()) + 100) / 35 * 100;
                                Log.i("VALUE ", "" + perc);
                                if (perc >= 100)
                                    perc = 100;

                                // The outcome follows the gauge's own reported value, not perc
                                // directly, and the listener is attached on the first result that
                                // reaches this line.
                                if (!progress_registered) {
                                    progress.setOnValueChangeListener(new DashedCircularProgress.OnValueChangeListener() {
                                        @Override
                                        public void onValueChange(float value) {
                                            progress_registered = true;
                                            // The float is rounded up, so a reported 99.2 counts
                                            // as 100 and reaches the hold branch.
                                            double val = Math.ceil(Double.parseDouble(String.valueOf(value)));

                                            // The colour comes from bands of the rounded value: up
                                            // to 20 red, up to 40 orange, up to 60 yellow, up to
                                            // 80 light green. A value of exactly 80 matches both
                                            // of the last two tests and ends light blue, because
                                            // that check runs later.
                                            if (val <= 20) {
                                                progress.setProgressColor(getResources().getColor(R.color.red));
                                            }
                                            if (val > 20 && val <= 40) {
                                                progress.setProgressColor(getResources().getColor(R.color.orange));
                                            }
                                            if (val > 40 && val <= 60) {
                                                progress.setProgressColor(getResources().getColor(R.color.yellow));
                                            }
                                            if (val > 60 && val <= 80) {
                                                progress.setProgressColor(getResources().getColor(R.color.light_green));
                                            }
                                            if (val >= 80) {
                                                progress.setProgressColor(getResources().getColor(R.color.light_blue));
                                            }

                                            // At 100 the watchdog is cancelled, so a steady hold
                                            // cannot time out, and the final colour replaces light
                                            // blue.
                                            if (val == 100) {
                                                if (timer2 != null) {
                                                    timer2.cancel();
                                                    timer2 = null;
                                                }
                                                progress.setProgressColor(getResources().getColor(R.color.blue_final));

                                                // The first value of 100 moves the pager forward,
                                                // sets started and starts the three-second hold;
                                                // further values of 100 change nothing while the
                                                // hold runs.
                                                if (!started) {
                                                    new Handler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
                                                                ViewPager viewPager = (ViewPager) getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
                                                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                                                textSwitcher.setText(getString(R.string.keep_dreamweaver_close));
                                                            }
                                                        }
                                                    });
                                                    started = true;
                                                    // The guard prevents a second hold timer from
                                                    // starting, since timer is static and is nulled only
                                                    // when it finishes or the hold is broken.
                                                    if (timer == null) {
                                                        timer = new CountDownTimer(3000, 1000) {
                                                            @Override
                                                            public void onTick(long millisUntilFinished) {

                                                            }

                                                            @Override
                                                            public void onFinish() {
                                                                // The hold lasted three seconds without a drop, so
                                                                // the scan stops, the gauge resets and the completed
                                                                // page is shown; the result is sent two seconds
                                                                // later.
                                                                timer = null;
                                                                if (timer2 != null) {
                                                                    timer2.cancel();
                                                                    timer2 = null;
                                                                }

                                                                Handler handler = new Handler(Looper.getMainLooper());
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        scanLeDevice(false, mLeScanCallback2_associate);
                                                                    }
                                                                });

                                                                Log.i("SCAN ", "" + mScanning);

                                                                progress.reset();
                                                                Log.i("ASSOCIATED: ", "" + mDevice.getName() + " " + mDevice.getAddress());

                                                                new Handler().post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
                                                                            ViewPager viewPager = (ViewPager) getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
                                                                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                                                            textSwitcher.setText(getString(R.string.association_completed));
                                                                            // After a 2000 ms pause on the completed page, the
                                                                            // address is stored under device_ID in the private
                                                                            // preferences file. It is then handed to
                                                                            // HomeActivity with association 1 and the start_perc
                                                                            // flag copied from the launching intent.
                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (timer2 != null) {
                                                                                        timer2.cancel();
                                                                                        timer2 = null;
                                                                                    }
                                                                                    // scan_enable is cleared so that the association
                                                                                    // scan's two-minute timeout does nothing if it is
                                                                                    // still queued.
                                                                                    scan_enable = false;
                                                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                                                    handler.post(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            scanLeDevice(false, mLeScanCallback2_associate);
                                                                                        }
                                                                                    });
                                                                                    getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("device_ID", mDevice.getAddress()).apply();
                                                                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                                                                    intent.putExtra("association", 1);
                                                                                    intent.putExtra("start_perc",getIntent().getBooleanExtra("start_perc",false));
                                                                                    intent.putExtra("association_message", getString(R.string.association_ok));
                                                                                    intent.putExtra("device_ID", mDevice.getAddress());
                                                                                    startActivity(intent);
                                                                                    finish();
                                                                                }
                                                                            }, 2000);
                                                                        }
                                                                    }
                                                                });

                                                            }
                                                        };
                                                        timer.start();
                                                    }
                                                }
                                            } else if (started) {
                                                if (timer != null) {
                                                    timer.cancel();
                                                    timer = null;
                                                }
                                                started = false;
                                                if (timer2 != null) {
                                                    timer2.cancel();
                                                    timer2 = null;
                                                }
                                                timer2 = new CountDownTimer(6000, 1000) {
                                                    @Override
                                                    public void onTick(long millisUntilFinished) {

                                                    }

                                                    @Override
                                                    public void onFinish() {
                                                        scan_enable = false;
                                                        Handler handler = new Handler(getMainLooper());
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                scanLeDevice(false, mLeScanCallback2_associate);
                                                            }
                                                        });

                                                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                                        intent.putExtra("association", -1);
                                                        intent.putExtra("association_message", getString(R.string.lost_connectivity));
                                                        startActivity(intent);
                                                        finish();

                                                    }
                                                };
                                                timer2.start();
                                                new Handler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
                                                            ViewPager viewPager = (ViewPager) getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
                                                            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                                                            textSwitcher.setText(getString(R.string.put_dreamweaver_close));
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                                // The value is set last, so the gauge reports through the listener
                                // registered above, including on the very first result.
                                progress.setValue(perc);
                            }
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                // A failed association scan is only logged; the two-minute timeout posted before
                // startScan still ends the screen while scan_enable is true.
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.i("ERRORCODE ", " " + errorCode);
                }
            };

        }


        // onCreate runs on the main thread, so this handler, and its timeouts, use the main
        // looper.
        mHandler = new Handler();


    }


    /**
     * Assigned in onCreate only on API 21 and later; on older devices they stay null, and only the
     * LeScanCallback pair is passed to scanLeDevice.
     */
    private ScanCallback mLeScanCallback2_scan;
    private ScanCallback mLeScanCallback2_associate;

    /**
     * Starts or stops a BluetoothLeScanner scan for the given callback. Starting arms a two-minute
     * timeout in mHandler; while scan_enable is still true, that timeout stops the scan, cancels
     * both timers and returns home with the no-device-found message.
     */
    private void scanLeDevice(final boolean enable, final ScanCallback scallback) {
            if (enable) {

                // Each start overwrites scan_procedure. The discovery-to-association handoff stops
                // one scan before starting the next, so only one of these timeouts is pending at a
                // time.
                scan_procedure = new Runnable() {
                    @Override
                    public void run() {

                        if (scan_enable) {
                            mScanning = false;
                            // Batched results still held by the scanner are delivered to the
                            // callback before the scan stops, as in the stop branch below.
                            mScanner.flushPendingScanResults(scallback);
                            mScanner.stopScan(scallback);
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.putExtra("association", -1);
                            intent.putExtra("association_message", getString(R.string.no_device_found));
                            startActivity(intent);
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            if (timer2 != null) {
                                timer2.cancel();
                                timer2 = null;
                            }
                            finish();
                        }
                    }
                };
                // The timeout is armed before startScan, so it also ends the screen when the scan
                // reports a failure instead of results.
                mHandler.postDelayed(scan_procedure, SCAN_PERIOD);

                mScanning = true;

                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                filters = new ArrayList<ScanFilter>();

                // The scanner can still be null here, for example when Bluetooth was off at the
                // click and was enabled through the dialog, so it is requested again now.
                if(mScanner != null){
                    mScanner.startScan(filters, settings, scallback);
                }
                else {
                    mScanner = HomeActivity.mBluetoothAdapter.getBluetoothLeScanner();
                    mScanner.startScan(filters, settings, scallback);
                }

            } else {
                // Stopping removes the pending timeout and flushes pending results into the same
                // callback first. When the scanner was never obtained, only the timeout and
                // mScanning are cleared.
                mHandler.removeCallbacks(scan_procedure);
                mScanning = false;
                if(mScanner != null){
                    mScanner.flushPendingScanResults(scallback);
                    mScanner.stopScan(scallback);

                }
            }


    }



        /**
         * Adapter-based counterpart for devices below API 21, with the same two-minute timeout.
         * Its timeout runnable is not stored, so the stop branch does not remove it. Once
         * scan_enable is false it does nothing, and onDestroy drops it together with all other
         * mHandler messages.
         */
        private void scanLeDevice(final boolean enable, final BluetoothAdapter.LeScanCallback callback) {

        if (enable) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(scan_enable) {
                        mScanning = false;
                        HomeActivity.mBluetoothAdapter.stopLeScan(callback);
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.putExtra("association", -1);
                        intent.putExtra("association_message", getString(R.string.no_device_found));
                        startActivity(intent);
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        if (timer2 != null) {
                            timer2.cancel();
                            timer2 = null;
                        }
                        finish();
                    }
                }
            }, SCAN_PERIOD);

            // mScanning is set before startLeScan, matching the other overload, so a back press
            // right after this start still posts a stop.
            mScanning = true;
            HomeActivity.mBluetoothAdapter.startLeScan(callback);
        } else {
            mScanning = false;
            HomeActivity.mBluetoothAdapter.stopLeScan(callback);
        }

    }


    // Device scan callback for association.
    private BluetoothAdapter.LeScanCallback mLeScanCallback_scan =
            new BluetoothAdapter.LeScanCallback() {

                // The work moves to the UI thread through runOnUiThread, so the shared lists,
                // flags, timers and views are touched only from the main thread.
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (device != null && device.getName() != null) {
                                Log.i("RSSI: ", "" + rssi);
                                Log.i("DEVICE: ", device.getName() + " " + device.getAddress());

                                if(device.getName().startsWith("DreamWeaver")) {

                                    if (!results_address.contains(device.getAddress())) {
                                        results_address.add(device.getAddress());
                                        // BLEResult keeps the RSSI from this first sighting, and
                                        // the sort below ranks devices by that value.
                                        BLEResult res = new BLEResult(device, rssi);
                                        results_old.add(res);
                                    }

                                    if(!started) {
                                        started = true;
                                        // This is the same one-second collection window as in the
                                        // Lollipop discovery callback, guarded by the same shared
                                        // started flag.
                                        CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {

                                            }

                                            @Override
                                            public void onFinish() {
                                                started = false;

                                                Handler handler = new Handler(getMainLooper());
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scanLeDevice(false, mLeScanCallback_scan);
                                                    }
                                                });


                                                // Strongest first: for -50 and -90, compare gives
                                                // -90 - -50 = -40, which places the -50 device at
                                                // index 0.
                                                Collections.sort(results_old, new Comparator<BLEResult>() {
                                                    @Override
                                                    public int compare(BLEResult o1, BLEResult o2) {
                                                        return o2.getRssi() - o1.getRssi();
                                                    }
                                                });

                                                for (BLEResult res : results_old) {
                                                    Log.i("INFO ", " RSSI " + res.getRssi() + " DEVADRESS " + res.getDevice().getAddress() + " INDEX " + results_old.indexOf(res));
                                                }

                                                // The list is non-empty here, because the window
                                                // opens only after a device was added to it.
                                                mDevice = results_old.get(0).getDevice(); // reference to first ble object


                                                new Handler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
                                                            ViewPager viewPager = (ViewPager) getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
                                                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                                            textSwitcher.setText(getString(R.string.put_dreamweaver_close));
                                                        }
                                                    }
                                                });

                                                Handler handler2 = new Handler(getMainLooper());
                                                // scan_enable chooses between starting and stopping
                                                // the association scan, as in the Lollipop branch,
                                                // so a back press during the window stops the flow.
                                                if (scan_enable) {
                                                    handler2.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            scanLeDevice(true, mLeScanCallback_associate);
                                                        }
                                                    });
                                                } else {
                                                    handler2.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            scanLeDevice(false, mLeScanCallback_associate);
                                                        }
                                                    });

                                                }
                                            }
                                        };
                                        countDownTimer.start();
                                    }
                                }
                            }
                        }
                    });
                }
            };


    // Device scan callback for proper association.
    private BluetoothAdapter.LeScanCallback mLeScanCallback_associate =
            new BluetoothAdapter.LeScanCallback() {

                // Unlike the Lollipop association callback, every sighting of mDevice here cancels
                // and recreates the five-second watchdog, so it runs from the first sighting on.
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (device != null && device.getName() != null) {
                                Log.i("RSSI: ", " " + rssi);
                                Log.i("DEVICE: ", " " + device.getName() + " " + device.getAddress());
                                // mDevice is set at the end of discovery, before this callback is
                                // started, so the address comparison has a device to check
                                // against.
                                if(device.getAddress().equals(mDevice.getAddress())) {

                                    if(timer2 != null){
                                        timer2.cancel();
                                        timer2 = null;
                                    }

                                    timer2 = new CountDownTimer(5000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {

                                        }

                                        @Override
                                        public void onFinish() {
                                            scan_enable = false;
                                            Handler handler = new Handler(getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scanLeDevice(false, mLeScanCallback_associate);
                                                }
                                            });

                                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                            intent.putExtra("association", -1);
                                            intent.putExtra("association_message", getString(R.string.lost_connectivity));
                                            startActivity(intent);
                                            finish();
                                        }
                                    };
                                    timer2.start();

                                    // Same mapping as the Lollipop path: -70 dBm gives 30/35*100 ≈
                                    // 85.7, which rounds up to 86 and is shown light blue.
                                    float perc = (Float.valueOf(rssi) + 100) / 35 * 100;
                                    Log.i("VALUE ", " " + perc);
                                    if(perc >= 100)
                                        perc = 100;

                                    // The listener is attached on the first sighting, and the
                                    // outcome follows the gauge's reported value rather than perc.
                                    if(!progress_registered) {
                                        progress.setOnValueChangeListener(new DashedCircularProgress.OnValueChangeListener() {
                                            @Override
                                            public void onValueChange(float value) {
                                                progress_registered = true;
                                                double val = Math.ceil(Double.parseDouble(String.valueOf(value)));

                                                if (val <= 20) {
                                                    progress.setProgressColor(getResources().getColor(R.color.red));
                                                }
                                                if (val > 20 && val <= 40) {
                                                    progress.setProgressColor(getResources().getColor(R.color.orange));
                                                }
                                                if (val > 40 && val <= 60) {
                                                    progress.setProgressColor(getResources().getColor(R.color.yellow));
                                                }
                                                if (val > 60 && val <= 80) {
                                                    progress.setProgressColor(getResources().getColor(R.color.light_green));
                                                }
                                                if (val >= 80) {
                                                    progress.setProgressColor(getResources().getColor(R.color.light_blue));
                                                }

                                                // At 100 the watchdog is cancelled; the next
                                                // sighting above rearms it, so a steady hold keeps
                                                // replacing it while the three-second timer runs.
                                                if(val == 100){
                                                    if(timer2 != null){
                                                        timer2.cancel();
                                                        timer2 = null;
                                                    }
                                                    progress.setProgressColor(getResources().getColor(R.color.blue_final));
                                                    if (!started) {
                                                        new Handler().post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
                                                                    ViewPager viewPager = (ViewPager) getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
                                                                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                                                    textSwitcher.setText(getString(R.string.keep_dreamweaver_close));
                                                                }
                                                            }
                                                        });
                                                        started = true;
                                                        if (timer == null) {
                                                            // Three-second hold; a drop below 100 before it ends
                                                            // cancels it through the else branch below.
                                                            timer = new CountDownTimer(3000, 1000) {
                                                                @Override
                                                                public void onTick(long millisUntilFinished) {

                                                                }

                                                                @Override
                                                                public void onFinish() {
                                                                    timer = null;
                                                                    if (timer2 != null) {
                                                                        timer2.cancel();
                                                                        timer2 = null;
                                                                    }

                                                                    Handler handler = new Handler(getMainLooper());
                                                                    handler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            scanLeDevice(false, mLeScanCallback_associate);
                                                                        }
                                                                    });


                                                                    Log.i("SCAN ", " " + mScanning);

                                                                    progress.reset();
                                                                    Log.i("ASSOCIATED: ", " " + mDevice.getName() + " " + mDevice.getAddress());

                                                                    new Handler().post(new Runnable() {
                                                                        @Override
                                                                        public void run() {

                                                                            if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
                                                                                ViewPager viewPager = (ViewPager) getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
                                                                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                                                                textSwitcher.setText(getString(R.string.association_completed));

                                                                                // After two seconds on the completed page, the
                                                                                // address is saved and HomeActivity is started; here
                                                                                // the intent is built with the activity itself as
                                                                                // the context.
                                                                                new Handler().postDelayed(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (timer2 != null) {
                                                                                            timer2.cancel();
                                                                                            timer2 = null;
                                                                                        }
                                                                                        scan_enable = false;
                                                                                        Handler handler = new Handler(getMainLooper());
                                                                                        handler.post(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                scanLeDevice(false, mLeScanCallback_associate);
                                                                                            }
                                                                                        });

                                                                                        getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("device_ID", mDevice.getAddress()).apply();
                                                                                        Intent intent = new Intent(BLEAssociationActivity.this, HomeActivity.class);
                                                                                        intent.putExtra("association", 1);
                                                                                        intent.putExtra("start_perc",getIntent().getBooleanExtra("start_perc",false));
                                                                                        intent.putExtra("association_message", getString(R.string.association_ok));
                                                                                        intent.putExtra("device_ID", mDevice.getAddress());
                                                                                        startActivity(intent);
                                                                                        finish();
                                                                                    }
                                                                                }, 2000);


                                                                            }
                                                                        }
                                                                    });

                                                                }
                                                            };
                                                            timer.start();
                                                        }
                                                    }

                                                }
                                                else if(started){
                                                    if(timer != null) {
                                                        timer.cancel();
                                                        timer = null;
                                                    }
                                                    started = false;
                                                    if(timer2 != null){
                                                        timer2.cancel();
                                                        timer2 = null;
                                                    }
                                                    timer2 = new CountDownTimer(6000, 1000) {
                                                        @Override
                                                        public void onTick(long millisUntilFinished) {

                                                        }

                                                        @Override
                                                        public void onFinish() {
                                                            scan_enable = false;
                                                            Handler handler = new Handler(getMainLooper());
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    scanLeDevice(false, mLeScanCallback_associate);
                                                                }
                                                            });

                                                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                                            intent.putExtra("association", -1);
                                                            intent.putExtra("association_message", getString(R.string.lost_connectivity));
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    };
                                                    timer2.start();
                                                    new Handler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
                                                                ViewPager viewPager = (ViewPager) getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
                                                                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                                                                textSwitcher.setText(getString(R.string.put_dreamweaver_close));
                                                            }
                                                        }
                                                    });

                                                }
                                            }
                                        });
                                    }
                                    progress.setValue(perc);
                                }
                            }
                        }
                    });
                }
            };


    /**
     * Back leaves the flow from any point. scan_enable goes false first so the pending timeouts
     * become no-ops, then any running scan is stopped on both callbacks of the current API level,
     * both timers are cancelled and HomeActivity is started.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        scan_enable = false;
        Log.i("INFO ","SCAN BLOCKED");
        Handler handler = new Handler(getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both callbacks are stopped because either phase may be the one scanning; no stop is
            // posted when no scan is marked active.
            if(mScanning)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(false, mLeScanCallback2_scan);
                        scanLeDevice(false, mLeScanCallback2_associate);
                    }
                });
        }
        else{
            if(mScanning)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(false, mLeScanCallback_scan);
                        scanLeDevice(false, mLeScanCallback_associate);
                    }
                });
        }
        // The timers are cancelled and their references cleared, like the other exit paths.
        if(timer != null)
            timer.cancel();
        timer = null;
        if(timer2 != null)
            timer2.cancel();
        timer2 = null;
        // The home screen is started without association extras, which sets this exit apart from
        // the success and failure results.
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
        finish();

    }


    /**
     * Only the Bluetooth enable request sent by the associate click is handled; other request
     * codes fall through to the superclass alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 101) {
            // The user refused, so the screen returns home without scanning.
            if (resultCode == RESULT_CANCELED) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Bluetooth is now on, so discovery starts just as it would have on the click,
                // through a main-looper post.
                Handler handler = new Handler(getMainLooper());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(true, mLeScanCallback2_scan);
                        }
                    });
                }
                else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(true, mLeScanCallback_scan);
                        }
                    });
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stop is posted twice through the main looper, so it runs after onDestroy returns.
        // The static timers and the pending scan timeouts are cancelled here so they cannot fire
        // for a finished activity.
        mHandler.removeCallbacksAndMessages(null);
        // Both phase callbacks for the current API level are stopped, since either one may be
        // scanning at destruction.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler(getMainLooper());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(false, mLeScanCallback2_scan);
                            scanLeDevice(false, mLeScanCallback2_associate);
                        }
                    });
                }
                else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(false, mLeScanCallback_scan);
                            scanLeDevice(false, mLeScanCallback_associate);
                        }
                    });
                }
            }
        });
        if(timer != null)
            timer.cancel();
        timer = null;
        if(timer2 != null)
            timer2.cancel();
        timer2 = null;
    }
}
