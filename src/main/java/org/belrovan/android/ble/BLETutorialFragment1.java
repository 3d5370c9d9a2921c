/*
 * Shows three concentric circle images pulsing around the phone. An AnimatorSet plays four
 * endlessly repeating ValueAnimators together: one fades all three circles and the other three
 * each grow one circle. Each animator writes its value straight to the views, as alpha or layout
 * size, from an update listener. The set starts when the view is created and is cancelled when the
 * view is destroyed.
 */
package org.belrovan.android.ble;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import org.belrovan.android.R;

// first phased of the animated tutorial : phone initialization
public class BLETutorialFragment1 extends Fragment {

    private ImageView circles;
    private ImageView circles2;
    private ImageView circles3;
    private ImageView phone;

    private ValueAnimator anim1;
    private ValueAnimator anim2;
    private ValueAnimator anim3;
    private ValueAnimator anim4;

    private AnimatorSet set;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.ble_tutorial1,container,false);

        circles = (ImageView) root.findViewById(R.id.circles);
        circles2 = (ImageView) root.findViewById(R.id.circles2);
        circles3 = (ImageView) root.findViewById(R.id.circles3);

        phone = (ImageView) root.findViewById(R.id.phone_img);

        set = new AnimatorSet();

        // Alpha goes from 0.9 to 0.1 in each cycle, so the circles fade as they grow.
        anim1 = android.animation.ValueAnimator.ofFloat(0.9f, 0.1f);

        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                circles.setAlpha((float) animation.getAnimatedValue());
                circles2.setAlpha((float) animation.getAnimatedValue());
                circles3.setAlpha((float) animation.getAnimatedValue());
            }
        });
        // With the default restart mode, every cycle jumps back to 0.9 and the smallest sizes,
        // which gives a repeating pulse rather than a back-and-forth motion.
        anim1.setRepeatCount(ValueAnimator.INFINITE);

        // Sizes are pixels written to the layout params; each ring grows by 100 from a start 50
        // above the previous ring, so the three stay nested.
        anim2 = ValueAnimator.ofInt(300,400);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = circles.getLayoutParams();
                params.height = value;
                params.width = value;
                circles.setLayoutParams(params);
            }
        });
        anim2.setRepeatCount(ValueAnimator.INFINITE);

        anim3 = ValueAnimator.ofInt(350,450);
        anim3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = circles2.getLayoutParams();
                params.height = value;
                params.width = value;
                circles2.setLayoutParams(params);
            }
        });
        anim3.setRepeatCount(ValueAnimator.INFINITE);


        anim4 = ValueAnimator.ofInt(400,500);
        anim4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = circles3.getLayoutParams();
                params.height = value;
                params.width = value;
                circles3.setLayoutParams(params);
            }
        });
        anim4.setRepeatCount(ValueAnimator.INFINITE);

        set.playTogether(anim1,anim2,anim3,anim4);
        // The duration and interpolator set on the set apply to every child animator; halfway
        // through a 1500 ms cycle the eased fraction is 0.5, which gives an alpha of 0.5 and sizes
        // of 350, 400 and 450.
        set.setDuration(1500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops the infinite animators from resizing views that belong to the destroyed
        // view hierarchy; onCreateView builds a new set if the page is shown again.
        set.cancel();
        set = null;
    }
}
