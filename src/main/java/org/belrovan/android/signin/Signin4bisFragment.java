/*
 * Collects up to three contact phone numbers, each with a country code, plus a preferred language,
 * as one page of the RegistrationActivity pager. Two flags record whether the first phone is
 * non-empty and whether a language other than the placeholder is chosen. Every check ends in
 * setNext, which restyles the activity's shared next button and swaps its click listener. When
 * both flags hold, a click writes the phones and a locale code into regActivity.result and moves
 * the pager forward. Otherwise resetNext4bis marks the missing fields and shows a bottom sheet.
 * All checks do nothing unless visible, which setUserVisibleHint sets.
 */
package org.belrovan.android.signin;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import java.util.ArrayList;
import java.util.Arrays;

import org.belrovan.android.R;
import org.belrovan.android.utils.MyBottomSheetFragment;

public class Signin4bisFragment extends Fragment {
    /**
     * Host activity, cast in onCreateView; the page reads its result object and mPager from it.
     */
    private RegistrationActivity regActivity;

    /**
     * These buttons live in the activity layout, not in this fragment, so each pager page
     * reconfigures the same next button when it becomes visible.
     */
    private Button next;
    private Button back;

    private CountryCodePicker country1;
    private CountryCodePicker country2;
    private CountryCodePicker country3;

    private TextView lang_txt;

    private TextInputEditText contact_phone1;
    private TextInputEditText contact_phone2;
    private TextInputEditText contact_phone3;

    private Spinner language_picker;

    private TextInputLayout txt_lay1;
    private TextInputLayout txt_lay2;
    private TextInputLayout txt_lay3;

    private BottomSheetDialogFragment bottomSheetDialogFragment;

    /**
     * Gate for every check and for setNext. It is true only after setUserVisibleHint(true), so a
     * page that is not on screen never restyles the shared next button.
     */
    private boolean visible = false;

    /**
     * True while the first phone field has text; set by checkContactPhone1 and read by
     * checkFields.
     */
    private boolean contact_phone1_bool = false;
    private boolean contact_phone2_bool = false;
    private boolean contact_phone_bool3 = false;
    /**
     * True while the spinner is on any position but 0, which is the placeholder; set by the
     * selection listener and by checkLanguage.
     */
    private boolean lang_bool = false;

    /**
     * Shared by the three long-press handlers; each press builds a new dialog and stores it here.
     */
    private AlertDialog.Builder builder;

    /**
     * Installed on next while the page is incomplete. It marks each missing required field and
     * then shows one bottom sheet for all of them.
     */
    private View.OnClickListener resetNext4bis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(visible) {
                // Shows the error only when the flag is false and the text is really empty.
                if(!contact_phone1_bool)
                    if(contact_phone1.getText().toString().equals(""))
                        txt_lay1.setError(getString(R.string.field_not_empty));

                if(!lang_bool) {
                    lang_txt.setTextColor(Color.RED);
                    language_picker.requestFocus();
                    // Hands the spinner to its parent as the focused child, so a scrolling parent
                    // can bring it into view.
                    language_picker.getParent().requestChildFocus(language_picker, language_picker);
                }

                // This is the union of the two tests above, so one sheet appears whether one field
                // is missing or both are.
                if((!contact_phone1_bool && contact_phone1.getText().toString().equals("")) || !lang_bool)
                    try {
                        // Closes any sheet from an earlier tap first, so repeated taps do not
                        // stack sheets.
                        if(bottomSheetDialogFragment != null) {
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
                        // Any exception while building or showing the sheet is ignored. The field
                        // errors set above still stay.
                        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                    } catch (Exception ex) {
                    }
            }

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.signin_fourthbis, container, false);

