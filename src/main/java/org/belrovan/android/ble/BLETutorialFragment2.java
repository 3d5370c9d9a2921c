/*
 * Slides the phone image right and the wristband image left by 100 pixels and back, endlessly,
 * using a pair of ObjectAnimators on translationX that play together and are cancelled with the
 * view.
 */
package org.belrovan.android.ble;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import org.belrovan.android.R;

// second phased of the animated tutorial : wristband initialization
public class BLETutorialFragment2 extends Fragment {

    private ImageView phone;
    private ImageView wristband;
    private AnimatorSet set;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.ble_tutorial2,container,false);

        phone = (ImageView) root.findViewById(R.id.phone);
        wristband = (ImageView) root.findViewById(R.id.wristband);

        set = new AnimatorSet();

        ObjectAnimator phone_animation = ObjectAnimator.ofFloat(phone,"translationX",new float[]{0,100});
        ObjectAnimator wristband_animation = ObjectAnimator.ofFloat(wristband,"translationX",new float[]{0,-100});

        phone_animation.setRepeatCount(ObjectAnimator.INFINITE);
        wristband_animation.setRepeatCount(ObjectAnimator.INFINITE);

        // With REVERSE, each repeat runs back from the end value to 0, so the images glide out and
        // return over 2000 ms each way instead of jumping back.
        phone_animation.setRepeatMode(ObjectAnimator.REVERSE);
        wristband_animation.setRepeatMode(ObjectAnimator.REVERSE);

        set.playTogether(phone_animation,wristband_animation);
        set.setDuration(2000);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
        return root;
    }

    @Override
    public void onDestroyView() {
        // The null check makes a second call harmless, and cancelling stops the endless animators
        // before the view is torn down.
        if (set != null) {
            set.cancel();
            set = null;
        }
        super.onDestroyView();
    }
}
