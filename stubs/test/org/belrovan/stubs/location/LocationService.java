/*
 * Stand-in for the location half of Google Play services, which the host here (Robolectric) lacks:
 * Robolectric shadows for the calls that the registration's address page and the session's GPS
 * service make. The location settings check passes while a location provider of the device is on,
 * the last location is the last fix of the device's LocationManager (a test gives one with
 * ShadowLocationManager), and location updates hand each GPS fix of the device to the callback.
 * Tests turn it on with @Config(shadows = {LocationService.Settings.class, LocationService.Fused.class}).
 */
package org.belrovan.stubs.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class LocationService {

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Implements(SettingsClient.class)
    public static class Settings {
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            LocationManager manager = locationManager();
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return Tasks.forResult(new LocationSettingsResponse());
            }
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
    }

    @Implements(FusedLocationProviderClient.class)
    public static class Fused {
        /** The GPS fix, else the network fix, or null when the device has none. */
        @Implementation
        protected Task<Location> getLastLocation() {
            Location fix = locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return Tasks.forResult(fix != null ? fix : locationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }

        /** The device's listeners, one for each callback that asked for updates. */
        private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            removeLocationUpdates(callback);
            LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            listeners.put(callback, listener);
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper != null ? looper : Looper.getMainLooper());
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            LocationListener listener = listeners.remove(callback);
            if (listener != null) {
                locationManager().removeUpdates(listener);
            }
            return Tasks.forResult(null);
        }
    }
}
