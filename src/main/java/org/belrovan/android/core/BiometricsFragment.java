/*
 * Shows a fixed list of twelve metric cards, from heart rate and temperature through vo2, RMSSD
 * and MET, and fills them from local broadcasts. onResume registers graph_data_receiver. An
 * ACTION_BIOM_READY broadcast copies its extras into the fragment's fields, and the first
 * data-available broadcast starts a one-second timer that writes those fields into whichever card
 * holders currently exist. MyBiomAdapter binds labels, icons, visibility and "-" placeholders per
 * position, while the timer writes the numbers, so both must use the same position for each
 * metric. onPause and a GATT disconnect stop the timer, and a configuration change rebuilds the
 * graph dialog whenever card_dialog is set.
 */
package org.belrovan.android.core;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.ble.BLEService;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.features.HeartGraphFragment;
import org.belrovan.android.features.TemperatureGraphFragment;

/**
 * Fragment that owns the metric fields, the RecyclerView and the receiver. The receiver writes the
 * fields on the main thread, and the timer's UI runnable reads them on the main thread as well.
 */
public class BiometricsFragment extends Fragment {
    /**
     * Created once in onCreateView and set as biom_rv's adapter. Its getItemCount of 12 fixes the
     * positions the refresh timer looks up.
     */
    private MyBiomAdapter myBiomAdapter;
    /**
     * The list whose view holders the refresh timer finds by adapter position. A position that is
     * not laid out yields null and is skipped on that tick.
     */
    private RecyclerView biom_rv;
    private ViewGroup rootView;
    /**
     * entry_count is read from the "graph_entries" preference (default 25) in onCreateView.
     * current_graph is set to 0 or 1 by the graph button and decides which dialog layout
     * onConfigurationChanged inflates.
     */
    private int current_heart,current_irr,max_heart,min_heart,entry_count, current_graph;
    /**
     * Filled from ACTION_BIOM_READY extras. Speeds are held in km/h and converted only for
     * display.
     */
    private float avg_heart,current_speed, max_speed, avg_speed, avg_rr;
    /**
     * Can go negative after the reference-step subtraction in the BIOM_READY branch. The
     * heart-rate card's refresh clamps it back to 0 before display.
     */
    private int steps=0;
    /**
     * Static, so it is shared by every instance of this fragment. It is created only when null,
     * and every place that cancels it also sets it to null so the next data broadcast can start a
     * new one.
     */
    private static Timer refresh_timer;
    /**
     * Read only in onConfigurationChanged. When it is non-null, the dialog is dismissed and
     * rebuilt for the new orientation.
     */
    private AlertDialog card_dialog;
    /**
     * Temperatures are stored in Celsius. vo2, MET and RMSSD start at 0 and show as "0" until a
     * broadcast sets them.
     */
    private double current_temperature, max_temp, min_temp, avg_temp,vo2= 0, MET = 0, RMSSD = 0;
    /**
     * rythm_minutes and rythm_seconds fall back to -1 when a BIOM_READY broadcast lacks them. The
     * timer takes -1 as the signal to leave card 7 unchanged.
     */
    private double distance, rise, drop, rythm_minutes,rythm_seconds, calories, altitude, max_altitude, min_altitude;
    /**
     * Set by ACTION_NO_HEART and cleared by a data-available broadcast carrying the heart extra.
     * While both this and BLEService.current_tear are true, the heart and RR cards show "-"
     * instead of a number.
     */
    private boolean noHeart=false;

    /**
     * Public no-argument constructor, which the fragment framework uses when it re-creates the
     * fragment.
     */
    public BiometricsFragment() {
    }

