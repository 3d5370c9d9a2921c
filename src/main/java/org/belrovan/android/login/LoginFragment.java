/*
 * Builds a login form with username, password and a PIN field that a switch reveals, and exposes
 * trimmed field values plus the switch state through getters the host can call. Tapping the
 * forgot-password link opens a custom dialog whose submit button POSTs the username and a device
 * id to a check endpoint through the shared Volley queue. The response then either opens a
 * confirmation dialog and fires a second POST to a recover endpoint, or shows a bottom-sheet
 * message; a failed request shows a connection message instead. The fields dialog, progress and
 * usernameForgot are rebound on each link tap and read later by the request callbacks, and
 * newUsername is shared with getUsername.
 */
package org.belrovan.android.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONObject;
import org.belrovan.android.R;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.android.utils.MyVolleySingleton;

/**
 * Inflates and styles the login layout in onCreateView; the remaining public methods read the form
 * after that view exists, since they dereference the bound widgets.
 */
public class LoginFragment extends Fragment {
    private TextView text;
    private TextView forgot;
    private EditText usernameForgot;
    private TextInputEditText username;
    private TextInputEditText password;
    private TextInputEditText pin;
    private TextInputLayout txt_lay1;
    private TextInputLayout txt_lay2;
    private TextInputLayout txt_lay3;
    private SwitchCompat switch_pin;
    /**
     * Collapsible container holding the PIN input; it is opened and closed by the switch listener.
     */
    private ExpandableLayout pin_lay;
    /**
     * Only ever dismissed and reset to null in this class, so each bottom-sheet block below finds
     * it null and goes straight to creating a new sheet.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;

    /**
     * Spinner of the most recently opened forgot dialog; both request callbacks hide it again.
     */
    private ProgressBar progress;

    private boolean visibility1 = false;
    private boolean visibility2 = false;

    /**
     * Set to "business" or "standard" by the switch listener; isBusinessModeSelected reads the
     * switch itself, not this string.
     */
    private String login_mode = "standard";

