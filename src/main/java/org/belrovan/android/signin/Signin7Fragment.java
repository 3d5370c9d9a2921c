/*
 * A registration page that collects a postal address (street, city, province, region, country code
 * and postal code) and can fill it from the device's location. When the page is shown, it checks
 * the location settings, reads the last known location and passes it to a background geocoding
 * service, whose result receiver fills the fields; a place-search overlay can supply coordinates
 * instead. Each change to the country field reruns checkState, which sets a shared validity flag
 * and calls setNext. setNext swaps the activity's shared Next button between a listener that only
 * reports errors and one that saves the fields into the activity's result object. On the saving
 * path, some results first post the country and a device identifier to a server, whose reply is
 * stored as the PIN before the pager advances.
 */
package org.belrovan.android.signin;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.model.AddressComponent;
import com.hbb20.CountryCodePicker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.belrovan.android.R;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.android.utils.MyVolleySingleton;

public class Signin7Fragment extends Fragment {
    /**
     * Both buttons belong to the hosting activity, not to this page's layout, so listeners set
     * here replace whatever another registration page installed on them.
     */
    private Button back , next;
    /**
     * True only while this page is the one shown. It is set and cleared in setUserVisibleHint and
     * checked by checkState, setNext and resetNext7, so events that arrive while the page is off
     * screen leave the shared buttons alone.
     */
    private boolean visible = false;
    /**
     * Hosting activity, cast once in onCreateView; it owns the pager and the result object that
     * the Next handler fills.
     */
    private RegistrationActivity regActivity;
    private TextInputEditText address1;
    private TextInputEditText city;
    private TextInputEditText province;
    private TextInputEditText region;
    private TextInputEditText state;
    private TextInputEditText cap;
    private TextInputLayout state_lay;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Coordinates handed to the geocoding service; they come from the last known location or,
     * after a place search, from the chosen place.
     */
    protected Location mLastLocation;
    /**
     * Receives the geocoding service's outcome on the main thread through the Handler created in
     * fetchLocation.
     */
    private ResultReceiver mResultReceiver;

    /**
     * Request codes that onActivityResult uses to tell the location-settings dialog apart from the
     * place-search overlay.
     */
    private static final int REQUEST_CHECK_SETTINGS = 4;
    private static final int REQUEST_PLACE_PICKER = 5;
    private boolean address_found;
    private LocationRequest mLocationRequest;

    /**
     * Bounce animation of the wait image, kept so that hiding the page or a later visit can cancel
     * it.
     */
    private ObjectAnimator position_anim;

    private Button google_search;
    /**
     * Only one message sheet is kept at a time; each new message dismisses the previous sheet
     * before showing its own.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;


    /**
     * The wait layout and the form layout are shown in turn: wait while a location or address is
     * being resolved, form otherwise.
     */
    private RelativeLayout wait_lay;
    private RelativeLayout normal_lay;

    private ImageView wait_image;
    private ProgressBar wait_progress;
    /**
     * Validity of the country field as last computed by checkState; it is the only value
     * checkFields returns.
     */
    private boolean state_bool = false;
    /**
     * Country picker: choosing a country writes its name code into the country field, and a
     * geocoded country code selects the matching entry here.
     */
    private CountryCodePicker state_ccp;
    /**
     * Progress indicator in the activity, shown only while the server check of the country is
     * running.
     */
    private ProgressBar check_progress;

