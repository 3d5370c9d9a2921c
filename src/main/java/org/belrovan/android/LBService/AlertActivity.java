/*
 * Shows a full-screen alarm for a sensor alert. onCreate picks the icon and text from the
 * "alarm_sensor" extra, starts sound and vibration according to the "alarm_type" extra, runs a
 * 90-second countdown with pulsing circle animations, and posts an ongoing notification with id 1
 * that reopens this screen. The alarm ends when the user completes the slide, which starts
 * SendAlertService, clears HomeActivity's slideOK and counterDelta and returns home. It also ends
 * when the countdown finishes, which resets LBServiceSendServer's timers and returns home. Both
 * paths call finish(), and onDestroy then stops the player, vibrator, animations and timer and
 * replaces notification 1 with a status notification built from the saved service type.
 */
package org.belrovan.android.LBService;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ng.max.slideview.SlideView;

import org.belrovan.android.R;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.utils.Constants;
import org.belrovan.comunicationlibrary.serializableObject.SessionStatus;

public class AlertActivity extends Activity {

    //page UI
    private ImageView alert_img,circle1,circle2;
    /**
     * alert_timer shows the remaining seconds of the countdown; alert_txt holds the alarm text
     * that the notification copies.
     */
    private TextView  alert_txt,alert_timer;
    private Button alert_btn;
    private ProgressBar progressBar;

    //animations and others
    private CountDownTimer countDownTimer; //timer count alarm
    private ValueAnimator anim1,anim2,anim3,anim4; //animations for circles and icon
    /**
     * Groups the circle animators so that onDestroy can cancel the pulse with a single call.
     */
    private AnimatorSet set;

    /**
     * Set only for the two real alarm types or the fake alarm, and null for any other type, so
     * onDestroy checks it before stopping and releasing.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Set in the same two branches as mediaPlayer; onDestroy cancels it only when it is non-null.
     */
    private Vibrator vibrator;

    //others
    private boolean isHeadsetAttached = false;



    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * The user can leave only through the slide or the end of the countdown, and both of those
     * finish the activity and open HomeActivity.
     */
    @Override
    public void onBackPressed() {
        //Back button disabled while the alarm is shown.
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert);
        SlideView slideView = findViewById(R.id.slideView);
        // Used for the output-device query and for setting the music stream volume before playback
        // starts.
        final AudioManager mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        alert_btn = findViewById(R.id.alert_btn);
        alert_img = findViewById(R.id.alert_icon);
        alert_txt = findViewById(R.id.alert_txt);
        circle1 = findViewById(R.id.circle1);
        circle2 = findViewById(R.id.circle2);
        alert_timer = findViewById(R.id.alert_countdown);
        progressBar = findViewById(R.id.progress_alert);