    /**
     * Clears BiometricsService.biofrag. The graph button handlers also call this method directly
     * right after replacing the fragment, so the flag drops at that point too.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        BiometricsService.biofrag=false;
        Log.e("RAND", "BiometricsDestroy ");
    }

    /**
     * Sets biofrag, inflates the layout, and configures the list for all twelve cards. The extra
     * layout space is four screen heights, so on a 1920 px tall display the manager lays out 7680
     * px beyond the viewport.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        BiometricsService.biofrag=true;
        rootView=(ViewGroup) inflater.inflate(R.layout.biometrics_fragment,container,false);
        TextView title=(TextView) rootView.findViewById(R.id.title);
        // The same asset font is loaded again for every text view in onCreateViewHolder.
        title.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics are used only to size the extra layout space below.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        biom_rv=(RecyclerView) rootView.findViewById(R.id.biom_rv);

        //Precaching RecyclerView (with Vertical Scrolling)
        RecyclerView.LayoutManager layoutManager = new PreCachingLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        ((PreCachingLayoutManager) layoutManager).setExtraLayoutSpace(metrics.heightPixels*4);
        // The extra layout space set just above makes more rows exist as view holders, so
        // findViewHolderForAdapterPosition in the timer returns non-null for more cards.
        biom_rv.setLayoutManager(layoutManager);
        // A cache size of 12 equals getItemCount, so every card can stay cached off-screen instead
        // of being rebound back to "-" placeholders.
        biom_rv.setItemViewCacheSize(12);
        biom_rv.setDrawingCacheEnabled(true);
        // The item count is fixed at 12, so adapter changes never resize the list.
        biom_rv.setHasFixedSize(true);

        myBiomAdapter=new MyBiomAdapter(getContext());
        biom_rv.setAdapter(myBiomAdapter);

        // Uses the top-to-bottom gradient helper for the list background. The card description
        // overlays use the left-to-right helper instead.
        setGradientBackColor(Color.parseColor("#008888"),Color.parseColor("#17AEAE"),biom_rv);

        // Same preferences file that the timer and onBindViewHolder read for "units" and
        // "service_type".
        SharedPreferences settings=getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        entry_count=settings.getInt("graph_entries", 25);
        // The try/catch discards any exception from this unregister, so view creation continues
        // either way.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(graph_data_receiver);
        } catch (Exception e){}

        return (rootView);
    }

    /**
     * Stops live updates. The timer is cancelled and nulled so the first data broadcast after
     * resume starts a fresh one, and the receiver is removed so no broadcast reaches the views
     * while paused.
     */
    @Override
    public void onPause(){
        BiometricsService.biofrag=false;
        if (refresh_timer!=null) {
            refresh_timer.cancel();
            refresh_timer=null;
        }
        // Same guarded unregister as in onCreateView; any exception is dropped.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(graph_data_receiver);
        } catch (Exception e){}
        super.onPause();
    }
    /**
     * Removes any earlier registration before registering, which keeps the receiver attached once
     * rather than once per resume.
     */
    @Override
    public void onResume(){
        BiometricsService.biofrag=true;
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(graph_data_receiver);
        } catch (Exception e){}
        // Actions for the database results and the BLE events share one filter and one receiver.
        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_BOTHRATE_AVAILABLE");
        intentFilter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_HEARTRATE_AVAILABLE");
        intentFilter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_BOTHRATE_AVAILABLE");
        intentFilter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_TEMPERATURE_AVAILABLE");
        intentFilter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_TEMPERATURE_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_BIOM_READY");
        intentFilter.addAction("com.belrovan.bluetoothleservice.ACTION_NO_HEART");
        intentFilter.addAction("com.example.belrovan2.ACTION_SERVICE_STOPPED");
        // Registration happens before super.onResume(). Broadcasts sent before this point are not
        // seen, so cards keep their bound placeholders until data arrives.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(graph_data_receiver, intentFilter);
        super.onResume();
    }

    /**
     * Builds a left-to-right two-colour gradient rectangle with a 20 px corner radius and sets it
     * as the view's background. onCreateViewHolder uses it for each card's description overlay.
     */
    public void setGradientColor(int colorStart, int colorEnd, View _view){

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {colorStart, colorEnd});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(20f);
        _view.setBackgroundDrawable(gd);
    }

    /**
     * Same rectangle as setGradientColor, but the gradient runs top to bottom. onCreateView uses
     * it for the list background.
     */
    public void setGradientBackColor(int colorStart, int colorEnd, View _view){

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {colorStart, colorEnd});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(20f);
        _view.setBackgroundDrawable(gd);
    }

    /**
     * Single receiver for every registered action. LocalBroadcastManager calls it on the main
     * thread, so its branches can touch views directly. Only the timer task needs runOnUiThread.
     */
    private BroadcastReceiver graph_data_receiver=new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            // Data-available broadcasts only clear noHeart, start the refresh loop and handle the
            // panic extra. The actual values arrive separately through ACTION_BIOM_READY.
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)){
                if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_HEART")){
                    noHeart=false;
                }
                // A null check keeps a single timer running. scheduleAtFixedRate with delay 0 and
                // period 1000 refreshes immediately and then once per second, until onPause or a
                // disconnect cancels it.
                if (refresh_timer==null){
                    refresh_timer=new Timer();
                    refresh_timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the timer's own thread, so view updates are
                            // posted to the UI thread. getActivity is checked again inside because
                            // the fragment can detach between posting and running.
                            if (getActivity()!=null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity()!=null) {
                                            // Card 0 is heart rate. Each card block re-fetches its
                                            // holder and skips the card when it is not laid out,
                                            // so that card's values simply wait for a later tick.
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)) != null) {
                                                // A dash is shown only when both
                                                // BLEService.current_tear and noHeart are true. For
                                                // example, current_tear true with noHeart false
                                                // still shows current_heart.
                                                if (!BLEService.current_tear || !noHeart) {
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)).central.setText("" + current_heart);
                                                } else ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)).central.setText("-");
                                                // max_heart and min_heart stay 0 until a broadcast
                                                // sets them, so non-positive values display "-"
                                                // rather than "0".
                                                if (max_heart > 0) {
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)).first.setText("" + max_heart);
                                                } else ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)).first.setText("-");
                                                if (min_heart > 0) {
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)).second.setText("" + min_heart);
                                                } else
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)).second.setText("-");
                                                // The float average is rounded for display, so 72.6
                                                // shows "73".
                                                if (avg_heart > 0) {
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)).third.setText("" + Math.round(avg_heart));
                                                } else ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)).third.setText("-");
                                            }
                                            // Temperature card. All four values are formatted with
                                            // one decimal under Locale.US, so the decimal
                                            // separator is a dot whatever the device locale.
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(1)) != null) {
                                                double t_current = current_temperature, t_max = max_temp, t_min = min_temp, t_avg = avg_temp;
                                                // If the activity is gone, the units label is left
                                                // as bound and the Celsius copies are shown.
                                                if (getActivity()!=null) {
                                                    SharedPreferences sp = getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
                                                    // Any "units" value other than "international"
                                                    // selects Fahrenheit. For example, 36.5 °C gives
                                                    // 36.5 * 1.8 + 32 = 97.7 °F. The converted values are
                                                    // only shown; the fields stay in Celsius.
                                                    if (!sp.getString("units", "international").equals("international")) { //Fahrenheit
                                                        t_current = (current_temperature * 1.8 + 32);
                                                        t_max = (max_temp * 1.8 + 32);
                                                        t_min = (min_temp * 1.8 + 32);
                                                        t_avg = (avg_temp * 1.8 + 32);
                                                        ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(1)).units.setText("°F");
                                                    } else { //Celsius
                                                        ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(1)).units.setText("°C");
                                                    }
                                                }
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(1)).central.setText("" + String.format(Locale.US, "%.1f", t_current));
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(1)).first.setText("" + String.format(Locale.US, "%.1f", t_max));
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(1)).second.setText("" + String.format(Locale.US, "%.1f", t_min));
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(1)).third.setText(String.format(Locale.US, "%.1f", t_avg));
                                            }
                                            // Steps card. A negative count from the reference-step
                                            // subtraction is clamped, so 120 - 150 = -30 becomes
                                            // 0, and the field itself is overwritten with 0.
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(2)) != null) {
                                                if (steps < 0)
                                                    steps = 0;
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(2)).central.setText("" + steps);

                                            }
                                            // RR card, using the same dash rule as the heart card.
                                            // Its first sub-value is avg_rr rounded, so 812.4
                                            // shows "812".
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(3)) != null) {
                                                if (!BLEService.current_tear || !noHeart) {
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(3)).central.setText("" + current_irr);
                                                } else ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(3)).central.setText("-");
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(3)).first.setText("" + Math.round(avg_rr));
                                            }
                                            // Speed is skipped in the "standard" and "indoor"
                                            // service types, matching onBindViewHolder, which
                                            // collapses card 4 in those modes. The "" default
                                            // matches neither, so the card is shown.
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(4)) != null && !getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("standard") && !getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("indoor")) {
                                                float s_current = current_speed, s_max = max_speed, s_avg = avg_speed;
                                                // A non-"international" units value converts km/h to
                                                // mi/h. For example, 10 km/h × 0.62137 = 6.2137,
                                                // displayed as "6.2" with unit "mi/h".
                                                if (!getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("units", "international").equals("international")) {
                                                    s_current = (float) (current_speed * 0.62137);
                                                    s_max = (float) (max_speed * 0.62137);
                                                    s_avg = (float) (avg_speed * 0.62137);
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(4)).units.setText("mi/h");
                                                } else {
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(4)).units.setText("km/h");
                                                }
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(4)).central.setText("" + String.format(Locale.US, "%.1f", s_current));
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(4)).first.setText("" + String.format(Locale.US, "%.1f", s_max));
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(4)).second.setText("" + String.format(Locale.US, "%.1f", s_avg));
                                            }
                                            // Calories are shown with one decimal and no unit
                                            // conversion.
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(5)) != null)
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(5)).central.setText("" + String.format(Locale.US, "%.1f", calories));
                                            // Distance uses two decimals. For example, 5 km
                                            // becomes 3.10685 mi and shows "3.11" when units are
                                            // not "international".
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(6)) != null) {
                                                double d_shown = distance;
                                                if (!getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("units", "international").equals("international")) {
                                                    d_shown = (distance * 0.62137);
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(6)).units.setText("mi");
                                                } else {
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(6)).units.setText("km");
                                                }
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(6)).central.setText("" + String.format(Locale.US, "%.2f", d_shown));
                                            }
                                            // The text is left unchanged unless both parts are
                                            // set. The double-to-int casts truncate, so 5.9
                                            // minutes and 7.2 seconds show "05:07". The unit label
                                            // stays "min/km" as bound.
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(7)) != null) {
                                                if ((rythm_minutes != -1) && (rythm_seconds != -1))
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(7)).central.setText(String.format("%02d:%02d", (int) rythm_minutes, (int) rythm_seconds));
                                            }
                                            // Altitude card, with the same service_type guard as
                                            // speed. Each of its five values shows "-" unless it
                                            // is strictly positive, so an altitude of 0 m or below
                                            // displays a dash.
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)) != null && !getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("standard") && !getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("indoor")) {
                                                if (altitude > 0)
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)).central.setText("" + String.format(Locale.US, "%.1f", altitude));
                                                else
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)).central.setText("-");
                                                if (max_altitude > 0)
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)).first.setText("" + String.format(Locale.US, "%.1f", max_altitude));
                                                else
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)).first.setText("-");
                                                if (min_altitude > 0)
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)).second.setText("" + String.format(Locale.US, "%.1f", min_altitude));
                                                else
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)).second.setText("-");
                                                if (rise > 0)
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)).third.setText("" + String.format(Locale.US, "%.1f", rise));
                                                else
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)).third.setText("-");
                                                if (drop > 0)
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)).fourth.setText("" + String.format(Locale.US, "%.1f", drop));
                                                else
                                                    ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(8)).fourth.setText("-");

                                            }
                                            // vo2, RMSSD and MET are rounded to whole numbers, so
                                            // 41.5 shows "42".
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(9)) != null)
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(9)).central.setText("" + Math.round(vo2));
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(10)) != null)
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(10)).central.setText("" + Math.round(RMSSD));
                                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(11)) != null)
                                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(11)).central.setText("" + Math.round(MET));
                                            // Requests a redraw of the list after all visible
                                            // cards were written.
                                            biom_rv.invalidate();
                                        }
                                    }
                                });
                            }
                        }
                    }, 0, 1000);
                }
                // When both current_tear and noHeart hold, this branch dashes the heart and RR
                // cards immediately, without waiting for the next timer tick.
                if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_PANIC")){
                    if (BLEService.current_tear && noHeart){
                        if ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0) != null)
                            ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)).central.setText("-");
                        if ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(3) != null)
                            ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(3)).central.setText("-");
                    }
                }
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)){
                // Cancels and nulls the shared timer so the next data broadcast restarts it.
                // notifyDataSetChanged rebinds every card, which resets all values to "-" through
                // mySwitch.
                if (refresh_timer!=null){
                    refresh_timer.cancel();
                    refresh_timer=null;
                }
                biom_rv.getAdapter().notifyDataSetChanged();
                biom_rv.invalidate();
            }
            else if ("com.example.bluetooth.le.ACTION_BIOM_READY".equals(action)){
                // Copies every extra into its field. Most extras fall back to the field's current
                // value, so a missing key keeps the last reading. current_heart alone falls back
                // to 0.
                current_heart=intent.getIntExtra("current_heart",0);
                max_heart=intent.getIntExtra("max_heart",max_heart);
                min_heart=intent.getIntExtra("min_heart",min_heart);
                // A missing avg_heart extra is replaced by the rounded stored average, so 72.6
                // becomes 73.0.
                avg_heart=intent.getFloatExtra("avg_heart",Math.round(avg_heart));
                vo2=intent.getDoubleExtra("vo2",vo2);
                MET=intent.getDoubleExtra("MET",MET);
                RMSSD=intent.getDoubleExtra("RMSSD",RMSSD);
                current_temperature = intent.getDoubleExtra("current_temperature",current_temperature);
                max_temp  = intent.getDoubleExtra("max_temp",max_temp);
                min_temp = intent.getDoubleExtra("min_temp",min_temp);
                avg_temp=intent.getDoubleExtra("avg_temp",avg_temp);
                // When LBServiceSendServer.isServiceRunning is false, steps is the broadcast count
                // minus BLEService.reference_steps, so 1500 - 1200 = 300. Otherwise the count is
                // taken from LBServiceSendServer.service_steps.
                if (!LBServiceSendServer.isServiceRunning) {
                    steps = intent.getIntExtra("steps", steps) - BLEService.reference_steps;
                }else{
                    steps = LBServiceSendServer.service_steps;
                }
                current_speed=intent.getFloatExtra("current_speed",current_speed);
                max_speed=intent.getFloatExtra("max_speed",max_speed);
                avg_speed=intent.getFloatExtra("avg_speed",avg_speed);
                distance=intent.getDoubleExtra("distance",distance);
                // These two extras fall back to -1 rather than to the stored value, so a broadcast
                // without them leaves card 7 unchanged on the next tick.
                rythm_minutes=intent.getDoubleExtra("rythm_minutes",-1);
                rythm_seconds=intent.getDoubleExtra("rythm_seconds",-1);
                calories=intent.getDoubleExtra("calories",calories);
                current_irr=intent.getIntExtra("current_irr",current_irr);
                avg_rr=intent.getFloatExtra("avg_rr",avg_rr);
                altitude=intent.getDoubleExtra("altitude",altitude);
                max_altitude=intent.getDoubleExtra("max_altitude",max_altitude);
                min_altitude=intent.getDoubleExtra("min_altitude",min_altitude);
                rise = intent.getDoubleExtra("rise",rise);
                drop=intent.getDoubleExtra("drop",drop);
            }
            else if ("com.belrovan.bluetoothleservice.ACTION_NO_HEART".equals(action)){
                // Sets noHeart, then dashes the heart and RR cards only when current_tear is
                // false. When current_tear is true, the timer and panic branch apply the dash
                // instead.
                noHeart=true;
                if (getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With current_tear false, the timer's next tick writes current_heart
                            // again, because its dash rule needs current_tear to be set.
                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)) != null && !BLEService.current_tear) {
                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(0)).central.setText("-");
                            }
                            if (((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(3)) != null && !BLEService.current_tear) {
                                ((MyBiomAdapter.ViewHolder) biom_rv.findViewHolderForAdapterPosition(3)).central.setText("-");
                            }
                        }
                    });
                }
            }
            else if ("com.example.belrovan2.ACTION_SERVICE_STOPPED".equals(action)){
            }
        }
    };

    /**
     * Adapter for exactly twelve fixed positions, each tied to one metric. Positions 0 to 11 are
     * shared with the refresh timer's lookups.
     */
    public class MyBiomAdapter extends RecyclerView.Adapter<MyBiomAdapter.ViewHolder>  {
        /**
         * Every holder built in onCreateViewHolder is appended here. The shown code never removes
         * entries.
         */
        public List<ViewHolder> views;
        /**
         * Stored by the constructor. The methods shown here read the fragment's getContext()
         * instead.
         */
        private Context context;

        public MyBiomAdapter(Context context){
            this.context=context;
            views = new ArrayList<>();
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View mView;
            /**
             * central is the main value, first through fourth are the sub-value texts, and units
             * is the unit label. These are the fields the refresh timer writes into.
             */
            public TextView central,first,second, third, fourth,units;
            /**
             * The card layout's original parameters, kept so mySwitch can restore them after
             * positions 4 or 8 shrank that layout to 0x0.
             */
            private final ViewGroup.LayoutParams layParams;

            public ViewHolder(View v,TextView central,TextView first,TextView second, TextView third, TextView fourth, TextView units) {
                super(v);
                mView = v;
                // Captured at construction, before any bind can replace the R.id.lay params with
                // the collapsing RecyclerView.LayoutParams(0, 0).
                layParams = v.findViewById(R.id.lay).getLayoutParams();
                this.central=central;
                this.first=first;
                this.second=second;
                this.third=third;
                this.fourth=fourth;
                this.units=units;
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyBiomAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
            // Every position inflates the same list_entry layout. Per-metric content is applied
            // later in onBindViewHolder.
            View entry = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_entry, parent, false);
            TextView central_txt=(TextView) entry.findViewById(R.id.current_value);
            TextView first_txt=(TextView) entry.findViewById(R.id.first_value_txt);
            TextView second_txt=(TextView) entry.findViewById(R.id.second_value_txt);
            TextView third_txt=(TextView) entry.findViewById(R.id.third_value_txt);
            TextView fourth_txt=(TextView) entry.findViewById(R.id.fourth_value_txt);
            TextView units=(TextView) entry.findViewById(R.id.unit);
            TextView first_name=(TextView) entry.findViewById(R.id.first_txt);
            TextView second_name=(TextView) entry.findViewById(R.id.second_txt);
            TextView third_name=(TextView) entry.findViewById(R.id.third_txt);
            TextView fourth_name=(TextView) entry.findViewById(R.id.fourth_txt);

            TextView description_txt=(TextView) entry.findViewById(R.id.description_txt);
            ImageButton graph_bt=(ImageButton) entry.findViewById(R.id.graph_button);
            DonutProgress donut_progress=(DonutProgress) entry.findViewById(R.id.donut_progress);
            // Applies the asset font to each value, label, description and unit text, loading it
            // once per call.
            central_txt.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            first_txt.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            second_txt.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            third_txt.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            fourth_txt.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            first_name.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            second_name.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            third_name.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            fourth_name.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            description_txt.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            units.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));
            // Finds the card's position from the button's parent, which requires the button to be
            // a direct child of the item root. Position 0 opens the heart graph and position 1 the
            // temperature graph, replacing R.id.content; other positions do nothing.
            graph_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (biom_rv.getChildAdapterPosition((View) view.getParent())==0) {
                        HeartGraphFragment next_step=new HeartGraphFragment();
                        getFragmentManager().beginTransaction().replace(R.id.content, next_step).commit();
                        // Recorded so onConfigurationChanged inflates the heart dialog layout for
                        // 0 and the temperature layout otherwise.
                        current_graph=0;
                        // Called directly so BiometricsService.biofrag is cleared at the moment
                        // the graph replaces this fragment.
                        onDestroy();
                    } else if (biom_rv.getChildAdapterPosition((View) view.getParent())==1){
                        TemperatureGraphFragment next_step=new TemperatureGraphFragment();
                        getFragmentManager().beginTransaction().replace(R.id.content, next_step).commit();
                        current_graph=1;
                        onDestroy();
                    }
                }
            });
            // Final because the click listener and its delayed fade-out both refer to this
            // overlay.
            final RelativeLayout description_lay = (RelativeLayout) entry.findViewById(R.id.description_lay);
            setGradientColor(Color.parseColor("#2B4162"),Color.parseColor("#6A8EAE"),description_lay);
            ImageButton info_bt=(ImageButton)entry.findViewById(R.id.info_button);
            // Fades the description overlay in, then schedules a one-shot fade-out after 4000 ms.
            // Each click creates its own Timer, so repeated clicks each schedule a separate
            // fade-out.
            info_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Animation in_animation;
                    in_animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
                    in_animation.setStartOffset(0);
                    description_lay.startAnimation(in_animation);
                    description_lay.setVisibility(View.VISIBLE);

                    // hide the description again after a few seconds
                    Timer fadeAway=new Timer();
                    fadeAway.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The fragment may detach during the 4 s delay. The activity and
                            // context checks stop the fade-out from running in that case.
                            if (getActivity()!=null)
                                getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getContext()!=null){
                                        Animation out_animation;
                                        out_animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                                        out_animation.setStartOffset(0);
                                        description_lay.startAnimation(out_animation);
                                        description_lay.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    },4000);
                }
            });
            // The holder receives the value views found above, so the timer can write them without
            // calling findViewById.
            ViewHolder vh = new ViewHolder(entry,central_txt,first_txt,second_txt,third_txt,fourth_txt,units);
            views.add(vh);
            return vh;
        }

        @Override
        // Replace the contents of a view (invoked by the layout manager)
        public void onBindViewHolder(ViewHolder holder, int position) {
            switch(position){
                // Heart card: three sub-rows, no fourth row, and a visible graph button. The tint
                // call is limited to API 21 and above, where setImageTintList exists.
                case 0: mySwitch(holder,getString(R.string.heart_txt),R.drawable.ic_favorite_white_24dp,"bpm",
                        View.VISIBLE,View.VISIBLE,View.VISIBLE,View.GONE,View.VISIBLE,
                        getString(R.string.heart_desc));
                    ((TextView) holder.mView.findViewById(R.id.first_txt)).setText(getString(R.string.maximum_txt));
                    ((TextView) holder.mView.findViewById(R.id.first_value_txt)).setText("-");
                    ((TextView) holder.mView.findViewById(R.id.second_txt)).setText(getString(R.string.minimum_txt));
                    ((TextView) holder.mView.findViewById(R.id.second_value_txt)).setText("-");
                    ((TextView) holder.mView.findViewById(R.id.third_txt)).setText(getString(R.string.average_txt));
                    ((TextView) holder.mView.findViewById(R.id.third_value_txt)).setText("-");
                    if (Build.VERSION.SDK_INT >= 21) ((ImageButton) holder.mView.findViewById(R.id.graph_button)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#C62828")));
                    break;
                // Temperature is bound with "°C". The timer swaps the label to "°F" when units are
                // not "international".
                case 1: mySwitch(holder,getString(R.string.temperature_txt),R.drawable.temp_ic,"°C",View.VISIBLE,
                        View.VISIBLE,View.VISIBLE,View.GONE,View.VISIBLE,
                        getString(R.string.temp_desc));
                    ((TextView) holder.mView.findViewById(R.id.first_txt)).setText(getString(R.string.maximum_txt));
                    ((TextView) holder.mView.findViewById(R.id.first_value_txt)).setText("-");
                    ((TextView) holder.mView.findViewById(R.id.second_txt)).setText(getString(R.string.minimum_txt));
                    ((TextView) holder.mView.findViewById(R.id.second_value_txt)).setText("-");
                    ((TextView) holder.mView.findViewById(R.id.third_txt)).setText(getString(R.string.average_txt));
                    ((TextView) holder.mView.findViewById(R.id.third_value_txt)).setText("-");
                    if (Build.VERSION.SDK_INT >= 21)((ImageButton) holder.mView.findViewById(R.id.graph_button)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#2B4162")));
                    break;
                // Steps card: every sub-row is GONE. The INVISIBLE graph button still takes its
                // space, so the layout matches the other cards.
                case 2: mySwitch(holder,getString(R.string.steps_txt),R.drawable.shoe,getString(R.string.steps_txt),View.GONE,View.GONE,
                        View.GONE,View.GONE,View.INVISIBLE,
                        getString(R.string.steps_desc));
                    break;
                // RR card: only the first sub-row shows, labelled as the average.
                case 3: mySwitch(holder,getString(R.string.rr_txt),R.drawable.inter_rr,"ms",View.VISIBLE,
                        View.GONE,View.GONE,View.GONE,View.INVISIBLE,
                        getString(R.string.irr_desc));
                    ((TextView) holder.mView.findViewById(R.id.first_txt)).setText(getString(R.string.average_txt));
                    ((TextView) holder.mView.findViewById(R.id.first_value_txt)).setText("-");
                    break;
                // In the "standard" and "indoor" modes the speed card is hidden and shrunk to 0x0.
                // Binding any other position to the same holder calls mySwitch, which restores
                // visibility and layParams.
                case 4: if (!getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("standard") && !getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("indoor")) {
                    mySwitch(holder, getString(R.string.speed_txt), R.drawable.speed_ic, "km/h", View.VISIBLE,
                            View.VISIBLE, View.GONE, View.GONE, View.INVISIBLE,
                            getString(R.string.speed_desc));
                    ((RelativeLayout) holder.mView.findViewById(R.id.lay)).setVisibility(View.VISIBLE);
                    ((TextView) holder.mView.findViewById(R.id.first_txt)).setText(getString(R.string.maximum_txt));
                    ((TextView) holder.mView.findViewById(R.id.first_value_txt)).setText("-");
                    ((TextView) holder.mView.findViewById(R.id.second_txt)).setText(getString(R.string.average_txt));
                    ((TextView) holder.mView.findViewById(R.id.second_value_txt)).setText("-");
                }else{
                    ((RelativeLayout) holder.mView.findViewById(R.id.lay)).setVisibility(View.GONE);
                    ((RelativeLayout) holder.mView.findViewById(R.id.lay)).setLayoutParams ( new RecyclerView.LayoutParams ( 0, 0 ));
                }
                    break;
                // Calories, distance and rythm cards show only the main value. Their units here
                // are the starting labels.
                case 5: mySwitch(holder,getString(R.string.calories_txt),R.drawable.calories_ic,"Cal",View.GONE,
                        View.GONE,View.GONE,View.GONE,View.INVISIBLE,
                        getString(R.string.calories_desc));
                    break;
                case 6: mySwitch(holder,getString(R.string.distance_txt),R.drawable.distance_ic,"km",View.GONE,
                        View.GONE,View.GONE,View.GONE,View.INVISIBLE,
                        getString(R.string.distance_desc));
                    break;
                // The timer never changes this "min/km" label, so it shows even when distance is
                // switched to miles.
                case 7: mySwitch(holder,getString(R.string.rythm_txt),R.drawable.rythm_ic,"min/km",View.GONE,View.GONE,
                        View.GONE,View.GONE,View.INVISIBLE,
                        getString(R.string.rythm_desc));
                    break;
                // Altitude card shows all four sub-rows: maximum, minimum, rise and drop. The same
                // service_type rule as position 4 collapses it.
                case 8:
                    if (!getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("standard") && !getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("service_type", "").equals("indoor")) {
                        mySwitch(holder,getString(R.string.altitude_txt),R.drawable.altitude_ic,"m",View.VISIBLE,
                                View.VISIBLE,View.VISIBLE,View.VISIBLE,View.INVISIBLE,
                                getString(R.string.altitude_desc));
                        ((RelativeLayout) holder.mView.findViewById(R.id.lay)).setVisibility(View.VISIBLE);
                        ((TextView) holder.mView.findViewById(R.id.first_txt)).setText(getString(R.string.maximum_txt));
                        ((TextView) holder.mView.findViewById(R.id.first_value_txt)).setText("-");
                        ((TextView) holder.mView.findViewById(R.id.second_txt)).setText(getString(R.string.minimum_txt));
                        ((TextView) holder.mView.findViewById(R.id.second_value_txt)).setText("-");
                        ((TextView) holder.mView.findViewById(R.id.third_txt)).setText(getString(R.string.rise_txt));
                        ((TextView) holder.mView.findViewById(R.id.third_value_txt)).setText("-");
                        ((TextView) holder.mView.findViewById(R.id.fourth_txt)).setText(getString(R.string.drop_txt));
                        ((TextView) holder.mView.findViewById(R.id.fourth_value_txt)).setText("-");
                    }else{
                        ((RelativeLayout) holder.mView.findViewById(R.id.lay)).setVisibility(View.GONE);
                        ((RelativeLayout) holder.mView.findViewById(R.id.lay)).setLayoutParams ( new RecyclerView.LayoutParams ( 0, 0 ));
                    }
                    break;
                // Positions 9 to 11 are single-value cards with no sub-rows and a hidden graph
                // button.
                case 9:
                    mySwitch(holder, getString(R.string.vo2_txt), R.drawable.lung_ic, "ml/kg/min", View.GONE, View.GONE, View.GONE, View.GONE, View.INVISIBLE,
                            getString(R.string.vo2_desc));
                    break;
                case 10:
                    mySwitch(holder, getString(R.string.rmssd_txt), R.drawable.rmssd_ic, "ms", View.GONE, View.GONE, View.GONE, View.GONE, View.INVISIBLE,
                            getString(R.string.rmssd_desc));
                    break;
                case 11:
                    mySwitch(holder, getString(R.string.met_txt), R.drawable.met_ic, "met", View.GONE, View.GONE, View.GONE, View.GONE, View.INVISIBLE,
                            getString(R.string.met_desc));
                    break;
            }
        }

        /**
         * Shared reset for each position. It restores the saved layout params, then sets title,
         * icon, "-" value, unit, the visibility of each sub-row's label and value together, graph
         * button visibility, and description text.
         */
        private void mySwitch(ViewHolder holder, String biom_name_txt, int biom_image_src, String unit_txt,
                              int first_visibility, int second_visibility, int third_visibility,
                              int fourth_visibility, int button_visibility, String description_txt){
            ((RelativeLayout) holder.mView.findViewById(R.id.lay)).setVisibility(View.VISIBLE);
            ((RelativeLayout) holder.mView.findViewById(R.id.lay)).setLayoutParams(holder.layParams);
            ((TextView) holder.mView.findViewById(R.id.biom_name)).setText(biom_name_txt);
            ((ImageView) holder.mView.findViewById(R.id.biom_image)).setImageResource(biom_image_src);
            ((TextView) holder.mView.findViewById(R.id.current_value)).setText("-");
            ((TextView) holder.mView.findViewById(R.id.unit)).setText(unit_txt);
            ((TextView) holder.mView.findViewById(R.id.first_txt)).setVisibility(first_visibility);
            ((TextView) holder.mView.findViewById(R.id.first_value_txt)).setVisibility(first_visibility);
            ((TextView) holder.mView.findViewById(R.id.second_txt)).setVisibility(second_visibility);
            ((TextView) holder.mView.findViewById(R.id.second_value_txt)).setVisibility(second_visibility);
            ((TextView) holder.mView.findViewById(R.id.third_value_txt)).setVisibility(third_visibility);
            ((TextView) holder.mView.findViewById(R.id.third_txt)).setVisibility(third_visibility);
            ((TextView) holder.mView.findViewById(R.id.fourth_txt)).setVisibility(fourth_visibility);
            ((TextView) holder.mView.findViewById(R.id.fourth_value_txt)).setVisibility(fourth_visibility);
            ((ImageButton) holder.mView.findViewById(R.id.graph_button)).setVisibility(button_visibility);
            ((TextView) holder.mView.findViewById(R.id.description_txt)).setText(description_txt);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Must stay at 12: bind cases 0 to 11 and the timer's lookups at positions 0 to 11 all
            // assume this count.
            return 12;
        }

    }

    /**
     * LinearLayoutManager that reports extra layout space, so rows outside the viewport are laid
     * out and kept as view holders.
     */
    public class PreCachingLayoutManager extends LinearLayoutManager {
        /**
         * Pixels of extra space used when no positive value was supplied.
         */
        private static final int DEFAULT_EXTRA_LAYOUT_SPACE = 1800;
        /**
         * -1 means unset. Any value of zero or less falls back to the default.
         */
        private int extraLayoutSpace = -1;
        private Context context;

        public PreCachingLayoutManager(Context context) {
            super(context);
            this.context=context;
        }

        /**
         * Stores the given extra space. A non-positive value still ends up using the default.
         */
        public PreCachingLayoutManager(Context context, int extraLayoutSpace) {
            super(context);
            this.context=context;
            this.extraLayoutSpace = extraLayoutSpace;
        }

        /**
         * The constructor onCreateView uses, with vertical orientation and no reverse. The extra
         * space is then set through setExtraLayoutSpace.
         */
        public PreCachingLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            this.context=context;
        }

        public void setExtraLayoutSpace(int extraLayoutSpace) {
            this.extraLayoutSpace = extraLayoutSpace;
        }

        /**
         * Returns the configured space when it is positive, otherwise 1800. For example,
         * extraLayoutSpace 7680 returns 7680, while 0 or -1 returns 1800.
         */
        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            if (extraLayoutSpace > 0) {
                return extraLayoutSpace;
            }
            return DEFAULT_EXTRA_LAYOUT_SPACE;
        }
    }

    /**
     * Runs only while a card dialog is held. It replaces the dialog with a new one built for the
     * current graph and orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (card_dialog!=null) {
            View graph_lay;
            // current_graph 0 picks the heart layout. Any other value, including the initial 0
            // before a click, follows the same rule.
            if (current_graph==0){
                graph_lay=View.inflate(getContext(),R.layout.popup_graph_heart,null);
            }else{
                graph_lay=View.inflate(getContext(),R.layout.popup_graph_temp,null);
            }
            // The old listener is removed before dismissing, so closing the old dialog here does
            // not force portrait mode while the new one is built.
            card_dialog.setOnDismissListener(null);
            card_dialog.dismiss();
            AlertDialog.Builder builder=new AlertDialog.Builder(getContext(),R.style.internet_dialog);
            builder.setView(graph_lay);
            builder.setCancelable(true);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Dismissing the rebuilt dialog locks the activity to portrait.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            });
            card_dialog=builder.create();
            // set to full screen
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Copies the dialog window's current attributes and widens them to MATCH_PARENT,
                // so the dialog fills the screen in landscape.
                WindowManager.LayoutParams lw = new WindowManager.LayoutParams();
                lw.copyFrom(card_dialog.getWindow().getAttributes());
                lw.width = WindowManager.LayoutParams.MATCH_PARENT;
                lw.height = WindowManager.LayoutParams.MATCH_PARENT;
                // show() runs before setAttributes, so the full-screen size is applied to the
                // window the dialog has created.
                card_dialog.show();
                card_dialog.getWindow().setAttributes(lw);
            }else{
                card_dialog.show();
            }
        }
    }

}
