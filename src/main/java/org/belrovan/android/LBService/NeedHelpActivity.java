/*
 * Shows a full-screen alarm whose icon and message come from the launching intent's "alarm_sensor"
 * extra, while its "alarm_type" extra decides whether a looping sound and vibration start and how
 * loud. Sliding either control starts SendAlertService with an "alert" flag of false or true, then
 * opens HomeActivity and finishes. If neither control is slid, a 90-second countdown calls
 * LBServiceSendServer.resetTimers() and returns home itself. While the screen is up, pulsing
 * animations run and an ongoing notification with id 1 points back to it. onDestroy stops the
 * sound, vibration, timer and animations, and replaces notification 1 with a plain one naming the
 * service type stored in shared preferences.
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
import android.content.SharedPreferences;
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

public class NeedHelpActivity extends Activity {
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private Button ok_btn, alert_btn;
    private ImageView alert_img, circle1, circle2;
    private TextView alert_txt, alert_timer;
    private ProgressBar progress_ok, progress_alert;
    /**
     * Set only by the output-device scan in onCreate; when true, the real alarm plays at 30% of
     * maximum volume instead of full volume.
     */
    private boolean isHeadsetAttached = false;
    private AnimatorSet set;
    /**
     * anim1 fades both circles, anim2 and anim3 resize circle1 and circle2, and anim4 pulses the
     * icon's scale; all four run inside set.
     */
    private ValueAnimator anim1, anim2, anim3, anim4;
    /**
     * Kept in a field so onDestroy can cancel it; otherwise onFinish could still open HomeActivity
     * after this screen has gone.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_help);
        SlideView slideView = findViewById(R.id.slideView);
        SlideView slideView2 = findViewById(R.id.slideView2);
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        ok_btn = findViewById(R.id.ok_btn);
        alert_btn = findViewById(R.id.alert_btn);
        alert_img = findViewById(R.id.alert_icon);
        alert_txt = findViewById(R.id.alert_txt);
        circle1 = findViewById(R.id.circle1);
        circle2 = findViewById(R.id.circle2);
        alert_timer = findViewById(R.id.alert_countdown);
        progress_ok = findViewById(R.id.progress_ok);
        progress_alert = findViewById(R.id.progress_alert);


        alert_txt.setText(getString(R.string.beat));
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "font/Bariol.ttf");

        ok_btn.setTypeface(typeface);
        alert_btn.setTypeface(typeface);
        alert_txt.setTypeface(typeface);

        // setGradientColor takes a RelativeLayout, so ok_lay and alert_lay must be RelativeLayouts
        // in the layout XML, or the implicit cast from findViewById fails.
        setGradientColor(Color.parseColor("#00897B"), Color.parseColor("#26A69A"), findViewById(R.id.ok_lay));
        setGradientColor(Color.parseColor("#B71C1C"), Color.parseColor("#D32F2F"), findViewById(R.id.alert_lay));
        Intent in = getIntent();
        // Used only as the notification's large icon further down.
        Bitmap icon = null;
        // The launching intent must carry "alarm_sensor" with one of the codes below. A missing
        // extra makes equals throw, and an unmatched code leaves icon null, so the notification
        // gets no large icon.
        if (in.getStringExtra("alarm_sensor").equals("hrt")) {
            alert_img.setImageResource(R.drawable.heart_2);
            alert_txt.setText(getResources().getString(R.string.beat));
            icon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.heart_2);
        } else if (in.getStringExtra("alarm_sensor").equals("pan")) {
            alert_img.setImageResource(R.drawable.panic_ic);
            alert_txt.setText(getResources().getString(R.string.panic));
            icon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.panic_ic);
        } else if (in.getStringExtra("alarm_sensor").equals("uat")) {
            alert_img.setImageResource(R.drawable.fall_ic);
            alert_txt.setText(getResources().getString(R.string.freefall));
            icon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.fall_ic);

        } else if (in.getStringExtra("alarm_sensor").equals("str")) {
            alert_img.setImageResource(R.drawable.dreamweaver);
            alert_txt.setText(getResources().getString(R.string.death));
            icon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.dreamweaver);

        } else if (in.getStringExtra("alarm_sensor").equals("dth")) {
            // "dth" reuses the heart icon but shows the same message as "str".
            alert_img.setImageResource(R.drawable.heart_2);
            alert_txt.setText(getResources().getString(R.string.death));
            icon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.heart_2);

        } else if (in.getStringExtra("alarm_sensor").equals("acc")) {
            alert_img.setImageResource(R.drawable.acc_ic);
            alert_txt.setText(getResources().getString(R.string.accelerometer));
            icon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.acc_ic);

        } else if (in.getStringExtra("alarm_sensor").equals("tmp")) {
            alert_img.setImageResource(R.drawable.temp_ic2);
            alert_txt.setText(getResources().getString(R.string.temperature_alert));
            icon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.temp_ic2);

        }

        //set tint on alert_img
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alert_img.setImageTintList(ColorStateList.valueOf(Color.parseColor("#B71C1C")));


        // Only these two alarm types and the fake alarm below start sound and vibration; any other
        // value leaves the screen silent, with mediaPlayer and vibrator left null, which onDestroy
        // checks for.
        if (in.getIntExtra("alarm_type", 0) == SessionStatus.ROUTE_STATUS_ALARM ||
                in.getIntExtra("alarm_type", 0) == SessionStatus.ROUTE_STATUS_ALARM_STOPPABLE_60) {

            try {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
                for (int i = 0; i < devices.length; i++) {
                    // A wired headset, wired headphones or a Bluetooth A2DP output sets the flag;
                    // other device types, such as the built-in speaker, are ignored.
                    if (devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    ) {
                        isHeadsetAttached = true;
                    }
                }
            } catch (Throwable t) {
                // device query not available, assume no headset
            }
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.allarme_90);
            // Full volume is used only when no headset is attached and no call is active;
            // otherwise the music stream drops to 30% of maximum, for example a maximum of 15
            // gives Math.round(4.5) = 5.
            if (!isHeadsetAttached && audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            } else {

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round((float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (float) 0.3), 0);
            }
            mediaPlayer.start();
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern is 0 ms delay, 1000 ms on and 1000 ms off; repeat index 0 loops it from
            // the start until onDestroy calls cancel.
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        } else if (in.getIntExtra("alarm_type", 0) == SessionStatus.ROUTE_STATUS_FAKE_ALARM) {
            // The fake alarm uses its own sound and always the reduced 30% volume, with no headset
            // check.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.allarme_fake_90);
            Log.i("INFO ", " " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "volume max");
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round((float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (float) 0.3), 0);
            mediaPlayer.start();
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        }

        // Sliding this control reports that the user is fine: SendAlertService receives
        // alert=false. From Android O a service started this way must call startForeground, which
        // SendAlertService does when the extra is present.
        slideView.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                Intent intent1 = new Intent(getApplicationContext(), SendAlertService.class);
                intent1.putExtra("alert", false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent1);
                } else {
                    startService(intent1);
                }
                Intent in = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(in);
                // finish leads to onDestroy, which silences the alarm and replaces the ongoing
                // notification.
                finish();
            }

        });

        // Same flow as the first control, except that alert=true makes the service send a help
        // request instead.
        slideView2.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                Intent intent1 = new Intent(getApplicationContext(), SendAlertService.class);
                intent1.putExtra("alert", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent1);
                } else {
                    startService(intent1);
                }
                Intent in = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(in);
                finish();
            }
        });


        // Runs for 90 seconds with one tick per second. For example, 75000 ms left gives 75
        // seconds, which is shown as 01:15.
        countDownTimer = new CountDownTimer(90000, 1000) {

            public void onTick(long millisUntilFinished) {
                long second = (millisUntilFinished / 1000) % 60;
                long minute = ((millisUntilFinished / 1000) % 3600) / 60;

                alert_timer.setText(String.format("%02d:%02d", minute, second));
            }

            // Reached only if neither slide control was used within 90 seconds, because onDestroy
            // cancels the timer.
            public void onFinish() {
                LBServiceSendServer.resetTimers();
                Intent in = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(in);
                finish();
            }

        }.start();


        //Scaling  Animation image alert_icon
        set = new AnimatorSet();

// configure the fading animation of the circles


        anim1 = ValueAnimator.ofFloat(0.9f, 0.1f);
        // Both circles share one alpha value that fades from 0.9 to 0.1, then restarts at 0.9 on
        // each repeat.
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                circle1.setAlpha(((Float) animation.getAnimatedValue()).floatValue());
                circle2.setAlpha(((Float) animation.getAnimatedValue()).floatValue());
            }
        });
        anim1.setRepeatCount(ValueAnimator.INFINITE);


// configure the size animations of the circles
        anim2 = ValueAnimator.ofInt(300, 400);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = circle1.getLayoutParams();
                params.height = value;
                params.width = value;
                circle1.setLayoutParams(params);
            }
        });
        anim2.setRepeatCount(ValueAnimator.INFINITE);

        // circle2 goes through the same cycle 50 px larger than circle1, so the two rings stay
        // nested.
        anim3 = ValueAnimator.ofInt(350, 450);
        anim3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = circle2.getLayoutParams();
                params.height = value;
                params.width = value;
                circle2.setLayoutParams(params);
            }
        });
        anim3.setRepeatCount(ValueAnimator.INFINITE);

        anim4 = ValueAnimator.ofFloat(1f, 1.2f);
        anim4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {

                float value = (float) animation.getAnimatedValue();

                alert_img.setScaleX(value);
                alert_img.setScaleY(value);


            }
        });
        // This 100 ms value is overridden by the set's setDuration(1500) below, because
        // AnimatorSet.setDuration applies to every child animator. REVERSE makes the icon grow to
        // 1.2 and shrink back instead of jumping.
        anim4.setDuration(100);
        anim4.setRepeatCount(ValueAnimator.INFINITE);
        anim4.setRepeatMode(ValueAnimator.REVERSE);

// begin all animations together
        set.playTogether(anim1, anim2, anim3, anim4);
        // Gives all four animators a 1.5 s cycle and the accelerate-decelerate curve.
        set.setDuration(1500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();


        // Scaled to 100 by 100 pixels. If no sensor code matched, icon is null and the
        // notification gets no large icon.
        Bitmap largeIcon = icon != null ? Bitmap.createScaledBitmap(icon, 100, 100, true) : null;
        // Wraps the launching intent, so tapping the notification reopens this screen with the
        // same extras; FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification is ongoing and not auto-cancelled, so it stays until onDestroy posts
        // over id 1. Its text is the message chosen by the sensor branch, or the default beat text
        // when no code matched.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), Constants.CHANNEL_NORMAL)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.solo_logo)
                .setContentTitle(getString(R.string.belrovan))
                .setContentText(alert_txt.getText().toString())
                .setAutoCancel(false)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert_txt.getText().toString()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager managerc = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        managerc.notify(1, notification);
    }

    @Override
    public void onBackPressed() {
        // disable going back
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
        super.onDestroy();

        // The activity owns the player and releases it here; it stays null when the alarm type
        // started no sound.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }

        // Cancelling stops onFinish from opening HomeActivity after this screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (set != null) {
            set.cancel();
        }

        // Posting under the same id 1 replaces the alarm notification rather than adding a second
        // one.
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, HomeActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences preferences = getSharedPreferences("lightbringer2Prefs", MODE_PRIVATE);
        String serviceName = "";

        // A missing or unrecognised service_type leaves serviceName as set above, so nothing
        // follows the activity_started_in text.
        if (preferences.getString("service_type", "").equals("standard")) {
            serviceName = getString(R.string.standard_txt);
        } else if (preferences.getString("service_type", "").equals("indoor")) {
            serviceName = getString(R.string.indoor_txt);
        } else if (preferences.getString("service_type", "").equals("outdoor")) {
            serviceName = getString(R.string.outdoor_txt);
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo2);
        Bitmap largeIcon = Bitmap.createScaledBitmap(icon, 100, 100, true);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, Constants.CHANNEL_NORMAL)
                        .setContentTitle(getString(R.string.belrovan))
                        .setContentText(getString(R.string.activity_started_in) + serviceName)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.activity_started_in) + serviceName))
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.solo_logo)
                        .setLargeIcon(largeIcon);


        // Unlike the alarm notification, this one is not marked ongoing, so the user can swipe it
        // away.
        mNotificationManager.notify(1, mBuilder.build());


    }

    /**
     * Method used to set gradient across RelativeLayout background
     */
    public void setGradientColor(int color1, int color2, RelativeLayout relativeLayout) {

        // The colors run from color1 on the left to color2 on the right, with corners rounded by
        // 20 pixels.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{color1, color2});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(20);

        // This replaces any background the layout XML gave the view.
        relativeLayout.setBackgroundDrawable(gd);
    }

}