        // The host must be a RegistrationActivity, or this cast throws.
        regActivity = (RegistrationActivity) getActivity();

        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);

        contact_phone1 = (TextInputEditText)root.findViewById(R.id.contact_phone1_edit);
        contact_phone2 =  (TextInputEditText)root.findViewById(R.id.contact_phone2_edit);
        contact_phone3 =  (TextInputEditText)root.findViewById(R.id.contact_phone3_edit);

        txt_lay1 = (TextInputLayout)root.findViewById(R.id.contact_phone1_txt_lay);
        txt_lay2 = (TextInputLayout)root.findViewById(R.id.contact_phone2_txt_lay);
        txt_lay3 = (TextInputLayout)root.findViewById(R.id.contact_phone3_txt_lay);

        country1 = (CountryCodePicker) root.findViewById(R.id.contact_country_p1);
        country2 = (CountryCodePicker) root.findViewById(R.id.contact_country_p2);
        country3 = (CountryCodePicker) root.findViewById(R.id.contact_country_p3);

        lang_txt = (TextView) root.findViewById(R.id.lang_txt);

        // Both overrides replace the text of position 0 with the select_language prompt. The
        // closed spinner shows white text and the open list shows a fixed dark colour.
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.languages)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v;

                // The first entry works as a placeholder hint
                if(position == 0)
                    tv.setText(getString(R.string.select_language));

                tv.setTextColor(Color.WHITE);

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) v;

                // The colour is set before the text change, so the prompt row takes the same
                // colour as the others.
                tv.setTextColor(Color.parseColor("#455A64"));

                if(position == 0)
                    tv.setText(getString(R.string.select_language));

                return v;
            }
        };

        language_picker = (Spinner) root.findViewById(R.id.language_picker);
        language_picker.setAdapter(adapter);

        ArrayList<String> langs =  new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.languages)));


        // Runs the phone check after every edit, which ends in setNext, so the next button follows
        // the field as the user types.
        contact_phone1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkContactPhone1();
            }
        });

        // Long-pressing a phone field opens a tip dialog for that field. Returning true marks the
        // long click as handled.
        contact_phone1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                builder = new AlertDialog.Builder(getContext(), R.style.internet_dialog);
                builder.setTitle(getString(R.string.contact_phone_txt));
                builder.setMessage(R.string.contact_phone1_tip);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);
                builder.show();
                return true;
            }
        });

        contact_phone2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                builder = new AlertDialog.Builder(getContext(), R.style.internet_dialog);
                builder.setTitle(getString(R.string.contact_phone_txt));
                builder.setMessage(R.string.contact_phone2_tip);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);
                builder.show();
                return true;
            }
        });

        contact_phone3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                builder = new AlertDialog.Builder(getContext(), R.style.internet_dialog);
                builder.setTitle(getString(R.string.contact_phone_txt));
                builder.setMessage(R.string.contact_phone3_tip);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);
                builder.show();
                return true;
            }
        });

        // Selecting position 0 clears lang_bool but leaves the label colour alone. The red warning
        // is set only by resetNext4bis or checkLanguage.
        language_picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    if(i == 0)
                        lang_bool = false;
                    else {
                        lang_bool = true;
                        // Replaces the red warning colour that resetNext4bis or checkLanguage may
                        // have set.
                        lang_txt.setTextColor(Color.parseColor("#c8e8e8e8"));
                    }

                    setNext();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return root;
    }

    /**
     * Only the first phone and the language are required. Phones 2 and 3 never block the next
     * button.
     */
    private boolean checkFields() {
        return contact_phone1_bool && lang_bool;
    }

    /**
     * Has two states. When the page is valid the button gets the login style and an advancing
     * listener; otherwise it gets the register style and resetNext4bis. Each call replaces the
     * listener, so the last call decides what a tap does.
     */
    private void setNext() {
        if(visible) {
            if (checkFields()) {
                next.setBackgroundResource(R.drawable.login_buttonstyle);
                next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled at once so a second tap cannot advance twice.
                        // setUserVisibleHint of a page enables it again.
                        next.setEnabled(false);

                        // Each phone is stored as code, '@', number. For example, code "+39" and
                        // text "3331234567" give "+39@3331234567"; an empty phone 2 gives just
                        // "+39@".
                        regActivity.result.setContactPhone1(country1.getSelectedCountryCodeWithPlus() + "@" +contact_phone1.getText().toString());
                        regActivity.result.setContactPhone2(country2.getSelectedCountryCodeWithPlus() + "@" +contact_phone2.getText().toString());
                        regActivity.result.setContactPhone3(country3.getSelectedCountryCodeWithPlus() + "@" +contact_phone3.getText().toString());
                        // Map the spinner entry to a locale code
                        switch((int)language_picker.getSelectedItemId()) {
                            // For an ArrayAdapter the item id is the position, so ids 1 to 5 are
                            // the entries after the placeholder. Any other id leaves the language
                            // unset.
                            case 1: regActivity.result.setLanguage("it_IT");
                                break;

                            case 2: regActivity.result.setLanguage("en_US");
                                break;

                            case 3: regActivity.result.setLanguage("es_ES");
                                break;

                            case 4: regActivity.result.setLanguage("fr_FR");
                                break;

                            case 5: regActivity.result.setLanguage("de_DE");
                                break;
                        }

                        // Moves one page forward from wherever the pager is now.
                        regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem()+1);
                    }
                });
            } else {
                // Invalid state: the button is restyled and taps go to resetNext4bis, which shows
                // what is missing.
                next.setBackgroundResource(R.drawable.register_buttonstyle);
                next.setTextColor(Color.WHITE);
                next.setOnClickListener(null);
                next.setOnClickListener(resetNext4bis);
            }
        }
    }



    /**
     * Called as the pager shows or hides this page. The getActivity and isAdded guard skips setup
     * when the fragment is not attached. Next is first reset to its invalid look, and the two
     * checks then call setNext to pick the final state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && getActivity() != null && isAdded()) {
            next.setText(getString(R.string.next_txt));
            next.setEnabled(true);
            visible = true;
            next.setTextColor(Color.WHITE);
            next.setOnClickListener(null);
            next.setOnClickListener(resetNext4bis);

            // These checks run only after visible is set, because both do nothing while it is
            // false.
            checkContactPhone1();
            checkLanguage();
        } else {
            visible = false;
        }
    }

    /**
     * An empty field gets its error only while it has focus, so entering the page with a blank
     * field shows no error at once.
     */
    private void checkContactPhone1() {
        if(visible) {
            if (!contact_phone1.getText().toString().equals("")) {
                contact_phone1_bool = true;
                // Disabling error mode also removes any error text shown before.
                txt_lay1.setErrorEnabled(false);
            } else {
                contact_phone1_bool = false;

                if(contact_phone1.isFocused())
                    txt_lay1.setError(getString(R.string.field_not_empty));
            }

            setNext();

        }
    }

    /**
     * Reads the spinner position directly instead of relying on the selection listener, so the
     * flag is correct even if the listener has not fired yet. The red warning appears only while
     * the first phone field has focus.
     */
    private void checkLanguage() {
        if(visible) {
            if (language_picker.getSelectedItemPosition() != 0) {
                lang_bool = true;
                lang_txt.setTextColor(Color.parseColor("#c8e8e8e8"));
            } else {
                lang_bool = false;

                if(contact_phone1.isFocused()) {
                    lang_txt.setTextColor(Color.RED);
                    language_picker.requestFocus();
                }
            }

            setNext();
        }
    }

    /**
     * Re-runs both checks when the fragment resumes. They have no effect unless the page is the
     * visible one.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkContactPhone1();
        checkLanguage();
    }
}
