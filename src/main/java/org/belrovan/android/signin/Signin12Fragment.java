/*
 * Shows the last registration page, where the user must confirm a switch in a dialog before the
 * completion image and text appear. Each time the page becomes visible, setUserVisibleHint hides
 * those views and opens a non-cancelable dialog built from the security_view layout. That dialog
 * has a switch, two link texts and a confirm text. Confirming with the switch on closes the dialog
 * and reveals the completion views; with the switch off, it shows a bottom-sheet message instead.
 * The same visibility callback sets the `visible` flag and then calls setNext, which styles the
 * activity's shared next button and wires it to advance the pager by one page.
 */
package org.belrovan.android.signin;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.belrovan.android.R;
import org.belrovan.android.utils.MyBottomSheetFragment;

public class Signin12Fragment extends Fragment{

    /**
     * Host activity, cast in onCreateView; the next button moves its mPager forward.
     */
    private RegistrationActivity regActivity;
    /**
     * Both buttons live in the activity layout and are shared by every page, so this page restyles
     * and rewires next whenever it becomes visible.
     */
    private Button next, back;
    private TextView completed_txt;
    /**
     * Keeps the message sheet currently shown, so a repeated confirm with the switch off dismisses
     * the old sheet before showing a new one.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    private ImageView completed_img;
    /**
     * Written only by setUserVisibleHint; setNext does nothing while it is false.
     */
    private boolean visible = false;
    /**
     * A new dialog is created every time the page becomes visible; the confirm handler cancels it.
     */
    private AlertDialog dial;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.signin_twelfth, container, false);
        regActivity = ((RegistrationActivity)getActivity());
        next = (Button)getActivity().findViewById(R.id.next_signin_btn);
        back = (Button)getActivity().findViewById(R.id.back_signin_btn);
        completed_img = (ImageView) rootView.findViewById(R.id.completed_img);
        completed_txt = (TextView) rootView.findViewById(R.id.completed_txt);
        return rootView;
    }

    /**
     * Acts only while visible; it gives next its active style and a listener that moves the pager
     * to the following page.
     */
    private void setNext(){

        if(visible){
            next.setBackgroundResource(R.drawable.login_buttonstyle);
            next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling before the move means further taps do nothing; this class enables
                    // the button again only in setUserVisibleHint.
                    next.setEnabled(false);
                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem()+1);
                }
            });
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The attachment checks make sure getContext and getLayoutInflater below have a host
        // activity.
        if (isVisibleToUser && getActivity()!=null && isAdded()) {
            // The completion views stay transparent until the switch is confirmed.
            completed_img.setAlpha(0);
            completed_txt.setAlpha(0);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final View view = getLayoutInflater().inflate(R.layout.security_view,null);
            builder.setView(view);
            final Switch switch1 = (Switch) view.findViewById(R.id.switch1);
            // Retints the switch thumb on every toggle, with one colour for on and another for
            // off.
            switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        switch1.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#4CAF50")));
                    }else{
                        switch1.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#C62828")));
                    }
                }
            });
            TextView privacy_link = (TextView) view.findViewById(R.id.privacy_link);
            TextView terms_link = (TextView) view.findViewById(R.id.terms_link);
            // LinkMovementMethod makes link spans inside these texts respond to taps.
            privacy_link.setMovementMethod(LinkMovementMethod.getInstance());
            terms_link.setMovementMethod(LinkMovementMethod.getInstance());

            final TextView next_security = (TextView) view.findViewById(R.id.next_security);
            next_security.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog closes only when the switch is on, so the completion views appear
                    // only after confirmation.
                    if(switch1.isChecked()){
                        dial.cancel();
                        completed_txt.setAlpha(1);
                        completed_img.setAlpha(1);
                    }else{
                        try{
                                if (bottomSheetDialogFragment!=null){
                                    bottomSheetDialogFragment.dismiss();
                                    bottomSheetDialogFragment=null;
                                }
                            bottomSheetDialogFragment = new MyBottomSheetFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("message",getString(R.string.terms_not_accepted));
                            // These arguments are read by MyBottomSheetFragment.
                            bundle.putInt("type",2);
                            bundle.putLong("delay",3000);
                            bottomSheetDialogFragment.setArguments(bundle);
                            bottomSheetDialogFragment.setCancelable(true);
                            bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                        }catch(Exception w){Log.w("warning",w);}
                    }
                }
            });
            // Back presses and outside taps cannot close the dialog, so the confirm text is the
            // only way out.
            builder.setCancelable(false);
            dial = builder.create();
            dial.show();
            // The window is sized to wrap its content and given a transparent background once the
            // dialog is showing.
            dial.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dial.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            next.setText(getString(R.string.next_txt));
            next.setEnabled(true);
            // Must be set before setNext, which returns early while the flag is false.
            visible = true;
            next.setTextColor(Color.WHITE);
            setNext();
        }else{
            // Leaving the page clears the flag, so setNext stops touching the shared button.
            visible = false;
        }
    }
}