    /**
     * Inflates the page, binds its own views and the activity's shared buttons, and attaches
     * listeners. The Next button is set up and the country validated only if the page is already
     * marked visible; otherwise setUserVisibleHint does that work once the page is shown.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup viewRoot = (ViewGroup) inflater.inflate(R.layout.signin_seventh,container,false);

        regActivity = ((RegistrationActivity)getActivity());

        // Looked up in the activity rather than in viewRoot, because these buttons are shared by
        // every registration page.
        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);

        address1 = (TextInputEditText)viewRoot.findViewById(R.id.address1_edit);
        city = (TextInputEditText)viewRoot.findViewById(R.id.city_edit);
        province = (TextInputEditText)viewRoot.findViewById(R.id.province_edit);
        region = (TextInputEditText)viewRoot.findViewById(R.id.region_edit);
        state = (TextInputEditText)viewRoot.findViewById(R.id.state_edit);
        cap = (TextInputEditText)viewRoot.findViewById(R.id.cap_edit);
        state_lay = (TextInputLayout)viewRoot.findViewById(R.id.state_txt_lay);

        google_search = (Button)viewRoot.findViewById(R.id.google_search);
        google_search.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "font/Bariol.ttf"));

        wait_image = (ImageView)viewRoot.findViewById(R.id.wait_image);
        wait_progress = (ProgressBar)viewRoot.findViewById(R.id.wait_progress);
        normal_lay = (RelativeLayout)viewRoot.findViewById(R.id.normal_lay);
        wait_lay = (RelativeLayout)viewRoot.findViewById(R.id.wait_lay);

        state_ccp = (CountryCodePicker) viewRoot.findViewById(R.id.state_picker);

        check_progress = (ProgressBar)getActivity().findViewById(R.id.check_progress);

        // Opens the place search as an overlay, and the chosen place comes back through
        // onActivityResult with REQUEST_PLACE_PICKER. If Play services is missing or needs repair,
        // the click only logs a warning.
        google_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new PlaceAutocomplete.IntentBuilder
                            (PlaceAutocomplete.MODE_OVERLAY)
                            .build(getActivity());
                    startActivityForResult(intent, REQUEST_PLACE_PICKER);
                } catch (GooglePlayServicesRepairableException e) {
                    Log.w("warning",e.getMessage());
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.w("warning",e.getMessage());
                }
            }
        });

        // Every change to the country field (typed, chosen in the picker or set by geocoding)
        // revalidates it and thereby refreshes the Next button.
        state.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkState();
            }
        });

        state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        state_ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Writing the code into the field fires the text watcher above, so picker choices
                // go through the same validation as typing.
                state.setText(state_ccp.getSelectedCountryNameCode());
            }
        });

        // Handles a view recreated while the page is already visible: Next is reset to the
        // error-reporting listener, and checkState may then install the saving listener.
        if(visible) {
            next.setText(getString(R.string.next_txt));
            next.setEnabled(true);
            next.setOnClickListener(null);
            next.setOnClickListener(resetNext7);
            back.setVisibility(View.INVISIBLE);
            checkState();
        }

        return viewRoot;
    }

    /**
     * Depends only on the country flag; the street, city, province, region and postal code fields
     * take no part in enabling Next.
     */
    private boolean checkFields() {
        if(state_bool) return  true; else return false;
    }

