/*
 * Shows the user's profile as five editable lists that stay empty until the password is entered
 * again in a modal dialog, which opens as soon as the view is created. The password and the stored
 * "ambient" preference go to HTTPPoster.getDatas on a background task. On success the lists are
 * filled from the returned UserData, and that response is kept in serverResponse, which every
 * later edit writes into. The confirm button reads rows back by child index, checks them and sets
 * flag fields; when all six flags hold, a terms dialog opens and accepting it posts the whole
 * record with HTTPPoster.saveDatas. A separate delete button posts an account deletion and, if it
 * succeeds, stops the background services and returns to MainActivity.
 */
package org.belrovan.android.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.IllegalFormatException;

import org.belrovan.android.R;
import org.belrovan.android.ble.BLEService;
import org.belrovan.android.ble.ScanService;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.gps.GPSService;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.intro.MainActivity;
import org.belrovan.android.utils.Constants;
import org.belrovan.android.utils.ExpandableHeightListView;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.android.utils.MyServerInterface;
import org.belrovan.comunicationlibrary.response.GetUserDataResponse;
import org.belrovan.comunicationlibrary.response.SimpleResponse;
import org.belrovan.comunicationlibrary.serializableObject.Addres;
import org.belrovan.comunicationlibrary.serializableObject.UserData;

/**
 * State lives in plain fields, not in the views. The choice buttons, spinners, fetch callback and
 * confirm handler talk to each other only through serverResponse, gender, isAdult, isBradycardic,
 * indooractivity and the *_bool flags. Each of these must be set by the row-building code or a
 * listener before confirm reads it. All handlers run on the main thread, except the two
 * doInBackground bodies of the fetch and save tasks, which read serverResponse and the password
 * field off that thread.
 */
public class ProfileFragment extends Fragment {
    /**
     * The five lists get their adapters only inside the fetch task's onPostExecute. Before a
     * successful fetch they have no rows, and confirm, which calls getChildAt on them, has nothing
     * to read.
     */
    private ExpandableHeightListView contactsList;
    private ExpandableHeightListView personalList;
    private ExpandableHeightListView addressList;
    private ExpandableHeightListView emergencyList;
    private ExpandableHeightListView fitnessList;
    /**
     * A framework AlertDialog, separate from the support-library one held in dial. It carries
     * password_view and is created and shown at the end of onCreateView. It is dismissed by the
     * cancel button or by a successful fetch, and stays open after a wrong password so the user
     * can try again.
     */
    private android.app.AlertDialog password_dial;
    private Button confirm;
    private Button delete_account;
    /**
     * Only one feedback sheet exists at a time. Every place that shows a message first dismisses
     * and clears the current sheet, then assigns a new MyBottomSheetFragment here. A later message
     * therefore replaces an earlier one instead of stacking.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * The terms dialog opened by confirm. Its next and back buttons close it through this field,
     * which builder.create() assigns before show() makes those buttons reachable.
     */
    private AlertDialog dial;
    /**
     * Static, so one reference is shared by every instance of this fragment. It is assigned when
     * the password is submitted and not read elsewhere in this class.
     */
    private static AsyncTask<String, String, GetUserDataResponse> task;
    /**
     * Null until a fetch returns a user with a name. After that, the language listener, the
     * confirm handler and the save task all read and change the same UserData inside it. Edits
     * made by any of them build up here until saveDatas sends them.
     */
    private GetUserDataResponse serverResponse;
    /**
     * Holds "M" or "F" once the gender row is built: the server value sets it first and the two
     * gender buttons overwrite it. Confirm copies it into UserData, and a successful save also
     * writes it to the "gender" preference.
     */
    private String gender;
    /**
     * Taken from getSaveToken() on a successful fetch.
     */
    private String token;
    /**
     * True means adult. Confirm stores the negation with setMinor, so this flag is the only source
     * of the minor value that gets sent.
     */
    private boolean isAdult;
    /**
     * Set from isBradich() when the row is built and changed by its two buttons. Confirm copies it
     * back with setBradich.
     */
    private boolean isBradycardic;
    /**
     * activity_selector is never assigned in this class. language_selector is assigned twice,
     * first by the language row of the contacts list and then by the activity row of the fitness
     * list. It refers to whichever spinner was set up last.
     */
    private Spinner activity_selector;
    private Spinner language_selector;
    /**
     * Results of the last confirm press. Confirm sets all of them except lang_bool, which the
     * language row and its spinner listener set. The terms dialog opens only when all six are
     * true. A failed check leaves its flag false until confirm is pressed again.
     */
    private boolean emergency_number_bool;
    private boolean telephone_bool;
    private boolean lang_bool;
    private boolean mail_bool;
    private boolean weight_bool;
    private boolean height_bool;
    /**
     * Name of the activity_type constant chosen in the fitness spinner. It stays null until that
     * spinner's listener fires, and confirm passes it to setIndoorActivity unchanged, null
     * included.
     */
    String indooractivity;
    private String fixed_password;
    private String fixed_confirm_password;

    /**
     * Does all the work in one pass: inflates and styles the layout, wires the cancel, delete,
     * submit and confirm handlers, then shows the password dialog. Nothing is filled from the
     * server here. The lists get adapters only when the submit task succeeds, so the returned view
     * starts with empty sections behind the modal dialog.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.profile_fragment, container, false);

        /*
          Binding view
         */
        contactsList = (ExpandableHeightListView) v.findViewById(R.id.contacts_listview);
        personalList = (ExpandableHeightListView) v.findViewById(R.id.personal_info_listview);
        addressList = (ExpandableHeightListView) v.findViewById(R.id.address_listview);
        emergencyList = (ExpandableHeightListView) v.findViewById(R.id.emergency_listview);
        fitnessList = (ExpandableHeightListView) v.findViewById(R.id.fitness_listview);
        confirm = (Button) v.findViewById(R.id.confirm_btn);
        // Every label and entry in this file uses the same Bariol asset. Each site loads it with
        // its own createFromAsset call.
        confirm.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        // setGradientColor replaces the background of finalize_lay, so any background from the
        // layout file is lost. Radius 20 gives the confirm area rounded corners.
        setGradientColor(Color.parseColor("#3949AB"),Color.parseColor("#7986CB"),v.findViewById(R.id.finalize_lay),20);

