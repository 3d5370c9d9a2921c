/*
 * Runs a nine-step registration flow in a pager that is moved only by a Next and a Back button,
 * while watching network and GPS state and reporting problems through one bottom sheet at a time.
 * Connectivity broadcasts and GNSS or GPS status events share the fields bottomSheetDialogFragment
 * and b, and each path dismisses any sheet held there before showing its own. Location needs a
 * fixed order: checkLocationSettings builds mLocationRequest, and only a successful settings check
 * calls fetchLocation, which starts fused updates with that request and sends the last known fix
 * as a local broadcast. Activity and permission results are passed on to the step fragments.
 */
package org.belrovan.android.signin;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.belrovan.android.R;
import org.belrovan.android.intro.MainActivity;
import org.belrovan.android.utils.MyBottomSheetFragment;

/**
 * Hosts the step fragments and keeps the state they share; mPager and result are public, so they
 * can be reached from outside the activity.
 */
public class RegistrationActivity extends FragmentActivity {

    public CustomViewPager mPager;

    /**
     * Must match the cases 0 to 8 in ScreenSlidePagerAdapter.getItem; any position without a case
     * falls back to Signin1Fragment.
     */
    private static final int NUM_PAGES = 9;

    private Button next_button, back_button;

    private PagerAdapter mPagerAdapter;

    /**
     * A new instance is made in each onCreate, so data held here lasts only as long as this
     * activity instance.
     */
    public RegisterResult result;

