/*
 * Validates the e-mail, e-mail confirmation and phone fields of one registration page, and drives
 * the activity's shared Next button from the result. Text watchers call checkMail, checkConfMail
 * and checkPhone, which update three validity flags and then call setNext. setNext either wires
 * Next to store the mail and the code-prefixed phone in the activity's result and advance the
 * pager, or to resetNext4, which marks empty fields. Two main-thread handlers post delayed
 * runnables that show error text and colours only after typing pauses. Every check is gated on the
 * visible flag, so it only acts while this page is the one shown.
 */
package org.belrovan.android.signin;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import org.belrovan.android.R;
import org.belrovan.android.utils.MyBottomSheetFragment;

// ** page = user mail and phone **
public class Signin4Fragment extends Fragment {

    /**
     * Set only by setUserVisibleHint; while false the check methods and both Next listeners do
     * nothing.
     */
    private boolean visible = false;         //current fragment is visible?
    private RegistrationActivity regActivity; //activity that contains this fragment
    /**
     * Found in the activity's layout, not this fragment's view, so this page rewires the listener
     * of a button that outlives it.
     */
    private Button next, back;                //buttons of activity

    /**
     * Kept so a bottom sheet still showing can be dismissed before a new one is shown.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    private AlertDialog.Builder builder;

    private TextInputEditText mail,                  //mail edittext
            conf_mail,
            phone;
    private TextInputLayout txt_lay1,
            txt_lay2, txt_lay3;
    private CountryCodePicker country1;

    /**
     * Both handlers run on the main looper, so the posted runnables may touch views directly.
     */
    private Handler time_mail, time_conf;       //delay before validating what the user is writing

    private boolean mail_bool = false;          //false -> error mail in first text field (validation pattern)
    private boolean conf_mail_bool = false;     //false -> texts in first and second textfield are not equals
    private boolean phone_bool = false;         //true -> phone is not empty

    /*    Delayed validation of the mail fields     */
    private Runnable r1 = new Runnable() {
        @Override
        public void run() {
            // The runnable fires 1.5 s after it is posted, by which time the fragment may be
            // detached; getString and getResources would then throw.
            if(isAdded()) {
                if (!mail_bool) {
                    // The error text appears only while the field has focus and is non-empty, but
                    // the error colour is applied in every invalid case.
                    if (mail.isFocused()) {
                        if (mail.getText().toString().length() > 0)
                            txt_lay1.setError(getString(R.string.mail_invalid_pattern));
                    }
                    mail.setTextColor(getResources().getColor(R.color.error_line));
                } else {
                        // The confirmation field is enabled only here, after the pause, while
                        // checkMail disables it at once when the mail becomes invalid.
                        conf_mail.setEnabled(true);
                        // setBackgroundTintList on a View exists only from API 21, so older
                        // devices keep the default background.
                        if (Build.VERSION.SDK_INT >= 21) {
                            conf_mail.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#c8e8e8e8")));
                        }
                    }
            }
        }
    };

    private Runnable r2 = new Runnable() {
        @Override
        public void run() {
            if(isAdded()) {
                if (!conf_mail_bool) {
                    // As with the mail field, the message needs focus, while the error colour is
                    // always set.
                    if (conf_mail.isFocused())
                        txt_lay2.setError(getString(R.string.mail_not_matching));
                    conf_mail.setTextColor(getResources().getColor(R.color.error_line));
                }
            }
        }
    };

