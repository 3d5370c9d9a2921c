/*
 * Collects two answers on one sign-in page: whether the user is bradycardic, and which blood type
 * they have. onCreateView inflates the page and finds its own buttons, plus the next and back
 * buttons that belong to the hosting RegistrationActivity. It then wires click listeners that
 * repaint buttons and update the bradycardiac and bloodType fields. A group button shows its
 * plus/minus pair and starts at the positive sign, and the pair then switches the sign.
 * setUserVisibleHint tracks whether the page is showing and, through setNext, makes the activity's
 * next button write both answers into regActivity.result and move the pager forward one page.
 */
package org.belrovan.android.signin;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Locale;

import org.belrovan.android.R;

/**
 * Button fields are filled in onCreateView; next and back come from the activity layout, so they
 * are shared with the activity rather than owned by this page.
 */
public class Signin11Fragment extends Fragment {
    private Button next;
    private Button back;
    private Button bradycardia_yes;
    private Button bradycardia_no;
    private Button what_bradycardia;
    private Button Abutton;
    private Button Bbutton;
    private Button ABbutton;
    private Button Obutton;
    private Button plus1;
    private Button plus2;
    private Button plus3;
    private Button plus4;
    private Button minus1;
    private Button minus2;
    private Button minus3;
    private Button minus4;
    /**
     * Kept so the help handler can inflate the web layout after onCreateView has returned.
     */
    private LayoutInflater mInflater;
    /**
     * Built anew on each tap of the help button and shown from onPageFinished; null until the
     * first tap.
     */
    private AlertDialog dial;
    /**
     * The hosting activity, cast when the view is created; setNext writes the answers into its
     * result object and advances its pager.
     */
    private RegistrationActivity regActivity;
    /**
     * True while the page is the one the user sees; set only by setUserVisibleHint, and read by
     * onCreateView and setNext.
     */
    private boolean visible = false;
    /**
     * Defaults to false, so passing the page without tapping either answer records not
     * bradycardic.
     */
    private boolean bradycardiac = false;
    /**
     * Holds a group letter and a sign such as "AB-". It defaults to "A+" even though no group
     * button has been tapped, and that default is what gets stored if the user moves on without
     * choosing.
     */
    private String bloodType = "A+";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.signin_eleventh, container, false);
        mInflater = inflater;
        // The cast assumes the fragment lives in a RegistrationActivity; any other host throws
        // ClassCastException here.
        regActivity = (RegistrationActivity)getActivity();
        // Looked up in the activity, not in rootView, because the next and back buttons sit
        // outside this page's layout.
        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);
        bradycardia_yes = (Button) rootView.findViewById(R.id.bradycardia_yes_btn);
        bradycardia_no = (Button) rootView.findViewById(R.id.bradycardia_no_btn);
        what_bradycardia = (Button) rootView.findViewById(R.id.what_brad_btn);
        Abutton = (Button) rootView.findViewById(R.id.A_btn);
        Bbutton = (Button) rootView.findViewById(R.id.B_btn);
        ABbutton = (Button) rootView.findViewById(R.id.AB_btn);
        Obutton = (Button) rootView.findViewById(R.id.O_btn);
        plus1 = (Button) rootView.findViewById(R.id.plus1);
        plus2 = (Button) rootView.findViewById(R.id.plus2);
        plus3 = (Button) rootView.findViewById(R.id.plus3);
        plus4 = (Button) rootView.findViewById(R.id.plus4);
        minus1 = (Button) rootView.findViewById(R.id.minus1);
        minus2 = (Button) rootView.findViewById(R.id.minus2);
        minus3 = (Button) rootView.findViewById(R.id.minus3);
        minus4 = (Button) rootView.findViewById(R.id.minus4);
        // If the page is already visible when its view is built, clear the group buttons and hide
        // all sign buttons, so that no group starts highlighted.
        if(visible){
            resetButtons();
        }

        // Yes and no act as a two-way toggle. The tapped button is filled with the dark text
        // color, the other is drawn unfilled with white text, and the flag follows the tapped
        // button.
        bradycardia_yes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                bradycardia_yes.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                bradycardia_yes.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                bradycardiac = true;
                bradycardia_no.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                bradycardia_no.setTextColor(Color.WHITE);
            }
        });

        bradycardia_no.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                bradycardia_no.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                bradycardia_no.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                bradycardiac = false;
                bradycardia_yes.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                bradycardia_yes.setTextColor(Color.WHITE);

            }
        });

        what_bradycardia.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                String url_string = "https://"+Locale.getDefault().getLanguage()+".wikipedia.org/wiki/"+getResources().getString(R.string.bradycardic_txt);
                // Inflated with no parent, since the view becomes the dialog content rather than
                // part of this page.
                View dictionary_layout = mInflater.inflate(R.layout.web_dictionary, null);
                WebView web = (WebView) dictionary_layout.findViewById(R.id.web);
                // Loading starts before the client and the dialog exist. WebView delivers its
                // callbacks on the UI thread after this handler returns, so by then both have been
                // set.
                web.loadUrl(url_string);

                // the dialog is shown once the page has loaded
                web.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        dial.show();

                    }
                });
                // The null positive listener means Close only dismisses the dialog; setCancelable
                // lets the back key or an outside tap dismiss it too.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyNumberPickerStyle);
                builder.setView(dictionary_layout);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.close_txt), null);
                // Created but not shown here; display waits for onPageFinished.
                dial = builder.create();
            }
        });

        // Choosing a group: resetButtons clears all four groups and hides every sign pair. This
        // group is then filled, its plus/minus pair appears, and bloodType takes the positive
        // sign. Example: tapping B then minus2 gives "B-"; tapping A afterwards gives "A+" again.
        Abutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                resetButtons();
                Abutton.setBackground(getResources().getDrawable(R.drawable.filled_circle_buttonstyle));
                Abutton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                plus1.setVisibility(View.VISIBLE);
                minus1.setVisibility(View.VISIBLE);
                bloodType = "A+";
                // Background tint lists exist from API 21 on; on older devices only the text color
                // marks which sign is chosen.
                if(Build.VERSION.SDK_INT >= 21){
                    minus1.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                }
                minus1.setTextColor(Color.WHITE);
                // The sign listeners are attached on each tap of the group button. Each one writes
                // a full value into bloodType, so it only switches the sign of this group's
                // letter.
                plus1.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        if(Build.VERSION.SDK_INT>=21) {
                            plus1.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        }
                        plus1.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        if(Build.VERSION.SDK_INT>=21) {
                            minus1.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        }
                        minus1.setTextColor(Color.WHITE);
                        bloodType = "A+";
                    }
                });
                // Minus highlights itself with a white tint and dark text, clears the highlight on
                // plus, and sets the negative sign.
                minus1.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        if(Build.VERSION.SDK_INT>=21){
                            minus1.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        }
                        minus1.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        if(Build.VERSION.SDK_INT >= 21){
                            plus1.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        }
                        plus1.setTextColor(Color.WHITE);
                        bloodType = "A-";
                    }
                });
            }
        });

        // Same pattern as the A button, using plus2, minus2 and the letter B.
        Bbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                resetButtons();
                Bbutton.setBackground(getResources().getDrawable(R.drawable.filled_circle_buttonstyle));
                Bbutton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                plus2.setVisibility(View.VISIBLE);
                minus2.setVisibility(View.VISIBLE);
                bloodType = "B+";
                if(Build.VERSION.SDK_INT >= 21){
                    minus2.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                }
                minus2.setTextColor(Color.WHITE);
                plus2.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        if(Build.VERSION.SDK_INT>=21) {
                            plus2.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        }
                        plus2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        if(Build.VERSION.SDK_INT>=21) {
                            minus2.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        }
                        minus2.setTextColor(Color.WHITE);
                        bloodType = "B+";
                    }
                });
                minus2.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        if(Build.VERSION.SDK_INT>=21){
                            minus2.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        }
                        minus2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        if(Build.VERSION.SDK_INT >= 21){
                            plus2.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        }
                        plus2.setTextColor(Color.WHITE);
                        bloodType = "B-";
                    }
                });
            }
        });

        // Same pattern with plus3 and minus3 for AB.
        ABbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                resetButtons();
                ABbutton.setBackground(getResources().getDrawable(R.drawable.filled_circle_buttonstyle));
                ABbutton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                plus3.setVisibility(View.VISIBLE);
                minus3.setVisibility(View.VISIBLE);
                bloodType = "AB+";
                if(Build.VERSION.SDK_INT >= 21){
                    minus3.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                }
                minus3.setTextColor(Color.WHITE);
                plus3.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        if(Build.VERSION.SDK_INT>=21) {
                            plus3.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        }
                        plus3.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        if(Build.VERSION.SDK_INT>=21) {
                            minus3.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        }
                        minus3.setTextColor(Color.WHITE);
                        bloodType = "AB+";
                    }
                });
                minus3.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        if(Build.VERSION.SDK_INT>=21){
                            minus3.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        }
                        minus3.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        if(Build.VERSION.SDK_INT >= 21){
                            plus3.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        }
                        plus3.setTextColor(Color.WHITE);
                        bloodType = "AB-";
                    }
                });
            }
        });

        // Same pattern with plus4 and minus4 for O.
        Obutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                resetButtons();
                Obutton.setBackground(getResources().getDrawable(R.drawable.filled_circle_buttonstyle));
                Obutton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                plus4.setVisibility(View.VISIBLE);
                minus4.setVisibility(View.VISIBLE);
                bloodType = "O+";
                if(Build.VERSION.SDK_INT >= 21){
                    minus4.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                }
                minus4.setTextColor(Color.WHITE);
                plus4.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        if (Build.VERSION.SDK_INT >= 21) {
                            plus4.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        }
                        plus4.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        if (Build.VERSION.SDK_INT >= 21) {
                            minus4.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        }
                        minus4.setTextColor(Color.WHITE);
                        bloodType = "O+";
                    }
                });
                minus4.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        if(Build.VERSION.SDK_INT>=21){
                            minus4.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        }
                        minus4.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        if(Build.VERSION.SDK_INT >= 21){
                            plus4.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        }
                        plus4.setTextColor(Color.WHITE);
                        bloodType = "O-";
                    }
                });
            }
        });
        return rootView;
    }

    /**
     * Wires the shared next button for this page. It does nothing unless visible is true, so it
     * only takes effect when called from setUserVisibleHint after visible has been set.
     */
    private void setNext(){
        if(visible){
            next.setBackgroundResource(R.drawable.login_buttonstyle);
            next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            next.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // Disabled at once so a second tap cannot advance the pager twice;
                    // setUserVisibleHint enables it again when this page is shown.
                    next.setEnabled(false);
                    regActivity.result.setBradycardiac(bradycardiac);
                    regActivity.result.setBlood_type(bloodType);
                    // Moves one page forward from the pager's current position.
                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem()+1);
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean visibleToUser) {
        super.setUserVisibleHint(visibleToUser);

        if (visibleToUser && getActivity() != null && isAdded()) {
            // Re-enables next, which an earlier tap on it may have disabled. The text is set to
            // white here, and setNext then repaints it with the dark color.
            next.setEnabled(true);

            visible=true;
            next.setTextColor(Color.WHITE);
            setNext();
        }
        else{
            // Any hide, or any call while unattached, clears visible, so a later setNext call does
            // nothing.
            visible=false;
        }
    }

    /**
     * Returns all four group buttons to the unfilled style with white text and hides all eight
     * sign buttons. It does not change bloodType, so callers set it afterwards.
     */
    private void resetButtons(){
        Abutton.setBackground(getResources().getDrawable(R.drawable.unfilled_circle_buttonstyle));
        Abutton.setTextColor(Color.WHITE);
        Bbutton.setBackground(getResources().getDrawable(R.drawable.unfilled_circle_buttonstyle));
        Bbutton.setTextColor(Color.WHITE);
        ABbutton.setBackground(getResources().getDrawable(R.drawable.unfilled_circle_buttonstyle));
        ABbutton.setTextColor(Color.WHITE);
        Obutton.setBackground(getResources().getDrawable(R.drawable.unfilled_circle_buttonstyle));
        Obutton.setTextColor(Color.WHITE);
        plus1.setVisibility(View.INVISIBLE);
        plus2.setVisibility(View.INVISIBLE);
        plus3.setVisibility(View.INVISIBLE);
        plus4.setVisibility(View.INVISIBLE);
        minus1.setVisibility(View.INVISIBLE);
        minus2.setVisibility(View.INVISIBLE);
        minus3.setVisibility(View.INVISIBLE);
        minus4.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
