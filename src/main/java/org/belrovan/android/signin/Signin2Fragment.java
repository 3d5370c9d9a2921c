/*
 * Runs the second page of a registration pager, where the user picks a username and a password
 * that must be typed twice. Text watchers call checkUsername, checkPassword and
 * checkConfirmPassword, which set three validity flags, colour the fields and call setNext.
 * setNext gives the activity's shared Next button either a listener that posts the username and a
 * device identifier to the server, or resetNext2, which only marks empty fields. Delayed runnables
 * show error text 1.5 seconds after the last change. The three checks are gated by the visible
 * flag that setUserVisibleHint keeps, and a successful server reply stores the credentials in the
 * activity and moves the pager forward.
 */
package org.belrovan.android.signin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.belrovan.android.R;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.android.utils.MyVolleySingleton;

public class Signin2Fragment extends Fragment{
    /**
     * Host activity, cast in onCreateView; its result object receives the credentials and its
     * mPager is moved forward or back by this page.
     */
    private RegistrationActivity regActivity;
    private EditText username,password,confirm_password;
    private ProgressBar check_progress;
    private ImageButton visibility_pass,visibility_conf;
    private TextInputLayout txt_lay1,txt_lay2, txt_lay3;
    /**
     * Trimmed password text saved by checkPassword; checkConfirmPassword compares the confirm
     * field against it, and it stays null until checkPassword has run while visible.
     */
    private String fixed_password;
    /**
     * Main-thread handlers used to delay r1 and r2 by 1.5 seconds and to cancel pending runs.
     */
    private Handler time_pass, time_conf;
    /**
     * Next, Back and the progress bar are looked up in the activity, not in this page's view, so
     * every page of the pager shares them and rebinds them when it is shown.
     */
    private Button next,back;
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * user_bool, password_bool and confirm_password_bool hold the last check results and must all
     * be true for checkFields; visibility1 and visibility2 record whether each password is shown
     * as plain text; visible mirrors setUserVisibleHint and gates the checks.
     */
    private boolean user_bool=false, password_bool=false, confirm_password_bool=false, visibility1=false, visibility2=false, visible=false;
    private static final String PASSWORD_CONSTRAINT_AT_LEAST_ONE_DIGIT="(?=.*[0-9])";
    private static final String PASSWORD_CONSTRAINT_AT_LEAST_ONE_UPPER_CASE="(?=.*[A-Z])";
    private static final String PASSWORD_CONSTRAINT_AT_LEAST_ONE_LOWER_CASE="(?=.*[a-z])";
    private static final String PASSWORD_CONSTRAINT_LENGTH_INCLUSIVE=".{8,20}";
    private static final String PASSWORD_CONSTRAINT_AT_LEAST_ONE_SPECIAL="(?=.*[!?\"'£$¥#€@%&|()\\[\\]{}.,;:\\-_°`^=+*/\\\\~¿¡])";
    private static final String PASSWORD_CONSTRAINT_NO_SPACE_ALLOWED="(?=\\S+$)";
    /**
     * Anchored regex: five lookaheads each scan the whole string for a digit, a lower-case letter,
     * an upper-case letter, no whitespace and one listed special character, then .{8,20} consumes
     * it. Example: Abcdef1! passes with 8 characters; abcdef1! fails the upper-case lookahead;
     * Ab1!xyz fails at 7 characters.
     */
    private static final String PASSWORD_CONSTRAINT_FULL_REGEX="^"+PASSWORD_CONSTRAINT_AT_LEAST_ONE_DIGIT+PASSWORD_CONSTRAINT_AT_LEAST_ONE_LOWER_CASE+PASSWORD_CONSTRAINT_AT_LEAST_ONE_UPPER_CASE+PASSWORD_CONSTRAINT_NO_SPACE_ALLOWED+PASSWORD_CONSTRAINT_AT_LEAST_ONE_SPECIAL+PASSWORD_CONSTRAINT_LENGTH_INCLUSIVE+"$";
    /**
     * Reused by both long-click listeners; each long press builds a new dialog into it.
     */
    private AlertDialog.Builder builder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.signin_second,container,false);
        //Buttons initializations
        next=(Button)getActivity().findViewById(R.id.next_signin_btn);
        back=(Button)getActivity().findViewById(R.id.back_signin_btn);
        regActivity=(RegistrationActivity) getActivity();
        time_pass=new Handler(Looper.getMainLooper());
        time_conf=new Handler(Looper.getMainLooper());
        username=(EditText)view.findViewById(R.id.username_edit);
        password=(EditText)view.findViewById(R.id.password1_edit);
        confirm_password=(EditText)view.findViewById(R.id.password2_edit);
        // The confirm field starts disabled; r1 enables it only after the password has matched the
        // rules.
        confirm_password.setEnabled(false);
        txt_lay1=(TextInputLayout)view.findViewById(R.id.txt_lay_user);
        txt_lay2=(TextInputLayout)view.findViewById(R.id.txt_lay_pass);
        txt_lay3=(TextInputLayout)view.findViewById(R.id.txt_lay_conf);
        check_progress=(ProgressBar) getActivity().findViewById(R.id.check_progress);
        visibility_pass=(ImageButton)view.findViewById(R.id.visibility_pass);
        visibility_conf=(ImageButton)view.findViewById(R.id.visibility_conf);
        //Listeners ad OnTextChangedListener
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The username is rechecked from onTextChanged on every keystroke, while both
                // password fields are checked from afterTextChanged.
                checkUsername();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkPassword();
            }
        });

        confirm_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkConfirmPassword();
            }
        });

        visibility_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkVisibilityPass();
            }
        });

        visibility_conf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkVisibilityConfPass();
            }
        });
        // If this page is already marked visible when its view is created, the shared buttons are
        // set up here and the fields rechecked, as setUserVisibleHint does.
        if(visible) {
            //Set and check elements' status
            next.setText(getString(R.string.next_txt));
            next.setEnabled(true);
            // resetNext2 is only the starting listener; the checks below call setNext, which
            // replaces it once all three flags are true.
            next.setOnClickListener(null);
            next.setOnClickListener(resetNext2);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(backOnePage);
            checkUsername();
            checkPassword();
            checkConfirmPassword();
        }
        //Listeners for displaying an AlertDialog containing informations about fields
        username.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The dialog uses the app's own style; the OK button has no listener and just
                // closes it.
                builder= new AlertDialog.Builder(getContext(),R.style.internet_dialog);
                builder.setTitle(getString(R.string.username_txt));
                builder.setMessage(R.string.username_tip);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);
                builder.show();
                return true;
            }
        });

        password.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                builder= new AlertDialog.Builder(getContext(),R.style.internet_dialog);
                builder.setTitle(getString(R.string.password_txt));
                builder.setMessage(R.string.password_tip);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);
                builder.show();
                return true;
            }
        });

        return view;
    }

    //Method returning a boolean and checking if every field is ok
    private boolean checkFields(){
        // Reads the stored results of the last checks and reruns none of them.
        if(user_bool && password_bool && confirm_password_bool)
            return true;
        else
            return false;
    }

    //"Next" button status. The listener is set or not
    //dependently on the fields status
    private void setNext(){
        // Each call installs a new listener, replacing the previous one, so although this runs
        // after every keystroke Next keeps a single handler.
        if(visible && checkFields()) {
            next.setBackgroundResource(R.drawable.login_buttonstyle);
            next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Progress shows in place of the label and Next is disabled, so a second tap
                    // cannot queue another request while one is pending.
                    check_progress.setVisibility(View.VISIBLE);
                    next.setText("");
                    next.setEnabled(false);
                    TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    String IMEI = null;
                    // Device identifier: getDeviceId when READ_PHONE_STATE is granted and it
                    // returns non-null, otherwise Settings.Secure.ANDROID_ID in both remaining
                    // cases.
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        if(telephonyManager.getDeviceId()!=null) {
                            IMEI = telephonyManager.getDeviceId();
                        }else{
                            IMEI=Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                    }else{
                        IMEI=Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    // The body is a JSON object with two string keys: username, trimmed as in
                    // checkUsername, and deviceid.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username.getText().toString().trim());
                    params.put("deviceid", IMEI);
                    JSONObject jsonRequest = new JSONObject(params);
                    // Volley delivers both callbacks on the main thread, so they update views
                    // directly.
                    JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, "https://ver.registration.example/SerialManager/test", jsonRequest,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // Button and progress bar belong to the activity, and the
                                    // label comes from next.getContext() rather than the fragment,
                                    // so this reset works even after the fragment is detached.
                                    check_progress.setVisibility(View.INVISIBLE);
                                    next.setText(next.getContext().getString(R.string.next_txt));
                                    next.setEnabled(true);
                                    // A step left while the check ran has nothing more to show.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // optString returns an empty string when status is missing, so
                                    // any reply without status ok takes the already-existing
                                    // branch.
                                    if (response.optString("status").equals("ok")) {
                                        // The username is saved trimmed and the password as typed,
                                        // then the pager moves one page forward.
                                        regActivity.result.setUsername(username.getText().toString().trim());
                                        regActivity.result.setPassword(password.getText().toString());
                                        regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() + 1);
                                    } else {
                                        txt_lay1.setError(getString(R.string.account_already_existing));
                                        username.setTextColor(getResources().getColor(R.color.error_line));
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or HTTP error the button is restored and only a log
                            // line is left; no field error is shown, so the user can tap Next
                            // again.
                            Log.i("error ", "" + error);
                            check_progress.setVisibility(View.INVISIBLE);
                            next.setText(next.getContext().getString(R.string.next_txt));
                            next.setEnabled(true);
                        }
                    });
                    MyVolleySingleton.getInstance(getContext()).addToRequestQueue(postRequest);
                }
            });
        }else if(visible){
            next.setBackgroundResource(R.drawable.register_buttonstyle);
            next.setTextColor(Color.WHITE);
            next.setOnClickListener(null);
            next.setOnClickListener(resetNext2);
        }
    }

    /**
     * Deferred password feedback: checkPassword reposts it on every change, so it runs 1.5 seconds
     * after the last keystroke. An invalid password gets its rule message only while the field has
     * focus, and red text unless shown as plain text; a valid one enables the confirm field and
     * tints it, the tint only from API 21.
     */
    private Runnable r1=new Runnable() {
        @Override
        public void run() {
            if(!password_bool){
                if(password.isFocused()){
                    txt_lay2.setError(getString(R.string.password_composition));
                }
                if(!visibility1){
                    password.setTextColor(getResources().getColor(R.color.error_line));
                }else{
                    password.setTextColor(Color.WHITE);
                }
            }else{
                confirm_password.setEnabled(true);
                if(Build.VERSION.SDK_INT >= 21) {
                    confirm_password.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#c8e8e8e8")));
                }
            }
        }
    };
    /**
     * Deferred confirm feedback, posted by checkConfirmPassword the same way; it does nothing
     * while the confirm field is empty or matches, and the mismatch message appears only if that
     * field still has focus.
     */
    private Runnable r2=new Runnable() {
        @Override
        public void run() {
            if(!confirm_password_bool && confirm_password.getText().toString().length()>0){
                if(confirm_password.isFocused()) {
                    txt_lay3.setError(getString(R.string.password_not_matching));
                }
                if(!visibility2){
                    confirm_password.setTextColor(getResources().getColor(R.color.error_line));
                }else{
                    confirm_password.setTextColor(Color.WHITE);
                }
            }
        }
    };

    /**
     * Listener for the shared Back button while this page is shown: one page back, with Next
     * clickable again.
     */
    private View.OnClickListener backOnePage=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reaching page 0 hides Back, since no page comes before it.
            regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() - 1);
            next.setClickable(true);
            if (regActivity.mPager.getCurrentItem() == 0) {
                back.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Listener Next holds while any flag is false. It sets the not-empty message on any username
     * that failed checkUsername, including one with a space, on an empty password and on an empty
     * confirm field that is enabled; a non-empty invalid password is left to r1.
     */
    private View.OnClickListener resetNext2=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(visible) {
                if (!user_bool) {
                    txt_lay1.setError(getString(R.string.field_not_empty));
                }
                if (!password_bool && password.getText().toString().equals("")) {
                    txt_lay2.setError(getString(R.string.field_not_empty));
                }
                if (!confirm_password_bool && confirm_password.getText().toString().equals("") && confirm_password.isEnabled()) {
                    txt_lay3.setError(getString(R.string.field_not_empty));
                }
                // The same three conditions combined: if any of them marked a field, a bottom
                // sheet explains it.
                if ((!user_bool || (!password_bool && password.getText().toString().equals(""))) || (!confirm_password_bool && confirm_password.getText().toString().equals("") && confirm_password.isEnabled())) {
                    try {
                        // Only one sheet is kept: a previous one is dismissed before the new one
                        // is shown.
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", getString(R.string.fields_not_correct));
                        // message, type and delay go as arguments to MyBottomSheetFragment, which
                        // reads them; delay is 4000.
                        bundle.putInt("type", 2);
                        bundle.putLong("delay", 4000);
                        bottomSheetDialogFragment.setArguments(bundle);
                        bottomSheetDialogFragment.setCancelable(true);
                        // Any exception from building or showing the sheet is discarded, leaving
                        // the field errors as the only feedback.
                        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                    } catch (Exception e) {
                    }
                }
            }
        }
    };


    /**
     * Called by the pager as pages change. Because Next, Back and the progress bar are shared,
     * this page rebinds them whenever it becomes the one on screen, then reruns the checks so
     * Next's listener and colours fit the current text.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            visible=true;
            // Without an activity only the flag is set; onCreateView performs the setup later in
            // that case.
            if(getActivity()!=null) {
                check_progress.setVisibility(View.INVISIBLE);
                next.setText(getString(R.string.next_txt));
                next.setEnabled(true);
                next.setOnClickListener(null);
                next.setOnClickListener(resetNext2);
                back.setText(getString(R.string.back_txt));
                back.setBackground(getResources().getDrawable(R.drawable.login_buttonstyle));
                back.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                back.setVisibility(View.VISIBLE);
                back.setOnClickListener(backOnePage);
                //Set and check elements' status
                checkUsername();
                checkPassword();
                checkConfirmPassword();
            }
        }else{
            // While another page is shown, the three checks and both visibility toggles do
            // nothing.
            visible=false;
        }
    }

    /**
     * Trims before testing, so leading or trailing spaces are ignored but an inner space fails: "
     * abc " passes, "a bc" gets the blank-space error. Empty text clears the flag without a
     * message; resetNext2 reports it when Next is tapped.
     */
    private void checkUsername(){
        if(visible) {
            // The text is reset to white each time; only a server reply to Next turns it red.
            username.setTextColor(Color.WHITE);
            if (username.getText().toString().trim().length() > 0) {
                if (username.getText().toString().trim().contains(" ")) {
                    txt_lay1.setError(getString(R.string.blank_space));
                    user_bool = false;
                } else {
                    txt_lay1.setErrorEnabled(false);
                    user_bool = true;
                }
            } else {
                user_bool = false;
            }
            setNext();
        }
    }

    private void checkPassword(){
        if(visible) {
            // The colour is first set from the previous result, then overwritten by the regex
            // result below.
            if (password_bool) {
                password.setTextColor(getResources().getColor(R.color.valid_message));
            } else {
                password.setTextColor(Color.WHITE);
            }
            // Debounce: a pending r1 is dropped and a new one posted, so the message appears 1.5
            // seconds after typing stops.
            time_pass.removeCallbacks(r1);
            time_pass.postDelayed(r1,1500);
            // The regex is applied to the trimmed text, and this trimmed value is what
            // checkConfirmPassword compares with.
            fixed_password = password.getText().toString().trim();
            if (fixed_password.matches(PASSWORD_CONSTRAINT_FULL_REGEX)) {
                password_bool = true;
                txt_lay2.setErrorEnabled(false);
                password.setTextColor(getResources().getColor(R.color.valid_message));
            } else {
                password.setTextColor(getResources().getColor(R.color.error_line));
                password_bool = false;
                // An invalid password disables the confirm field at once, while enabling it waits
                // for r1.
                confirm_password.setEnabled(false);
            }
            // Raw texts are compared here: a non-empty confirm that differs is marked mismatched
            // at once, without waiting for r2.
            if (!confirm_password.getText().toString().equals(password.getText().toString()) && confirm_password.getText().toString().length() > 0) {
                confirm_password.setTextColor(getResources().getColor(R.color.error_line));
                txt_lay3.setError(getString(R.string.password_not_matching));
                confirm_password_bool = false;
            }
            // Confirm becomes valid only when it equals the trimmed password and the password
            // itself passed; if it matches an invalid password, the flag is left as it was.
            if (fixed_password.equals(confirm_password.getText().toString())) {
                if (password_bool) {
                    confirm_password_bool = true;
                    txt_lay3.setErrorEnabled(false);
                    confirm_password.setTextColor(getResources().getColor(R.color.valid_message));
                    if (Build.VERSION.SDK_INT >= 21) {
                        confirm_password.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#c8e8e8e8")));
                    }
                }
            } else {
                confirm_password_bool = false;
            }
            // Clearing the password empties and disables confirm; setText fires the confirm
            // watcher, which reruns checkConfirmPassword.
            if (password.getText().toString().length() == 0) {
                confirm_password.setEnabled(false);
                txt_lay3.setErrorEnabled(false);
                confirm_password.setText("");
            }
            setNext();
        }
    }

    private void checkConfirmPassword(){
        if(visible) {
            if (confirm_password_bool) {
                confirm_password.setTextColor(getResources().getColor(R.color.valid_message));
            } else {
                confirm_password.setTextColor(Color.WHITE);
            }
            time_conf.removeCallbacks(r2);
            time_conf.postDelayed(r2,1500);
            // Trimmed confirm is compared with fixed_password; if checkPassword has not stored it
            // yet, equals with null is false and the flag is cleared.
            if (confirm_password.getText().toString().trim().equals(fixed_password)) {
                if (password_bool) {
                    confirm_password_bool = true;
                    txt_lay3.setErrorEnabled(false);
                    confirm_password.setTextColor(getResources().getColor(R.color.valid_message));
                }
            } else {
                confirm_password_bool = false;
            }
            setNext();
        }
    }

    private void checkVisibilityPass(){
        if(visible){
            // A null transformation shows plain text and a PasswordTransformationMethod masks it
            // again; setSelection keeps the cursor at the end after the switch.
            if (!visibility1) {
                visibility_pass.setImageResource(R.drawable.ic_visibility_white_24dp);
                password.setTransformationMethod(null);
                password.setSelection(password.getText().length());
                visibility1 = true;
            } else {
                visibility_pass.setImageResource(R.drawable.ic_visibility_off_white_24dp);
                password.setTransformationMethod(new PasswordTransformationMethod());
                password.setSelection(password.getText().length());
                visibility1 = false;
            }
        }
    }

    private void checkVisibilityConfPass(){
        if(visible){
            // Same toggle for the confirm field, tracked by visibility2, which r2 reads to pick
            // the text colour.
            if(!visibility2){
                visibility_conf.setImageResource(R.drawable.ic_visibility_white_24dp);
                confirm_password.setTransformationMethod(null);
                confirm_password.setSelection(confirm_password.getText().length());
                visibility2=true;
            }else{
                visibility_conf.setImageResource(R.drawable.ic_visibility_off_white_24dp);
                confirm_password.setTransformationMethod(new PasswordTransformationMethod());
                confirm_password.setSelection(confirm_password.getText().length());
                visibility2=false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks on return so flags, colours and Next's listener fit the current text.
        checkUsername();
        checkPassword();
        checkConfirmPassword();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending delayed feedback is cancelled so r1 and r2 do not run while paused; the next
        // edit or onResume posts them again.
        time_pass.removeCallbacks(r1);
        time_conf.removeCallbacks(r2);
    }
}
