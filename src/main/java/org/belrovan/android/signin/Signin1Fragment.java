/*
 * Runs the first registration page, where the user chooses a standard or a company account, and a
 * company account needs a non-empty pin. Two flags drive the shared next button: `visible` is set
 * by setUserVisibleHint, and `pin_bool` is set by checkPin on every pin edit and on resume.
 * setNext then swaps the button's style and listener based on those flags. With valid fields, a
 * standard choice moves straight to the next page. A company choice first runs a background HTTP
 * check on a URL built from the pin, and only on success stores the pin in regActivity.result and
 * shared preferences and advances. With invalid fields, resetNext1 shows errors instead.
 * onCreateView restores the earlier choice from regActivity.result.
 */
package org.belrovan.android.signin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.belrovan.android.R;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.comunicationlibrary.response.LBResponseError;
import org.belrovan.comunicationlibrary.response.SimpleResponse;

public class Signin1Fragment extends Fragment {

    /**
     * Host activity; its result object holds the chosen account type and pin, and its mPager is
     * advanced on success.
     */
    private RegistrationActivity regActivity;
    private Button next, back, standard_button, company_button;
    private ImageButton visibility_pin;
    /**
     * visibility1 is true while the pin shows as plain text; pin_bool is true when the pin field
     * is non-empty, as set by checkPin.
     */
    private boolean visibility1=false,pin_bool=false;
    private int dash_count=0,prev_count=0;
    private boolean reinsert=false;
    private int length=0;
    /**
     * Keeps the shown message sheet, so a new one replaces it instead of stacking.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    private TextInputLayout txt_lay2;
    private ProgressBar check_progress;
    /**
     * Written by setUserVisibleHint; setNext and resetNext1 act only while it is true.
     */
    private boolean visible=false;
    /**
     * Selected account type; only the company type (false) needs a pin and the server check.
     */
    private boolean isStandard=true;
    private String user_state="";
    private TextInputEditText pin;
    private AlertDialog.Builder builder;
    private static String lista="OUILouil";
    private TextView description;

