/*
 * Builds the welcome screen's two buttons and runs the whole login from the first one. It reads
 * username, password, PIN and mode from the LoginFragment in the same activity, checks them and
 * the network, then logs in either through HTTPPoster on an AsyncTask (business mode) or through a
 * Volley JSON POST. Both routes disable the form and show the host's progress layout before
 * sending, re-enable the form when an answer arrives, and report the outcome in a bottom sheet
 * tracked in bottomSheetDialogFragment. On success the profile goes to shared preferences, a phone
 * book entry may be rewritten through updateContact and its helpers, and after 2000 ms
 * HomeActivity replaces the task.
 */
package org.belrovan.android.intro;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.belrovan.android.R;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.login.LoginFragment;
import org.belrovan.android.signin.TutorialSigninActivity;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.android.utils.MyVolleySingleton;
import org.belrovan.comunicationlibrary.response.LBResponseError;
import org.belrovan.comunicationlibrary.response.LoginResponse;

public class WelcomeFragment extends Fragment {

    /**
     * Button that starts the login; its click listener holds almost all of the logic in this
     * class.
     */
    Button login;
    /**
     * Button that opens the sign-in tutorial activity.
     */
    Button signin;
    /**
     * Root view inflated in onCreateView and handed back to the fragment manager.
     */
    private View view;
    /**
     * Host activity, cast once in onCreateView. The click handler and every response callback use
     * it for findViewById, progress_lay, the fragment manager and the redirect, so the host must
     * be a MainActivity.
     */
    private MainActivity mainActivity;
    /**
     * Arguments of the last sheet built through the field path. Each field-based message
     * overwrites it, and the redirect runnable sets it to null just before finishing the host.
     */
    private Bundle sheetArguments;
    /**
     * The one sheet this fragment tracks. Every path that assigns it first dismisses and clears
     * any earlier sheet, so a new message replaces the old one instead of stacking. Sheets built
     * in local variables, the first PIN message and the no-internet message, are never stored
     * here, so a later message does not dismiss them.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * Looked up again from the host on each login click, just before the connection test; nothing
     * else in this class reads it.
     */
    public ConnectivityManager connectivityManager;


