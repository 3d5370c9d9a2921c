/*
 * Collects the user's gender, weight and height on one page of the registration pager and stores
 * them in the activity's shared result before moving to the next page. Weight and height fields
 * cannot be typed into: a tap opens a dialog with a ruler, a value button and a unit spinner, and
 * confirming writes text such as "154.0 lbs" or "180.0 cm" back to the field. Text watchers set
 * weight_bool and height_bool, and setNext then styles the activity's shared Next button and binds
 * either the advance handler or the error handler resetNext8. All of this only acts while the page
 * is marked visible by setUserVisibleHint.
 */
package org.belrovan.android.signin;

import android.content.DialogInterface;
import android.content.res.Resources;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.qindachang.widget.RulerView;

import java.util.Locale;

import org.belrovan.android.R;
import org.belrovan.android.utils.MyBottomSheetFragment;

public class Signin8Fragment extends Fragment {
    /**
     * Shared by both picker dialogs: reset to false whenever a dialog opens, so the spinner's
     * first selection callback does not convert the preset value.
     */
    private boolean changed;
    private String gender = "Male";
    private Button next, back;
    private Spinner spinner;
    private Spinner spinner2;
    /**
     * True only while this page is the one shown in the pager; checks and button rebinding are
     * skipped otherwise, because next and back belong to the activity and are shared with other
     * pages.
     */
    private boolean visible = false;
    private Button male_btn;
    private Button female_btn;
    private Button weight_btn;
    private Button height_btn;
    /**
     * builder holds the tip dialog from a long press; alertDialog holds the picker dialog opened
     * last, which its confirm button cancels.
     */
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private TextInputLayout txt_lay1;
    private TextInputLayout txt_lay2;
    private TextInputEditText weight;
    private TextInputEditText height;
    private RegistrationActivity regActivity;
    /**
     * Each flag is true when its field holds non-empty text; both must be true for Next to
     * advance.
     */
    private boolean weight_bool = false;
    private boolean height_bool = false;
    /**
     * Holds the error sheet currently shown, so a repeated Next press replaces it instead of
     * stacking a second sheet.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    RulerView mRulerViewWeight;
    RulerView mRulerViewHeight;

    /**
     * Next handler while a field is empty: marks each empty field with an error and shows a bottom
     * sheet with a general message. The visible guard keeps it from acting for a page the user
     * cannot see.
     */
    private View.OnClickListener resetNext8 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(visible){

                if(weight_bool == false && weight.getText().toString().equals(""))
                    txt_lay1.setError(getString(R.string.field_not_empty));

                if(height_bool == false && height.getText().toString().equals(""))
                    txt_lay2.setError(getString(R.string.field_not_empty));

                // Same test as the two checks above, so the sheet appears only when at least one
                // field is still missing.
                if ((weight_bool == false && weight.getText().toString().equals("")) ||
                        (height_bool == false && height.getText().toString().equals(""))) {

                    try {
                        if(bottomSheetDialogFragment != null){
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }

                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle bundle = new Bundle();
                        // The sheet reads its message, a type code and a display delay in
                        // milliseconds from these arguments.
                        bundle.putString("message",getString(R.string.fields_not_correct));
                        bundle.putInt("type",2);
                        bundle.putLong("delay",4000);
                        bottomSheetDialogFragment.setArguments(bundle);

                        bottomSheetDialogFragment.setCancelable(true);

                        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());

                    }catch (Exception ex){

                    }
                }
            }
        }
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching it, since the fragment manager adds the
        // returned view itself.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.signin_eighth, container, false);

        regActivity = (RegistrationActivity) getActivity();
        // These buttons live in the activity, not in this page's layout, and are rebound each time
        // this page becomes visible.
        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);

        male_btn = viewGroup.findViewById(R.id.first_choice);
        female_btn = viewGroup.findViewById(R.id.female_btn);
        txt_lay1 = viewGroup.findViewById(R.id.weight_txt_lay);
        txt_lay2 = viewGroup.findViewById(R.id.height_txt_lay);

        weight = viewGroup.findViewById(R.id.weight_edit);
        height = viewGroup.findViewById(R.id.height_edit);

        // With focus on touch disabled, a tap goes straight to the click listener and opens the
        // picker rather than a keyboard.
        weight.setFocusableInTouchMode(false);
        height.setFocusableInTouchMode(false);

        Log.i("LANG ", " "+Resources.getSystem().getConfiguration().locale.getLanguage());

        // With an English default locale the hints use the imperial variants, the same ones chosen
        // when lbs or ft is confirmed; every other language gets the metric hints.
        if(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            txt_lay1.setHint(getString(R.string.weight2_txt));
            txt_lay2.setHint(getString(R.string.height2_txt));
        }
        else{
            txt_lay1.setHint(getString(R.string.weight_txt));
            txt_lay2.setHint(getString(R.string.height_txt));
        }

        // Builds a new picker dialog on each tap. Its views are assigned to fields after show(),
        // and the confirm and spinner callbacks read those fields when they run.
        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyNumberPickerStyle);

                View numpicker_view = getActivity().getLayoutInflater().inflate(R.layout.weight_picker, null);

                builder.setView(numpicker_view);
                // This empty button is replaced by the second setPositiveButton call below; only
                // the confirm button is kept.
                builder.setPositiveButton("", null);
                builder.setMessage("");

                builder.setCancelable(true);

                builder.setPositiveButton(getString(R.string.confirm_txt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes "<value> <unit>", for example "70.0 Kg"; reopening the dialog
                        // splits this on the space to restore both parts.
                        weight.setText(weight_btn.getText() + " " + spinner.getSelectedItem().toString());

                        if(spinner.getSelectedItem().toString().equals("lbs")){
                            txt_lay1.setHint(getString(R.string.weight2_txt));
                        }
                        else{
                            txt_lay1.setHint(getString(R.string.weight_txt));
                        }

                        // alertDialog is the dialog created below for this tap, so confirming
                        // closes it.
                        alertDialog.cancel();
                    }
                });


                alertDialog = builder.create();

                alertDialog.show();

                // Cleared before the listener is attached, so the selection set further down is
                // not treated as a unit change.
                changed = false;
                weight_btn = numpicker_view.findViewById(R.id.weight_btn);
                spinner = numpicker_view.findViewById(R.id.spinner);

                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                        R.array.spinner_array1, R.layout.spinner_view);

                adapter.setDropDownViewResource(R.layout.spinner_dropdown);

                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // The first callback after opening only arms the flag; each later
                        // selection converts the shown number into the new unit.
                        if(changed) {

                            Log.i("SPINNER ITEM"," "+spinner.getSelectedItem().toString());

                            // Convert the shown value between lbs and Kg
                            if(spinner.getSelectedItem().toString().equals("Kg")) {
                                // Pounds to kilograms: 154.0 / 2.2046 ≈ 69.85, shown as "69.9".
                                // String.format follows the default locale and may print a comma,
                                // so the comma is swapped back to a dot for later parsing.
                                double val = Double.parseDouble(weight_btn.getText().toString().replace(",",".")) / 2.2046;
                                String value = String.valueOf(String.format("%.1f",val));
                                weight_btn.setText(value.replace(",","."));
                                // The ruler gets the unrounded value and a 0–600 kg range; 600 kg
                                // × 2.2046 ≈ 1323, the upper bound used for lbs.
                                mRulerViewWeight.setValue(Float.valueOf(String.valueOf(val)), 0, 600, 0.1f);
                            }
                            else {
                                // Kilograms to pounds: 70.0 × 2.2046 ≈ 154.3, shown as "154.3".
                                double val = Double.parseDouble(weight_btn.getText().toString().replace(",",".")) * 2.2046;
                                String value = String.valueOf(String.format("%.1f",val));
                                weight_btn.setText(value.replace(",","."));
                                mRulerViewWeight.setValue(Float.valueOf(String.valueOf(val)), 0, 1323, 0.1f);
                            }
                        }
                        changed = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });

                mRulerViewWeight = (RulerView) numpicker_view.findViewById(R.id.mRuler);
                mRulerViewWeight.setLineColor(Color.BLACK);

                // An empty field gets a locale-based default: 154 lbs for English, else 70 Kg. The
                // spinner is positioned by looking the unit up in the adapter.
                if(weight.getText().toString().equals("")) {
                    if(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                        mRulerViewWeight.setValue(154, 0, 1323, 0.1f);
                        weight_btn.setText("154.0");
                        spinner.setSelection(adapter.getPosition("lbs"));
                    }
                    else {
                        mRulerViewWeight.setValue(70, 0, 600, 0.1f);
                        weight_btn.setText("70.0");
                        spinner.setSelection(adapter.getPosition("Kg"));
                    }
                }
                else{
                    // A previous value is restored from the text before the space. The " lbs"
                    // suffix selects spinner index 1 and any other suffix index 0, so the array is
                    // expected to list Kg first and lbs second.
                    if(weight.getText().toString().endsWith(" lbs")) {
                        mRulerViewWeight.setValue(Float.valueOf(weight.getText().toString().replace(",","." ).split(" ")[0]), 0, 1323, 0.1f);
                        weight_btn.setText(weight.getText().toString().replace(",",".").split(" ")[0]);
                        spinner.setSelection(1);
                    }
                    else {
                        mRulerViewWeight.setValue(Float.valueOf(weight.getText().toString().replace(",",".").split(" ")[0]), 0, 600, 0.1f);
                        weight_btn.setText(weight.getText().toString().replace(",",".").split(" ")[0]);
                        spinner.setSelection(0);
                    }
                }

                // Dragging the ruler writes its float straight into the value button, for example
                // "70.5"; confirm copies that text to the field.
                mRulerViewWeight.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
                    @Override
                    public void onValueChange(float value) {
                        weight_btn.setText("" + value);

                    }
                });

            }
        });

        // Mirrors the weight picker, using cm and ft, its own spinner and ruler, and the shared
        // changed flag.
        height.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyNumberPickerStyle);

                View numpicker_view = getActivity().getLayoutInflater().inflate(R.layout.height_picker, null);

                builder.setView(numpicker_view);
                builder.setPositiveButton("", null);
                builder.setMessage("");


                builder.setCancelable(true);

                builder.setPositiveButton(getString(R.string.confirm_txt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        height.setText(height_btn.getText() + " "+ spinner2.getSelectedItem().toString());

                        if(spinner2.getSelectedItem().toString().equals("ft")){
                            txt_lay2.setHint(getString(R.string.height2_txt));
                        }
                        else {
                            txt_lay2.setHint(getString(R.string.height_txt));
                        }

                        alertDialog.cancel();
                    }
                });


                alertDialog = builder.create();

                alertDialog.show();

                changed = false;
                height_btn = numpicker_view.findViewById(R.id.height_btn);
                spinner2 = numpicker_view.findViewById(R.id.spinner2);

                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                        R.array.spinner_array2,R.layout.spinner_view);

                adapter.setDropDownViewResource(R.layout.spinner_dropdown);

                spinner2.setAdapter(adapter);
                spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        if(changed) {

                            // Convert the shown value between ft and cm
                            if(spinner2.getSelectedItem().toString().equals("cm")) {
                                // Feet to centimetres: 5.9 / 0.032808 ≈ 179.8, shown as "179.8";
                                // the cm ruler runs 0–274, about 9 ft.
                                double val = Double.parseDouble(height_btn.getText().toString().replace(",",".")) / 0.032808;
                                String value = String.valueOf(String.format("%.1f",val));
                                height_btn.setText(value.replace(",","."));
                                mRulerViewHeight.setValue(Float.valueOf(String.valueOf(val)), 0, 274, 0.1f);
                            }
                            else {
                                // Centimetres to feet: 180.0 × 0.032808 ≈ 5.905, shown as "5.9";
                                // the ft ruler runs 0–9.
                                double val = Double.parseDouble(height_btn.getText().toString().replace(",",".")) * 0.032808;
                                String value = String.valueOf(String.format("%.1f",val));
                                height_btn.setText(value.replace(",","."));
                                mRulerViewHeight.setValue(Float.valueOf(String.valueOf(val)), 0, 9, 0.1f);
                            }
                        }
                        changed = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

                mRulerViewHeight = (RulerView) numpicker_view.findViewById(R.id.mRuler2);
                mRulerViewHeight.setLineColor(Color.BLACK);

                if(height.getText().toString().equals("")) {
                    if(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                        // Defaults for an empty field: 5.9 ft for English, else 180 cm.
                        mRulerViewHeight.setValue(5.9f, 0, 9, 0.1f);
                        height_btn.setText("5.9");
                        spinner2.setSelection(adapter.getPosition("ft"));
                    }
                    else{
                        mRulerViewHeight.setValue(180, 0, 274, 0.1f);
                        height_btn.setText("180.0");
                        spinner2.setSelection(adapter.getPosition("cm"));
                    }
                }
                else{
                    if(height.getText().toString().endsWith(" ft")) {
                        mRulerViewHeight.setValue(Float.valueOf(height.getText().toString().replace(",",".").split(" ")[0]), 0, 9, 0.1f);
                        // A restored height is reformatted to one decimal, with a comma from a
                        // locale replaced by a dot; index 1 is taken as ft and index 0 as cm.
                        height_btn.setText(String.format("%.1f",Float.valueOf(height.getText().toString().replace(",",".").split(" ")[0])).replace(",","."));
                        spinner2.setSelection(1);
                    }
                    else{
                        mRulerViewHeight.setValue(Float.valueOf(height.getText().toString().replace(",",".").split(" ")[0]), 0, 274, 0.1f);
                        height_btn.setText(String.format("%.1f",Float.valueOf(height.getText().toString().replace(",",".").split(" ")[0])).replace(",","."));
                        spinner2.setSelection(0);
                    }
                }

                mRulerViewHeight.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
                    @Override
                    public void onValueChange(float value) {
                        height_btn.setText("" + value);

                    }
                });

            }
        });

        // Gender buttons act as a pair: the pressed one is filled and the other outlined, and
        // gender records the choice until Next stores it.
        male_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                male_btn.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                male_btn.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                gender = "Male";

                female_btn.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                female_btn.setTextColor(Color.WHITE);
            }
        });

        female_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                female_btn.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                female_btn.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                gender = "Female";

                male_btn.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                male_btn.setTextColor(Color.WHITE);
            }
        });

        // Each change to the field text, including the one from a picker's confirm, reruns
        // validation and refreshes the Next button.
        weight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkWeight();

            }
        });

        // A long press shows a tip dialog instead of the picker; returning true consumes the
        // press.
        weight.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                builder = new AlertDialog.Builder(getContext(), R.style.internet_dialog);

                builder.setTitle(getString(R.string.weight_txt));
                builder.setMessage(R.string.weight_tip);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);
                builder.show();
                return true;
            }
        });

        height.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                builder = new AlertDialog.Builder(getContext(), R.style.internet_dialog);

                builder.setTitle(getString(R.string.height_txt));
                builder.setMessage(R.string.height_tip);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);
                builder.show();
                return true;
            }
        });

        height.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkHeight();
            }
        });

        // The initial gender comes from the shared result. "Male" selects the male button and any
        // other value selects female.
        if(regActivity.result.getGender().equals("Male")) {
            male_btn.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
            male_btn.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            gender = "Male";

            female_btn.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
            female_btn.setTextColor(Color.WHITE);
        }
        else{
            female_btn.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
            female_btn.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            gender = "Female";

            male_btn.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
            male_btn.setTextColor(Color.WHITE);
        }

        return viewGroup;
    }

    /**
     * True only when both fields have passed their last check.
     */
    private boolean checkFields() {
        return (weight_bool && height_bool);
    }

    /**
     * Rebinds the shared Next button to match the flags: advance when both fields are filled,
     * otherwise the resetNext8 error handler. Does nothing while the page is hidden.
     */
    private void setNext() {
        if(visible) {
            if (checkFields()) {

                next.setBackgroundResource(R.drawable.login_buttonstyle);
                next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled at once so a second tap cannot advance past the next page;
                        // setUserVisibleHint enables it again when this page is shown.
                        next.setEnabled(false);
                        regActivity.result.setGender(gender);
                        regActivity.result.setWeight(weight.getText().toString());
                        regActivity.result.setHeight(height.getText().toString());
                        // Values are stored before the page changes, so the next page already sees
                        // them in the result.
                        regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() + 1);

                    }
                });
            } else {

                next.setBackgroundResource(R.drawable.register_buttonstyle);
                next.setTextColor(Color.WHITE);
                next.setOnClickListener(null);
                // The earlier setOnClickListener(null) has no lasting effect, because this call
                // replaces the listener anyway.
                next.setOnClickListener(resetNext8);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The method can be called before the fragment is attached; the activity, the resources
        // and the buttons from onCreateView are touched only once it is added.
        if(isVisibleToUser && getActivity() != null && this.isAdded()) {
            // Next starts enabled but bound to resetNext8; the two checks at the end rebind it to
            // advance when both fields are already filled.
            next.setEnabled(true);
            next.setText(getString(R.string.next_txt));
            visible = true;
            next.setTextColor(Color.WHITE);
            next.setOnClickListener(null);
            next.setOnClickListener(resetNext8);
            back.setText(getString(R.string.back_txt));
            back.setBackground(getResources().getDrawable(R.drawable.login_buttonstyle));
            back.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back moves one page earlier and hides itself once the pager reaches page 0.
                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() - 1);
                    next.setClickable(true);
                    if(regActivity.mPager.getCurrentItem() == 0){
                        back.setVisibility(View.INVISIBLE);
                    }
                }
            });
            checkWeight();
            checkHeight();
        }
        else{
            visible = false;
        }
    }

    /**
     * Sets weight_bool from whether the field has text and clears or shows its error; the error is
     * shown only while the field holds focus. Ends with setNext so the button matches the new
     * state.
     */
    private void checkWeight() {
        if (visible) {
            if (!weight.getText().toString().equals("")) {
                weight_bool = true;
                txt_lay1.setErrorEnabled(false);
            } else {
                weight_bool = false;

                if (weight.isFocused())
                    txt_lay1.setError(getString(R.string.field_not_empty));
            }

            setNext();
        }

    }

    /**
     * Same rule as checkWeight for the height field, height_bool and its layout.
     */
    private void checkHeight() {
        if (visible) {
            if (!height.getText().toString().equals("")) {
                height_bool = true;
                txt_lay2.setErrorEnabled(false);
            } else {
                height_bool = false;

                if (height.isFocused())
                    txt_lay2.setError(getString(R.string.field_not_empty));
            }

            setNext();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkWeight();
        checkHeight();
        Log.i("GENDER", " "+gender);
    }

}
