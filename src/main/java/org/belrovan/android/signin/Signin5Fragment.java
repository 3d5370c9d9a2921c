/*
 * Collects one required phone number as a page of the RegistrationActivity pager. A text watcher
 * keeps center_phone_bool in step with whether the field is empty, and setNext turns that flag
 * into the style and listener of the activity's shared next button. When the field has text, a tap
 * on next only moves the pager forward and writes nothing to the activity's result. When the field
 * is empty, resetNext5 puts an error on the field. All of this works only while visible is true,
 * which setUserVisibleHint sets.
 */
package org.belrovan.android.signin;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.belrovan.android.R;

public class Signin5Fragment extends Fragment {
    private RegistrationActivity regActivity;

    private Button next;
    private Button back;

    private TextInputEditText center_phone;

    private TextInputLayout txt_lay1;
    private TextInputLayout txt_lay2;

    /**
     * Set only by setUserVisibleHint. While false, the watcher and setNext leave the shared button
     * alone.
     */
    private boolean visible = false;

    /**
     * True while the phone field has text. It changes only in the text watcher, and only while the
     * page is visible.
     */
    private boolean center_phone_bool = false;

    /**
     * Shows the non-empty error on txt_lay2, the layout around the phone field, when the field is
     * blank.
     */
    private View.OnClickListener resetNext5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(visible) {
                if (!center_phone_bool)
                    if (center_phone.getText().toString().equals(""))
                        txt_lay2.setError("This field must be non-empty");
            }

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.signin_fifth, container, false);

        regActivity =  (RegistrationActivity) getActivity();

        // The buttons come from the activity layout and are shared with the other registration
        // pages.
        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);

        center_phone = (TextInputEditText) root.findViewById(R.id.center_phone_edit);

        txt_lay1 = (TextInputLayout) root.findViewById(R.id.phone_txt_lay);
        txt_lay2 = (TextInputLayout) root.findViewById(R.id.center_phone_txt_lay);

        center_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Unlike the contact phone page, the error shows whenever the field is emptied,
                // whether or not it has focus.
                if(visible) {
                    if (!center_phone.getText().toString().equals("")) {
                        center_phone_bool = true;
                        txt_lay2.setErrorEnabled(false);
                    } else {
                        center_phone_bool = false;

                        txt_lay2.setError("This field must be non-empty");
                    }

                    setNext();
                }
            }
        });


        return root;
    }

    private boolean checkFields() {
        return center_phone_bool;
    }

    /**
     * Valid state gives the login style and an advancing listener; invalid state gives the
     * register style and resetNext5.
     */
    private void setNext() {
        if(visible) {
            if (checkFields()) {
                next.setBackgroundResource(R.drawable.login_buttonstyle);
                next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled before advancing so a double tap cannot skip a page. It is
                        // enabled again when a page becomes visible.
                        next.setEnabled(false);

                        regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem()+1);
                    }
                });
            } else {
                next.setBackgroundResource(R.drawable.register_buttonstyle);
                next.setTextColor(Color.WHITE);
                next.setOnClickListener(null);
                next.setOnClickListener(resetNext5);
            }
        }
    }



    /**
     * Resets next to its blank-page look and then calls setNext with the flag as the watcher last
     * left it; the field is not read again here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && getActivity() != null && isAdded()) {
            next.setText("NEXT");
            next.setEnabled(true);
            visible = true;
            next.setTextColor(Color.WHITE);
            next.setOnClickListener(null);
            next.setOnClickListener(resetNext5);
            setNext();
        } else {
            visible = false;
        }
    }
}
