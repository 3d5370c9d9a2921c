/*
 * Shows a position button that bounces up and down as a page of the RegistrationActivity pager.
 * Tapping it stops the bounce, fades the button out, and then moves the pager one page forward.
 * The shared next button, labelled skip here, moves forward at once. Each time the page becomes
 * visible, the button's alpha, clickability and bounce animation are reset; when the page is
 * hidden, the bounce is cancelled.
 */
package org.belrovan.android.signin;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;

import org.belrovan.android.R;

public class Signin6Fragment extends Fragment {
    private RegistrationActivity regActivity;

    private Button next;
    private Button back;

    private boolean visible = false;

    private ImageButton position_image;

    /**
     * Bounce animator on the position button. It is rebuilt on each visibility change, and the old
     * one is cancelled first.
     */
    private ObjectAnimator position_anim;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.signin_sixth, container, false);

        regActivity =  (RegistrationActivity) getActivity();

        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);

        position_image = (ImageButton)root.findViewById(R.id.position_button);


        // Endless up-and-down bounce of the position button
        position_anim = ObjectAnimator.ofFloat(position_image, "translationY", 0f, 20f);
        // Moves the button 0 to 20 pixels down over 1000 ms. Reverse mode then brings it back, so
        // one full cycle takes 2000 ms and repeats without end.
        position_anim.setDuration(1000);
        position_anim.setInterpolator(new AccelerateDecelerateInterpolator());
        position_anim.setRepeatMode(ValueAnimator.REVERSE);
        position_anim.setRepeatCount(ValueAnimator.INFINITE);
        position_anim.start();

        position_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the bounce; a cancelled ObjectAnimator leaves translationY where it was at
                // that moment.
                position_anim.cancel();
                // Records the page at tap time so the end listener can tell whether the user moved
                // away during the fade.
                final int startItem = regActivity.mPager.getCurrentItem();
                // Fades alpha from 1 to 0 over 800 ms with the default accelerate-decelerate
                // curve, so at 400 ms the alpha is 0.5.
                ValueAnimator fade = ValueAnimator.ofFloat(1.0f, 0.0f);
                fade.setDuration(800);
                fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        position_image.setAlpha((float) animation.getAnimatedValue());
                    }
                });
                fade.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Advance only after the 800 ms fade ends. Next is disabled so it cannot
                        // advance a second time.
                        // Nothing is done if the page has already changed since the fade began.
                        if (regActivity.mPager.getCurrentItem() != startItem) {
                            return;
                        }
                        next.setEnabled(false);

                        // Uses the recorded start page, not the current one, so the target is
                        // always the page after this one.
                        regActivity.mPager.setCurrentItem(startItem+1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                fade.start();
            }
        });

        return root;
    }

    /**
     * This page has no required field, so when visible next is always styled as ready and advances
     * the pager.
     */
    private void setNext() {
        if(visible) {
            next.setBackgroundResource(R.drawable.login_buttonstyle);
            next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Puts back the next label in place of skip before leaving.
                    next.setText(getString(R.string.next_txt));
                    next.setEnabled(false);
                    // Blocks the fade path, so tapping the image afterwards cannot advance a
                    // second time.
                    position_image.setClickable(false);
                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem()+1);
                }
            });
        }
    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && getActivity() != null && isAdded()) {
            next.setText(getString(R.string.skip_txt));
            // Restores the alpha and clickability that an earlier tap may have changed, so coming
            // back shows a usable button.
            position_image.setAlpha(1f);
            position_image.setClickable(true);
            next.setEnabled(true);
            visible = true;
            next.setTextColor(Color.WHITE);
            setNext();

            // Cancels the old animator before building a new one, so two animators never drive
            // translationY together.
            if (position_anim != null) {
                position_anim.cancel();
            }
            position_anim = ObjectAnimator.ofFloat(position_image, "translationY", 0f, 20f);
            position_anim.setDuration(1000);
            position_anim.setInterpolator(new AccelerateDecelerateInterpolator());
            position_anim.setRepeatMode(ValueAnimator.REVERSE);
            position_anim.setRepeatCount(ValueAnimator.INFINITE);
            position_anim.start();
        } else {
            visible = false;
            // Stops the endless bounce while the page is off screen.
            if (position_anim != null) {
                position_anim.cancel();
            }
        }
    }
}
