/*
 * Stand-in for the location half of Google Play services, which the host here (Robolectric) lacks:
 * Robolectric shadows for the two calls that the registration's address page makes. The location
 * settings check passes while a location provider of the device is on, and the last location is
 * the last fix of the device's LocationManager (a test gives one with ShadowLocationManager).
 * Tests turn it on with @Config(shadows = {LocationService.Settings.class, LocationService.Fused.class}).
 */
package org.belrovan.stubs.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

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
    }
}