    /**
     * Inflates the layout, finds and styles both buttons, prepares their alpha animators and
     * attaches the two click listeners; the returned view is also kept in the view field.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.welcome_fragment, container, false);
        login = (Button) view.findViewById(R.id.login_btn);
        signin = (Button) view.findViewById(R.id.signin_btn);
        // Both buttons load the same font file from the app's assets; each call creates its own
        // Typeface object from it.
        login.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        signin.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        // The cast throws ClassCastException if any other activity hosts this fragment.
        // getActivity is non-null here, since onCreateView only runs while the fragment is
        // attached.
        mainActivity = ((MainActivity) getActivity());

        ObjectAnimator animLeft = ObjectAnimator.ofFloat(login, "alpha", 0f, 1f);
        ObjectAnimator animRight = ObjectAnimator.ofFloat(signin, "alpha", 0f, 1f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animLeft).with(animRight);
        animSet.setDuration(1000);

        // Login click. The checks run in a fixed order: empty credentials, then a business-mode
        // PIN, then the connection. Only the last step disables the form and sends anything, so
        // each earlier failure ends the click with a message and leaves the form usable.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The LoginFragment must be attached to the host under R.id.login_fragment; the
                // cast and the getters that follow assume it is present and return non-null
                // strings.
                LoginFragment loginFragment = (LoginFragment) mainActivity.getSupportFragmentManager().findFragmentById(R.id.login_fragment);
                String username = loginFragment.getUsername();
                String password = loginFragment.getPassword();

                // An empty username or password ends the click here. Example: username "anna" with
                // an empty password shows the credentials message for 4000 ms and sends no
                // request.
                if (username.isEmpty() || username.equals("") || password.isEmpty() || password.equals("")) {
                    // Dismissing and clearing the tracked sheet before building the next one keeps
                    // at most one tracked sheet on screen.
                    if (bottomSheetDialogFragment != null) {
                        bottomSheetDialogFragment.dismiss();
                        bottomSheetDialogFragment = null;
                    }
                    // A fresh sheet is built for each message; the fragment is never reused after
                    // a dismiss.
                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                    sheetArguments = new Bundle();
                    // MyBottomSheetFragment reads message, type and delay from its arguments.
                    // Every failure message built inline in this class passes type 2, and only the
                    // success message passes type 0.
                    sheetArguments.putString("message", getString(R.string.username_password_incorrect));
                    sheetArguments.putInt("type", 2);
                    // Delays are in milliseconds: 4000 for the credential messages and for one of
                    // the PIN messages, 3000 for the other failures, and 2000 for success, which
                    // is also the redirect delay.
                    sheetArguments.putLong("delay", 4000);
                    bottomSheetDialogFragment.setArguments(sheetArguments);
                    // Failure sheets are built cancelable; the success sheet is built
                    // non-cancelable.
                    bottomSheetDialogFragment.setCancelable(true);
                    // show adds the sheet through a fragment transaction on the host's manager.
                    // getTag on a fragment that has not been added yet returns null, so sheets are
                    // added without a tag.
                    bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                } else {
                    // Business mode needs a PIN before any network work. An empty PIN shows the
                    // PIN message for 3000 ms and returns without disabling the form. The field is
                    // null after the dismiss above, since this sheet lives only in a local
                    // variable.
                    if (loginFragment.isBusinessModeSelected() && loginFragment.getPin().equals("")) {
                        // Any exception while building or showing this sheet is caught and
                        // dropped, so the click simply ends with nothing shown.
                        try {
                            if (bottomSheetDialogFragment != null) {
                                bottomSheetDialogFragment.dismiss();
                                bottomSheetDialogFragment = null;
                            }
                            BottomSheetDialogFragment messageSheet = new MyBottomSheetFragment();
                            Bundle messageArguments = new Bundle();
                            messageArguments.putString("message", getString(R.string.pin_required));
                            messageArguments.putInt("type", 2);
                            messageArguments.putLong("delay", 3000);
                            messageSheet.setArguments(messageArguments);
                            messageSheet.setCancelable(true);
                            // show commits a fragment transaction, which throws
                            // IllegalStateException once the host has saved its state; the
                            // surrounding try turns that into no message.
                            messageSheet.show(mainActivity.getSupportFragmentManager(), messageSheet.getTag());
                        } catch (Exception e) {

                        }
                    } else {

                        //CHECK CONNECTION
                        boolean isConnected = false;
                        // The system service comes from the host activity and is stored in the
                        // public field on every click.
                        connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // A network that is still connecting counts as connected, so the request
                        // may start before the link is fully up. A later transport failure then
                        // reaches the Volley error listener or the HTTPPoster result.
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        // the active network is null when there is no connection
                        isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());

                        // From here on the form is locked until a response callback unlocks it.
                        if (isConnected) {

                            // Showing progress and disabling the three text fields and both
                            // buttons blocks a second login while one is in flight. The response
                            // callbacks below re-enable the same five views.
                            mainActivity.progress_lay.setVisibility(View.VISIBLE);
                            mainActivity.findViewById(R.id.username_login_edit).setEnabled(false);
                            mainActivity.findViewById(R.id.password_login_edit).setEnabled(false);
                            mainActivity.findViewById(R.id.pin_login_edit).setEnabled(false);
                            mainActivity.findViewById(R.id.login_btn).setEnabled(false);
                            // The views are looked up by id through the host rather than through
                            // this fragment's view, because the text fields belong to the
                            // LoginFragment's layout.
                            mainActivity.findViewById(R.id.signin_btn).setEnabled(false);


                            // Business mode sends username, password and PIN through HTTPPoster on
                            // a background thread. The other mode posts username, password and a
                            // device identifier as JSON through Volley.
                            if (loginFragment.isBusinessModeSelected()) {

                                String pin = loginFragment.getPin();
                                if (pin.isEmpty() || pin.equals("")) {

                                    if (bottomSheetDialogFragment != null) {
                                        bottomSheetDialogFragment.dismiss();
                                        bottomSheetDialogFragment = null;
                                    }

                                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                                    sheetArguments = new Bundle();
                                    sheetArguments.putString("message", getString(R.string.pin_required));
                                    sheetArguments.putInt("type", 2);
                                    sheetArguments.putLong("delay", 4000);
                                    bottomSheetDialogFragment.setArguments(sheetArguments);
                                    bottomSheetDialogFragment.setCancelable(true);
                                    bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());

                                } else {

                                    // The task's three String parameters are username, password
                                    // and PIN, in the order passed to execute below. Its result is
                                    // the parsed LoginResponse, and onPostExecute also handles a
                                    // null result.
                                    AsyncTask<String, Void, LoginResponse> loginRequest = new AsyncTask<String, Void, LoginResponse>() {

                                        @Override
                                        protected LoginResponse doInBackground(String... param) {

                                            Log.i("INFO ", " veryfing login");

                                            // This runs on a worker thread, through the host
                                            // activity kept when the fragment was made.
                                            return HTTPPoster.verifyLogin(mainActivity.getApplicationContext(), param[0], param[1], param[2]);
                                        }

                                        // Runs on the main thread after doInBackground returns, so
                                        // it may touch views, show sheets and post to a
                                        // main-thread Handler.
                                        @Override
                                        protected void onPostExecute(LoginResponse loginResponse) {

                                            // A screen left while the login ran has nothing to show it on.
                                            if (!isAdded()) {
                                                return;
                                            }
                                            // The five views disabled before the request are
                                            // re-enabled before the result is examined, so every
                                            // outcome below leaves the form usable.
                                            mainActivity.findViewById(R.id.username_login_edit).setEnabled(true);
                                            mainActivity.findViewById(R.id.password_login_edit).setEnabled(true);
                                            mainActivity.findViewById(R.id.pin_login_edit).setEnabled(true);
                                            mainActivity.findViewById(R.id.login_btn).setEnabled(true);
                                            mainActivity.findViewById(R.id.signin_btn).setEnabled(true);

                                            // Success needs a result that is non-null and not
                                            // flagged as an error; anything else goes to the error
                                            // branch.
                                            if (loginResponse != null && !loginResponse.isError()) {
                                                try {
                                                    // The success sheet shows for 2000 ms as type 0 and
                                                    // non-cancelable. Any exception while showing it is
                                                    // swallowed, so the preference writes and the
                                                    // redirect still run.
                                                    if (bottomSheetDialogFragment != null) {
                                                        bottomSheetDialogFragment.dismiss();
                                                        bottomSheetDialogFragment = null;
                                                    }
                                                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                    sheetArguments = new Bundle();
                                                    sheetArguments.putString("message", getString(R.string.logged_ok));
                                                    sheetArguments.putInt("type", 0);
                                                    sheetArguments.putLong("delay", 2000);
                                                    bottomSheetDialogFragment.setArguments(sheetArguments);
                                                    bottomSheetDialogFragment.setCancelable(false);
                                                    bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());


                                                } catch (Exception e) {

                                                }
                                                // Progress is hidden after the sheet is shown. The
                                                // form stays enabled until the redirect finishes the
                                                // host.
                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);

                                                // Each value gets its own editor and apply call.
                                                // apply updates the in-memory preferences at once
                                                // and writes to disk in the background, so later
                                                // reads in this process see each value immediately.
                                                // All writes use the application context and one
                                                // private preferences file.
                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putInt("redzone", loginResponse.getRedzone()).apply();
                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putInt("whitezone", loginResponse.getWhitezone()).apply();
                                                // The birth date is kept as a long of epoch
                                                // milliseconds, the same value the age calculation
                                                // below reads.
                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putLong("birthdate", loginResponse.getBirthDate()).apply();
                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("central", loginResponse.getCentral()).apply();
                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("gender", loginResponse.getGender()).apply();
                                                // getWeight and getHeight are unboxed with
                                                // floatValue, so the response must carry both. A
                                                // null one throws here and stops the remaining
                                                // writes and the redirect.
                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putFloat("weight", loginResponse.getWeight().floatValue()).apply();
                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putFloat("height", loginResponse.getHeight().floatValue()).apply();
                                                // The username stored is the server's copy from the
                                                // response, not the text typed into the form.
                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("username", loginResponse.getUsername()).apply();
                                                // In business mode the ambient key holds the PIN the
                                                // user typed. The Volley path stores the server's
                                                // env value under the same key.
                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("ambient", loginFragment.getPin()).apply();
                                                // getSessionStatus must be non-null; its version
                                                // string is stored under max_version.
                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("max_version", loginResponse.getSessionStatus().getDreamweaverVersion()).apply();

                                                // The age is only the difference of calendar years,
                                                // without month or day. Example: a birth late in
                                                // year Y read early in year Y+30 stores 30, though
                                                // the birthday has not yet come. Both Calendar
                                                // objects use the device's default time zone.
                                                Calendar now = Calendar.getInstance();
                                                int year = now.get(Calendar.YEAR);
                                                Calendar dob = Calendar.getInstance();
                                                // setTimeInMillis interprets the stored birth date
                                                // as epoch milliseconds; a value of zero resolves to
                                                // the epoch year in the default zone.
                                                dob.setTimeInMillis(loginResponse.getBirthDate());

                                                getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putInt("age", year - dob.get(Calendar.YEAR)).apply();

                                                // The phone book entry is rewritten only when the
                                                // typed PIN equals one fixed value, using the
                                                // central number from the response as its phone
                                                // number.
                                                if (loginFragment.getPin().equals("edi")) {
                                                    updateContact(getString(R.string.central_phone_txt), loginResponse.getCentral());
                                                }
                                                // A non-empty id is stored as user_id. An absent or
                                                // empty id removes any user_id kept from an earlier
                                                // login, so a stale id does not survive this login.
                                                if (loginResponse.getId() != null && !loginResponse.getId().equals("")) {
                                                    Log.e("LBBle", "1not putting default +" + loginResponse.getId() + " ambient " + loginFragment.getPin());
                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("user_id", loginResponse.getId()).apply();
                                                } else {
                                                    Log.e("LBBle", "1 putting default");
                                                    if (getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).contains("user_id")) {
                                                        getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().remove("user_id").apply();
                                                    }
                                                }

                                                // Handler() with no argument binds to the current
                                                // thread's looper. onPostExecute runs on the main
                                                // thread, so the redirect runs there too. The 2000
                                                // ms wait equals the success sheet's delay. It goes
                                                // through the host activity kept in mainActivity, so a
                                                // screen turned meanwhile still leads to Home.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // NEW_TASK together with CLEAR_TASK starts
                                                        // HomeActivity as the root of a fresh task and
                                                        // removes the activities under it, so Back from Home
                                                        // does not return to this login screen.
                                                        Intent intent = new Intent(mainActivity, HomeActivity.class);
                                                        intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK | intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        mainActivity.startActivity(intent);
                                                        // Only the arguments field is cleared before the
                                                        // host finishes; the success sheet itself is not
                                                        // dismissed here.
                                                        sheetArguments = null;
                                                        mainActivity.finish();
                                                    }
                                                }, 2000);



                                            } else {
                                                // The error codes map to messages as follows. -2, 3
                                                // and 2 show the credentials message. 7 shows
                                                // account expired. 12 and 13 show already logged. -6
                                                // and -5 show a connection error. Any other code
                                                // only hides the progress layout and shows nothing.
                                                // A null response, or an error response without an
                                                // error object, reaches none of these messages and
                                                // only hides the progress layout.
                                                if (loginResponse != null && loginResponse.getError() != null) {
                                                    // The error object is read once into error; the log
                                                    // line reads it again for its numeric value.
                                                    LBResponseError error = loginResponse.getError();
                                                    Log.i("INFO ", " ERROR CODE " + loginResponse.getError().getValue());
                                                    // This switch uses the error's numeric value, while
                                                    // the Volley path switches on the enum constant
                                                    // itself. The comment above lists which values reach
                                                    // which message.
                                                    switch (error.getValue()) {
                                                        // Each case hides the progress layout first and then
                                                        // replaces the tracked sheet. The try block drops
                                                        // any exception from showing it.
                                                        case -2:
                                                            mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                            try {
                                                                if (bottomSheetDialogFragment != null) {
                                                                    bottomSheetDialogFragment.dismiss();
                                                                    bottomSheetDialogFragment = null;
                                                                }
                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                sheetArguments = new Bundle();
                                                                sheetArguments.putString("message", getString(R.string.username_password_incorrect));
                                                                sheetArguments.putInt("type", 2);
                                                                sheetArguments.putLong("delay", 4000);
                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                            } catch (Exception e) {

                                                            }
                                                            break;
                                                        case 3:
                                                            mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                            try {
                                                                if (bottomSheetDialogFragment != null) {
                                                                    bottomSheetDialogFragment.dismiss();
                                                                    bottomSheetDialogFragment = null;
                                                                }
                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                sheetArguments = new Bundle();
                                                                sheetArguments.putString("message", getString(R.string.username_password_incorrect));
                                                                sheetArguments.putInt("type", 2);
                                                                sheetArguments.putLong("delay", 4000);
                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                            } catch (Exception e) {

                                                            }
                                                            break;
                                                        case 2:
                                                            mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                            if (bottomSheetDialogFragment != null) {
                                                                bottomSheetDialogFragment.dismiss();
                                                                bottomSheetDialogFragment = null;
                                                            }
                                                            bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                            sheetArguments = new Bundle();
                                                            sheetArguments.putString("message", getString(R.string.username_password_incorrect));
                                                            sheetArguments.putInt("type", 2);
                                                            sheetArguments.putLong("delay", 4000);
                                                            bottomSheetDialogFragment.setArguments(sheetArguments);
                                                            bottomSheetDialogFragment.setCancelable(true);
                                                            bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                            break;
                                                        // The account-expired message is shown for 3000 ms,
                                                        // one second less than the credential messages.
                                                        case 7:
                                                            mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                            try {
                                                                if (bottomSheetDialogFragment != null) {
                                                                    bottomSheetDialogFragment.dismiss();
                                                                    bottomSheetDialogFragment = null;
                                                                }
                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                sheetArguments = new Bundle();
                                                                sheetArguments.putString("message", getString(R.string.account_expired));
                                                                sheetArguments.putInt("type", 2);
                                                                sheetArguments.putLong("delay", 3000);
                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                            } catch (Exception e) {

                                                            }
                                                            break;
                                                        // Codes 12 and 13 build identical sheets with the
                                                        // already-logged message for 3000 ms.
                                                        case 12:
                                                            mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                            try {
                                                                if (bottomSheetDialogFragment != null) {
                                                                    bottomSheetDialogFragment.dismiss();
                                                                    bottomSheetDialogFragment = null;
                                                                }
                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                sheetArguments = new Bundle();
                                                                sheetArguments.putString("message", getString(R.string.already_logged));
                                                                sheetArguments.putInt("type", 2);
                                                                sheetArguments.putLong("delay", 3000);
                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                            } catch (Exception e) {

                                                            }
                                                            break;
                                                        case 13:
                                                            mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                            try {
                                                                if (bottomSheetDialogFragment != null) {
                                                                    bottomSheetDialogFragment.dismiss();
                                                                    bottomSheetDialogFragment = null;
                                                                }
                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                sheetArguments = new Bundle();
                                                                sheetArguments.putString("message", getString(R.string.already_logged));
                                                                sheetArguments.putInt("type", 2);
                                                                sheetArguments.putLong("delay", 3000);
                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                            } catch (Exception e) {

                                                            }
                                                            break;
                                                        // Codes -6 and -5 build identical sheets with the
                                                        // connection message for 3000 ms.
                                                        case -6:
                                                            mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                            try {
                                                                if (bottomSheetDialogFragment != null) {
                                                                    bottomSheetDialogFragment.dismiss();
                                                                    bottomSheetDialogFragment = null;
                                                                }
                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                sheetArguments = new Bundle();
                                                                sheetArguments.putString("message", getString(R.string.error_connection));
                                                                sheetArguments.putInt("type", 2);
                                                                sheetArguments.putLong("delay", 3000);
                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                            } catch (Exception e) {

                                                            }
                                                            break;
                                                        case -5:
                                                            mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                            try {
                                                                if (bottomSheetDialogFragment != null) {
                                                                    bottomSheetDialogFragment.dismiss();
                                                                    bottomSheetDialogFragment = null;
                                                                }
                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                sheetArguments = new Bundle();
                                                                sheetArguments.putString("message", getString(R.string.error_connection));
                                                                sheetArguments.putInt("type", 2);
                                                                sheetArguments.putLong("delay", 3000);
                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                            } catch (Exception e) {

                                                            }
                                                            break;
                                                        // An unlisted code leaves any tracked sheet on
                                                        // screen and shows no new one. The form is already
                                                        // re-enabled, so the user can press login again.
                                                        default:
                                                            mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                            break;
                                                    }
                                                } else {
                                                    // Reached for a null result or an error result
                                                    // without an error object. Only the progress layout
                                                    // changes, and the re-enabled form stays as the only
                                                    // sign the attempt ended.
                                                    mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        }
                                    };
                                    // execute passes username, password and PIN as param[0],
                                    // param[1] and param[2], read from the LoginFragment again at
                                    // this moment. execute queues the task on AsyncTask's shared
                                    // serial executor.
                                    loginRequest.execute(loginFragment.getUsername(), loginFragment.getPassword(), loginFragment.getPin());
                                }
                            } else {

                                // Non-business mode identifies the device. It uses the telephony
                                // device id when READ_PHONE_STATE is granted and that id is
                                // non-null, and the ANDROID_ID secure setting otherwise.
                                TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                                String deviceUniqueIdentifier = null;
                                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                                    // getDeviceId is called once for the null test and again for
                                    // the value it stores.
                                    if (telephonyManager.getDeviceId() != null) {
                                        deviceUniqueIdentifier = telephonyManager.getDeviceId();
                                    } else {
                                        // The ANDROID_ID fallback is used on both the
                                        // granted-but-null branch and the not-granted branch.
                                        deviceUniqueIdentifier = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                    }
                                } else {
                                    deviceUniqueIdentifier = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                }

                                // The request body carries three keys, username, password and
                                // deviceid, copied from the raw map into a JSONObject.
                                Map params = new HashMap();
                                params.put("username", loginFragment.getUsername());
                                params.put("password", loginFragment.getPassword());
                                params.put("deviceid", deviceUniqueIdentifier);


                                JSONObject jsonObject = new JSONObject(params);

                                // Volley sends jsonObject as the POST body. The first listener
                                // gets the parsed JSON reply. The error listener gets transport
                                // failures, timeouts and HTTP error statuses.
                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://service.example/SerialManager/login", jsonObject,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {



                                                // The form and progress are restored before any
                                                // check, so every branch below leaves the form
                                                // usable, including the ones that show nothing.
                                                mainActivity.findViewById(R.id.username_login_edit).setEnabled(true);
                                                mainActivity.findViewById(R.id.password_login_edit).setEnabled(true);
                                                mainActivity.findViewById(R.id.pin_login_edit).setEnabled(true);
                                                mainActivity.findViewById(R.id.login_btn).setEnabled(true);
                                                mainActivity.findViewById(R.id.signin_btn).setEnabled(true);
                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);

                                                // A null reply only writes a log line; no sheet is
                                                // shown.
                                                if (response != null) {
                                                    // optString returns an empty string for a missing
                                                    // key. A reply without env, with an empty env or
                                                    // with the value unknown therefore goes to the else
                                                    // branch and shows the credentials message for 4000
                                                    // ms.
                                                    if (response.optString("env") != null && !response.optString("env").isEmpty() && !response.optString("env").equals("") && !response.optString("env").equals("unknown")) {

                                                        // status must be exactly ok. Any other or missing
                                                        // status logs the value and shows the credentials
                                                        // message for 4000 ms.
                                                        if (response.optString("status").equals("ok")) {

                                                            // The nested response object is parsed into a
                                                            // LoginResponse.
                                                            LoginResponse loginResponse = new LoginResponse();

                                                            // Any exception in this block ends the handling
                                                            // silently: from a missing response object, from
                                                            // parsing, from a preference write or from showing a
                                                            // sheet. Writes already applied stay; the later ones
                                                            // and the redirect do not run.
                                                            try {
                                                                loginResponse.fromJSON(response.getJSONObject("response"));
                                                                // A parsed response flagged as an error goes to the
                                                                // enum switch below; otherwise the same success
                                                                // steps as the business path follow.
                                                                if (!loginResponse.isError()) {

                                                                    Log.i("INFO ", " no error ");

                                                                    try {
                                                                        if (bottomSheetDialogFragment != null) {
                                                                            bottomSheetDialogFragment.dismiss();
                                                                            bottomSheetDialogFragment = null;
                                                                        }
                                                                        // Same success sheet as the business path: type 0,
                                                                        // 2000 ms, non-cancelable, with any exception from
                                                                        // showing it swallowed.
                                                                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                        sheetArguments = new Bundle();
                                                                        sheetArguments.putString("message", getString(R.string.logged_ok));
                                                                        sheetArguments.putInt("type", 0);
                                                                        sheetArguments.putLong("delay", 2000);
                                                                        bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                        bottomSheetDialogFragment.setCancelable(false);
                                                                        bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                                    } catch (Exception e) {

                                                                    }

                                                                    // These are the same profile writes as the business
                                                                    // path, with two differences: ambient holds the
                                                                    // server's env value, and TOKEN is added from the
                                                                    // field T of the nested response object.
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putInt("redzone", loginResponse.getRedzone()).apply();
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putInt("whitezone", loginResponse.getWhitezone()).apply();
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putLong("birthdate", loginResponse.getBirthDate()).apply();
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("central", loginResponse.getCentral()).apply();
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("gender", loginResponse.getGender()).apply();
                                                                    // As in the business path, a null weight or height
                                                                    // throws here; the surrounding catch then skips the
                                                                    // remaining writes and the redirect.
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putFloat("weight", loginResponse.getWeight().floatValue()).apply();
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putFloat("height", loginResponse.getHeight().floatValue()).apply();
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("username", loginResponse.getUsername()).apply();
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("ambient", response.optString("env")).apply();
                                                                    // getString throws when T is absent. The writes
                                                                    // above are already applied, while max_version, age,
                                                                    // user_id, the contact update and the redirect are
                                                                    // skipped by the surrounding catch. Example: a reply
                                                                    // with status ok, a valid response object and no T
                                                                    // stores nine values and stays on this screen with
                                                                    // the success sheet showing.
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("TOKEN", response.getJSONObject("response").getString("T")).apply();
                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("max_version", loginResponse.getSessionStatus().getDreamweaverVersion()).apply();


                                                                    // Same calendar-year age as in the business path,
                                                                    // with the same off-by-one before the birthday.
                                                                    Calendar now = Calendar.getInstance();
                                                                    int year = now.get(Calendar.YEAR);
                                                                    Calendar dob = Calendar.getInstance();
                                                                    dob.setTimeInMillis(loginResponse.getBirthDate());

                                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putInt("age", year - dob.get(Calendar.YEAR)).apply();


                                                                    // The contact update here is keyed on the env value
                                                                    // from the reply, while the business path keys it on
                                                                    // the typed PIN.
                                                                    if (response.optString("env").equals("edi")) {
                                                                        updateContact(getString(R.string.central_phone_txt), loginResponse.getCentral());
                                                                    }

                                                                    // Same user_id rule as the business path: stored
                                                                    // when present and non-empty, removed otherwise.
                                                                    if (loginResponse.getId() != null && !loginResponse.getId().equals("")) {
                                                                        Log.e("LBBle", "2not putting default  + " + loginResponse.getId() + " ambient " + response.optString("env"));
                                                                        getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("user_id", loginResponse.getId()).apply();
                                                                    } else {
                                                                        Log.e("LBBle", "2putting default");
                                                                        if (getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).contains("user_id")) {
                                                                            getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().remove("user_id").apply();
                                                                        }
                                                                    }


                                                                    // Same 2000 ms main-thread redirect as the business
                                                                    // path, matching the success sheet's delay.
                                                                    new Handler().postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {

                                                                            // The intent is built from the stored host, so the
                                                                            // redirect goes through the same activity that was
                                                                            // current when the fragment view was created.
                                                                            Intent intent = new Intent(mainActivity, HomeActivity.class);
                                                                            intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK | intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                            mainActivity.startActivity(intent);
                                                                            sheetArguments = null;
                                                                            mainActivity.finish();
                                                                        }
                                                                    }, 2000);


                                                                } else {
                                                                    // An error reply without an error object shows
                                                                    // nothing; the form is already usable.
                                                                    if (loginResponse.getError() != null) {

                                                                        LBResponseError error = loginResponse.getError();
                                                                        Log.i("INFO ", " ERROR CODE " + loginResponse.getError().getValue());
                                                                        // Invalid username, invalid password and
                                                                        // RESPONSE_ERROR show the credentials message for
                                                                        // 4000 ms. ALREADY_LOGGED and ALREADY_LOGGED_60 show
                                                                        // the already-logged message, ACCOUNT_EXPIRED its
                                                                        // own message, and ERROR_IGNORE,
                                                                        // ACTIVATION_GET_NO_ANSWER and any other constant
                                                                        // the connection message, each for 3000 ms. Unlike
                                                                        // the business path, an unlisted error still shows a
                                                                        // sheet.
                                                                        switch (error) {
                                                                            // Each case hides progress and replaces the tracked
                                                                            // sheet. An exception while showing goes to the
                                                                            // outer catch of the parsing block.
                                                                            case INVALID_USERNAME:
                                                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                                                if (bottomSheetDialogFragment != null) {
                                                                                    bottomSheetDialogFragment.dismiss();
                                                                                    bottomSheetDialogFragment = null;
                                                                                }
                                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                                sheetArguments = new Bundle();
                                                                                sheetArguments.putString("message", getString(R.string.username_password_incorrect));
                                                                                sheetArguments.putInt("type", 2);
                                                                                sheetArguments.putLong("delay", 4000);
                                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                                                break;
                                                                            case INVALID_PASSWORD:
                                                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                                                if (bottomSheetDialogFragment != null) {
                                                                                    bottomSheetDialogFragment.dismiss();
                                                                                    bottomSheetDialogFragment = null;
                                                                                }
                                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                                sheetArguments = new Bundle();
                                                                                sheetArguments.putString("message", getString(R.string.username_password_incorrect));
                                                                                sheetArguments.putInt("type", 2);
                                                                                sheetArguments.putLong("delay", 4000);
                                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                                                break;
                                                                            case RESPONSE_ERROR:
                                                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                                                if (bottomSheetDialogFragment != null) {
                                                                                    bottomSheetDialogFragment.dismiss();
                                                                                    bottomSheetDialogFragment = null;
                                                                                }
                                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                                sheetArguments = new Bundle();
                                                                                sheetArguments.putString("message", getString(R.string.username_password_incorrect));
                                                                                sheetArguments.putInt("type", 2);
                                                                                sheetArguments.putLong("delay", 4000);
                                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                                                break;
                                                                            case ERROR_IGNORE:
                                                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                                                if (bottomSheetDialogFragment != null) {
                                                                                    bottomSheetDialogFragment.dismiss();
                                                                                    bottomSheetDialogFragment = null;
                                                                                }
                                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                                sheetArguments = new Bundle();
                                                                                sheetArguments.putString("message", getString(R.string.error_connection));
                                                                                sheetArguments.putInt("type", 2);
                                                                                sheetArguments.putLong("delay", 3000);
                                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                                                break;
                                                                            case ACTIVATION_GET_NO_ANSWER:
                                                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                                                if (bottomSheetDialogFragment != null) {
                                                                                    bottomSheetDialogFragment.dismiss();
                                                                                    bottomSheetDialogFragment = null;
                                                                                }
                                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                                sheetArguments = new Bundle();
                                                                                sheetArguments.putString("message", getString(R.string.error_connection));
                                                                                sheetArguments.putInt("type", 2);
                                                                                sheetArguments.putLong("delay", 3000);
                                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                                                break;
                                                                            case ALREADY_LOGGED:
                                                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                                                if (bottomSheetDialogFragment != null) {
                                                                                    bottomSheetDialogFragment.dismiss();
                                                                                    bottomSheetDialogFragment = null;
                                                                                }
                                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                                sheetArguments = new Bundle();
                                                                                sheetArguments.putString("message", getString(R.string.already_logged));
                                                                                sheetArguments.putInt("type", 2);
                                                                                sheetArguments.putLong("delay", 3000);
                                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                                                break;
                                                                            case ACCOUNT_EXPIRED:
                                                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                                                if (bottomSheetDialogFragment != null) {
                                                                                    bottomSheetDialogFragment.dismiss();
                                                                                    bottomSheetDialogFragment = null;
                                                                                }
                                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                                sheetArguments = new Bundle();
                                                                                sheetArguments.putString("message", getString(R.string.account_expired));
                                                                                sheetArguments.putInt("type", 2);
                                                                                sheetArguments.putLong("delay", 3000);
                                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                                                break;
                                                                            case ALREADY_LOGGED_60:
                                                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                                                if (bottomSheetDialogFragment != null) {
                                                                                    bottomSheetDialogFragment.dismiss();
                                                                                    bottomSheetDialogFragment = null;
                                                                                }
                                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                                sheetArguments = new Bundle();
                                                                                sheetArguments.putString("message", getString(R.string.already_logged));
                                                                                sheetArguments.putInt("type", 2);
                                                                                sheetArguments.putLong("delay", 3000);
                                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                                                break;
                                                                            // The default case also covers constants added to
                                                                            // LBResponseError later, and shows them as a
                                                                            // connection problem.
                                                                            default:
                                                                                mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                                                if (bottomSheetDialogFragment != null) {
                                                                                    bottomSheetDialogFragment.dismiss();
                                                                                    bottomSheetDialogFragment = null;
                                                                                }
                                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                                sheetArguments = new Bundle();
                                                                                sheetArguments.putString("message", getString(R.string.error_connection));
                                                                                sheetArguments.putInt("type", 2);
                                                                                sheetArguments.putLong("delay", 3000);
                                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                                                break;
                                                                        }
                                                                    }
                                                                }

                                                            } catch (Exception e) {

                                                            }
                                                        } else {
                                                            // The status value is written to the log before the
                                                            // credentials message replaces any tracked sheet.
                                                            Log.i("INFO ", " response status is not ok, it is " + response.optString("status"));
                                                            mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                            try {
                                                                if (bottomSheetDialogFragment != null) {
                                                                    bottomSheetDialogFragment.dismiss();
                                                                    bottomSheetDialogFragment = null;
                                                                }
                                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                                sheetArguments = new Bundle();
                                                                sheetArguments.putString("message", getString(R.string.username_password_incorrect));
                                                                sheetArguments.putInt("type", 2);
                                                                sheetArguments.putLong("delay", 4000);
                                                                bottomSheetDialogFragment.setArguments(sheetArguments);
                                                                bottomSheetDialogFragment.setCancelable(true);
                                                                bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                            } catch (Exception e) {

                                                            }
                                                        }
                                                    } else {
                                                        // The reply's env was missing, empty or unknown. The
                                                        // user sees the same credentials message as for a
                                                        // bad status.
                                                        mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                                        try {
                                                            if (bottomSheetDialogFragment != null) {
                                                                bottomSheetDialogFragment.dismiss();
                                                                bottomSheetDialogFragment = null;
                                                            }
                                                            bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                            sheetArguments = new Bundle();
                                                            sheetArguments.putString("message", getString(R.string.username_password_incorrect));
                                                            sheetArguments.putInt("type", 2);
                                                            sheetArguments.putLong("delay", 4000);
                                                            bottomSheetDialogFragment.setArguments(sheetArguments);
                                                            bottomSheetDialogFragment.setCancelable(true);
                                                            bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                                        } catch (Exception e) {

                                                        }
                                                    }

                                                } else {
                                                    // The form was restored at the top of this callback,
                                                    // so a null reply leaves the screen usable without a
                                                    // message.
                                                    Log.i("INFO ", " response is null");
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    // Failures here show no sheet. The form is restored and
                                    // progress hidden, so the user sees only the form come back,
                                    // and the stack trace goes to standard error.
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        mainActivity.findViewById(R.id.username_login_edit).setEnabled(true);
                                        mainActivity.findViewById(R.id.password_login_edit).setEnabled(true);
                                        mainActivity.findViewById(R.id.pin_login_edit).setEnabled(true);
                                        mainActivity.findViewById(R.id.login_btn).setEnabled(true);
                                        mainActivity.findViewById(R.id.signin_btn).setEnabled(true);

                                        mainActivity.progress_lay.setVisibility(View.INVISIBLE);
                                        error.printStackTrace();
                                    }
                                });

                                // The request goes onto the queue held by MyVolleySingleton.
                                // Volley sends it off the main thread and calls one of the two
                                // listeners back on the main thread.
                                MyVolleySingleton.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);

                            }
                        } else {

                            // Offline: the no-internet message shows for 3000 ms from a local
                            // sheet. The form was never disabled on this path, so nothing needs
                            // restoring.
                            try {
                                if (bottomSheetDialogFragment != null) {
                                    bottomSheetDialogFragment.dismiss();
                                    bottomSheetDialogFragment = null;
                                }
                                BottomSheetDialogFragment messageSheet = new MyBottomSheetFragment();
                                Bundle messageArguments = new Bundle();
                                messageArguments.putString("message", getString(R.string.no_internet));
                                messageArguments.putInt("type", 2);
                                messageArguments.putLong("delay", 3000);
                                messageSheet.setArguments(messageArguments);
                                messageSheet.setCancelable(true);
                                messageSheet.show(mainActivity.getSupportFragmentManager(), messageSheet.getTag());
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        });

        // The sign-in tutorial opens on top of the host without finishing it, so Back returns to
        // this screen.
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent signinActivity = new Intent(getContext(), TutorialSigninActivity.class);
                startActivity(signinActivity);
            }
        });

        // The same view is stored in the view field and returned for the fragment manager to
        // attach.
        return view;
    }

    /**
     * Builds and shows a sheet from the given values. It does not dismiss a sheet already tracked,
     * and the field is overwritten with the new sheet. Its local sheetArguments hides the field of
     * the same name, which keeps its old value.
     */
    public void createBottomMessage(int type, long delay, boolean cancelable, String message){

        bottomSheetDialogFragment = new MyBottomSheetFragment();
        Bundle sheetArguments = new Bundle();
        sheetArguments.putString("message", message);
        sheetArguments.putInt("type", type);
        sheetArguments.putLong("delay", delay);
        bottomSheetDialogFragment.setArguments(sheetArguments);
        bottomSheetDialogFragment.setCancelable(cancelable);
        bottomSheetDialogFragment.show(mainActivity.getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
    }

    /**
     * After the normal teardown it asks the runtime for a garbage collection; Runtime.gc is only a
     * request that the runtime may defer or ignore.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    /**
     * Rewrites one phone book entry. It removes an entry found under the localized
     * central_phone_txt name and one under each of two fixed display names. It then inserts a raw
     * contact named central_phone_txt whose number is phone_num with every @ removed. Without
     * contacts permissions the lookups or the batch throw, and the catch logs and shows a toast.
     */
    public void updateContact(String contact_name, String phone_num) {

        try {

            // The three operations go in one batch so the phone and name rows can refer, by
            // position, to the raw contact created by the first.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // The list is still empty here, so the index is 0, the position of the raw-contact
            // insert added below. The back references resolve to the id that insert produces.
            int rawContactInsertIndex = ops.size();

            // contactExists matches the DATA1 column, which holds the display name in name rows,
            // so passing a name finds contacts by name. Each name found is removed before the
            // insert, so repeated logins replace the entry instead of adding copies.
            if(contactExists(getContext(), getString(R.string.central_phone_txt))){
                deleteContact(getString(R.string.central_phone_txt));
            }
            // The two fixed names are removed whatever the current locale, so an entry created
            // under another language's name is cleared too.
            if(contactExists(getContext(), "Centrale operativa BelroVan")){
                deleteContact("Centrale operativa BelroVan");
            }
            if(contactExists(getContext(), "Centro de operaciones BelroVan")){
                deleteContact("Centro de operaciones BelroVan");
            }

            // The first insert creates a raw contact with null account type and name, so it is not
            // tied to any account. The second adds a phone row and the third a structured-name
            // row, both linked back to it. Example: a number given as @0123 is stored as 0123, and
            // a null phone_num throws at replace and ends in the catch.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            //Phone number
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone_num.replace("@", ""))
                    .build());

            //Display name
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                    .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, getString(R.string.central_phone_txt)).build());

            // applyBatch runs the operations in order under the contacts authority. Any failure
            // throws into the catch below, so no toast appears on success.
            getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);


        } catch (Exception e) {
            // On failure the message and then each stack frame are logged at warning level, each
            // frame prefixed with a tab.
            Log.w("UpdateContact", e.getMessage());

            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement aStackTrace : stackTrace) {
                Log.w("UpdateContact", "\t"+aStackTrace.toString());
            }

            // The toast uses the fragment's context and a fixed English text.
            Toast.makeText(getContext(), "Update failed", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns whether any Data row has DATA1 equal to the given value; the callers here pass
     * display names. The cursor is closed on both paths, and a null cursor counts as not found.
     */
    public boolean contactExists(Context context, String number) {
        // The projection asks only for _id, since only the presence of a row matters; the value is
        // bound through the ? placeholder.
        Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.PhoneLookup._ID }, ContactsContract.Data.DATA1 + " = ?", new String[]{number}, null);
        // moveToNext on a fresh cursor moves to the first row and returns false when the result is
        // empty.
        if (cur != null && cur.moveToNext()) {
            cur.close();
            return true;
        }
        if (cur != null) {
            cur.close();
        }
        return false;
    }


    /**
     * Delete a contact from the android phone book by the display name
     * @param displayName the display name of the contact
     */
    private void deleteContact(String displayName) {

        // Only the first raw contact with this name is found, so one call removes one contact. The
        // caller checks existence first, through the Data table.
        long id = getRawContactIdByName(displayName);

        // id is a long joined into the where clauses, so they hold only digits and an optional
        // minus sign.
        ContentResolver contentResolver = getContext().getContentResolver();

        // Data rows are deleted first, then the raw contact, then the Contacts row that takes its
        // name from that raw contact.
        contentResolver.delete(ContactsContract.Data.CONTENT_URI
                , ContactsContract.Data.RAW_CONTACT_ID + " = " + id , null);

        contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI
                , ContactsContract.RawContacts._ID + " = " + id, null);
        contentResolver.delete(ContactsContract.Contacts.CONTENT_URI
                , ContactsContract.Contacts.NAME_RAW_CONTACT_ID + " = " + id, null);
    }

    /**
     * Gets an android RawContactId by the display name
     * @param displayName the display name of the contact
     * @return the raw contact id, or -1 if none is found
     */
    private long getRawContactIdByName(String displayName) {

        // Stays -1 when the query returns no row or a null cursor.
        long id = -1;

        ContentResolver contentResolver = getContext().getContentResolver();
        String[] projection = { ContactsContract.RawContacts._ID };
        // DISPLAY_NAME_PRIMARY is the raw contact's own display name. The value is bound through
        // the ? placeholder, so names with quotes need no escaping.
        String selection =  ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = ?";

        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, new String[]{displayName}, null);

        // With several matches only the first row's id is taken, in the provider's default order,
        // since no sort order is passed.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // getColumnIndex finds _ID in the one-column projection, so the index is 0.
            id = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
        }

        return id;
    }
}
