package org.belrovan.android.mapview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.belrovan.android.mapview.pinoverlays.Controller;

public class AccidentFragment extends SupportMapFragment implements
        GoogleMap.OnMarkerClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        OnMapReadyCallback {

    private static final String tag = "belrovan2";
    private static final String pre = "AccidentFragment: ";

    private GoogleMap map;
    private Location firstLoc_ = null;
    private Cache routes_;
    private boolean lookingForWreckId_;
    private int wreckId_;
    private Activity activity;
    private Controller pinGroup_;

    // wrapper for starting the Pick Intent
    public void startUploadProcess(int requestId) {
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setType("image/*");
        startActivityForResult(pick, requestId);
    }

    // initialization of the cache of markers
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(tag,pre + "Reached onCreate");

        // Controller and Cache refer to each other, so the Controller is built first, handed to
        // the Cache, then given that Cache back to close the loop.
        pinGroup_ = new Controller(this);
        routes_ = new Cache(pinGroup_,this);
        pinGroup_.setCache(routes_);
    }

    // init local references and init whether or not we're looking for an id or aren't
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(tag,pre + "Reached onActoivityCreated");

        // onActivityCreated runs before onStart, so the activity reference is set by the time
        // onStart and setWreckId use it.
        activity = this.getActivity();
        // Without the extra, this defaults to false.
        lookingForWreckId_ = activity.getIntent().getBooleanExtra("LookingForWreckId",false);
    }

    //initialization of the map: start up the cache to obtain markers; and initialize the map.
    //the map itself is configured in the onMapReady callback
    @Override
    public void onStart() {
        super.onStart();
        Log.v(tag,pre + "Reached onStart");

        // On a normal launch onStart is followed by onResume, so start runs here and again in
        // onResume.
        startCache();
        // Maps are initialized with the activity before the map is requested asynchronously.
        MapsInitializer.initialize(activity);
        getMapAsync(this);
        if (ActivityCompat.checkSelfPermission(this.getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }

    //stop cache while paused
    @Override
    public void onPause() {
        super.onPause();//always call parent
        Log.v(tag,pre + "Reached onPause");
        stopCache();
    }

    //restart cache when app restored
    @Override
    public void onResume() {
        super.onResume();//always call parent
        Log.v(tag,pre + "Reached onResume");
        startCache();
    }

    //when the application is really destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(tag,pre + "Reached onDestroy");
        // On destroy the cache is first stopped as in onPause, then stopped cold.
        stopCache();
        hardStopCache();
    }

    // get rid of the cache
    public void hardStopCache() {
        routes_.stopCold();
    }

    //under these conditions we want to start the cache to get markers
    public void startCache() {
        routes_.start();
    }

    //stop obtaining markers
    public void stopCache() {
        routes_.stop();
    }

    public boolean isLookingForWreckId() {
        return lookingForWreckId_;
    }

    // when the wreck id has been found, let the starting activity
    // know and finish it immediately
    public void setWreckId(int id) {
        wreckId_ = id;
        activity.setResult(wreckId_);
        activity.finish();
    }

    // wrapper for scanning the marker
    @Override
    public boolean onMarkerClick(Marker m) {
        // Returning true consumes the tap; false lets the map do its default centering and info
        // window.
        return pinGroup_.onWreckTap(m);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
       Log.v(tag,pre + "connection to locationServices failed ");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v(tag, pre + "connection to locationServices connected ");
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            firstLoc_ = location;
            LatLng latLng = new LatLng(firstLoc_.getLatitude(),firstLoc_.getLongitude());
            // The camera moves to the newest location at a fixed zoom level.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 8.0f);
            map.animateCamera(update);
        }
        catch (IllegalStateException e) {

        }
    }

    //register for marker taps; if location permission has been granted,
    //show the user's location and disable rotate gestures
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMarkerClickListener(this);
       // setMyLocationEnabled needs fine or coarse location permission, so without either the map
       // keeps only the marker listener.
       if (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setMyLocationEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
    }
}