    /**
     * Does nothing unless the page is visible. With a valid country it styles Next as active and
     * installs the saving listener. Otherwise it styles Next as inactive and reinstalls
     * resetNext7, first clearing the old listener.
     */
    private void setNext() {
        if(visible) {
            if (checkFields()) {
                next.setBackgroundResource(R.drawable.login_buttonstyle);
                next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Next is disabled while the click is handled, so a second tap cannot send
                        // a second request; both server callbacks enable it again.
                        next.setEnabled(false);
                        // All six field values are copied into the activity's result before
                        // branching, so both the server path and the direct path carry the same
                        // data forward.
                        regActivity.result.setAddress(address1.getText().toString());
                        regActivity.result.setCity(city.getText().toString());
                        regActivity.result.setProvince(province.getText().toString());
                        regActivity.result.setRegion(region.getText().toString());
                        regActivity.result.setState(state.getText().toString());
                        regActivity.result.setCap(cap.getText().toString());
                        // When isStandard is true, the country must pass a server check before the
                        // pager moves on; otherwise the pager simply advances one page.
                        if (regActivity.result.isStandard()) {
                            check_progress.setVisibility(View.VISIBLE);
                            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(getContext().TELEPHONY_SERVICE);
                            String id = "";
                            // Without the phone-state permission the telephony device ID cannot be
                            // read, so the Android ID from secure settings is used. With the
                            // permission, the device ID is preferred and the Android ID is the
                            // fallback when it is null.
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                id = Settings.Secure.getString(getContext().getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
                            } else {
                                if (tm.getDeviceId() != null)
                                    id = tm.getDeviceId();
                                else
                                    id = Settings.Secure.getString(getContext().getContentResolver(),
                                            Settings.Secure.ANDROID_ID);
                            }
                            HashMap<String, String> postParam = new HashMap<String, String>();
                            // The country is sent upper-cased, so a field holding "it" is posted
                            // as "IT".
                            postParam.put("nation", regActivity.result.getState().toUpperCase());
                            postParam.put("deviceid", id);

                            JSONObject jsonObject = new JSONObject(postParam);
                            // Next's label is cleared while the request is in flight, leaving only
                            // the progress indicator visible; both callbacks restore the label.
                            next.setText("");
                            // The map of parameters is sent as a JSON body, and Volley delivers
                            // the listener and error listener below on the main thread.
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example/SerialManager/nationtoenv",
                                    jsonObject,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            check_progress.setVisibility(View.INVISIBLE);
                                            next.setText(next.getContext().getString(R.string.next_txt));
                                            next.setEnabled(true);
                                            // A step left while the check ran has nothing more to show.
                                            if (!isAdded()) {
                                                return;
                                            }
                                            // Status "ok" with a non-empty env stores that value
                                            // lower-cased as the PIN and advances the pager; for
                                            // example, env "ABC" becomes PIN "abc". Status "ok"
                                            // with an empty env shows the nation-not-available
                                            // message, and any other status shows the
                                            // incorrect-fields message.
                                            if (response.optString("status").equals("ok")) {
                                                if (!response.optString("env").equals("")) {
                                                    regActivity.result.setPin(response.optString("env").toLowerCase());
                                                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() + 1);
                                                } else {
                                                    // Any exception raised while building or showing the
                                                    // sheet is caught and ignored, so a message that
                                                    // cannot be shown leaves the page unchanged.
                                                    try {
                                                        if (bottomSheetDialogFragment != null) {
                                                            bottomSheetDialogFragment.dismiss();
                                                            bottomSheetDialogFragment = null;
                                                        }
                                                        bottomSheetDialogFragment = new MyBottomSheetFragment();

                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("message", getString(R.string.nation_not_available));
                                                        // These are the same arguments that every message in
                                                        // this class uses: the text, type 2 and a delay of
                                                        // 4000 ms.
                                                        bundle.putInt("type", 2);
                                                        bundle.putLong("delay", 4000);

                                                        bottomSheetDialogFragment.setArguments(bundle);

                                                        bottomSheetDialogFragment.setCancelable(true);
                                                        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            } else {
                                                try {
                                                    if (bottomSheetDialogFragment != null) {
                                                        bottomSheetDialogFragment.dismiss();
                                                        bottomSheetDialogFragment = null;
                                                    }
                                                    bottomSheetDialogFragment = new MyBottomSheetFragment();

                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("message", getString(R.string.fields_not_correct));
                                                    bundle.putInt("type", 2);
                                                    bundle.putLong("delay", 4000);

                                                    bottomSheetDialogFragment.setArguments(bundle);

                                                    bottomSheetDialogFragment.setCancelable(true);
                                                    bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On a network or server error, only the progress indicator
                                    // and the Next button are restored. No message is shown and
                                    // the pager stays on this page.
                                    Log.i("error ", " " + error);
                                    check_progress.setVisibility(View.INVISIBLE);
                                    next.setText(next.getContext().getString(R.string.next_txt));
                                    next.setEnabled(true);
                                }
                            });

                            // The request goes on the shared Volley queue, built from this
                            // fragment's context.
                            MyVolleySingleton.getInstance(getContext()).addToRequestQueue(request);
                        } else {
                            regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() + 1);
                        }
                    }
                });
            } else {
                next.setBackgroundResource(R.drawable.register_buttonstyle);
                next.setTextColor(Color.WHITE);
                next.setOnClickListener(null);
                next.setOnClickListener(resetNext7);
            }
        }
    }

    /**
     * Called by the pager when this page is shown or hidden. On show it marks the page visible,
     * starts the wait animation, starts the settings check that leads to geocoding, enables the
     * fields, hides place search until a location outcome reveals it, and rebuilds Next. On hide
     * it clears the flag and cancels the animation. The getActivity and isAdded guards skip calls
     * made before attachment, when the views are not yet bound.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity()!=null && isAdded() ) {

            visible = true;

            if(visible) {
                check_progress.setVisibility(View.INVISIBLE);
                startWaitAnimation();
                checkLocationSettings();

                address1.setEnabled(true);
                city.setEnabled(true);
                province.setEnabled(true);
                region.setEnabled(true);
                state.setEnabled(true);
                cap.setEnabled(true);
                google_search.setEnabled(false);
                google_search.setVisibility(View.INVISIBLE);

                checkState();
            }

            // Next is first reset to the error-reporting listener; setNext then replaces it with
            // the saving listener if the country is valid.
            next.setText(getText(R.string.next_txt));
            next.setEnabled(true);
            next.setOnClickListener(null);
            next.setOnClickListener(resetNext7);
            checkState();
            setNext();

        } else {
            visible = false;
            if (position_anim != null) {
                position_anim.cancel();
            }
        }
    }

    /**
     * Next's listener while the country is invalid. When the page is visible, it puts the
     * empty-field error on the country layout and shows the incorrect-fields message; when the
     * country flag is true it does nothing.
     */
    private View.OnClickListener resetNext7 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(visible) {
                if(!state_bool) state_lay.setError(getString(R.string.field_not_empty));

                if(!state_bool) {
                    try {
                        if(bottomSheetDialogFragment!=null) { bottomSheetDialogFragment.dismiss(); bottomSheetDialogFragment = null; }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("message",getString(R.string.fields_not_correct));
                        bundle.putInt("type",2);
                        bundle.putLong("delay",4000);

                        bottomSheetDialogFragment.setArguments(bundle);

                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getChildFragmentManager(),bottomSheetDialogFragment.getTag());
                    } catch(Exception e) {}
                }
            }
        }
    };

    /**
     * Shows the wait layout and asks the fused provider for the last known location, but only when
     * both fine and coarse location permissions are granted; if either is missing, no request is
     * made and the layouts stay as set here.
     */
    public void fetchLocation() {
        wait_lay.setVisibility(View.VISIBLE);
        normal_lay.setVisibility(View.INVISIBLE);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(regActivity);
        // A new receiver is created on each call, bound to a main-thread Handler, so geocoding
        // results can touch this fragment's views directly.
        mResultReceiver = new AddressResultReceiver(new Handler());

        if (mFusedLocationClient != null
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            mLastLocation = location;
                            // With no location available, the form returns with all fields and the
                            // place search enabled, so the address can be typed or searched for.
                            if (mLastLocation == null) {
                                wait_lay.setVisibility(View.VISIBLE);
                                normal_lay.setVisibility(View.INVISIBLE);

                                wait_lay.setVisibility(View.INVISIBLE);
                                normal_lay.setVisibility(View.VISIBLE);

                                address1.setEnabled(true);
                                city.setEnabled(true);
                                province.setEnabled(true);
                                region.setEnabled(true);
                                state.setEnabled(true);
                                cap.setEnabled(true);
                                google_search.setEnabled(true);
                                google_search.setVisibility(View.VISIBLE);
                                return;
                            }

                            // Start service and update UI to reflect new location
                            if (!Geocoder.isPresent()) {
                                // Without a geocoder on the device, a toast explains this and the
                                // form returns with place search, leaving the address to the user.
                                Toast.makeText(regActivity,
                                        getString(R.string.service_not_available),
                                        Toast.LENGTH_LONG).show();
                                wait_lay.setVisibility(View.INVISIBLE);
                                normal_lay.setVisibility(View.VISIBLE);
                                google_search.setEnabled(true);
                                google_search.setVisibility(View.VISIBLE);
                                return;
                            }
                            // The location is known and a geocoder exists, so the lookup continues
                            // in the service and ends in AddressResultReceiver.
                            startIntentServiceGeocoder();
                        }
                    });
            // If the location lookup fails, the wait layout is kept for 3000 ms, and then the form
            // is shown with its fields enabled.
            mFusedLocationClient.getLastLocation().addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i("error ", " " + e.getMessage());
                        wait_lay.setVisibility(View.VISIBLE);
                        normal_lay.setVisibility(View.INVISIBLE);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                wait_lay.setVisibility(View.INVISIBLE);
                                normal_lay.setVisibility(View.VISIBLE);

                                address1.setEnabled(true);
                                city.setEnabled(true);
                                province.setEnabled(true);
                                region.setEnabled(true);
                                state.setEnabled(true);
                                cap.setEnabled(true);
                            }
                        }, 3000);
                    }
                });
            }
        }

    /**
     * Packs the receiver and mLastLocation into an intent and queues it on
     * FetchAddressIntentService. mLastLocation must be set before this is called, and the outcome
     * arrives in AddressResultReceiver.onReceiveResult.
     */
    protected void startIntentServiceGeocoder() {
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
        intent.putExtra("org.belrovan.android.RECEIVER", mResultReceiver);
        intent.putExtra("org.belrovan.android.LOCATION_DATA_EXTRA", mLastLocation);
        FetchAddressIntentService.enqueueWork(getContext(),intent);
    }

    /**
     * Inner class, so its callback can reach this fragment's views and fields directly.
     */
    class AddressResultReceiver extends ResultReceiver {
        @SuppressLint("RestrictedApi")
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * First switches back to the form layout in every case. It then handles code 0 (address
         * components found) and code 1 (no address); any other code changes nothing further.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            wait_lay.setVisibility(View.INVISIBLE);
            normal_lay.setVisibility(View.VISIBLE);
            switch (resultCode) {
                case 0:
                    address_found = true;
                    // The result bundle holds an array of address components, and each one is
                    // classified by its first type only.
                    final AddressComponent[] components = (AddressComponent[]) resultData.getSerializable("org.belrovan.android.RESULT_DATA_KEY");
                    ArrayList<String> names_retrieved = new ArrayList<String>();
                    for (int i=0; i < components.length; i++) {
                        // Logs each component's first type with its long and short names.
                        Log.w("location components", components[i].types[0]+ " : " +components[i].longName+ ", "+components[i].shortName );
                        names_retrieved.add(components[i].types[0].toString());
                    }

                    // All six fields are cleared first, so values from an earlier lookup do not
                    // survive a result that lacks those parts.
                    address1.setText("");
                    city.setText("");
                    province.setText("");
                    state.setText("");
                    region.setText("");
                    cap.setText("");

                    // The street line is written when a street_address or route component is
                    // reached, using whatever house number was seen before it. For example,
                    // street_number "12" followed by route "Via Roma" gives "Via Roma 12", while
                    // the opposite order gives "Via Roma " followed by a space.
                    String house_number = "";
                    for (int i=0; i < components.length; i++) {
                        if((components[i].types[0].toString()).equals("street_address")) {
                            address1.setText(components[i].shortName + " " + house_number);
                            continue;
                        }
                        if((components[i].types[0].toString()).equals("route")) {
                            address1.setText(components[i].shortName + " " + house_number);
                            continue;
                        }
                        if((components[i].types[0].toString()).equals("street_number")) {
                            house_number = components[i].shortName;
                            continue;
                        }
                        // Both locality and administrative_area_level_3 fill the city; when both
                        // are present, the later one in the array wins.
                        if((components[i].types[0].toString()).equals("locality") || (components[i].types[0].toString()).equals("administrative_area_level_3")) {
                            city.setText(components[i].shortName);
                            continue;
                        }
                        if((components[i].types[0].toString()).equals("administrative_area_level_2")) {
                            province.setText(components[i].shortName);
                            continue;
                        }
                        if((components[i].types[0].toString()).equals("country")) {
                            // The country's short name fills the field, which fires the text
                            // watcher to revalidate, and selects the same code in the picker.
                            state.setText(components[i].shortName);
                            state_ccp.setCountryForNameCode(components[i].shortName);
                            continue;
                        }
                        if((components[i].types[0].toString()).equals("administrative_area_level_1")) {
                            // The region takes the component's long name, unlike every other
                            // field, which takes the short name.
                            region.setText(components[i].longName);
                            continue;
                        }
                        if((components[i].types[0].toString()).equals("postal_code")) {
                            cap.setText(components[i].shortName);
                            continue;
                        }
                    }

                    // After a successful lookup, place search is shown so a different address can
                    // still be chosen.
                    google_search.setEnabled(true);
                    google_search.setVisibility(View.VISIBLE);

                    break;
                // Code 1 means no address was found: the form is enabled, with place search, for
                // manual entry.
                case 1:
                    address_found = false;

                    wait_lay.setVisibility(View.INVISIBLE);
                    normal_lay.setVisibility(View.VISIBLE);

                    address1.setEnabled(true);
                    city.setEnabled(true);
                    province.setEnabled(true);
                    region.setEnabled(true);
                    state.setEnabled(true);
                    cap.setEnabled(true);
                    google_search.setEnabled(true);
                    google_search.setVisibility(View.VISIBLE);

                    break;
            }
        }
    }

    /**
     * Bounces the wait image 20 px down and back, 1000 ms each way, until the page is left. The
     * bounce of an earlier visit is cancelled first.
     */
    private void startWaitAnimation() {
        if (position_anim != null) {
            position_anim.cancel();
        }
        position_anim = ObjectAnimator.ofFloat(wait_image, "translationY", 0f, 20f);
        position_anim.setDuration(1000);
        position_anim.setInterpolator(new AccelerateDecelerateInterpolator());
        position_anim.setRepeatMode(ValueAnimator.REVERSE);
        position_anim.setRepeatCount(ObjectAnimator.INFINITE);
        position_anim.start();
    }

    /**
     * Builds a high-accuracy request whose only use here is to describe what the settings check in
     * checkLocationSettings must satisfy.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Asks whether the device settings allow a high-accuracy request. If they do, fetchLocation
     * runs at once. If they do not but can be resolved, the system dialog is launched, and its
     * outcome is handled in onActivityResult as REQUEST_CHECK_SETTINGS. Other status codes are
     * ignored.
     */
    private void checkLocationSettings() {
        createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(getActivity());
        final Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied. The client can initialize
                // location requests here.
                fetchLocation();
            }
        });

        task.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(getActivity(),
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) {
                            Log.w("warning",e.getMessage());
                        }
                        break;
                }
            }
        });
    }

    /**
     * For REQUEST_CHECK_SETTINGS, whatever the result code, it shows the wait layout and retries
     * fetchLocation after 6000 ms, skipping the retry if the fragment has been detached by then.
     * For REQUEST_PLACE_PICKER with RESULT_OK, it copies the place's coordinates into
     * mLastLocation and geocodes them, so the chosen place fills the fields through the same
     * receiver path. Place errors are only logged, and a cancelled search does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Status status;
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                wait_lay.setVisibility(View.VISIBLE);
                normal_lay.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            fetchLocation();
                        }
                    }
                }, 6000);
                break;
            case REQUEST_PLACE_PICKER:
                if (resultCode == Activity.RESULT_OK) {
                    Place place = PlaceAutocomplete.getPlace(getContext(), data);
                    Log.i("GPS", "Place: " + place.getName() + place.getLatLng());
                    // No last known location was available, so start from an empty one
                    if (mLastLocation == null) {
                        mLastLocation = new Location("");
                    }
                    // Only latitude and longitude are overwritten; any other values of an earlier
                    // location stay as they were.
                    mLastLocation.setLatitude(place.getLatLng().latitude);
                    mLastLocation.setLongitude(place.getLatLng().longitude);
                    startIntentServiceGeocoder();
                } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                    status = PlaceAutocomplete.getStatus(getActivity(), data);
                    Log.i("GPS", status.getStatusMessage());
                }
                break;
        }
    }

    /**
     * Runs only while the page is visible. An empty country is invalid with no error shown. A
     * value whose trimmed text still contains a space gets the blank-space error and is invalid.
     * Any other value is valid and clears the error: "IT" and " IT " pass, "I T" fails. setNext is
     * then called so Next matches the result.
     */
    private void checkState() {
        if(visible) {
            // The text color is set to white on every check, whatever the outcome.
            state.setTextColor(Color.WHITE);
            if (state.getText().length() > 0) {
                if (state.getText().toString().trim().contains(" ")) {
                    state_lay.setError(getString(R.string.blank_space));
                    state_bool = false;
                } else {
                    state_lay.setErrorEnabled(false);
                    state_bool = true;
                }
            } else {
                state_bool = false;
            }
            setNext();
        }
    }

    /**
     * Revalidates when the fragment resumes, for example after the place-search overlay or the
     * settings dialog closes. While the page is not visible, both calls do nothing.
     */
    public void onResume() {
        super.onResume();
        checkState();
        setNext();
    }
}
