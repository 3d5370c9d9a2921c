package org.belrovan.android.ble;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.ArgbEvaluator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.belrovan.android.R;

// third phased of the animated tutorial : connection
public class BLETutorialFragment3 extends Fragment {

    private ImageView phone;
    private ImageView wristband;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.ble_tutorial3,container,false);
        phone = (ImageView) root.findViewById(R.id.phone);
        wristband = (ImageView) root.findViewById(R.id.wristband);


        return root;
    }

    /**
     * The pager calls this when the page becomes current, so the colour animation replays each
     * time the page is shown. The pager can call it before the page is attached and has its views
     * (as when it is restored as the current page); then there is nothing to animate yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && isAdded() && phone != null)
        {
            // setImageTintList needs API 21. On older devices the images keep their original
            // colours.
            if (Build.VERSION.SDK_INT >= 21) {

                int colorFrom = getResources().getColor(R.color.error_message);
                int colorTo = getResources().getColor(R.color.dark_green);
                // The tint moves once, with no repeat, from the error colour to green over 3000
                // ms, and both images share each value.
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(3000);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                            phone.setImageTintList(ColorStateList.valueOf((int)animator.getAnimatedValue()));
                            wristband.setImageTintList(ColorStateList.valueOf((int)animator.getAnimatedValue()));
                    }

                });
                colorAnimation.start();

            }
        }
    }
}