    private LocationRequest mLocationRequest;
    /**
     * Set only when getLastLocation succeeds with a non-null fix.
     */
    private Location mLastLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Exactly one of these two is assigned in addGPSListener, chosen by API level (N and up uses
     * GnssStatus), and onDestroy uses the same check to remove the matching one.
     */
    private GnssStatus.Callback GNSSCallback;
    private GpsStatus.Listener GPSCallback;
    private LocationManager locationManager;
    /**
     * Arguments for the current sheet; the delayed runnable in conn_receiver reuses whichever
     * Bundle is stored here when it runs.
     */
    private Bundle b;
    /**
     * Holds at most one sheet; every path that shows a sheet first dismisses and clears the one
     * stored here.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    public ConnectivityManager connectivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        next_button = findViewById(R.id.next_signin_btn);
        next_button.setTypeface(Typeface.createFromAsset(getAssets(), "font/Bariol.ttf"));
        next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ViewPager clamps the index, so on the last step (8) pressing Next leaves the
                // pager on step 8.
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                if (mPager.getCurrentItem() > 0)
                    back_button.setVisibility(View.VISIBLE);
            }
        });

        back_button = findViewById(R.id.back_signin_btn);

        back_button.setTypeface(Typeface.createFromAsset(getAssets(), "font/Bariol.ttf"));
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking Next again re-enables the button, because a step may have turned off
                // its clickability; the button hides again once step 0 is reached.
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                next_button.setClickable(true);
                if (mPager.getCurrentItem() == 0) {
                    back_button.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        // Steps change only through the setCurrentItem calls in the two button handlers above.
        mPager.setPagingEnabled(false);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        result = new RegisterResult();

        // Removes any earlier registration of this receiver so it is never registered twice; the
        // exception thrown when it is not yet registered is ignored.
        try {
            unregisterReceiver(conn_receiver);
        } catch (Exception e) {
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so onReceive runs right after this call with
        // the current state; for example, starting offline shows the no-internet sheet at once.
        registerReceiver(conn_receiver, filter);

        // Assigned here, before any location call, because fetchLocation, onDestroy and the GNSS
        // stop handler all pass this callback to the fused client; it only logs the latest
        // latitude.
        mLocationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.i("LOCATION RESULT "," "+locationResult.getLastLocation().getLatitude());
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }
        };

        // Used by onResume to test the GPS provider, by addGPSListener to register status
        // callbacks, and by onDestroy to remove them.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    }

    /**
     * Turns connectivity changes into sheets: with no active network it shows a non-cancelable
     * sheet of type 2, and when a network appears it swaps an existing sheet for a type 1
     * "connecting" sheet, then for a cancelable type 0 success sheet once connected.
     */
    private BroadcastReceiver conn_receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // A null active network means no network at all, which sends control to the
                // offline branch below.
                if (activeNetwork != null) {
                    if (activeNetwork.isConnectedOrConnecting()) {
                        try{
                            // The connecting and success sheets replace a sheet that is already
                            // showing; if the app starts online with no sheet, nothing is shown.
                            if (bottomSheetDialogFragment != null) {
                                bottomSheetDialogFragment.dismiss();
                                bottomSheetDialogFragment = null;
                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                b = new Bundle();
                                b.putString("message", getString(R.string.connecting_txt));
                                b.putInt("type", 1);
                                bottomSheetDialogFragment.setArguments(b);
                                bottomSheetDialogFragment.setCancelable(false);
                                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());

                                // When the network is only connecting, the connecting sheet stays
                                // until a later broadcast reports a full connection.
                                if (activeNetwork.isConnected()) {

                                    // After 2000 ms the runnable reads the field again, so it
                                    // dismisses whatever sheet is current then, even one shown by
                                    // another path in the meantime.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            // Showing a fragment after the activity has saved its
                                            // state throws IllegalStateException; that and any
                                            // other error here is swallowed, so the sheet just
                                            // isn't swapped.
                                            try {
                                                bottomSheetDialogFragment.dismiss();
                                                bottomSheetDialogFragment = null;
                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                // Adds to the Bundle created for the connecting
                                                // sheet, so both sheets share one arguments object;
                                                // this one also carries the delay value 4000.
                                                b.putString("message", getString(R.string.connected_succesfully));
                                                b.putInt("type", 0);
                                                b.putLong("delay", 4000);
                                                bottomSheetDialogFragment.setArguments(b);
                                                bottomSheetDialogFragment.setCancelable(true);
                                                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                            } catch (Exception e) {

                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }catch (Exception e){

                        }
                    }
                }else{



                    // Offline branch: any current sheet, including a connecting or GPS sheet, is
                    // replaced by the no-internet sheet, which the user cannot cancel.
                    try {
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }

                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        b = new Bundle();
                        b.putString("message", getString(R.string.no_internet2));
                        b.putInt("type", 2);
                        bottomSheetDialogFragment.setArguments(b);
                        bottomSheetDialogFragment.setCancelable(false);
                        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    }catch (Exception e){

                    }

                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // onBackPressed never calls super, so Back on steps 1 to 8 does nothing at all; users move
        // back only with the Back button.
        if (mPager.getCurrentItem() == 0) {
            // On the first step, Back returns to the main screen.
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        try {
            // Errors are ignored because the receiver may already be unregistered.
            unregisterReceiver(conn_receiver);
        } catch (Exception e) {
        }

        // The client exists only if fetchLocation has run at least once.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        if (locationManager != null) {

            // Uses the same version test as addGPSListener, so it removes the object type that was
            // registered on this device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                locationManager.unregisterGnssStatusCallback(GNSSCallback);
            } else {
                locationManager.removeGpsStatusListener(GPSCallback);

            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes reach only the activity's own handling in super.
        switch (requestCode) {
            // Codes 4 and 5 go to the fragment of the step currently shown by the pager, which is
            // the step that started the request.
            case 4:
                ((Fragment) mPagerAdapter.instantiateItem(mPager, mPager.getCurrentItem())).onActivityResult(requestCode, resultCode, data);
                break;

            case 5:
                ((Fragment) mPagerAdapter.instantiateItem(mPager, mPager.getCurrentItem())).onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The steps ask through this activity (Signin13Fragment: WRITE_CONTACTS), so the answer is handed on to them.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Every fragment the manager holds receives the result, including the bottom sheet and
            // any step kept by the pager adapter, so each must check requestCode itself.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Registers a GNSS or GPS status callback, checks location settings once right away, and asks
     * the GPS provider for updates every 25000 ms with no minimum distance.
     */
    private void addGPSListener() {


        // Returns unless both fine and coarse location are granted; fetchLocation, by contrast,
        // goes on when either one is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;

        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GNSSCallback = new GnssStatus.Callback() {

                @Override
                public void onStarted() {
                    Log.i("INFO ", "ACCESO GPS");
                    // Each time GNSS starts, settings are checked again, which on success restarts
                    // fused updates through fetchLocation, and any sheet is cleared.
                    checkLocationSettings(25000, 25000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    try{
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                    }catch (Exception e){

                    }


                    super.onStarted();
                }

                @Override
                public void onStopped() {
                    // When GNSS stops, fused updates end and a cancelable gps_required sheet of
                    // type 2 replaces any current sheet.
                    Log.i("INFO ", "SPENTO GPS");
                    if (mFusedLocationClient != null) {
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    }

                    try {
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        b = new Bundle();
                        b.putString("message", getString(R.string.gps_required));
                        b.putInt("type", 2);
                        bottomSheetDialogFragment.setArguments(b);
                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());


                    } catch (Exception e) {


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

            // Runs the settings check now rather than waiting for an onStarted event.
            checkLocationSettings(25000, 25000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // Removing the callback before adding it keeps it from being registered twice when
            // this method runs again.
            try {
                locationManager.unregisterGnssStatusCallback(GNSSCallback);
            } catch (Exception e) {

            }

            locationManager.registerGnssStatusCallback(GNSSCallback);

        } else {


            GPSCallback = new GpsStatus.Listener() {

                @Override
                public void onGpsStatusChanged(int event) {
                    // The older listener stops fused updates on GPS_EVENT_STOPPED but, unlike the
                    // GNSS path, shows no sheet and leaves any current sheet in place.
                    if (event == GpsStatus.GPS_EVENT_STOPPED) {

                        Log.i("INFO ", " SPENTO GPS");

                        if (mFusedLocationClient != null)
                            mFusedLocationClient.removeLocationUpdates(mLocationCallback);

                    } else if (event == GpsStatus.GPS_EVENT_STARTED) {

                        Log.i("INFO ", " ACCESO GPS");

                        checkLocationSettings(25000, 25000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                    }
                }
            };

            checkLocationSettings(25000, 25000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            try {
                locationManager.removeGpsStatusListener(GPSCallback);

            } catch (Exception e) {
                Log.w("warning", e);
            }
            locationManager.addGpsStatusListener(GPSCallback);
        }

        // The listener body is empty; the request only asks the GPS provider to produce fixes
        // every 25000 ms.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 25000, 0, new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(Location location) {
            }

        });

    }

    /**
     * Replaces mLocationRequest with the given settings, asks the settings client whether the
     * device meets them, calls fetchLocation on success, and on failure sends the ApiException
     * status code as an int extra in a local broadcast.
     */
    private void checkLocationSettings(long update_intval, long fastup_intval, int priority) {
        createLocationRequest(update_intval, fastup_intval, priority);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied. The client can initialize
                // location requests here.

                fetchLocation();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                // Receivers of this local broadcast read the status code from the extra to decide
                // how to warn.
                Intent warning_intent = new Intent("com.example.bluetooth.le.ACTION_GPS_WARNING")
                        .putExtra("com.example.bluetooth.le.EXTRA_GPS_WARNING_TYPE", ((ApiException) e).getStatusCode());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(warning_intent);
            }
        });
    }

    /**
     * Needs checkLocationSettings to have set mLocationRequest first, since the updates request
     * below uses it.
     */
    public void fetchLocation() {

        // Returns only when neither location permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;

        }

        // A new client is fetched on each call and stored, so onDestroy and the GNSS stop handler
        // remove updates from the latest client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (mFusedLocationClient != null) {
            // A null looper makes the updates use the calling thread's looper; here the main
            // thread, where Task success listeners run by default.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);

            // Each call sends at most one broadcast carrying the last known fix; a null fix sends
            // nothing and leaves mLastLocation unchanged.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                final Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_LOCATION",location);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                mLastLocation = location;
                            }
                        }
                    });

            // A separate last-location task whose failures are ignored.
            mFusedLocationClient.getLastLocation()
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });

            // Failures of the availability query are ignored as well.
            mFusedLocationClient.getLocationAvailability()
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });
        }
    }

    /**
     * Assigned in onCreate, before any method that passes it to the fused client can run.
     */
    private LocationCallback mLocationCallback;

    /**
     * With the values used here (25000, 25000, balanced power) the request asks for a fix about
     * every 25 s and accepts none faster than every 25 s.
     */
    protected void createLocationRequest(long update_intval, long fastup_intval, int priority) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(update_intval);
        mLocationRequest.setFastestInterval(fastup_intval);

        mLocationRequest.setPriority(priority);

    }

    @Override
    protected void onResume() {

        if (locationManager != null) {
            // Checked on every resume, so turning GPS off in settings and returning shows the
            // gps_required sheet again.
            boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            try {
                if (!enabled) {
                    if (bottomSheetDialogFragment != null) {
                        bottomSheetDialogFragment.dismiss();
                        bottomSheetDialogFragment = null;
                    }
                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                    b = new Bundle();
                    b.putString("message", getString(R.string.gps_required));
                    b.putInt("type", 2);
                    bottomSheetDialogFragment.setArguments(b);
                    bottomSheetDialogFragment.setCancelable(true);
                    bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());

                } else {
                    // With GPS on, any current sheet is dismissed, whatever its kind, even a
                    // no-internet sheet.
                    if (bottomSheetDialogFragment != null) {
                        bottomSheetDialogFragment.dismiss();
                        bottomSheetDialogFragment = null;
                    }
                }
            } catch (Exception e) {

            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {

        // No location or receiver work is paused here; cleanup happens only in onDestroy.
        super.onPause();
    }


    /**
     * A pager adapter that supplies the registration steps in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * FragmentStatePagerAdapter keeps saved state for fragments outside the current window and
         * builds them again through getItem.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Position gives step order: Signin1 to Signin4, then Signin4bis, Signin7, Signin8,
            // Signin9 and Signin13 at position 8.
            switch (position) {
                case 0:

                    return new Signin1Fragment();

                case 1:

                    return new Signin2Fragment();
                case 2:

                    return new Signin3Fragment();
                case 3:

                    return new Signin4Fragment();
                case 4:

                    return new Signin4bisFragment();
                case 5:

                    return new Signin7Fragment();
                case 6:

                    return new Signin8Fragment();
                case 7:

                    return new Signin9Fragment();
                case 8:

                    return new Signin13Fragment();

            }
            // Reached only for positions outside 0 to 8, which getCount of 9 does not produce.
            return new Signin1Fragment();
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
