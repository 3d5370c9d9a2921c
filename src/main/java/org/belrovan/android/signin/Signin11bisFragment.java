/*
 * Collects three yes/no answers on a sign-in page: the donor, transf and surgery flags.
 * onCreateView finds the page's six buttons and the activity's shared next button. It gives each
 * yes/no pair a toggle that repaints both buttons and sets one boolean. setUserVisibleHint records
 * whether the page is showing and calls setNext, whose next handler writes the three answers into
 * regActivity.result and moves the pager forward one page.
 */
package org.belrovan.android.signin;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.belrovan.android.R;

public class Signin11bisFragment extends Fragment {
    private Button next;
    private Button back;
    private Button donor_yes;
    private Button donor_no;
    private Button transf_yes;
    private Button transf_no;
    private Button surgery_yes;
    private Button surgery_no;
    private LayoutInflater mInflater;
    private AlertDialog dial;
    private RegistrationActivity regActivity;
    /**
     * True only while this page is shown; set by setUserVisibleHint and checked by setNext.
     */
    private boolean visible = false;
    /**
     * All three answers default to false, so an unanswered question is stored as no.
     */
    private boolean donor = false;
    private boolean transf = false;
    private boolean surgery = false;
    private boolean bradycardiac = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.signin_eleventhbis, container, false);
        mInflater = inflater;
        // The cast assumes a RegistrationActivity host; any other activity throws
        // ClassCastException here.
        regActivity = (RegistrationActivity)getActivity();
        // next is looked up in the activity layout, not in rootView, since it sits outside this
        // page.
        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);
        donor_yes = (Button) rootView.findViewById(R.id.donor_yes);
        donor_no = (Button) rootView.findViewById(R.id.donor_no);
        transf_yes = (Button) rootView.findViewById(R.id.transf_yes);
        transf_no = (Button) rootView.findViewById(R.id.transf_no);
        surgery_yes = (Button) rootView.findViewById(R.id.surgery_yes);
        surgery_no = (Button) rootView.findViewById(R.id.surgery_no);

        // Each pair works as a toggle. The tapped button is filled with dark text, its partner is
        // drawn unfilled with white text, and the matching flag follows the tapped button.
        donor_yes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                donor_yes.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                donor_yes.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                donor = true;
                donor_no.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                donor_no.setTextColor(Color.WHITE);
            }
        });

        donor_no.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                donor_no.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                donor_no.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                donor = false;
                donor_yes.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                donor_yes.setTextColor(Color.WHITE);
            }
        });

        transf_yes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                transf_yes.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                transf_yes.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                transf = true;
                transf_no.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                transf_no.setTextColor(Color.WHITE);
            }
        });

        transf_no.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                transf_no.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                transf_no.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                transf = false;
                transf_yes.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                transf_yes.setTextColor(Color.WHITE);
            }
        });

        surgery_yes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                surgery_yes.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                surgery_yes.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                surgery = true;
                surgery_no.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                surgery_no.setTextColor(Color.WHITE);
            }
        });

        surgery_no.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                surgery_no.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                surgery_no.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                surgery = false;
                surgery_yes.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                surgery_yes.setTextColor(Color.WHITE);
            }
        });
        return rootView;
    }

    /**
     * Only wires next when this page is visible. Its handler stores donor, transf and surgery in
     * the shared result and advances the pager one page.
     */
    private void setNext(){
        if(visible){
            next.setBackgroundResource(R.drawable.login_buttonstyle);
            next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            next.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // Disabled at once so a second tap cannot advance the pager again;
                    // setUserVisibleHint enables it when this page is shown.
                    next.setEnabled(false);
                    regActivity.result.setDonor(donor);
                    regActivity.result.setTransf(transf);
                    regActivity.result.setSurgery(surgery);
                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem()+1);
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean visibleToUser) {
        super.setUserVisibleHint(visibleToUser);

        if (visibleToUser && getActivity() != null && isAdded()) {
            next.setEnabled(true);

            visible=true;
            next.setTextColor(Color.WHITE);
            setNext();
        }
        else{
            visible=false;
        }
    }
}