    private AlertDialog.Builder builder;
    /**
     * The forgot-password dialog currently shown; the cancel button and the confirmation's OK
     * button both dismiss it through this field.
     */
    private AlertDialog dialog;
    /**
     * Holds the trimmed forgot-password username between submit and the response, so the recover
     * request reads it when the first response arrives; getUsername overwrites the same field.
     */
    String newUsername;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.login_fragment, container, false);

        text = (TextView) view.findViewById(R.id.login_txt);
        forgot = (TextView) view.findViewById(R.id.forgot_password);
        username = (TextInputEditText) view.findViewById(R.id.username_login_edit);
        password = (TextInputEditText) view.findViewById(R.id.password_login_edit);
        pin = (TextInputEditText) view.findViewById(R.id.pin_login_edit);

        txt_lay1 = (TextInputLayout) view.findViewById(R.id.username_login_txt_lay);
        txt_lay2 = (TextInputLayout) view.findViewById(R.id.password_login_txt_lay);
        txt_lay3 = (TextInputLayout) view.findViewById(R.id.pin_login_txt_lay);

        // Each widget gets a Typeface freshly loaded from the bundled font asset; getContext()
        // must be non-null, which holds while the view is being created.
        text.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        forgot.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        username.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        password.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        pin.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));

        txt_lay1.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        txt_lay2.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        txt_lay3.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));

        switch_pin = (SwitchCompat) view.findViewById(R.id.switch_pin);
        switch_pin.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        pin_lay = (ExpandableLayout) view.findViewById(R.id.expandable_layout);

        // Set before the listener is attached, so this call does not trigger it and the form
        // starts collapsed in standard mode.
        switch_pin.setChecked(false);
        switch_pin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    pin_lay.expand();
                    login_mode = "business";
                } else {
                    // Clearing the PIN on switch-off makes getPin return an empty string once the
                    // user leaves business mode, even if a PIN was typed earlier.
                    pin.setText("");
                    login_mode = "standard";
                    pin_lay.collapse();
                }
            }

        });

        forgot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO ", " CLICKED");
                // A new dialog view is inflated on each tap, and the fields below are rebound to
                // its widgets.
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View viewCustom = layoutInflater.inflate(R.layout.forgot_password_layout, null);
                final Button submit = (Button) viewCustom.findViewById(R.id.submit);
                usernameForgot = (EditText) viewCustom.findViewById(R.id.username);
                Log.d("forgot", " username " + usernameForgot);
                ImageButton cancel_btn = (ImageButton) viewCustom.findViewById(R.id.cancel_btn);
                TextView title = (TextView) viewCustom.findViewById(R.id.title);

                progress = (ProgressBar) viewCustom.findViewById(R.id.submit_progress);
                progress.setVisibility(View.INVISIBLE);
                // Paints the dialog body with a blue left-to-right gradient and 20-pixel corners,
                // and the submit button flat white (same start and end colour) with 16-pixel
                // corners.
                setGradientColor(Color.parseColor("#01579B"), Color.parseColor("#0277BD"), viewCustom.findViewById(R.id.forgot_password_lay), 20);
                setGradientColor(Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), submit, 16);

                submit.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                usernameForgot.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));

                cancel_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A failed dismiss is swallowed so the cancel tap never crashes.
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                });

                ((Button) viewCustom.findViewById(R.id.submit)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Trimming happens only after the length check, so "  bob " becomes "bob",
                        // while an all-space entry passes the check and is sent as an empty
                        // string.
                        newUsername = usernameForgot.getText().toString();
                        if (newUsername.length() > 0) {
                            newUsername = newUsername.trim();
                            Log.d("forgot", " username trimmata " + newUsername);
                            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                            // Telephony device id when permitted and available, otherwise ANDROID_ID
                            String deviceId;
                            // getDeviceId needs READ_PHONE_STATE, so it is only called when the
                            // permission is granted; a null result or a missing permission both
                            // fall back to the Settings.Secure ANDROID_ID.
                            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                deviceId = (telephonyManager.getDeviceId() != null) ? telephonyManager.getDeviceId() : Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                            } else {
                                deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            }

                            // The body is a flat JSON object with two string keys, for example
                            // {"username":"bob","deviceid":"..."}.
                            HashMap<String, String> params = new HashMap();
                            params.put("username", newUsername);
                            params.put("deviceid", deviceId);
                            JSONObject jsonObj = new JSONObject(params);
                            Log.d("forgot", " prima della richiesta ");
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://serials.example/serial-manager/test", jsonObj, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("forgot", " response richiesta " + response);
                                    // The spinner and button text are reset before the attachment
                                    // check; the text comes from the button's own context, which
                                    // stays usable after the fragment is detached.
                                    progress.setVisibility(View.INVISIBLE);
                                    submit.setText(submit.getContext().getString(R.string.submit_txt));
                                    // A fragment left while the request ran has nothing more to show.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // optString returns an empty string for a missing key, so any
                                    // status other than exactly "ok", including none, takes this
                                    // branch.
                                    if (!response.optString("status").equals("ok")) {

                                        // The confirmation uses its own local builder; it does not
                                        // touch the builder field that built the forgot dialog.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.internet_dialog);
                                        builder.setMessage(getString(R.string.email_sent));
                                        builder.setCancelable(true);
                                        builder.setPositiveButton(getString(R.string.ok_normal), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // The click parameter shadows the field name, so the
                                                // outer forgot dialog is reached through
                                                // LoginFragment.this; the null check covers a field
                                                // that was never set.
                                                if (LoginFragment.this.dialog != null) {

                                                    LoginFragment.this.dialog.dismiss();
                                                }

                                            }
                                        });

                                        AlertDialog alert11 = builder.create();
                                        alert11.show();

                                        // Recomputes the device id with the same permission rule
                                        // as the first request.
                                        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                                        String deviceId;
                                        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                            deviceId = (telephonyManager.getDeviceId() != null) ? telephonyManager.getDeviceId() : Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                                        } else {
                                            deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                        }

                                        HashMap<String, String> params = new HashMap();
                                        params.put("username", newUsername);
                                        params.put("deviceid", deviceId);
                                        JSONObject jsonObj = new JSONObject(params);


                                        // Fire-and-forget: both the success and error listeners of
                                        // the recover request are empty, so its outcome is not
                                        // shown to the user.
                                        JsonObjectRequest recoveryPsw = new JsonObjectRequest(Request.Method.POST, "https://serials.example/serial-manager/recover", jsonObj, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                            }
                                        }, new Response.ErrorListener() {


                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                            }
                                        });

                                        MyVolleySingleton.getInstance(getContext()).addToRequestQueue(recoveryPsw);
                                    } else {


                                        // Any exception while building or showing the sheet, for
                                        // example after state is saved, is swallowed.
                                        try {
                                            if (bottomSheetDialogFragment != null) {
                                                bottomSheetDialogFragment.dismiss();
                                                bottomSheetDialogFragment = null;
                                            }

                                            BottomSheetDialogFragment b = new MyBottomSheetFragment();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("message", getString(R.string.forgot_password_wrong));
                                            bundle.putInt("type", 2);
                                            // The wrong-username message is shown with a delay of
                                            // 5000, while the connection and missing-username
                                            // messages use 3000.
                                            bundle.putLong("delay", 5000);
                                            b.setArguments(bundle);
                                            b.setCancelable(true);
                                            b.show(getChildFragmentManager(), b.getTag());
                                        } catch (Exception e) {
                                        }
                                    }


                                }
                            }, new Response.ErrorListener() {


                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Volley delivers errors on the main thread, so the widgets
                                    // can be updated directly.
                                    progress.setVisibility(View.INVISIBLE);
                                    submit.setText(submit.getContext().getString(R.string.submit_txt));
                                    try {
                                        if (bottomSheetDialogFragment != null) {
                                            bottomSheetDialogFragment.dismiss();
                                            bottomSheetDialogFragment = null;
                                        }

                                        BottomSheetDialogFragment b = new MyBottomSheetFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("message", getString(R.string.error_connection));
                                        bundle.putInt("type", 2);
                                        bundle.putLong("delay", 3000);
                                        b.setArguments(bundle);
                                        b.setCancelable(true);
                                        b.show(getChildFragmentManager(), b.getTag());
                                    } catch (Exception e) {
                                    }

                                }
                            });

                            // The spinner is shown and the button text cleared after enqueueing;
                            // the callbacks restore both when the reply or error arrives.
                            MyVolleySingleton.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
                            progress.setVisibility(View.VISIBLE);
                            submit.setText("");

                        } else if (newUsername.length() == 0) {

                            // Reached only for an empty field and shows the missing-username
                            // bottom sheet without sending a request.
                            try {
                                if (bottomSheetDialogFragment != null) {
                                    bottomSheetDialogFragment.dismiss();
                                    bottomSheetDialogFragment = null;
                                }

                                BottomSheetDialogFragment b = new MyBottomSheetFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("message", getString(R.string.username_missing));
                                bundle.putInt("type", 2);
                                bundle.putLong("delay", 3000);
                                b.setArguments(bundle);
                                b.setCancelable(true);
                                b.show(getChildFragmentManager(), b.getTag());
                            } catch (Exception e) {
                            }
                        }
                    }
                });


                // setCancelable(false) is the later call, so it wins: outside taps and the back
                // key do not close the dialog, only the cancel button or the confirmation's OK.
                builder = new AlertDialog.Builder(getActivity(), R.style.internet_dialog);
                builder.setCancelable(true);
                builder.setView(viewCustom);
                builder.setCancelable(false);
                dialog = builder.create();
                dialog.show();
                // A transparent window background lets the rounded gradient drawn on the layout
                // show without a rectangular frame behind it.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


                // The dismiss listener is only registered on Lollipop and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                        }
                    });
                }


            }
        });

        return view;
    }

    /**
     * Returns the login username, trimmed when non-empty: "  ann " gives "ann", and an empty field
     * gives "". The result is also stored in newUsername, replacing any forgot-password username
     * held there.
     */
    public String getUsername() {
        newUsername = username.getText().toString();
        if (newUsername.length() > 0) {
            newUsername = newUsername.trim();
        }
        return newUsername;
    }

    /**
     * Same trimming rule as getUsername, applied to the password field, but the result stays
     * local.
     */
    public String getPassword() {
        String password_login = password.getText().toString();
        if (password_login.length() > 0) {
            password_login = password_login.trim();
        }
        return password_login;
    }

    /**
     * Returns the trimmed PIN; it is empty whenever the switch was last turned off, because the
     * listener clears the field.
     */
    public String getPin() {
        String pin_login = pin.getText().toString();
        if (pin_login.length() > 0) {
            pin_login = pin_login.trim();
        }
        return pin_login;
    }


    /**
     * Builds a two-colour left-to-right rectangle with the given corner radius in pixels and sets
     * it as the view's background, replacing whatever background the view had.
     */
    public void setGradientColor(int start, int end, View v, float radius) {

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{start, end});
        gradient.setShape(GradientDrawable.RECTANGLE);

        gradient.setCornerRadius(radius);
        v.setBackgroundDrawable(gradient);
    }

    /**
     * Reads the switch state directly, so it matches what the user sees even though the listener
     * also keeps login_mode in step.
     */
    public boolean isBusinessModeSelected() {
        return switch_pin.isChecked();
    }

}
