/*
 * Builds a tutorial page whose text is chosen by a "skip" argument and whose hand image slides
 * down and back over the wrist image without end.
 */
package org.belrovan.android.ble;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import org.belrovan.android.R;

/*  Tutorial page shown during the association with the bracelet.
    It shows a wrist image and a hand image; the hand is animated
    moving up and down over the wrist. */

public class TutorialBLEAssociationFragment extends Fragment {

    private TextView associate_txt;
    private ImageView wrist,hand;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tutorial_association, container, false);

        // getArguments must be non-null, so the fragment needs an arguments Bundle; a missing
        // "skip" key reads as 0.
        int skip=getArguments().getInt("skip");

        hand=(ImageView)rootView.findViewById(R.id.hand_img);
        wrist=(ImageView)rootView.findViewById(R.id.wrist_img);

        associate_txt=(TextView)rootView.findViewById(R.id.associate_txt);

        // The font is loaded from assets each time the view is created.
        Typeface Bariol =  Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf");
        associate_txt.setTypeface(Bariol);



        // A skip of 1 shows the association text; any other value, including 0, shows the
        // start-scanning text.
        if(skip==1)
        {
            associate_txt.setText(getString(R.string.association_phase));
        }
        else
        {
            associate_txt.setText(getString(R.string.start_scanning));
        }

        // Moves the hand from its place down by 40% of its own height, so the distance scales with
        // the image size.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.4f);
        // Each pass takes 2000 ms after a 1000 ms start offset; REVERSE with INFINITE makes the
        // hand go down and back up over and over.
        animation.setDuration(2000);
        animation.setStartOffset(1000);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        hand.startAnimation(animation);

        return rootView;
    }
}