    /* * * * * * * * * * * * * * * * * * * * * *
     *     *-onCreateView-*                    *
     * * * * * * * * * * * * * * * * * * * * * */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.signin_fourth, container, false);

        regActivity = (RegistrationActivity)getActivity();      //retrieving RegistrationActivity reference
        // getActivity must be non-null here, which holds while the fragment is being created
        // inside its activity.
        next = getActivity().findViewById(R.id.next_signin_btn);
        back = getActivity().findViewById(R.id.back_signin_btn);

        time_mail = new Handler(Looper.getMainLooper());
        time_conf = new Handler(Looper.getMainLooper());

        mail = root.findViewById(R.id.mail_edit);
        conf_mail = root.findViewById(R.id.conf_mail_edit);
        phone = root.findViewById(R.id.phone_edit);

        // Stays disabled until r1 sees a valid mail, so the confirmation cannot be typed before
        // the address it must match.
        conf_mail.setEnabled(false);

        txt_lay1 = root.findViewById(R.id.mail_txt_lay);
        txt_lay2 = root.findViewById(R.id.conf_mail_txt_lay);
        txt_lay3 = root.findViewById(R.id.phone_txt_lay);

        country1 = root.findViewById(R.id.contact_country_p);


        new ArrayAdapter<String>(getActivity(),R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.languages)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                if (position == 0) {
                    v.setText(getString(R.string.select_language));
                }
                v.setTextColor(Color.WHITE);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                v.setTextColor(Color.parseColor("#455A64"));
                if (position == 0) {
                    v.setText(getString(R.string.select_language));
                }
                return v;
            }
        };

        //--------Listeners---------
        mail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit runs the full check, which also reschedules the delayed error
                // display.
                checkMail();
            }
        });

        conf_mail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit of the confirmation rechecks both the pattern and equality with the
                // first field.
                checkConfMail();
            }
        });

        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptiness is the only phone rule; the number is not checked for format.
                checkPhone();
            }
        });

        // Returning true consumes the long press, so the default long-click handling of the text
        // field does not also run.
        phone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                builder = new AlertDialog.Builder(getContext(), R.style.internet_dialog);
                builder.setTitle(getString(R.string.phone_txt));
                builder.setMessage(R.string.phone_tip);
                builder.setCancelable(true);
                // A null listener means the button just closes the dialog.
                builder.setPositiveButton(getString(R.string.ok_normal),null);
                builder.show();
                return true;
            }
        });
        return root;
    }

    /**
     * All three flags must be true; each is recomputed only by its check method or, for the
     * confirmation, also by checkMail.
     */
    private boolean checkFields(){
        return mail_bool && conf_mail_bool && phone_bool;
    }

    /**
     * Called at the end of every check, so the button's look and listener follow each keystroke
     * while the page is shown.
     */
    private void setNext(){
        if(visible){
            //-------------------Next button--------------------
            if(checkFields()) {
                next.setBackgroundResource(R.drawable.login_buttonstyle);
                next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled at once so a quick second tap cannot advance the pager twice;
                        // setUserVisibleHint re-enables it when a page is shown again.
                        next.setEnabled(false);
                        regActivity.result.setMail(mail.getText().toString());
                        // The country code and number are joined with "@"; for example "+39" and
                        // "3331234567" give "+39@3331234567".
                        regActivity.result.setPhone(country1.getSelectedCountryCodeWithPlus()+"@"+phone.getText().toString());
                        // Moves to the next pager page, which then gets its own visibility
                        // callback.
                        regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() + 1);
                    }
                });
            } else {
                next.setBackgroundResource(R.drawable.register_buttonstyle);
                next.setTextColor(Color.WHITE);
                next.setOnClickListener(null);
                // The invalid state does not advance; tapping only flags the empty fields.
                next.setOnClickListener(resetNext4);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        // The hint can arrive before the fragment is attached, when views and resources are not
        // yet available.
        if (isFragmentVisible && getActivity()!=null && isAdded()) {
            next.setText(getString(R.string.next_txt));
            next.setEnabled(true);
            visible = true;
            next.setTextColor(Color.WHITE);
            next.setOnClickListener(null);
            next.setOnClickListener(resetNext4);
            // Re-running the checks on return restores the flags, colours and Next wiring from
            // whatever text the fields still hold.
            checkMail();
            checkConfMail();
            checkPhone();
        } else {
            visible = false;
        }
    }

    /**
     * Tapping Next while the form is incomplete marks only empty fields; a filled but invalid
     * field gets no message from this listener.
     */
    private View.OnClickListener resetNext4 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (visible) {
                if (!mail_bool) {
                    if (mail.getText().toString().equals("")) {
                        txt_lay1.setError(getString(R.string.field_not_empty));
                    }
                }
                if (!conf_mail_bool) {
                    // A disabled confirmation field is not reported, since the user cannot type in
                    // it yet.
                    if (conf_mail.getText().toString().equals("")  &&  conf_mail.isEnabled() == true) {
                        txt_lay2.setError(getString(R.string.field_not_empty));
                    }
                }

                if (!phone_bool) {
                    if (phone.getText().toString().equals("")) {
                        txt_lay3.setError(getString(R.string.field_not_empty));
                    }
                }

                // Repeats the three empty-field conditions so the bottom sheet appears only if at
                // least one field was just flagged.
                if ((!mail_bool && mail.getText().toString().equals("")) ||
                        (!conf_mail_bool && conf_mail.getText().toString().equals("")  &&  conf_mail.isEnabled() == true) ||
                        (!phone_bool && phone.getText().toString().equals(""))) {

                    try {
                        // Dismissing first avoids stacking sheets when Next is tapped repeatedly.
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();

                        Bundle arguments = new Bundle();
                        arguments.putString("message", getString(R.string.fields_not_correct));
                        arguments.putInt("type", 2);
                        arguments.putLong("delay", 4000);
                        bottomSheetDialogFragment.setArguments(arguments);
                        bottomSheetDialogFragment.setCancelable(true);
                        // The child fragment manager ties the sheet to this fragment's lifecycle
                        // rather than the activity's.
                        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    /**
     * Recomputes mail_bool from the pattern, then recomputes conf_mail_bool, since an edit here
     * can break or restore the match.
     */
    private void checkMail(){
        if(visible) {
            if (mail_bool) {    //field is valid and user interacts with first field
                mail.setTextColor(getResources().getColor(R.color.valid_message));
            } else {
                mail.setTextColor(Color.WHITE);
            }
            // The error is cleared on every keystroke and only comes back through r1 after typing
            // stops.
            txt_lay1.setErrorEnabled(false);

            // Removing before posting debounces: after edits at 0 ms, 500 ms and 900 ms, r1 runs
            // once, at 2400 ms.
            time_mail.removeCallbacks(r1);
            time_mail.postDelayed(r1, 1500);
            if (Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString()).matches()) {
                mail_bool = true;
                txt_lay1.setErrorEnabled(false);
                mail.setTextColor(getResources().getColor(R.color.valid_message));
            } else {
                mail_bool = false;
                // Disabled immediately, though enabling waits for r1, so an invalid mail locks the
                // confirmation field without delay.
                conf_mail.setEnabled(false);
            }
            //a changed mail no longer matches an earlier confirmation
            if (!conf_mail.getText().toString().equals(mail.getText().toString())) {
                // This branch clears the flag. When the texts are equal again, the flag follows
                // the mail's own validity, since both texts share the same pattern result.
                conf_mail_bool = false;
            } else {
                conf_mail_bool = mail_bool;
            }
            setNext();
        }
    }


    /**
     * Requires the confirmation to match the pattern and equal the first field exactly, so letter
     * case matters.
     */
    private void checkConfMail(){
        if(visible) {
            if (conf_mail_bool) {    //field is valid and user interacts with second field
                conf_mail.setTextColor(getResources().getColor(R.color.valid_message));
            } else {
                conf_mail.setTextColor(Color.WHITE);
            }
            txt_lay2.setErrorEnabled(false);
            time_conf.removeCallbacks(r2);
            time_conf.postDelayed(r2, 1500);

            if (Patterns.EMAIL_ADDRESS.matcher(conf_mail.getText().toString()).matches() && conf_mail.getText().toString().equals(mail.getText().toString())) {
                conf_mail_bool = true;
                txt_lay2.setErrorEnabled(false);
                conf_mail.setTextColor(getResources().getColor(R.color.valid_message));
            } else {
                conf_mail_bool = false;
            }
            setNext();
        }
    }

    /**
     * Any non-empty text counts, so a single space sets phone_bool to true.
     */
    private void checkPhone(){
        if(visible) {
            if (!phone.getText().toString().equals("")) {
                phone_bool = true;
                txt_lay3.setErrorEnabled(false);
            } else {
                phone_bool = false;
                if (phone.isFocused()) {
                    txt_lay3.setError(getString(R.string.field_not_empty));
                }
            }
            setNext();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The checks run again on resume, but each does nothing unless the page was already marked
        // visible.
        checkMail();
        checkConfMail();
        checkPhone();

    }
}