        alert_txt.setText(getString(R.string.beat));
        alert_btn.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "font/Bariol.ttf"));
        alert_txt.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "font/Bariol.ttf"));

        // Paints a left-to-right teal gradient with rounded corners behind the root layout.
        setGradientColor(Color.parseColor("#00897B"),Color.parseColor("#26A69A"), (RelativeLayout)findViewById(R.id.alert_lay));

        Intent intent = getIntent();
        Bitmap bitmap_icon = null;

        // Needs an "alarm_sensor" extra on the intent. bitmap_icon is set only when the code
        // matches one of these branches, and the notification step below scales it when set.
        if (intent.getStringExtra("alarm_sensor").equals("hrt"))
        {
            alert_img.setImageResource(R.drawable.heart_2);
            alert_txt.setText(getResources().getString(R.string.beat));
            bitmap_icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.heart_2);
        }
        else if (intent.getStringExtra("alarm_sensor").equals("pan"))
        {
            alert_img.setImageResource(R.drawable.panic_ic);
            alert_txt.setText(getResources().getString(R.string.panic));
            bitmap_icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.panic_ic);
        }
        else if (intent.getStringExtra("alarm_sensor").equals("uat"))
        {
            alert_img.setImageResource(R.drawable.fall_ic);
            alert_txt.setText(getResources().getString(R.string.freefall));
            bitmap_icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.fall_ic);
        }
        else if (intent.getStringExtra("alarm_sensor").equals("str"))
        {
            alert_img.setImageResource(R.drawable.dreamweaver);
            alert_txt.setText(getResources().getString(R.string.death));
            bitmap_icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.dreamweaver);
        }
        else if (intent.getStringExtra("alarm_sensor").equals("dth"))
        {
            alert_img.setImageResource(R.drawable.heart_2);
            alert_txt.setText(getResources().getString(R.string.death));
            bitmap_icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.heart_2);
        }
        else if (intent.getStringExtra("alarm_sensor").equals("acc")) //acceleration alert
        {
            alert_img.setImageResource(R.drawable.acc_ic);
            alert_txt.setText(getResources().getString(R.string.accelerometer));
            bitmap_icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.acc_ic);
        }
        else if (intent.getStringExtra("alarm_sensor").equals("tmp")) //temperature alert
        {
            alert_img.setImageResource(R.drawable.temp_ic2);
            alert_txt.setText(getResources().getString(R.string.temperature_alert));
            bitmap_icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.temp_ic2);
        }

        // setImageTintList exists only from API 21, so on older devices the icon keeps its
        // drawable colours instead of the red tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alert_img.setImageTintList(ColorStateList.valueOf(Color.parseColor("#B71C1C")));


        // alarm_type defaults to 0 when it is missing. ROUTE_STATUS_ALARM and
        // ROUTE_STATUS_ALARM_STOPPABLE_60 take this branch, and ROUTE_STATUS_FAKE_ALARM takes the
        // next one. Any other value gets no sound and no vibration.
        if (intent.getIntExtra("alarm_type",0) == SessionStatus.ROUTE_STATUS_ALARM || intent.getIntExtra("alarm_type",0) == SessionStatus.ROUTE_STATUS_ALARM_STOPPABLE_60)
        {
            try {
                // getDevices exists only from API 23. On older releases the call throws, the catch
                // leaves isHeadsetAttached false, and the full-volume path is taken.
                AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                for (int i = 0; i < devices.length; i++) {
                    // A wired headphone, a wired headset or a Bluetooth SCO output each count as a
                    // headset. The flag is never reset inside the loop, so a single match is
                    // enough.
                    if (devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES||
                            devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET||
                            devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        isHeadsetAttached = true;
                    }
                }
            } catch (Throwable e) {
                // device query not available, assume no headset
            }

            mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.allarme_90);

            // full volume only on the speaker and outside of calls
            if (!isHeadsetAttached && mAudioManager.getMode() != AudioManager.MODE_IN_CALL)
            {
                // Raises STREAM_MUSIC to its maximum; flags 0 means no volume UI is shown.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }
            else
            {
                // Uses half the maximum volume, rounded. For example, a maximum of 15 gives
                // Math.round(7.5f) = 8.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        Math.round(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*.5f), 0);
            }
            // No looping is set here; playback is stopped and released in onDestroy.
            mediaPlayer.start();

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 0 ms, vibrates for 1000 ms and pauses for 1000 ms. Repeat index 0
            // restarts it from the first element, so it runs until cancel() in onDestroy.
            vibrator.vibrate(new long[]{0, 1000,1000},0);
        }

        else if (intent.getIntExtra("alarm_type",0) == SessionStatus.ROUTE_STATUS_FAKE_ALARM)
        {
            // The fake alarm plays a separate clip and always uses half volume, whatever the
            // headset or call state.
            mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.allarme_fake_90);
            Log.i("INFO ", " AUDIO "+mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "volume max");
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.round(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*.5f), 0);
            mediaPlayer.start();
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{0, 1000,1000},0);

        }


        slideView.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                // Starts SendAlertService with the extra "alert" set to false. From API 26 a
                // foreground start is required for services started this way.
                Intent i = new Intent(getApplicationContext(),SendAlertService.class);
                i.putExtra("alert",false);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    startForegroundService(i);
                else
                    startService(i);

                // Resets static state on HomeActivity before returning to it.
                HomeActivity.slideOK = false;
                HomeActivity.counterDelta = 0;

                Intent intent = new Intent(getApplicationContext(),HomeActivity.class);
                startActivity(intent);
                // finish() leads to onDestroy, which silences the alarm and swaps the
                // notification.
                finish();
            }
        });


        // Ticks once a second for 90 s; onFinish runs only if the slide was not completed first.
        countDownTimer = new CountDownTimer(90000, 1000) { //90 seconds alarm countdown

            public void onTick(long millisUntilFinished) {
                // The long division truncates before Math.round, so 89500 ms remaining shows 89.
                alert_timer.setText("" + Math.round(millisUntilFinished/1000));
            }

            public void onFinish() {
                // Only the timeout path resets these timers; the slide path starts
                // SendAlertService instead.
                LBServiceSendServer.resetTimers();

                Intent intent = new Intent(getApplicationContext(),HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }.start();


        set  = new AnimatorSet();

        // Fades both circles together from 0.9 to 0.1 alpha in each cycle.
        anim1 = ValueAnimator.ofFloat(.9f, .1f);
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                circle1.setAlpha((float)animation.getAnimatedValue());
                circle2.setAlpha((float)animation.getAnimatedValue());
            }
        });
        // With the default RESTART mode, each cycle jumps back to its start value instead of
        // reversing.
        anim1.setRepeatCount(ValueAnimator.INFINITE);

        // circle1 grows from 300 to 400 px. Layout params are in pixels, so the size does not
        // follow screen density.
        anim2 = ValueAnimator.ofInt(300, 400);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = circle1.getLayoutParams();
                layoutParams.height = val;
                layoutParams.width = val;
                circle1.setLayoutParams(layoutParams);
            }
        });
        anim2.setRepeatCount(ValueAnimator.INFINITE);

        // Because both animators share the set's duration and interpolator, circle2 is 50 px
        // larger than circle1 at every moment.
        anim3 = ValueAnimator.ofInt(350, 450);
        anim3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = circle2.getLayoutParams();
                layoutParams.height = val;
                layoutParams.width = val;
                circle2.setLayoutParams(layoutParams);
            }
        });
        anim3.setRepeatCount(ValueAnimator.INFINITE);

        //icon
        anim4  = ValueAnimator.ofFloat(1f, 1.2f);
        // Scales the icon between 1.0 and 1.2 on both axes.
        anim4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float)valueAnimator.getAnimatedValue();
                alert_img.setScaleX(value);
                alert_img.setScaleY(value);
            }
        });
        // Each pass takes 100 ms, and REVERSE makes the scale swing back and forth.
        anim4.setDuration(100);
        anim4.setRepeatCount(ValueAnimator.INFINITE);
        anim4.setRepeatMode(ValueAnimator.REVERSE);

        // The set's 1500 ms duration and interpolator override the settings of each child
        // animator.
        set.playTogether(anim1,anim2,anim3);
        set.setDuration(1500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();


        // The icon is scaled to 100x100 px when a sensor code matched. Otherwise the bitmap stays
        // null and the notification has no large icon.
        Bitmap bitmap = bitmap_icon != null ? Bitmap.createScaledBitmap(bitmap_icon, 100, 100, true) : null;
        // Wraps the intent that started this activity, so tapping the notification reopens the
        // alert with the same extras. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // pending intent with request code 0.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing and not auto-cancelled, so the user cannot dismiss it while the alarm runs. Its
        // text copies alert_txt as set by the sensor branch.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(),Constants.CHANNEL_NORMAL)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.solo_logo)
                .setContentTitle(getString(R.string.belrovan))
                .setContentText(alert_txt.getText().toString())
                .setAutoCancel(false)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert_txt.getText().toString()))
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(pendingIntent1)
                .build();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // onDestroy posts with the same id 1, which replaces this alert notification.
        notificationManager.notify(1,notification);

    }




    @Override
    protected void onDestroy() {
        /**
         * Stop the alarm sound and vibration
         */
        if (mediaPlayer != null) {
            // release() frees the player's native resources; mediaPlayer is not cleared
            // afterwards.
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (set != null) {
            set.cancel();
        }

        // removed alarm when alert activity expire
        if (countDownTimer != null ) {
            // Cancelling here stops onFinish from opening HomeActivity after the activity has
            // already gone.
            countDownTimer.cancel();
            countDownTimer = null;
        }

        /**
         * Update the notification
         */
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the replacement notification opens HomeActivity instead of this alert.
        Intent intent = new Intent(this,HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Stays empty when service_type is missing or is none of the three known values, so the
        // text is then only the prefix.
        String status_selected = "";
        // The preference is read again for each comparison; "standard", "indoor" and "outdoor" map
        // to their display strings.
        if (getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE).getString("service_type","").equals("standard"))
        {
            status_selected = getString(R.string.standard_txt);
        }
        else if (getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE).getString("service_type","").equals("indoor"))
        {
            status_selected = getString(R.string.indoor_txt);
        }
        else if (getSharedPreferences("lightbringer2Prefs",MODE_PRIVATE).getString("service_type","").equals("outdoor"))
        {
            status_selected = getString(R.string.outdoor_txt);
        }

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo2);
        // Scales the logo to the same 100x100 px size as the alert icon.
        Bitmap largeIconResized = Bitmap.createScaledBitmap(bitmap, 100,100, true);

        // Unlike the alert it replaces, this notification is neither ongoing nor high priority, so
        // the user can dismiss it.
        notificationManager.notify(1,
                new NotificationCompat.Builder(this, Constants.CHANNEL_NORMAL)
                .setContentTitle(getString(R.string.belrovan))
                .setContentText(getString(R.string.activity_started_in)+status_selected)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.activity_started_in)+status_selected))
                        .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.solo_logo)
                .setLargeIcon(largeIconResized)
                        .build());

        super.onDestroy();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }



    /**
     * Builds a two-colour left-to-right rectangle gradient with a corner radius of 20 px and sets
     * it as the view's background, replacing any existing background.
     */
    public void setGradientColor(int startColor, int endColor, RelativeLayout view) {
        int[] colors = {startColor, endColor};
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(20);

        view.setBackgroundDrawable(drawable);
    }
}
