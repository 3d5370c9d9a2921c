/*
 * Raises an alert that runs until the activity is destroyed. It does this with sound, vibration
 * and a pulsing display. onCreate saves the current music-stream volume and speakerphone state,
 * then forces maximum volume on the speakerphone, starts the alarm and a looping vibration, and
 * starts an endless animation of three circles. The button calls finish, which leads to onDestroy.
 * onDestroy stops all of this and puts back the saved audio settings. isRinging is a static flag
 * that is true for the span between these two callbacks.
 */
package org.belrovan.android.features;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belrovan.android.R;

/**
 * Represents the activity displayed to the user when a find my phone request is made.
 * It shows pulsing circles on a gradient background, plays an alarm sound
 * and vibrates to help to find a lost phone
 */
public class FindMyPhoneActivity extends Activity {
  /**
   * Being static, this one flag is shared by every instance and can be read without a reference to
   * the activity. It is set in onCreate and cleared in onDestroy.
   */
  public static boolean isRinging = false;

  private Button find_btn;
  private TextView title;

  private ImageView circle1;
  private ImageView circle2;
  private ImageView circle3;

  private AnimatorSet set;
  private ValueAnimator anim1;
  private ValueAnimator anim2;
  private ValueAnimator anim3;
  private ValueAnimator anim4;

  private MediaPlayer mediaPlayer;
  private Vibrator v;
  private ImageView phone;
  /**
   * Holds the volume read before onCreate overwrites it, so onDestroy can restore it.
   */
  private int previousMusicVolume;
  private boolean previousSpeakerphoneOn;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_findmyphone);
    isRinging = true;

    // Ring the phone at the maximum music volume on the speakerphone
    mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.allarme_90);
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Both values must be read before the two setters below run. Reading them afterwards would
    // save the forced maximum, and onDestroy would then leave the volume at maximum.
    previousMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    previousSpeakerphoneOn = am.isSpeakerphoneOn();
    // Passing 0 as the flags shows no volume UI while the volume is raised.
    am.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            0);
    am.setSpeakerphoneOn(true);
    mediaPlayer.start();

    // Vibrate to the pattern defined by the array long[] (wait for 0 secs, vibrate for 1 sec,
    // wait for 1 sec) repeated from the start
    v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    // One cycle of this pattern lasts 2000 ms. It repeats until v.cancel() is called in onDestroy.
    v.vibrate(new long[]{0, 1000, 1000}, 0);

    title = (TextView) findViewById(R.id.title);
    title.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "font/Bariol.ttf"));

    find_btn = (Button) findViewById(R.id.find_btn);
    find_btn.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "font/Bariol.ttf"));
    setGradientColor(Color.parseColor("#00897B"), Color.parseColor("#26A69A"), (RelativeLayout) findViewById(R.id.lay_find));

    circle1 = (ImageView) findViewById(R.id.circle1);
    circle2 = (ImageView) findViewById(R.id.circle2);
    circle3 = (ImageView) findViewById(R.id.circle3);

    // if the user presses the button it quits the activity
    find_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishing the activity is what leads to onDestroy, so closing here also stops the sound
        // and vibration and restores the audio settings.
        finish();
      }
    });

    // paints the 3 animated circles with cyan gradients
    setGradientColorCircle(Color.parseColor("#006064"), Color.parseColor("#00838F"), circle1);
    setGradientColorCircle(Color.parseColor("#0097A7"), Color.parseColor("#00ACC1"), circle2);
    setGradientColorCircle(Color.parseColor("#00BCD4"), Color.parseColor("#26C6DA"), circle3);


    // Creates the pulsing circles animation
    set = new AnimatorSet();
    // One animator drives the alpha of all three circles, so they fade in step from 0.9 to 0.1.
    // With the default restart mode, the alpha jumps back to 0.9 at the start of each cycle.
    anim1 = ValueAnimator.ofFloat(0.9f, 0.1f);
    anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        circle1.setAlpha((Float) animation.getAnimatedValue());
        circle2.setAlpha((Float) animation.getAnimatedValue());
        circle3.setAlpha((Float) animation.getAnimatedValue());
      }
    });
    anim1.setRepeatCount(ValueAnimator.INFINITE);

    // Sizes are layout pixels. Each circle grows by 100 px per cycle: 300→400, 350→450 and
    // 400→500. The 50 px offsets keep circle3 the largest and the rings nested at every point.
    anim2 = ValueAnimator.ofInt(300, 400);
    anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {

        int val = (Integer) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = circle1.getLayoutParams();
        layoutParams.height = val;
        layoutParams.width = val;
        // Changing the params object alone does not resize the view. setLayoutParams is what
        // triggers a new layout with the new size.
        circle1.setLayoutParams(layoutParams);

      }
    });
    anim2.setRepeatCount(ValueAnimator.INFINITE);
    anim3 = ValueAnimator.ofInt(350, 450);
    anim3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {

        int val = (Integer) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = circle2.getLayoutParams();
        layoutParams.height = val;
        layoutParams.width = val;
        circle2.setLayoutParams(layoutParams);

      }
    });
    anim3.setRepeatCount(ValueAnimator.INFINITE);
    anim4 = ValueAnimator.ofInt(400, 500);
    anim4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {

        int val = (Integer) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = circle3.getLayoutParams();
        layoutParams.height = val;
        layoutParams.width = val;
        circle3.setLayoutParams(layoutParams);

      }
    });
    anim4.setRepeatCount(ValueAnimator.INFINITE);
    set.playTogether(anim1, anim2, anim3, anim4);
    // The 1500 ms duration and the interpolator set below apply to every child animator. Because
    // every child repeats forever, the set never ends by itself and is cancelled only in
    // onDestroy.
    set.setDuration(1500);
    set.setInterpolator(new AccelerateDecelerateInterpolator());
    set.start();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    isRinging = false;
    v.cancel();
    // stop comes before release, and the player must not be used after release. The audio settings
    // are restored last, after the sound has already stopped.
    mediaPlayer.stop();
    mediaPlayer.release();
    set.cancel();
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, previousMusicVolume, 0);
    am.setSpeakerphoneOn(previousSpeakerphoneOn);
    super.onDestroy();
  }


  /**
   * The 20 px corner radius rounds the corners of the left-to-right background gradient.
   */
  public void setGradientColor(int color1, int color2, RelativeLayout lay) {
    GradientDrawable gd = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, new int[]{color1, color2});
    gd.setShape(GradientDrawable.RECTANGLE);
    gd.setCornerRadius(20f);
    lay.setBackgroundDrawable(gd);
  }

  public void setGradientColorCircle(int color1, int color2, ImageView im) {
    GradientDrawable gd = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, new int[]{color1, color2});
    // The oval shape fills the ImageView's bounds. The gradient therefore stays circular and
    // rescales as the animators change the view's width and height together.
    gd.setShape(GradientDrawable.OVAL);
    im.setImageDrawable(gd);
  }
}
