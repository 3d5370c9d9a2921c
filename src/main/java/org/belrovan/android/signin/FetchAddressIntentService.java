/*
 * Reverse geocodes a location in the background and hands the result back through a
 * ResultReceiver. enqueueWork schedules the job under a fixed job id. onHandleWork reads the
 * Location and the receiver from intent extras and calls the Geocoding web service synchronously.
 * It replies with result code 0 and the first result's address components, or with code 1 and a
 * message when nothing came back. Both replies use the same bundle key: one holds an array, the
 * other a string.
 */
package org.belrovan.android.signin;

import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.errors.ApiException;
import com.google.maps.model.AddressComponent;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;

import java.io.IOException;
import java.util.Locale;

import org.belrovan.android.R;

public class FetchAddressIntentService extends JobIntentService {
    private static int JOB_ID = 3000;
    /**
     * Receiver used to send results back to the caller.
     */
    protected ResultReceiver mReceiver;

    /**
     * Every caller uses JOB_ID, so all requests join the same queue of work for this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, FetchAddressIntentService.class, JOB_ID, intent);
    }

    /**
     * Reverse geocodes the location passed in the intent and sends the
     * address components (or an error message) to the receiver.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Only the onHandleWork() method will run on the worker thread.
        // onBind(), onCreate(), onDestroy() and onStartCommand() all run on the main thread.


        if (intent!=null){

            final String action = intent.getAction();
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());



            // A context is built for each request with the API key from resources, and the finally
            // block shuts it down whether the call succeeds or throws.
            final GeoApiContext context = new GeoApiContext.Builder().apiKey(getString(R.string.google_maps_key)).build();
            // Starts as an empty array, so a failed call falls through to the not-found reply.
            GeocodingResult [] results =  new GeocodingResult[0];
            LatLng latlng = new LatLng(((Location)intent.getParcelableExtra("org.belrovan.android.LOCATION_DATA_EXTRA")).getLatitude(), ((Location)intent.getParcelableExtra("org.belrovan.android.LOCATION_DATA_EXTRA")).getLongitude());
            try {
                // await blocks this worker thread until the web call returns. On an API, network
                // or interrupt error, the trace is printed and results stays empty.
                results = GeocodingApi.reverseGeocode(context,latlng).await();
                } catch (ApiException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    context.shutdown();
                }


            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String s = "";

            // Get the receiver passed to this service through an extra.
            mReceiver = intent.getParcelableExtra("org.belrovan.android.RECEIVER");

            // A null or empty result is handled like a failure: code 1 with a text message.
            if (results == null || results.length == 0) {
                if (s.isEmpty()) {
                    s = "Address not found";

                    Log.e("GPS", "Address not found");
                }
                deliverResultToReceiver(1, s);
            } else {
                Log.i("GPS", "Address found");
                deliverResultToReceiver(0,
                        results[0].addressComponents);
            }
        }
    }

    private void deliverResultToReceiver(int resultCode, AddressComponent[] addressComponents) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("org.belrovan.android.RESULT_DATA_KEY",
                addressComponents);
        mReceiver.send(resultCode, bundle);
    }

    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("org.belrovan.android.RESULT_DATA_KEY",
                message);
        mReceiver.send(resultCode, bundle);
    }


}
