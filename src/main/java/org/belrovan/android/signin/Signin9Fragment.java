/*
 * Collects the user's exercise activity, frequency and step goal on one page of the registration
 * pager, and saves them into the host activity's result object. onCreateView inflates the layout,
 * fills the activity spinner and limits the two number fields to 8 characters. The Next and Back
 * buttons belong to the host activity and are shared by every page. So setUserVisibleHint restyles
 * and rewires them each time this page is shown, and ends by calling setNext. On Next, the spinner
 * choice and parsed numbers are written to regActivity.result and the pager moves forward one
 * page.
 */
package org.belrovan.android.signin;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.belrovan.android.R;

/**
 * Signin ninth class.
 */

public class Signin9Fragment extends Fragment {
    private ArrayList<String[]> array;
    /**
     * visible is true only while this page is shown (set in setUserVisibleHint), and setNext wires
     * the Next button only when it is true.
     */
    private boolean visible = false, suggested = false;
    private Button next, back;
    private String pats[];
    /**
     * Host activity, cast in onCreateView; its result object receives the entered values and its
     * mPager is moved by the button handlers.
     */
    private RegistrationActivity regActivity;

    private String temp[];
    public String data;
    public List<String> suggest;

    EditText frequence, o_steps;
    private GridView grid;
    private MyGridAdapter myGridAdapter;
    public AutoCompleteTextView autoComplete;
    public android.widget.ArrayAdapter<String> aAdapter;
    private Button add;
    Spinner spinner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.signin_ninth, container, false);
        regActivity = (RegistrationActivity) getActivity();

        // These buttons are looked up in the activity, not rootView, so they are shared with the
        // other pages and keep whatever listener the last shown page set.
        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);

        add = (Button) rootView.findViewById(R.id.add_btn);


        /**Spinner class to get the exercise activities.*/
        spinner = (Spinner) rootView.findViewById(R.id.activity_picker);
        // The spinner entries come from a string array resource; the selected position and its
        // text are both stored when Next is pressed.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.activities_array, R.layout.spinner_item_white);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView
                .OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        spinner.setOnItemSelectedListener(itemSelectedListener);

        //setting the limit of digits for the frequency and objective steps to 8 digits.
        frequence = (EditText) rootView.findViewById(R.id.freq_edit);
        // At most 8 characters, so digit-only input is at most 99999999, which fits in an int, and
        // length alone cannot overflow parseInt.
        frequence.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        o_steps = (EditText) rootView.findViewById(R.id.obj_steps_edit);
        o_steps.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

        // Acts only if visible is already true; otherwise the Next button is left as it is until
        // setUserVisibleHint runs.
        setNext();
        return rootView;
    }


    /**set the next step if the conditions are set.*/
    private void setNext() {
        if (visible) {
            next.setBackgroundResource(R.drawable.login_buttonstyle);
            next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            next.setEnabled(true);

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves the spinner index to private preferences as well as to the result
                    // object.
                    getContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putInt("activityIndex", spinner.getSelectedItemPosition()).apply();
                    regActivity.result.setActivityPosition(spinner.getSelectedItemPosition());
                    regActivity.result.setActivity(spinner.getSelectedItem().toString());
                    spinner.getId();

                    // The raw text is stored as well as the parsed number below.
                    regActivity.result.setFrequence("" + frequence.getText().toString());
                    // An empty field gives 0, "3" gives 3, and text parseInt rejects, such as "-",
                    // also falls back to 0.
                    if (frequence.getText().toString().isEmpty())
                        regActivity.result.setFrequencenumber(0);
                    else {
                        try {
                            regActivity.result.setFrequencenumber(Integer.parseInt(frequence.getText().toString()));
                        }catch (NumberFormatException e){
                            regActivity.result.setFrequencenumber(0);
                        }

                    }
                    regActivity.result.setObjSteps("" + o_steps.getText().toString());
                    // The step goal defaults to 5000: "" gives 5000, "7000" gives 7000, and
                    // unparseable text gives 5000.
                    if (o_steps.getText().toString().isEmpty())
                        regActivity.result.setObjStepsnumber(5000);
                    else {
                        try {
                            regActivity.result.setObjStepsnumber(Integer.parseInt(o_steps.getText().toString()));
                        }catch (NumberFormatException e){
                            regActivity.result.setObjStepsnumber(5000);
                        }

                    }

                    // Moves forward exactly one page.
                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() + 1);
                }
            });


        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Requires the fragment to be attached, since getString and getResources below need a
        // host.
        if (isVisibleToUser && getActivity() != null && isAdded()) {
            next.setEnabled(true);
            next.setText(getString(R.string.next_txt));
            visible = true;
            next.setTextColor(Color.WHITE);
            next.setOnClickListener(null);
            // A view keeps a single click listener, so this one is replaced when setNext runs at
            // the end of this block.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    regActivity.result.setActivityPosition(spinner.getSelectedItemPosition());
                    regActivity.result.setActivity(spinner.getSelectedItem().toString());
                    spinner.getId();

                    regActivity.result.setFrequence("" + frequence.getText().toString());
                    if (frequence.getText().toString().isEmpty()) {
                        regActivity.result.setFrequencenumber(0);
                    }
                    else {
                        regActivity.result.setFrequencenumber((Integer.parseInt(frequence.getText().toString())));
                    }

                    regActivity.result.setObjSteps("" + o_steps.getText().toString());
                    if (o_steps.getText().toString().isEmpty()) {
                        regActivity.result.setObjStepsnumber(5000);
                    }
                    else {
                        regActivity.result.setObjStepsnumber(Integer.parseInt(o_steps.getText().toString()));
                    }

                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() + 1);
                }
            });

            back.setText(getString(R.string.back_txt));
            back.setBackground(getResources().getDrawable(R.drawable.login_buttonstyle));
            back.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            // Back moves one page back, makes Next clickable again and hides itself once the pager
            // reaches the first page.
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() - 1);
                    next.setClickable(true);
                    if (regActivity.mPager.getCurrentItem() == 0) {
                        back.setVisibility(View.INVISIBLE);
                    }
                }
            });
            next.setEnabled(true);
            visible = true;
            // setNext runs last, so its colorPrimaryDark text colour and its preference-saving
            // listener override the white colour and the listener set above.
            next.setTextColor(Color.WHITE);
            setNext();

        } else {
            // Clearing the flag when the page is hidden makes any later setNext call leave the
            // shared Next button alone.
            visible = false;
        }
    }

}