    /**
     * Listener put on next while the fields are invalid; with an empty pin it marks the field and
     * shows a sheet that reads "fields not correct".
     */
    private View.OnClickListener resetNext1=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(visible){
                if(!pin_bool){txt_lay2.setError(getString(R.string.field_not_empty));}

                if(!pin_bool){
                    try{
                        // Dismisses the previous sheet first, so repeated taps show only one.
                        if (bottomSheetDialogFragment!=null){
                                bottomSheetDialogFragment.dismiss();
                                bottomSheetDialogFragment=null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("message",getString(R.string.fields_not_correct));
                        bundle.putInt("type",2);
                        bundle.putLong("delay",4000);
                        bottomSheetDialogFragment.setArguments(bundle);
                        bottomSheetDialogFragment.setCancelable(true);
                        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                    }catch(Exception w){}
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.signin_first, container, false);
        pin = (TextInputEditText)rootView.findViewById(R.id.pin_edit);
        visibility_pin = (ImageButton)rootView.findViewById(R.id.visibility_pin);
        description = (TextView)rootView.findViewById(R.id.intro2_txt);
        description.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        regActivity = ((RegistrationActivity)getActivity());
        // These views belong to the activity layout and are shared with the other pages.
        next = (Button)getActivity().findViewById(R.id.next_signin_btn);
        back = (Button)getActivity().findViewById(R.id.back_signin_btn);
        check_progress = (ProgressBar)getActivity().findViewById(R.id.check_progress);
        company_button = (Button) rootView.findViewById(R.id.company_button);
        standard_button = (Button)rootView.findViewById(R.id.standard_button);
        txt_lay2 = (TextInputLayout)rootView.findViewById(R.id.pin_txt_lay);
        txt_lay2.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-evaluates the pin and rewires the next button.
                checkPin();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        visibility_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVisibilityPin();
            }
        });

        // A long press opens a dialog that explains the pin field.
        pin.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                builder = new AlertDialog.Builder(getContext(),R.style.internet_dialog);
                builder.setTitle(getString(R.string.pin_txt));
                builder.setMessage(R.string.pin);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal),null);
                builder.show();
                return true;
            }
        });

        // Standard hides the pin field; checkFields then returns true no matter what the pin
        // holds.
        standard_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                standard_button.setBackgroundResource(R.drawable.login_buttonstyle);
                standard_button.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                company_button.setBackgroundResource(R.drawable.register_buttonstyle);
                company_button.setTextColor(Color.WHITE);
                txt_lay2.setVisibility(View.INVISIBLE);
                visibility_pin.setVisibility(View.INVISIBLE);
                isStandard=true;
                setNext();
            }
        });

        // Company shows the pin field, so next becomes valid only once the pin is non-empty.
        company_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                company_button.setBackgroundResource(R.drawable.login_buttonstyle);
                company_button.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                standard_button.setBackgroundResource(R.drawable.register_buttonstyle);
                standard_button.setTextColor(Color.WHITE);
                txt_lay2.setVisibility(View.VISIBLE);
                visibility_pin.setVisibility(View.VISIBLE);
                isStandard=false;
                setNext();
            }
        });

        // Hides back only if this page was already visible when its view was created.
        if(visible){
            back.setVisibility(View.INVISIBLE);
        }
        // Restores the account type saved in regActivity.result, so returning to this page keeps
        // the earlier choice.
        if(regActivity.result.isStandard()){
            standard_button.setBackgroundResource(R.drawable.login_buttonstyle);
            standard_button.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            company_button.setBackgroundResource(R.drawable.register_buttonstyle);
            company_button.setTextColor(Color.WHITE);
            txt_lay2.setVisibility(View.INVISIBLE);
            visibility_pin.setVisibility(View.INVISIBLE);
            isStandard=true;
            setNext();
        }else{
            company_button.setBackgroundResource(R.drawable.login_buttonstyle);
            company_button.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            standard_button.setBackgroundResource(R.drawable.register_buttonstyle);
            standard_button.setTextColor(Color.WHITE);
            txt_lay2.setVisibility(View.VISIBLE);
            visibility_pin.setVisibility(View.VISIBLE);
            isStandard=false;
            setNext();
            // setText fires the TextWatcher, so checkPin runs and pin_bool matches the restored
            // pin.
            pin.setText(regActivity.result.getPin());
        }

        return rootView;
    }

    /**
     * A standard account is always valid; a company account is valid only with a non-empty pin.
     * For example, company with "" gives false, and company with "acme" gives true.
     */
    private boolean checkFields(){
        if(isStandard){
            return true;
        }
        return pin_bool;
    }

    /**
     * Does nothing while hidden; otherwise it chooses the active listener or resetNext1, based on
     * checkFields.
     */
    private void setNext(){

        if(visible){
            if(checkFields()){
                next.setBackgroundResource(R.drawable.login_buttonstyle);
                next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isStandard){
                            regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem()+1);
                            regActivity.result.setStandard(true);
                            // Back is shown only when the pager is past its first page.
                            if(regActivity.mPager.getCurrentItem()>0){
                                back.setVisibility(View.VISIBLE);
                            }
                        }else{
                            // Shows the spinner, blanks the label and disables next, so repeated
                            // taps cannot start a second check.
                            check_progress.setVisibility(View.VISIBLE);
                            next.setText("");
                            next.setEnabled(false);
                            // Result codes: 0 means verified, 1 means the server reported
                            // INVALID_CODE, 2 means a non-OK HTTP status, and -1 covers
                            // exceptions, detachment and any other error.
                            AsyncTask<String,Void,Integer> ambientPin = new AsyncTask<String, Void, Integer>() {
                                @Override
                                protected Integer doInBackground(String... params) {
                                    String pin_url = params[0];
                                    HttpURLConnection conn=null;
                                    try
                                    {
                                        conn = (HttpURLConnection)new URL(pin_url).openConnection();
                                        // With setDoOutput(true), HttpURLConnection sends the
                                        // request as a POST; chunk length 0 selects the default
                                        // chunk size.
                                        conn.setDoOutput(true);
                                        conn.setChunkedStreamingMode(0);

                                        // The first getResponseCode sends the request and blocks;
                                        // the second call returns the stored code.
                                        Log.i("INFO "," Code"+conn.getResponseCode());
                              if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                                            // Checks attachment before using getContext from the
                                            // background thread; a detached fragment falls through
                                            // to -1.
                                            if(getActivity()!=null && isAdded()){
                                                SimpleResponse p = HTTPPoster.verifyCode(getContext(),"");
                                                if(!p.isError()){
                                                    return 0;
                                                }else{
                                                    if(p.getError() == LBResponseError.INVALID_CODE){
                                                        return 1;
                                                    }
                                                }
                                            }
                                        }else{
                                            if(getActivity()!=null && isAdded()){
                                              return 2;
                                            }
                                        }
                                    }catch (Exception w){ Log.w("warning",w); } finally {
                                        if(conn!=null){
                                            conn.disconnect();
                                        }
                                    }
                                    return -1;
                                }

                                @Override
                                protected void onPostExecute(Integer integer) {
                                    // The button is restored before the isAdded check, so it is
                                    // usable even if the page has detached.
                                    check_progress.setVisibility(View.INVISIBLE);
                                    next.setText(next.getContext().getString(R.string.next_txt));
                                    next.setEnabled(true);
                                    // Stops if detached, because the branches below call getString
                                    // and getResources.
                                    if(!isAdded()){
                                        return;
                                    }
                                    // Code 0 saves the pin and the company type, saves the pin
                                    // under the "ambient" key, and then advances; -1 gives no
                                    // message beyond the restored button.
                                    if(integer==0){
                                        regActivity.result.setPin(pin.getText().toString());
                                        regActivity.result.setStandard(false);
                                        regActivity.getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE)
                                                .edit().putString("ambient",""+pin.getText().toString()).apply();
                                        regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem()+1);
                                        if(regActivity.mPager.getCurrentItem()>0){
                                            back.setVisibility(View.VISIBLE);
                                        }
                                    }else if(integer==1 || integer==2){
                                       // Codes 1 and 2 both mark the pin invalid; checkPin turns
                                       // the text white again on the next edit.
                                       txt_lay2.setError(getString(R.string.pin_invalid));
                                        pin.setTextColor(getResources().getColor(R.color.error_line));
                                    }
                                }
                            };
                            ambientPin.execute("https://"+pin.getText().toString()+".tenant.example/WebApp");
                            Log.i("INFO "," ambient WebApp login requested");
                        }
                    }
                });
            }else{
                // Invalid fields get the inactive style, and taps go to resetNext1.
                next.setBackgroundResource(R.drawable.register_buttonstyle);
                next.setTextColor(Color.WHITE);
                next.setOnClickListener(null);
                next.setOnClickListener(resetNext1);
            }
        }
    }

    /**
     * Gives next a listener that only marks the empty-pin error, provided the button exists and
     * the page is visible.
     */
    private void initialize(){
        if(next!=null && visible){
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
 if(!pin_bool){txt_lay2.setError(getString(R.string.field_not_empty));}
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The flag is set before the activity check, so later setNext calls act even if the
            // views below are skipped.
            visible = true;
            if(getActivity()!=null) {
                // Resets the spinner and button that the async check or another page may have left
                // changed. resetNext1 goes on first, and checkPin then replaces it through setNext
                // when the fields are valid.
                check_progress.setVisibility(View.INVISIBLE);
                next.setText(getString(R.string.next_txt));
                next.setEnabled(true);
                next.setOnClickListener(null);
                next.setOnClickListener(resetNext1);
                // This is the first page, so back stays hidden.
                back.setVisibility(View.INVISIBLE);
                checkPin();
            }
        }else{
            visible = false;
        }
    }

    /**
     * Sets the text white to clear the error colour, updates pin_bool from the text length, and
     * clears the error whenever any text is present. It then calls setNext so the button matches.
     */
    private void checkPin(){
        pin.setTextColor(Color.WHITE);
            if (pin.getText().length()>0) {

                txt_lay2.setErrorEnabled(false);
                pin_bool = true;
            }else{

                pin_bool=false;
            }
        setNext();
    }

    /**
     * Toggles the pin between plain text and masked text, and swaps the eye icon.
     */
    private void checkVisibilityPin(){
        if(!visibility1) {
            visibility_pin.setImageResource(R.drawable.ic_visibility_white_24dp);
            pin.setTransformationMethod(null);
            // Moves the cursor to the end after the transformation changes.
            pin.setSelection(pin.getText().length());
            visibility1=true;
        }else {
            visibility_pin.setImageResource(R.drawable.ic_visibility_off_white_24dp);
            pin.setTransformationMethod(new PasswordTransformationMethod());
            pin.setSelection(pin.getText().length());
            visibility1=false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on resume, so pin_bool and the next button match the current pin text.
        checkPin();
    }
}