        delete_account = (Button) v.findViewById(R.id.delete_account_btn);
        delete_account.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        // The delete area gets a red gradient with the same radius as the confirm area above it.
        setGradientColor(Color.parseColor("#C62828"),Color.parseColor("#E53935"),v.findViewById(R.id.delete_lay),20);
        ((TextView) (v.findViewById(R.id.title))).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));

        ((TextView) (v.findViewById(R.id.contacts_txt))).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        ((TextView) (v.findViewById(R.id.personal_info_txt))).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        ((TextView) (v.findViewById(R.id.address_txt))).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        ((TextView) (v.findViewById(R.id.emergency_txt))).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        ((TextView) (v.findViewById(R.id.fitness_txt))).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));

        // Uses the framework builder with the internet_dialog style. password_view is inflated
        // without a parent because the dialog adds it as its content through setView further down.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext(), R.style.internet_dialog);
        View password_view = inflater.inflate(R.layout.password_request, null);
        // submit and password are final because the submit listener and the fetch task read them
        // after onCreateView has returned. The save task also reads password later.
        final Button submit = (Button) password_view.findViewById(R.id.submit);
        final EditText password = (EditText) password_view.findViewById(R.id.password_input);

        final ProgressBar progress = (ProgressBar) password_view.findViewById(R.id.password_progress);
        ImageButton cancel_btn = (ImageButton) password_view.findViewById(R.id.cancel_btn);
        // All five lists are set expanded before any adapter exists, so each one will lay out its
        // full fixed row count once filled.
        contactsList.setExpanded(true);
        personalList.setExpanded(true);
        addressList.setExpanded(true);
        emergencyList.setExpanded(true);
        fitnessList.setExpanded(true);
        // password_view itself gets a rounded teal gradient. The window background is made
        // transparent after show(), so those corners are not drawn over a rectangular frame.
        setGradientColor(Color.parseColor("#00796B"),Color.parseColor("#009688"),password_view,20);

        // A white-to-white gradient is used only to give the submit button a plain white fill with
        // radius-20 corners.
        setGradientColor(Color.WHITE,Color.WHITE,submit,20);
        // The five section titles get square-cornered (radius 0) gradients, all with the same two
        // colours.
        setGradientColor(Color.parseColor("#085078"),Color.parseColor("#85D8CE"),v.findViewById(R.id.personal_info_txt),0);
        setGradientColor(Color.parseColor("#085078"),Color.parseColor("#85D8CE"),v.findViewById(R.id.address_txt),0);
        setGradientColor(Color.parseColor("#085078"),Color.parseColor("#85D8CE"),v.findViewById(R.id.contacts_txt),0);
        setGradientColor(Color.parseColor("#085078"),Color.parseColor("#85D8CE"),v.findViewById(R.id.emergency_txt),0);
        setGradientColor(Color.parseColor("#085078"),Color.parseColor("#85D8CE"),v.findViewById(R.id.fitness_txt),0);
        // Because the password dialog is not cancelable, this button is the only way to leave
        // without a valid password. It resets HomeActivity's menu to position 0, redraws its left
        // list and swaps the content area for a DashBoardFragment with "Position" 0. A finished
        // save uses the same navigation.
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the transaction. Otherwise it would stay on
                // screen over the dashboard, since the fragment replacement does not close it.
                password_dial.dismiss();
                ((HomeActivity)getActivity()).left_list.invalidateViews();
                ((HomeActivity)getActivity()).selectedPosition = 0;
                Fragment fragment = new DashBoardFragment();
                Bundle extras = new Bundle();
                extras.putInt("Position", (0));
                fragment.setArguments(extras);
                getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
            }
        });


       // Deletion asks first in a cancelable framework dialog. Only its positive button sends a
       // request; the negative button and outside taps just close the dialog.
       delete_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext(), R.style.internet_dialog);
                builder.setCancelable(true);
                builder.setTitle(getString(R.string.belrovan));
                builder.setMessage(getString(R.string.confirm_deleting));
                builder.setPositiveButton(getString(R.string.delete_account_txt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // HTTPPoster.deleteAccount runs on the background thread, and its
                        // SimpleResponse is checked on the main thread. getContext() is called
                        // inside doInBackground, so the fragment has to still be attached when the
                        // task runs.
                        new AsyncTask<Void, Void, SimpleResponse>() {
                            @Override
                            protected SimpleResponse doInBackground(Void... params) {
                                return HTTPPoster.deleteAccount(getContext());
                            }

                            @Override
                            protected void onPostExecute(SimpleResponse response) {
                                // A refused or failed deletion shows the connection error and keeps
                                // the account and the session.
                                if (response == null || response.isError()) {
                                    // Type 2 with a 3000 delay and a cancelable sheet is the
                                    // pattern used for every error message in this file. Any
                                    // exception while showing the sheet is swallowed, so a failed
                                    // display never interrupts the callback.
                                    try {
                                        if (bottomSheetDialogFragment != null) {
                                            bottomSheetDialogFragment.dismiss();
                                            bottomSheetDialogFragment = null;
                                        }
                                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                                        Bundle args = new Bundle();
                                        args.putString("message", getString(R.string.error_connection));
                                        args.putInt("type", 2);
                                        args.putLong("delay",3000);
                                        bottomSheetDialogFragment.setArguments(args);
                                        bottomSheetDialogFragment.setCancelable(true);
                                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                    } catch (Exception e) {
                                    }
                                    return;
                                }
                                // Otherwise the BLE link is closed, four services are stopped,
                                // MainActivity is started and this activity is finished.
                                HomeActivity.closeBLEConnection(true);
                                // The four services are stopped by class through the fragment's
                                // context, before the activity is finished below. After
                                // closeBLEConnection(true), none of them keeps running for a
                                // deleted account.
                                getContext().stopService(new Intent(getContext(),  ScanService.class));
                                getContext().stopService(new Intent(getContext(),  BiometricsService.class));
                                getContext().stopService(new Intent(getContext(),  GPSService.class));
                                getContext().stopService(new Intent(getContext(),  BLEService.class));
                                // MainActivity is started before finish(), so the task still has a
                                // screen when this activity closes.
                                Intent i = new Intent(getContext(), MainActivity.class);
                                getActivity().startActivity(i);
                                getActivity().finish();
                            }
                        }.execute();
                    }
                });

                // Cancel only dismisses the confirmation dialog; nothing is sent and the profile
                // stays as it is.
                builder.setNegativeButton(getString(R.string.cancel_txt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });




        // An empty password does nothing and shows no message. Otherwise the field and the button
        // are disabled, a progress bar appears and the keyboard is hidden, so the same password
        // cannot be submitted twice while the fetch runs.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String check = password.getText().toString();
                if(!check.equals("")){
                    password.setFocusable(false);
                    password.setEnabled(false);
                    submit.setEnabled(false);
                    progress.setVisibility(View.VISIBLE);
                    // The keyboard is hidden using the password field's window token, which still
                    // belongs to the dialog's window.
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(password.getWindowToken(), 0);

                    // The fetching sheet is type 1, has no delay and is not cancelable, so it
                    // stays up until a later message replaces it through
                    // bottomSheetDialogFragment. The success and wrong-password branches below
                    // both replace it. The branch for error value 1 leaves for MainActivity
                    // instead.
                    try {
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle args = new Bundle();
                        args.putString("message", getString(R.string.fetching_data));
                        args.putInt("type", 1);
                        bottomSheetDialogFragment.setArguments(args);
                        bottomSheetDialogFragment.setCancelable(false);
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    } catch (Exception e) {
                    }

                    // execute supplies the "ambient" preference as params[0] and the trimmed
                    // password as params[1]. getDatas takes them the other way round: context,
                    // then password, then ambient.
                    task = new AsyncTask<String, String, GetUserDataResponse>() {
                        @Override
                        protected GetUserDataResponse doInBackground(String... params) {
                            return HTTPPoster.getDatas(getContext(), params[1], params[0]);
                        }

                        @Override
                        protected void onPostExecute(GetUserDataResponse res) {
                            // Whatever the outcome, the field becomes focusable again, the
                            // progress bar hides and submit is enabled again. The field itself is
                            // enabled again only in the wrong-password branch; after a success it
                            // stays disabled with its text kept.
                            Log.i("INFO ", " Res "+res);
                            password.setFocusableInTouchMode(true);
                            password.setFocusable(true);
                            progress.setVisibility(View.INVISIBLE);
                            submit.setEnabled(true);

                            // Error value 1 ends the session without a message. The BLE link is
                            // closed if BLEService reports a device connected, MainActivity is
                            // started and this activity finishes. Any other error value moves on
                            // to the name check below.
                            if(res.getError().getValue() == 1){
                                if(BLEService.mDevConnected){
                                    Log.i("INFO ", " CALLING MANUAL CLOSING CONNECTION PROFILE FRAGMENT");
                                    HomeActivity.closeBLEConnection(true);
                                }
                                Intent i = new Intent(getContext(), MainActivity.class);
                                getActivity().startActivity(i);
                                getActivity().finish();
                            }
                            else {
                                // A non-null user name counts as success. A response with no name
                                // is handled as a wrong password.
                                if (res.getUserData().getName() != null) {
                                    // success
                                    serverResponse = res;
                                    token = res.getSaveToken();
                                    // The dialog closes, but its password field keeps the typed
                                    // text. The save task reads that text later as the password it
                                    // sends with saveDatas.
                                    password_dial.dismiss();

                                    // FILL TELEPHONE PROFILE ENTRY
                                    contactsList.setAdapter(new BaseAdapter() {

                                        @Override
                                        public int getCount() {
                                            return 3;
                                        }

                                        @Override
                                        public Object getItem(int position) {
                                            return null;
                                        }

                                        @Override
                                        public long getItemId(int position) {
                                            return 0;
                                        }

                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            // A row is set up only when it is first inflated. A
                                            // convertView passed back in is returned unchanged, so
                                            // each row's content depends on the list giving every
                                            // position its own view.
                                            if (convertView == null) {
                                                convertView = LayoutInflater.from(parent.getContext()).inflate(
                                                        R.layout.profile_entry,
                                                        parent,
                                                        false);
                                                switch (position) {
                                                    case 0:
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setVisibility(View.INVISIBLE);
                                                        // FILL TELEPHONE WHEN A MAIN PHONE EXISTS
                                                        ((CountryCodePicker)convertView.findViewById(R.id.country_picker)).setVisibility(View.VISIBLE);
                                                        ((CountryCodePicker)convertView.findViewById(R.id.country_picker)).setTypeFace(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        // The telephone row is filled only when telephone
                                                        // "main" exists. The values shown come from it,
                                                        // stored as "+code@number".
                                                        String _contactphone =  res.getUserData().getTelephone().get("main");
                                                        // When "main" is absent, the picker keeps whatever
                                                        // country it starts with and the number field stays
                                                        // empty. Confirm then shows telephone_not_empty
                                                        // until a number is typed.
                                                        if(_contactphone != null){
                                                            Log.i("INFO ", " Number " + _contactphone);
                                                            // Example: "+39@12345" splits into "+39" and
                                                            // "12345". substring(1) drops the plus, giving "39",
                                                            // which Integer.valueOf turns into 39 for
                                                            // setCountryForPhoneCode. A code that isn't numeric
                                                            // leaves phoneCode at 1.
                                                            String code = res.getUserData().getTelephone().get("main").split("@")[0].substring(1);
                                                            if (code == null)
                                                                code = "+1";
                                                            int phoneCode = 1;
                                                            try {
                                                                phoneCode = Integer.valueOf(code);
                                                            } catch (NumberFormatException e) {
                                                            }
                                                            ((CountryCodePicker) convertView.findViewById(R.id.country_picker)).setCountryForPhoneCode(phoneCode);
                                                            // The part after "@" is shown as the number. Confirm
                                                            // rebuilds the stored value from the picker's code
                                                            // and this field, in the same "+code@number" form.
                                                            if(res.getUserData().getTelephone().get("main").split("@")[1] != null) {
                                                                ((EditText) convertView.findViewById(R.id.number_entry)).setText( res.getUserData().getTelephone().get("main").split("@")[1].toString());
                                                            }
                                                        }
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setHint(getString(R.string.cellular_phone_txt));
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setVisibility(View.VISIBLE);
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setInputType(InputType.TYPE_CLASS_PHONE);
                                                        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_phone_white_48dp);
                                                        // Tint lists on images and backgrounds need API 21
                                                        // (LOLLIPOP). Below that, icons keep their drawable
                                                        // colour, and choice buttons use alpha 0.4 and 1 to
                                                        // mark which one is selected.
                                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                            ((ImageView) convertView.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#9E9D24")));
                                                        }
                                                        break;
                                                    // Row 1 uses the shared profile_entry field. Confirm
                                                    // reads that field as the email and accepts it only
                                                    // if it matches Patterns.EMAIL_ADDRESS.
                                                    case 1:
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.email_txt));
                                                        // FILL EMAIL
                                                        if (res.getUserData().getEmail() != null && !res.getUserData().getEmail().isEmpty()) {
                                                            ((EditText) convertView.findViewById(R.id.profile_entry)).setText(res.getUserData().getEmail());
                                                        }
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setImeOptions(EditorInfo.IME_ACTION_DONE);
                                                        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_email_white_48dp);
                                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                            ((ImageView) convertView.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#F9A825")));
                                                        }
                                                        break;
                                                    // Row 2 hides the text entry and shows the spinner
                                                    // that the fitness list also uses for activities,
                                                    // here filled with languages.
                                                    case 2:
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setVisibility(View.INVISIBLE);
                                                        ((Spinner) convertView.findViewById(R.id.language_picker)).setVisibility(View.VISIBLE);
                                                        // Entries come from R.array.languages. Position 0
                                                        // sets no language, and positions 1 to 5 map to
                                                        // it_IT, en_US, es_ES, fr_FR and de_DE in both the
                                                        // selection switch and the listener, so the array
                                                        // order has to match that mapping.
                                                        ArrayAdapter<CharSequence> adap = ArrayAdapter.createFromResource(getActivity().getApplicationContext(),
                                                                R.array.languages, R.layout.spinner_element);
                                                        adap.setDropDownViewResource(R.layout.spinner_list_element);
                                                        language_selector = (Spinner) convertView.findViewById(R.id.language_picker);
                                                        language_selector.setAdapter(adap);
                                                        ArrayList<String> langs = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.languages)));
                                                        // FILL LANGUAGE WITH COUNTRY CODE
                                                        String lang =  res.getUserData().getLang();
                                                        // Example: "fr_FR" selects position 4 and sets
                                                        // lang_bool. A code outside the five known ones also
                                                        // sets lang_bool but leaves the spinner where it is,
                                                        // so a later callback for position 0 clears the flag
                                                        // again.
                                                        if (lang != null && !lang.isEmpty() && !lang.equals("")) {
                                                            switch (lang){
                                                                case "it_IT" :
                                                                    language_selector.setSelection(1);
                                                                    break;
                                                                case "en_US" :
                                                                    language_selector.setSelection(2);
                                                                    break;
                                                                case "es_ES" :
                                                                    language_selector.setSelection(3);
                                                                    break;
                                                                case "fr_FR" :
                                                                    language_selector.setSelection(4);
                                                                    break;
                                                                case "de_DE" :
                                                                    language_selector.setSelection(5);
                                                                    break;
                                                            }
                                                            lang_bool = true;
                                                        } else {
                                                            lang_bool = false;
                                                        }
                                                        // The listener writes the chosen locale straight
                                                        // into serverResponse's UserData and sets lang_bool.
                                                        // Position 0 only clears the flag and leaves any
                                                        // stored language in place. Confirm reports
                                                        // contact_language_not_correct while the flag is
                                                        // false.
                                                        language_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                            @Override
                                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                                switch (position) {
                                                                    case 0:
                                                                            lang_bool = false;
                                                                        break;
                                                                    case 1:
                                                                        lang_bool = true;
                                                                        serverResponse.getUserData().setLang("it_IT");
                                                                        break;
                                                                    case 2:
                                                                        lang_bool = true;
                                                                        serverResponse.getUserData().setLang("en_US");
                                                                        break;
                                                                    case 3:
                                                                        lang_bool = true;
                                                                        serverResponse.getUserData().setLang("es_ES");
                                                                        break;
                                                                    case 4:
                                                                        lang_bool = true;
                                                                        serverResponse.getUserData().setLang("fr_FR");
                                                                        break;
                                                                    case 5:
                                                                        lang_bool = true;
                                                                        serverResponse.getUserData().setLang("de_DE");
                                                                        break;
                                                                }
                                                                Log.i("INFO ", " Lang "+language_selector.getSelectedItem().toString());
                                                            }

                                                            @Override
                                                            public void onNothingSelected(AdapterView<?> parent) {

                                                            }
                                                        });
                                                        break;
                                                }
                                            }
                                            return convertView;
                                        }
                                    });


                                    // FILL PERSONAL DATA
                                    personalList.setAdapter(new BaseAdapter() {

                                        @Override
                                        public int getCount() {
                                            return 5;
                                        }

                                        @Override
                                        public Object getItem(int position) {
                                            return null;
                                        }

                                        @Override
                                        public long getItemId(int position) {
                                            return 0;
                                        }

                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            // Same reuse rule as the other adapters: a passed-in
                                            // view is returned as it is, and only a fresh
                                            // inflation gets set up for its position.
                                            View v;
                                            if (convertView != null)
                                                v = convertView;
                                            else {
                                                v = LayoutInflater.from(parent.getContext()).inflate(
                                                        R.layout.profile_entry,
                                                        parent,
                                                        false);
                                                switch (position) {
                                                    case 0:
                                                        // GENDER
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setVisibility(View.INVISIBLE);
                                                        final Button male = (Button) v.findViewById(R.id.first_choice);
                                                        final Button female = (Button) v.findViewById(R.id.second_choice);
                                                        male.setVisibility(View.VISIBLE);
                                                        female.setVisibility(View.VISIBLE);
                                                        male.setText(getString(R.string.male_txt));
                                                        female.setText(getString(R.string.female_txt));
                                                        male.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        female.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        // FILL GENDER
                                                        if (res.getUserData().getGender().equals("M")) {
                                                            gender = "M";
                                                            female.setBackgroundResource(R.drawable.login_buttonstyle);
                                                            female.setTextColor(Color.parseColor("#969696"));
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                female.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                            } else {
                                                                female.setAlpha((float) 0.4);
                                                            }
                                                            male.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                            male.setTextColor(Color.WHITE);
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                male.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#795548")));
                                                            } else {
                                                                male.setAlpha(1);
                                                            }

                                                        } else {
                                                            gender = "F";
                                                            male.setBackgroundResource(R.drawable.login_buttonstyle);
                                                            male.setTextColor(Color.parseColor("#969696"));
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                male.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                            } else {
                                                                male.setAlpha((float) 0.4);
                                                            }
                                                            female.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                            female.setTextColor(Color.WHITE);
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                female.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#795548")));
                                                            } else {
                                                                female.setAlpha(1);
                                                            }
                                                        }
                                                        ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.gender_ic);
                                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                            ((ImageView) v.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#795548")));
                                                        }

                                                        // The click handlers repeat the same styling and
                                                        // change only the gender field. UserData is updated
                                                        // from that field when confirm runs, not here.
                                                        male.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                gender = "M";
                                                                female.setBackgroundResource(R.drawable.login_buttonstyle);
                                                                female.setTextColor(Color.parseColor("#969696"));
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    female.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                                } else {
                                                                    female.setAlpha((float) 0.4);
                                                                }
                                                                male.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                                male.setTextColor(Color.WHITE);
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    male.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#795548")));
                                                                } else {
                                                                    male.setAlpha(1);
                                                                }
                                                            }
                                                        });

                                                        female.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                gender = "F";
                                                                male.setBackgroundResource(R.drawable.login_buttonstyle);
                                                                male.setTextColor(Color.parseColor("#969696"));
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    male.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                                } else {
                                                                    male.setAlpha((float) 0.4);
                                                                }
                                                                female.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                                female.setTextColor(Color.WHITE);
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    female.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#795548")));
                                                                } else {
                                                                    female.setAlpha(1);
                                                                }
                                                            }
                                                        });

                                                        break;
                                                    case 1:
                                                        // IS A MINOR?
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setVisibility(View.INVISIBLE);
                                                        final Button adult = (Button) v.findViewById(R.id.first_choice);
                                                        final Button minor = (Button) v.findViewById(R.id.second_choice);
                                                        adult.setVisibility(View.VISIBLE);
                                                        minor.setVisibility(View.VISIBLE);
                                                        adult.setText(getString(R.string.adult_txt));
                                                        minor.setText(getString(R.string.minor_txt));
                                                        adult.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        minor.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));

                                                        // Only calendar years are compared: the current year
                                                        // minus the year of getBirthDate(), read as epoch
                                                        // milliseconds. The same Calendar is used twice, so
                                                        // the current year must be read before
                                                        // setTimeInMillis moves it. Example: a birth year 18
                                                        // below the current one gives dif 18 and selects
                                                        // adult, whatever the month.
                                                        Calendar toDay = Calendar.getInstance();
                                                        int year1 = toDay.get(Calendar.YEAR);

                                                        // FILL IS ADULT
                                                        toDay.setTimeInMillis(res.getUserData().getBirthDate());
                                                        int year2 = toDay.get(Calendar.YEAR);

                                                        int dif = year1 - year2;
                                                        // A difference of 18 or more selects the adult
                                                        // button; anything less, including a birth year
                                                        // later than the current one, selects minor.
                                                        if (dif >= 18) {
                                                            isAdult = true;
                                                            minor.setBackgroundResource(R.drawable.login_buttonstyle);
                                                            minor.setTextColor(Color.parseColor("#969696"));
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                minor.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                            } else {
                                                                minor.setAlpha((float) 0.4);
                                                            }
                                                            adult.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                            adult.setTextColor(Color.WHITE);
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                adult.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#757575")));
                                                            } else {
                                                                adult.setAlpha(1);
                                                            }

                                                        } else {
                                                            isAdult = false;
                                                            adult.setBackgroundResource(R.drawable.login_buttonstyle);
                                                            adult.setTextColor(Color.parseColor("#969696"));
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                adult.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                            } else {
                                                                adult.setAlpha((float) 0.4);
                                                            }
                                                            minor.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                            minor.setTextColor(Color.WHITE);
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                minor.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#757575")));
                                                            } else {
                                                                minor.setAlpha(1);
                                                            }
                                                        }
                                                        ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.adult_ic);
                                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                            ((ImageView) v.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#757575")));
                                                        }

                                                        // The buttons only flip isAdult. setMinor(!isAdult)
                                                        // in confirm is where the choice reaches UserData,
                                                        // so a manual choice can differ from what the birth
                                                        // year gave.
                                                        adult.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                isAdult = true;
                                                                minor.setBackgroundResource(R.drawable.login_buttonstyle);
                                                                minor.setTextColor(Color.parseColor("#969696"));
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    minor.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                                } else {
                                                                    minor.setAlpha((float) 0.4);
                                                                }
                                                                adult.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                                adult.setTextColor(Color.WHITE);
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    adult.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#757575")));
                                                                } else {
                                                                    adult.setAlpha(1);
                                                                }

                                                            }
                                                        });

                                                        // Mirror of the adult handler: sets isAdult false
                                                        // and swaps which button looks selected.
                                                        minor.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                isAdult = false;
                                                                adult.setBackgroundResource(R.drawable.login_buttonstyle);
                                                                adult.setTextColor(Color.parseColor("#969696"));
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    adult.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                                } else {
                                                                    adult.setAlpha((float) 0.4);
                                                                }
                                                                minor.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                                minor.setTextColor(Color.WHITE);
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    minor.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#757575")));
                                                                } else {
                                                                    minor.setAlpha(1);
                                                                }
                                                            }
                                                        });

                                                        break;
                                                    case 2:
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setVisibility(View.INVISIBLE);
                                                        final Button no_bradycardic = (Button) v.findViewById(R.id.first_choice);
                                                        final Button bradycardic = (Button) v.findViewById(R.id.second_choice);
                                                        no_bradycardic.setVisibility(View.VISIBLE);
                                                        bradycardic.setVisibility(View.VISIBLE);
                                                        no_bradycardic.setText(getString(R.string.no_bradycardic_txt));
                                                        bradycardic.setText(getString(R.string.bradycardic_txt));
                                                        no_bradycardic.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        bradycardic.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        // FILL IS BRADICH
                                                        if (res.getUserData().isBradich()) {
                                                            isBradycardic = true;
                                                            no_bradycardic.setBackgroundResource(R.drawable.login_buttonstyle);
                                                            no_bradycardic.setTextColor(Color.parseColor("#969696"));
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                no_bradycardic.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                            } else {
                                                                no_bradycardic.setAlpha((float) 0.4);
                                                            }
                                                            bradycardic.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                            bradycardic.setTextColor(Color.WHITE);
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                bradycardic.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5C6BC0")));
                                                            } else {
                                                                bradycardic.setAlpha(1);
                                                            }

                                                        } else {
                                                            isBradycardic = false;
                                                            bradycardic.setBackgroundResource(R.drawable.login_buttonstyle);
                                                            bradycardic.setTextColor(Color.parseColor("#969696"));
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                bradycardic.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                            } else {
                                                                bradycardic.setAlpha((float) 0.4);
                                                            }
                                                            no_bradycardic.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                            no_bradycardic.setTextColor(Color.WHITE);
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                no_bradycardic.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5C6BC0")));
                                                            } else {
                                                                no_bradycardic.setAlpha(1);
                                                            }
                                                        }
                                                        ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.heart_ic_little);
                                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                            ((ImageView) v.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#5C6BC0")));
                                                        }
                                                        // Each handler sets isBradycardic and restyles both
                                                        // buttons, so exactly one of them looks selected
                                                        // after any click.
                                                        no_bradycardic.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                isBradycardic = false;
                                                                bradycardic.setBackgroundResource(R.drawable.login_buttonstyle);
                                                                bradycardic.setTextColor(Color.parseColor("#969696"));
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    bradycardic.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                                } else {
                                                                    bradycardic.setAlpha((float) 0.4);
                                                                }
                                                                no_bradycardic.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                                no_bradycardic.setTextColor(Color.WHITE);
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    no_bradycardic.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5C6BC0")));
                                                                } else {
                                                                    no_bradycardic.setAlpha(1);
                                                                }
                                                            }
                                                        });

                                                        bradycardic.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                isBradycardic = true;
                                                                no_bradycardic.setBackgroundResource(R.drawable.login_buttonstyle);
                                                                no_bradycardic.setTextColor(Color.parseColor("#969696"));
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    no_bradycardic.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                                                } else {
                                                                    no_bradycardic.setAlpha((float) 0.4);
                                                                }
                                                                bradycardic.setBackgroundResource(R.drawable.edit_buttonstyle);
                                                                bradycardic.setTextColor(Color.WHITE);
                                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                    bradycardic.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5C6BC0")));
                                                                } else {
                                                                    bradycardic.setAlpha(1);
                                                                }
                                                            }
                                                        });

                                                        break;
                                                    case 3:
                                                        // WEIGHT
                                                        String weight = res.getUserData().getWeight();
                                                        if(weight == null)
                                                            weight = "70";
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setHint(getString(R.string.weight_txt));
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setText(weight);
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setInputType(InputType.TYPE_CLASS_NUMBER);
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                                                        ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.weight_ic);
                                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                            ((ImageView) v.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#C2185B")));
                                                        }
                                                        break;
                                                    case 4:
                                                        // HEIGHT
                                                        String height = res.getUserData().getHeight();
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setHint(getString(R.string.height_txt) + " (cm)");
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setText(res.getUserData().getHeight());
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setInputType(InputType.TYPE_CLASS_NUMBER);
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setImeOptions(EditorInfo.IME_ACTION_DONE);
                                                        ((EditText) v.findViewById(R.id.profile_entry)).setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                                                        ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.height_ic);
                                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                            ((ImageView) v.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#B71C1C")));
                                                        }
                                                        break;
                                                }
                                            }
                                            return v;
                                        }
                                    });


                                    // FILL ADDRESS IF EXISTING
                                    addressList.setAdapter(new BaseAdapter() {

                                        @Override
                                        public int getCount() {
                                            return 5;
                                        }

                                        @Override
                                        public Object getItem(int position) {
                                            return null;
                                        }

                                        @Override
                                        public long getItemId(int position) {
                                            return 0;
                                        }

                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            if (convertView == null) {
                                                convertView = LayoutInflater.from(parent.getContext()).inflate(
                                                        R.layout.profile_entry,
                                                        parent,
                                                        false);
                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_place);
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                    ((ImageView) convertView.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#26C6DA")));
                                                }
                                                // value is reused by rows 1 to 4. Row 0 reads the
                                                // city into its own local hint instead.
                                                String value = null;
                                                // FILL ADDRESS
                                                Addres homeAddress = res.getUserData().getAddres().get("casa1");
                                                // Without a "casa1" address, all rows get only
                                                // hints. The confirm handler creates "casa1" when
                                                // it is missing and writes into it.
                                                if(homeAddress == null)
                                                {
                                                    // Every row gets its hint here. The first and last
                                                    // rows also set the IME action, so the keyboard
                                                    // shows next on the city and done on the country.
                                                    switch (position) {
                                                        case 0:
                                                            ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.city_txt));
                                                            ((EditText) convertView.findViewById(R.id.profile_entry)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                                            break;
                                                        case 1:
                                                            ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.address_txt));
                                                            break;
                                                        case 2:
                                                            ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.zip_txt));
                                                            break;
                                                        case 3:
                                                            ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.district_txt));
                                                            break;
                                                        case 4:
                                                            ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.country_txt));
                                                            ((EditText) convertView.findViewById(R.id.profile_entry)).setImeOptions(EditorInfo.IME_ACTION_DONE);
                                                            break;
                                                    }
                                                }
                                                else {
                                                    // With a "casa1" entry, a row whose value is null
                                                    // gets neither text nor hint, unlike the branch
                                                    // above where every row gets a hint. The IME actions
                                                    // for city and country are also set only when those
                                                    // values exist.
                                                    switch (position) {
                                                        case 0:
                                                            String hint = homeAddress.getCity();
                                                            if(hint != null) {
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.city_txt));
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setText(hint);
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                                            }
                                                            break;
                                                        case 1:
                                                            value = homeAddress.getLine1();
                                                            if(value != null) {
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.address_txt));
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setText(value);
                                                            }
                                                            break;
                                                        case 2:
                                                            value = homeAddress.getZiporpostcode();
                                                            if(value != null) {
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.zip_txt));
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setText(value);
                                                            }
                                                            break;
                                                        case 3:
                                                            value = homeAddress.getStateprovincecounty();
                                                            if(value != null) {
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.district_txt));
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setText(value);
                                                            }
                                                            break;
                                                        case 4:
                                                            value = homeAddress.getCountry();
                                                            if(value != null) {
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.country_txt));
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setText(value);
                                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setImeOptions(EditorInfo.IME_ACTION_DONE);
                                                            }
                                                            break;
                                                    }
                                                }

                                            }
                                            return convertView;
                                        }
                                    });

                                    // FILL EMERGENCY CONTACT NUMBERS;
                                    emergencyList.setAdapter(new BaseAdapter() {
                                        @Override
                                        public int getCount() {
                                            return 3;
                                        }

                                        @Override
                                        public Object getItem(int position) {
                                            return null;
                                        }

                                        @Override
                                        public long getItemId(int position) {
                                            return 0;
                                        }

                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            // code starts as "+1", and Integer.valueOf accepts the
                                            // leading plus. When no stored value replaces it, rows
                                            // 1 and 2 select country code 1; row 0 leaves its
                                            // picker unset in that case.
                                            String code = "+1";

                                            if (convertView == null) {

                                                convertView = LayoutInflater.from(parent.getContext()).inflate(
                                                        R.layout.profile_entry,
                                                        parent,
                                                        false);
                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setVisibility(View.INVISIBLE);
                                                ((CountryCodePicker) convertView.findViewById(R.id.country_picker)).setVisibility(View.VISIBLE);
                                                ((CountryCodePicker) convertView.findViewById(R.id.country_picker)).setTypeFace(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                // Each row hides the text entry and shows a country
                                                // picker with a number field. Confirm reads those
                                                // two views back from the same three positions.
                                                switch (position) {
                                                    case 0:
                                                        String value = res.getUserData().getCompanyContacts().get("contactphone");
                                                        Log.i("INFO ", " Numb " + value);
                                                        // The split is done again at each use below instead
                                                        // of being kept. Example: "+44@555" gives code "44"
                                                        // and number "555".
                                                        if (value != null  && value.split("@").length == 2){
                                                            Log.i("INFO ", " Numb " + value);
                                                            code = value.split("@")[0].substring(1);
                                                            if(code == null)
                                                                code = "+1";
                                                            int phoneCode = 1;
                                                            try {
                                                                phoneCode = Integer.valueOf(code);
                                                            } catch (NumberFormatException e) {
                                                            }
                                                            ((CountryCodePicker) convertView.findViewById(R.id.country_picker)).setCountryForPhoneCode(phoneCode);
                                                            if(value.split("@")[1] != null)
                                                                ((EditText) convertView.findViewById(R.id.number_entry)).setText(value.split("@")[1].toString());
                                                            // The icon is tinted only when a stored contact was
                                                            // found; empty rows keep the untinted drawable.
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                ((ImageView) convertView.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#C0CA33")));
                                                            }
                                                        }
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setHint(getString(R.string.contact_phone1_txt));
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setVisibility(View.VISIBLE);
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setInputType(InputType.TYPE_CLASS_PHONE);
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                                        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_contact_phone_white_48dp);
                                                        break;
                                                    // The stored value is read into the same local
                                                    // variable used for row 0, which the switch scope
                                                    // shares across cases.
                                                    case 1:
                                                        value = res.getUserData().getCompanyContacts().get("contactphone2");
                                                        if (value != null && value.split("@").length == 2){
                                                            int length = value.length();
                                                            Log.i("INFO ", " Numb " + value);
                                                            code = value.split("@")[0].substring(1);
                                                            if(code == null)
                                                                code = "+1";
                                                            if(value.split("@")[1] != null)
                                                                ((EditText) convertView.findViewById(R.id.number_entry)).setText( value.split("@")[1].toString());
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                ((ImageView) convertView.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#C0CA33")));
                                                            }
                                                        }
                                                        // Row 1 sets the picker only here, after any stored
                                                        // value has replaced code. Row 2 sets it inside its
                                                        // block and again below with the same code, so both
                                                        // setCountryForPhoneCode calls pick the same
                                                        // country.
                                                        int phoneCode2 = 1;
                                                        try {
                                                            phoneCode2 = Integer.valueOf(code);
                                                        } catch (NumberFormatException e) {
                                                        }
                                                        ((CountryCodePicker) convertView.findViewById(R.id.country_picker)).setCountryForPhoneCode(phoneCode2);
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setHint(getString(R.string.contact_phone2_txt));
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setVisibility(View.VISIBLE);
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setInputType(InputType.TYPE_CLASS_PHONE);
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                                        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_contact_phone_white_48dp);
                                                        break;
                                                    case 2:
                                                        value = res.getUserData().getCompanyContacts().get("contactphone3");
                                                        if (value != null && value.split("@").length == 2){
                                                            Log.i("INFO ", " Numb " + value);
                                                            code = value.split("@")[0].substring(1);
                                                            if(code == null)
                                                                code = "+1";
                                                            int phoneCode = 1;
                                                            try {
                                                                phoneCode = Integer.valueOf(code);
                                                            } catch (NumberFormatException e) {
                                                            }
                                                            ((CountryCodePicker) convertView.findViewById(R.id.country_picker)).setCountryForPhoneCode(phoneCode);
                                                            if(value.split("@")[1] != null)
                                                                ((EditText) convertView.findViewById(R.id.number_entry)).setText(value.split("@")[1].toString());
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                ((ImageView) convertView.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#C0CA33")));
                                                            }
                                                        }
                                                        int phoneCode3 = 1;
                                                        try {
                                                            phoneCode3 = Integer.valueOf(code);
                                                        } catch (NumberFormatException e) {
                                                        }
                                                        ((CountryCodePicker) convertView.findViewById(R.id.country_picker)).setCountryForPhoneCode(phoneCode3);
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setHint(getString(R.string.contact_phone3_txt));
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setVisibility(View.VISIBLE);
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setInputType(InputType.TYPE_CLASS_PHONE);
                                                        ((EditText) convertView.findViewById(R.id.number_entry)).setImeOptions(EditorInfo.IME_ACTION_DONE);
                                                        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_contact_phone_white_48dp);
                                                        break;
                                                }
                                            }
                                            return convertView;
                                        }
                                    });

                                    // FILL FITNESS
                                    fitnessList.setAdapter(new BaseAdapter() {

                                        @Override
                                        public int getCount() {
                                            return 3;
                                        }

                                        @Override
                                        public Object getItem(int position) {
                                            return null;
                                        }

                                        @Override
                                        public long getItemId(int position) {
                                            return 0;
                                        }

                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            if (convertView == null) {
                                                convertView = LayoutInflater.from(parent.getContext()).inflate(
                                                        R.layout.profile_entry,
                                                        parent,
                                                        false);
                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                // Every fitness row starts with this icon tint. Row
                                                // 2 and the frequency code after the switch then
                                                // overwrite it with their own colour.
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                    ((ImageView) convertView.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#26C6DA")));
                                                }
                                                switch (position) {
                                                    case 0:
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setVisibility(View.INVISIBLE);
                                                        ((Spinner) convertView.findViewById(R.id.language_picker)).setVisibility(View.VISIBLE);
                                                        // Entries come from R.array.activities_array and are
                                                        // shown with the same spinner layouts as the
                                                        // language list.
                                                        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity().getApplicationContext(),
                                                                R.array.activities_array, R.layout.spinner_element);
                                                        adapter.setDropDownViewResource(R.layout.spinner_list_element);

                                                        adapter.setDropDownViewResource(R.layout.spinner_list_element);
                                                        // Reassigning the shared field makes
                                                        // language_selector refer to this activity spinner
                                                        // from now on.
                                                        language_selector = (Spinner) convertView.findViewById(R.id.language_picker);
                                                        language_selector.setAdapter(adapter);
                                                        ArrayList<String> langs = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.activities_array)));

                                                        String indoor = res.getUserData().getIndoorActivity();
                                                        if (indoor != null && !indoor.isEmpty()) {
                                                            // The stored name must exactly match an
                                                            // activity_type constant, because Enum.valueOf
                                                            // throws IllegalArgumentException otherwise.
                                                            // getIndex() of that constant chooses the spinner
                                                            // row.
                                                            language_selector.setSelection(Constants.activity_type.valueOf(indoor).getIndex());
                                                        }else{
                                                            // With no stored activity, position 0 is selected.
                                                            // Its listener callback then sets indooractivity to
                                                            // the name of the first constant.
                                                            language_selector.setSelection(0);
                                                        }
                                                        language_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                            @Override
                                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                                // The reverse mapping uses declaration order through
                                                                // values()[position]. For a stored activity to come
                                                                // back under the same name, activities_array must be
                                                                // listed in the enum's order and getIndex() must
                                                                // equal each constant's ordinal.
                                                                indooractivity = Constants.activity_type.values()[position].name();
                                                            }

                                                            @Override
                                                            public void onNothingSelected(AdapterView<?> parent) {

                                                            }
                                                        });
                                                        break;
                                                    // Row 1 has no case body of its own. It leaves the
                                                    // switch with break and is filled by the frequency
                                                    // code that follows it.
                                                    case 1:
                                                        break;
                                                    case 2:
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.obj_passi));
                                                        Log.w("LBBle","tsteps "+res.getUserData().getTargetSteps());
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setText(""+res.getUserData().getTargetSteps());
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setInputType(InputType.TYPE_CLASS_NUMBER);
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                                        ((EditText) convertView.findViewById(R.id.profile_entry)).setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                                                        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.foot_ic);
                                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                            ((ImageView) convertView.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#F9A825")));
                                                        }
                                                        // Row 2 returns here and so never reaches the
                                                        // frequency code after the switch.
                                                        return convertView;
                                                    default:
                                                        return convertView;
                                                }
                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setHint(getString(R.string.frequenza));
                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setText(""+res.getUserData().getIndoorActivityWeeklyFreq());
                                                Log.w("LBBle","activityfreq "+res.getUserData().getIndoorActivityWeeklyFreq());
                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setInputType(InputType.TYPE_CLASS_NUMBER);
                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                                ((EditText) convertView.findViewById(R.id.profile_entry)).setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                                                ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.speed_ic);
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                    ((ImageView) convertView.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#F9A825")));
                                                }
                                            }
                                            return convertView;
                                        }
                                    });


                                    // The valid_access sheet, type 0, replaces the fetching sheet
                                    // and marks the profile as loaded.
                                    try {
                                        if (bottomSheetDialogFragment != null) {
                                            bottomSheetDialogFragment.dismiss();
                                            bottomSheetDialogFragment = null;
                                        }
                                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                                        Bundle args = new Bundle();
                                        args.putString("message", getString(R.string.valid_access));
                                        args.putInt("type", 0);
                                        args.putLong("delay",3000);
                                        bottomSheetDialogFragment.setArguments(args);
                                        bottomSheetDialogFragment.setCancelable(true);
                                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                    } catch (Exception e) {
                                    }

                                }
                                else {
                                    // Wrong password: the field is enabled again so the user can
                                    // retry in the dialog, which is still open. serverResponse and
                                    // the lists keep what they had before.
                                    password.setFocusable(true);
                                    password.setEnabled(true);
                                    // ERROR, INCORRECT PASSWORD
                                    try {
                                        if (bottomSheetDialogFragment != null) {
                                            bottomSheetDialogFragment.dismiss();
                                            bottomSheetDialogFragment = null;
                                        }
                                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                                        Bundle args = new Bundle();
                                        args.putString("message", getString(R.string.password_incorrect));
                                        args.putInt("type", 2);
                                        args.putLong("delay",3000);
                                        bottomSheetDialogFragment.setArguments(args);
                                        bottomSheetDialogFragment.setCancelable(true);
                                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }.execute(getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("ambient",""), check.trim());

                }}
        });
        // Not cancelable: the back key and outside taps do not close it. The user either enters a
        // valid password or presses the cancel button.
        builder.setView(password_view);
        builder.setCancelable(false);
        // The dialog is created and shown at once, so the fragment's view is built behind a modal
        // password prompt. getWindow() is used only after show().
        password_dial = builder.create();
        password_dial.show();
        // A transparent window background lets password_view's rounded gradient be the only
        // visible frame.
        password_dial.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, the outline comes from the decor view's bounds, which is what
            // the system uses to draw its shadow.
            password_dial.getWindow().getDecorView().setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }

        // Checks and stores in one pass. Each section writes its values into serverResponse as
        // soon as its own check passes, even if a later check fails. Each failure replaces the
        // previous sheet, so only the last failing message stays visible. Rows are found with
        // getChildAt, so every row must be a laid-out child of its list at its position.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TELEPHONE NUMBER
                if (!((EditText)contactsList.getChildAt(0).findViewById(R.id.number_entry)).getText().toString().equals("")) {
                    // Example: picker code +39 and number "12345" are stored under "main" as
                    // "+39@12345", the format the contacts row parses back.
                    serverResponse.getUserData().getTelephone().put("main",((CountryCodePicker)contactsList.getChildAt(0).findViewById(R.id.country_picker)).getSelectedCountryCodeWithPlus()+"@"+((EditText)contactsList.getChildAt(0).findViewById(R.id.number_entry)).getText().toString());
                    Log.i("INFO ", " "+serverResponse.getUserData().getTelephone().get("main"));
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((EditText)contactsList.getChildAt(0).findViewById(R.id.number_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                    }
                    telephone_bool = true;
                } else {
                    // An empty number turns the field's tint red on API 21 and above. A later
                    // confirm with a number clears it back to transparent.
                    telephone_bool = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((EditText)contactsList.getChildAt(0).findViewById(R.id.number_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                    }
                    try {
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle args = new Bundle();
                        args.putString("message", getString(R.string.telephone_not_empty));
                        args.putInt("type", 2);
                        args.putLong("delay",3000);
                        bottomSheetDialogFragment.setArguments(args);
                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    } catch (Exception e) {
                    }
                }

                // MAIL
                if(!((EditText)contactsList.getChildAt(1).findViewById(R.id.profile_entry)).getText().toString().equals("")
                && Patterns.EMAIL_ADDRESS.matcher(((EditText)contactsList.getChildAt(1).findViewById(R.id.profile_entry)).getText().toString()).matches()){
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((EditText)contactsList.getChildAt(1).findViewById(R.id.profile_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                    }
                    // An address is kept only if it is non-empty and matches
                    // Patterns.EMAIL_ADDRESS. Otherwise the email already in UserData is left
                    // unchanged and mail_bool stays false.
                    serverResponse.getUserData().setEmail(((EditText)contactsList.getChildAt(1).findViewById(R.id.profile_entry)).getText().toString());
                    Log.i("INFO ", " "+serverResponse.getUserData().getEmail());
                    mail_bool = true;
                } else {
                    mail_bool = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((EditText)contactsList.getChildAt(1).findViewById(R.id.profile_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                    }
                    try {
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle args = new Bundle();
                        args.putString("message", getString(R.string.email_not_correct));
                        args.putInt("type", 2);
                        args.putLong("delay",3000);
                        bottomSheetDialogFragment.setArguments(args);
                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    } catch (Exception e) {
                    }
                }


                // WEIGHT
                if (!((EditText)personalList.getChildAt(3).findViewById(R.id.profile_entry)).getText().toString().equals("")) {
                    // Weight is checked only for emptiness and stored as the typed text. Parsing
                    // happens only after a successful save.
                    serverResponse.getUserData().setWeight(((EditText)personalList.getChildAt(3).findViewById(R.id.profile_entry)).getText().toString());
                    weight_bool = true;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((EditText)personalList.getChildAt(3).findViewById(R.id.profile_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                    }
                } else {
                    weight_bool = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((EditText)personalList.getChildAt(3).findViewById(R.id.profile_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                    }
                    try {
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle args = new Bundle();
                        args.putString("message", getString(R.string.weight_not_correct));
                        args.putInt("type", 2);
                        args.putLong("delay",3000);
                        bottomSheetDialogFragment.setArguments(args);
                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    } catch (Exception e) {
                    }
                }

                // HEIGHT
                if (!((EditText)personalList.getChildAt(4).findViewById(R.id.profile_entry)).getText().toString().equals("")) {
                    // Same rule as weight: any non-empty text is stored and parsed only after the
                    // save.
                    serverResponse.getUserData().setHeight(((EditText)personalList.getChildAt(4).findViewById(R.id.profile_entry)).getText().toString());
                    height_bool = true;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((EditText)personalList.getChildAt(4).findViewById(R.id.profile_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                    }
                } else {
                    height_bool = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((EditText)personalList.getChildAt(4).findViewById(R.id.profile_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                    }
                    try {
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle args = new Bundle();
                        args.putString("message", getString(R.string.height_not_correct));
                        args.putInt("type", 2);
                        args.putLong("delay",3000);
                        bottomSheetDialogFragment.setArguments(args);
                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    } catch (Exception e) {
                    }
                }

                // EMERGENCY NUMBER CONTACTS
                if (!((EditText)emergencyList.getChildAt(0).findViewById(R.id.number_entry)).getText().toString().equals("")) {
                    // Only the first emergency row has to be filled. Once it is, all three rows
                    // are stored, so an empty second or third row is saved as its picker code and
                    // "@" with nothing after it, e.g. "+1@".
                    serverResponse.getUserData().getCompanyContacts().put("contactphone",((CountryCodePicker)emergencyList.getChildAt(0).findViewById(R.id.country_picker)).getSelectedCountryCodeWithPlus()+"@"+((EditText)emergencyList.getChildAt(0).findViewById(R.id.number_entry)).getText().toString());
                    serverResponse.getUserData().getCompanyContacts().put("contactphone2",((CountryCodePicker)emergencyList.getChildAt(1).findViewById(R.id.country_picker)).getSelectedCountryCodeWithPlus()+"@"+((EditText)emergencyList.getChildAt(1).findViewById(R.id.number_entry)).getText().toString());
                    serverResponse.getUserData().getCompanyContacts().put("contactphone3",((CountryCodePicker)emergencyList.getChildAt(2).findViewById(R.id.country_picker)).getSelectedCountryCodeWithPlus()+"@"+((EditText)emergencyList.getChildAt(2).findViewById(R.id.number_entry)).getText().toString());
                    Log.i("INFO ", " "+serverResponse.getUserData().getTelephone().get("main"));
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((EditText)emergencyList.getChildAt(0).findViewById(R.id.number_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        ((EditText)emergencyList.getChildAt(1).findViewById(R.id.number_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        ((EditText)emergencyList.getChildAt(2).findViewById(R.id.number_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                    }
                    emergency_number_bool = true;
                } else {
                    // When the first row is empty, none of the three contacts is written, so
                    // earlier stored values stay in UserData.
                    emergency_number_bool = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((EditText)emergencyList.getChildAt(0).findViewById(R.id.number_entry)).setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                    }
                    try {
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle args = new Bundle();
                        args.putString("message", getString(R.string.emergency_number_not_correct));
                        args.putInt("type", 2);
                        args.putLong("delay",3000);
                        bottomSheetDialogFragment.setArguments(args);
                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    } catch (Exception e) {
                    }
                }


                // LANG
                if (!lang_bool) {
                    try {
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle args = new Bundle();
                        args.putString("message", getString(R.string.contact_language_not_correct));
                        args.putInt("type", 2);
                        args.putLong("delay",3000);
                        bottomSheetDialogFragment.setArguments(args);
                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    } catch (Exception e) {
                    }
                }
                Log.e("LBBle","sending activity "+indooractivity);
                // Runs whether or not the checks above passed. If the activity spinner's listener
                // never fired, null is written.
                serverResponse.getUserData().setIndoorActivity(indooractivity);

                try {
                    // Example: "3" sets 3. "3.5" or an empty field makes Integer.parseInt throw
                    // NumberFormatException, and UserData.DEFAULT_INDOOR_WEEKLY_FREQ is used
                    // instead, so this value never blocks the save.
                    serverResponse.getUserData().setIndoorActivityWeeklyFreq(Integer.parseInt(((EditText)fitnessList.getChildAt(1).findViewById(R.id.profile_entry)).getText().toString()));
                }catch (IllegalFormatException|NumberFormatException e){
                    serverResponse.getUserData().setIndoorActivityWeeklyFreq(UserData.DEFAULT_INDOOR_WEEKLY_FREQ);
                }

                try {
                    // Same fallback for steps: "8000" is stored as 8000, and text that isn't an
                    // integer gives UserData.DEFAULT_TARGET_STEPS.
                    serverResponse.getUserData().setTargetSteps(Integer.parseInt(((EditText)fitnessList.getChildAt(2).findViewById(R.id.profile_entry)).getText().toString()));
                }catch (IllegalFormatException|NumberFormatException e){
                    serverResponse.getUserData().setTargetSteps(UserData.DEFAULT_TARGET_STEPS);
                }

                // The choice buttons' fields reach UserData only here. setMinor takes the inverse
                // of isAdult.
                serverResponse.getUserData().setGender(gender);
                serverResponse.getUserData().setMinor(!isAdult);
                serverResponse.getUserData().setBradich(isBradycardic);


                // All five address rows are written into the "casa1" entry, in row order. The entry
                // is created first when it is missing.
                if (serverResponse.getUserData().getAddres().get("casa1") == null)
                    serverResponse.getUserData().getAddres().put("casa1", new Addres());
                // Each row's text is written even when empty, so clearing a field replaces the
                // stored value with an empty string.
                serverResponse.getUserData().getAddres().get("casa1").setCity(((EditText)addressList.getChildAt(0).findViewById(R.id.profile_entry)).getText().toString());
                serverResponse.getUserData().getAddres().get("casa1").setLine1(((EditText)addressList.getChildAt(1).findViewById(R.id.profile_entry)).getText().toString());
                serverResponse.getUserData().getAddres().get("casa1").setZiporpostcode(((EditText)addressList.getChildAt(2).findViewById(R.id.profile_entry)).getText().toString());
                serverResponse.getUserData().getAddres().get("casa1").setStateprovincecounty(((EditText)addressList.getChildAt(3).findViewById(R.id.profile_entry)).getText().toString());
                serverResponse.getUserData().getAddres().get("casa1").setCountry(((EditText)addressList.getChildAt(4).findViewById(R.id.profile_entry)).getText().toString());


                // The terms dialog opens only when all six checks passed. Confirm is disabled so a
                // second press cannot open another dialog; the next and back buttons enable it
                // again.
                if(telephone_bool && mail_bool && weight_bool && height_bool && lang_bool && emergency_number_bool){
                    confirm.setEnabled(false);
                    // A support-library AlertDialog holding security_view. Its switch records
                    // acceptance of the terms, with a green thumb when on and red when off.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final View mview = getLayoutInflater().inflate(R.layout.security_view, null);
                    builder.setView(mview);

                    ((SwitchCompat) mview.findViewById(R.id.switch1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked){
                                ((SwitchCompat) mview.findViewById(R.id.switch1)).setThumbTintList(ColorStateList.valueOf(Color.parseColor("#4CAF50")));
                            }
                            else{
                                ((SwitchCompat) mview.findViewById(R.id.switch1)).setThumbTintList(ColorStateList.valueOf(Color.parseColor("#C62828")));
                            }
                        }
                    });
                    ((TextView)mview.findViewById(R.id.privacy_link)).setMovementMethod(LinkMovementMethod.getInstance());
                    ((TextView)mview.findViewById(R.id.terms_link)).setMovementMethod(LinkMovementMethod.getInstance());
                    ((Button)mview.findViewById(R.id.next_security)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirm is enabled again before the switch is checked, so it works
                            // after a refusal and also while the save is running.
                            confirm.setEnabled(true);
                            // With the switch off, the dialog stays open and a terms_not_accepted
                            // sheet is shown. It goes through getChildFragmentManager, while the
                            // other sheets in this file use the activity's support fragment
                            // manager.
                            if (!((SwitchCompat) mview.findViewById(R.id.switch1)).isChecked()) {
                                // not accepted terms
                                try {
                                    if (bottomSheetDialogFragment != null) {
                                        bottomSheetDialogFragment.dismiss();
                                        bottomSheetDialogFragment = null;
                                    }
                                    bottomSheetDialogFragment = new MyBottomSheetFragment();
                                    Bundle args = new Bundle();
                                    args.putString("message", getString(R.string.terms_not_accepted));
                                    args.putInt("type", 2);
                                    args.putLong("delay",3000);
                                    bottomSheetDialogFragment.setArguments(args);
                                    bottomSheetDialogFragment.setCancelable(true);
                                    bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                                } catch (Exception e) {
                                    Log.w("warning", e);
                                }
                            } else {
                                // The dialog closes before the save starts. Confirm has already
                                // written every edited value into serverResponse.
                                dial.dismiss();

                                    // ALL TERMS ACCEPTED, SEND DATA
                                    new AsyncTask<String, String, Boolean>() {

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            confirm.setEnabled(true);
                                            // Unboxing the task result: true means saveDatas
                                            // reported the data as accepted.
                                            boolean data_sent = result;
                                            // save informations, only when the server took them
                                            if (data_sent) {
                                                // Gender is written and applied first. The weight
                                                // and height parses follow, so a weight that isn't a
                                                // number still leaves the new gender stored but
                                                // skips both floats, and the exception is logged.
                                                // Example: weight "72.5" is stored as 72.5f.
                                                try {
                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putString("gender", gender).apply();
                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putFloat("weight", Float.parseFloat(serverResponse.getUserData().getWeight())).apply();
                                                    getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putFloat("height",Float.parseFloat(serverResponse.getUserData().getHeight())).apply();

                                                }
                                                catch (Exception e) {
                                                    Log.w("Exception", e.getMessage());
                                                }
                                            }
                                            // inform the user
                                            try {
                                                if (bottomSheetDialogFragment != null) {
                                                    bottomSheetDialogFragment.dismiss();
                                                    bottomSheetDialogFragment = null;
                                                }
                                                bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                Bundle args = new Bundle();
                                                // Success shows modification_ok as type 0; failure
                                                // shows error_connection as type 2. Both use the
                                                // same 3000 delay.
                                                args.putString("message", getString(data_sent ? R.string.modification_ok : R.string.error_connection));
                                                args.putInt("type", data_sent ? 0 : 2);
                                                args.putLong("delay",3000);
                                                bottomSheetDialogFragment.setArguments(args);
                                                bottomSheetDialogFragment.setCancelable(true);
                                                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                            } catch (Exception e) {
                                            }
                                            // HomeActivity's cached response gets the new weight
                                            // and gender only after a successful save. A weight
                                            // that isn't a number is logged and only the gender is
                                            // updated.
                                            if (data_sent) {
                                                try {
                                                    ((HomeActivity)getActivity()).response.setWeight(Double.parseDouble(serverResponse.getUserData().getWeight()));
                                                } catch (NumberFormatException e) {
                                                    Log.w("Exception", e.getMessage());
                                                }
                                                ((HomeActivity)getActivity()).response.setGender(serverResponse.getUserData().getGender());
                                            }
                                            ((HomeActivity)getActivity()).left_list.invalidateViews();
                                            ((HomeActivity)getActivity()).selectedPosition = 0;
                                            Fragment fragment = new DashBoardFragment();
                                            Bundle extras = new Bundle();
                                            extras.putInt("Position", (0));
                                            fragment.setArguments(extras);
                                            getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
                                        }

                                        @Override
                                        protected Boolean doInBackground(String... params) {
                                            MyServerInterface mServerInterface = new MyServerInterface(getContext(), params[0]);
                                            ArrayList<String> companyContacts;
                                            // The three emergency numbers are passed as a list in
                                            // fixed order, contactphone then contactphone2 then
                                            // contactphone3, whatever each row holds.
                                            companyContacts = new ArrayList<String>();
                                            companyContacts.add(0,serverResponse.getUserData().getCompanyContacts().get("contactphone"));
                                            companyContacts.add(1,serverResponse.getUserData().getCompanyContacts().get("contactphone2"));
                                            companyContacts.add(2,serverResponse.getUserData().getCompanyContacts().get("contactphone3"));
                                            // The password is read again from the password
                                            // dialog's field and trimmed the same way as for the
                                            // fetch.
                                            String pass = password.getText().toString().trim();
                                            // Arguments follow saveDatas's parameter order. List
                                            // fields are joined with ", ", so allergies ["a", "b"]
                                            // become "a, b". The eighth argument is always an
                                            // empty string. Fields this fragment never edits, such
                                            // as name, birth date, zones and drugs, are sent back
                                            // as they came from getDatas.
                                            return HTTPPoster.saveDatas(
                                                    getContext(),
                                                    pass,
                                                    serverResponse.getUserData().getName(),
                                                    serverResponse.getUserData().getSurname(),
                                                    serverResponse.getUserData().getTelephone().get("main"),
                                                    serverResponse.getUserData().getEmail(),
                                                    serverResponse.getUserData().getBirthDate(),
                                                    "",
                                                    TextUtils.join(", ", serverResponse.getUserData().getAllergy()),
                                                    TextUtils.join(", ", serverResponse.getUserData().getPatology()),
                                                    serverResponse.getUserData().getEmoType(),
                                                    serverResponse.getUserData().isBradich(),
                                                    serverResponse.getUserData().getGender(),
                                                    serverResponse.getUserData().getHeight(),
                                                    serverResponse.getUserData().getWeight(),
                                                    serverResponse.getUserData().getAddres(),
                                                    companyContacts,
                                                    serverResponse.getUserData().getRedzone(),
                                                    serverResponse.getUserData().getWhitezone(),
                                                    serverResponse.getUserData().isAcceptSurgicalInterventions(),
                                                    serverResponse.getUserData().isAcceptTransfusion(),
                                                    serverResponse.getUserData().isMinor(),
                                                    serverResponse.getUserData().isOrganDonor(),
                                                    TextUtils.join(", ", serverResponse.getUserData().getDrugs()),
                                                    serverResponse.getUserData().getLang().toString(),
                                                    serverResponse.getUserData().getIndoorActivity(),
                                                    serverResponse.getUserData().getIndoorActivityWeeklyFreq(),
                                                    serverResponse.getUserData().getTargetSteps());
                                        }
                                    }.execute(getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("ambient","")); // save datas
                                }
                            }

                    });
                    ((Button)mview.findViewById(R.id.back_security)).setOnClickListener(new View.OnClickListener() {
                        // Back closes the terms dialog without saving. Values already written by
                        // confirm stay in serverResponse for the next attempt.
                        @Override
                        public void onClick(View v) {
                            confirm.setEnabled(true);
                            dial.dismiss();
                        }
                    });
                    // Not cancelable, so only next or back close it, and both enable confirm
                    // again.
                    builder.setCancelable(false);
                    dial = builder.create();
                    dial.show();
                    // The window wraps security_view's size and gets a transparent background, so
                    // only the layout's own drawing shows.
                    dial.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dial.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        });

        // Returned while the password dialog is still open over it. The lists stay empty until the
        // fetch fills them.
        return v;
    }

    /**
     * Paints a left-to-right gradient from color1 to color2 as a rectangle with the given corner
     * radius, and sets it as the view's background, replacing any earlier one. Radius 0 gives the
     * square section titles; 20 gives the rounded buttons and dialog cards. Each call builds its
     * own GradientDrawable, so no two views share a drawable.
     */
    public void setGradientColor(int color1, int color2, View view, float radius){
        GradientDrawable gradientDrawable = new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
                color1, color2 });
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(radius);
        view.setBackgroundDrawable(gradientDrawable);
    }
}
