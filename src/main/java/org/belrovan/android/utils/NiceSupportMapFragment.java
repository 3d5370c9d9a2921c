/*
 * MapView is created in onCreateView, so a getMapAsync call made before then is queued in
 * pendingCallbacks and replayed once the view exists. Each lifecycle callback is forwarded to the
 * MapView: after super on the way up, and before super on the way down.
 */
package org.belrovan.android.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * A support-library Fragment that hosts a MapView, passing it the fragment's lifecycle, and hands
 * getMapAsync on to it.
 */
public class NiceSupportMapFragment extends Fragment {

    private MapView mapView;

    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getContext());
        mapView.onCreate(savedInstanceState);
        // Replayed only after mapView.onCreate has run. Clearing the list afterwards keeps a view
        // recreated later from registering the same callbacks twice.
        for (OnMapReadyCallback pending : pendingCallbacks) {
            mapView.getMapAsync(pending);
        }
        pendingCallbacks.clear();
        return mapView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Destroyed with the view rather than the fragment, since onCreateView builds a new
        // MapView each time it runs.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView == null) {
            pendingCallbacks.add(callback);
            return;
        }
        mapView.getMapAsync(callback);
    }
}
