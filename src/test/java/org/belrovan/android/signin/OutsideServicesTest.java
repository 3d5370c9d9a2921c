package org.belrovan.android.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.ResultReceiver;

import com.google.maps.model.AddressComponent;

import java.util.HashMap;
import java.util.Map;

import org.belrovan.stubs.server.ServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The outside services that registration and login call, as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reverseGeocodingGivesTheNearestAddressComponents() {
        final Bundle[] result = new Bundle[1];
        final int[] code = {-1};
        // As Signin7Fragment: a receiver on the main thread, the location, then enqueueWork.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                result[0] = resultData;
            }
        };
        Location location = new Location("gps");
        location.setLatitude(45.4655);
        location.setLongitude(9.1890);
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.putExtra("org.belrovan.android.RECEIVER", receiver);
        intent.putExtra("org.belrovan.android.LOCATION_DATA_EXTRA", location);
        FetchAddressIntentService.enqueueWork(context, intent);
        // Robolectric's job scheduler keeps the job without running it: run its work as the system would.
        Robolectric.buildService(FetchAddressIntentService.class).create().get().onHandleWork(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, code[0]);
        Map<String, String> names = new HashMap<>();
        for (AddressComponent component : (AddressComponent[]) result[0].getSerializable("org.belrovan.android.RESULT_DATA_KEY")) {
            names.put(component.types[0].toString(), component.shortName);
        }
        assertEquals("Piazza del Duomo", names.get("route"));
        assertEquals("Milano", names.get("locality"));
        assertEquals("MI", names.get("administrative_area_level_2"));
        assertEquals("IT", names.get("country"));
        assertEquals("20122", names.get("postal_code"));
    }
}
