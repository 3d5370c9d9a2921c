package org.belrovan.android.core;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.CircularArray;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.polyak.iconswitch.IconSwitch;
import com.timqi.sectorprogressview.ColorfulRingProgressView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.LBService.SummaryIntentService;
import org.belrovan.android.R;
import org.belrovan.android.ble.BLEAssociationActivity;
import org.belrovan.android.ble.BLEService;
import org.belrovan.android.ble.ScanService;
import org.belrovan.android.features.BiometricsService;
import org.belrovan.android.gps.GPSService;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.intro.MainActivity;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.android.utils.MyXAxisValueFormatter;
import org.belrovan.android.utils.NiceSupportMapFragment;
import org.belrovan.comunicationlibrary.response.SimpleResponse;

public class DashBoardFragment extends Fragment {
    /**
     * Holds the seven cards. onResume and the disconnect handler check it with
     * findViewHolderForAdapterPosition, which returns null when no laid-out holder sits at that
     * position, so those refresh steps are skipped for cards that are not bound.
     */
    private RecyclerView rv;
    /**
     * Created once in onCreateView. The receiver, the chooser callbacks and the start flow reach
     * card widgets through its getViewAtPosition rather than through the RecyclerView.
     */
    private CardAdapter mCardAdapter;
    /**
     * The sheet currently shown by myBundle. Each call site runs verifyBottonSheet first, which
     * dismisses and clears the previous sheet, so a new message replaces the old one instead of
     * stacking on it.
     */
    public BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * Session counter text of card 1. onBindViewHolder assigns it only while it is still null, the
     * timer event writes HH:MM:SS into it, and every stop path resets it to 00:00:00 one second
     * later through a posted Handler runnable.
     */
    private TextView chronometer ;
    /**
     * Builder for the activity-type chooser. It is recreated each time the chooser is built, and
     * the resulting dialog is kept in the dialog field.
     */
    private AlertDialog.Builder builder ;
    /**
     * Built once in onCreateView and reused by every successful start, which passes them to
     * startForegroundService on API 26 and above and to startService below it.
     */
    private Intent LBserviceSendIntent, GPSserviceIntent;
    /**
     * Start spinner of card 1, assigned when that card is bound. proceedwithplay shows it while a
     * request or a scan is running and hides it when the answer arrives.
     */
    ProgressBar progressBar;
    private Handler h;
    /**
     * Fade targets for doAnimation, taken from card 1 when it is bound. Until that card is bound
     * they are null.
     */
    private AVLoadingIndicatorView mavi ;
    private ImageView logo ;
    private View summary;
    /**
     * Static, so it survives fragment re-creation. Each successful start sets it to true, and
     * onBindViewHolder copies its value into BiometricsService.dashfrag whenever a card is bound.
     */
    private static boolean flagStart = false;
    /**
     * Ring and label of the accelerometer card, set when position 4 is bound. The receiver checks
     * each of them for null before writing, because broadcasts can arrive before that card exists.
     */
    private ColorfulRingProgressView accProgress;
    private TextView accText;
    /**
     * Donut and label of the sleep card, set when position 3 is bound. Both are null-checked by
     * the receiver and the reset paths.
     */
    private DonutProgress sleep_graph;
    private TextView sleep_text;
    /**
     * Root of the map card, inflated when position 6 is bound and added to that card's content
     * frame.
     */
    private RelativeLayout cardView;
    private CardAdapter.GridAdapterBiom mGridBiomAdapter;
    private GridView grid;
    /**
     * Wall-clock milliseconds taken when initializeGraph last ran. Chart x values are milliseconds
     * since this instant, and the axis formatter is given the same base so labels can be computed
     * from it.
     */
    private long reference_time;
    public LineChart graph;
    private ArrayList<TextView> temp = new ArrayList<>();

    /**
     * Metric shown on the chart: 0 for heart rate and 1 for temperature. The IconSwitch on card 5
     * sets it, and addEntry and the data handler branch on it.
     */
    private int current_graph = 0;
    /**
     * Key set of the last data intent that carried a heart value. A different key set triggers a
     * rebuild of currentFeature from the extras.
     */
    private Set<String> set = null;

    private String currentFeature;

    /**
     * Extra keys collected from data intents, battery excluded, appended in the order the key set
     * yields them. currentFeature is set to the first element after each append.
     */
    private CircularArray<String> list_features = new CircularArray<String>();
    private int feature_index = 0;
    private boolean tick = false;
    private boolean fixed_graph = false;
    /**
     * Set by ACTION_NO_HEART and cleared by the next data intent that carries a heart value. While
     * it is set and BLEService.current_tear is true, the heart and temperature cells show a dash
     * and the heart chart is fed zeros.
     */
    private boolean noHeart = false;

    /**
     * Decides whether card 0 shows the upgrade banner. The version-check handler sets it, and the
     * stop, disconnect and resume paths clear it; each change is followed by notifyItemChanged(0)
     * so the card is rebound.
     */
    private boolean available_upgrade = false;

    Button activity_btn;
    /**
     * The activity-type chooser. Builders dismiss any previous instance before replacing it, and a
     * chooser click dismisses it once the start request has been posted.
     */
    private AlertDialog dialog;
    /**
     * Device-not-found dialog raised two seconds after a reconnection attempt times out. A later
     * GATT connected broadcast dismisses it if it is still showing.
     */
    private AlertDialog not_found_dial;
    /**
     * Static timer that onPause and the disconnect handler cancel and clear. A cleared timer
     * cannot be restarted, so a new instance is needed to schedule again.
     */
    private static Timer timer = null;


    View vi;

    /**
     * Fifteen-second countdown started by reconnection. Once it finishes, the attempt counts as
     * failed; a GATT connected broadcast or onResume cancels it first, which stops that failure
     * path.
     */
    private CountDownTimer timer_reconnection;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup contai, @Nullable Bundle savedInstanceState) {
        BiometricsService.dashfrag=true;
       ViewGroup mcontainer = (ViewGroup) inflater.inflate(R.layout.dashboard_fragment, contai, false);
        TextView head = (TextView) mcontainer.findViewById(R.id.title);
        head.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        TextView stat = (TextView) mcontainer.findViewById(R.id.status_txt);
        stat.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        TextView status = (TextView) mcontainer.findViewById(R.id.status);
        status.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));

        rv = (RecyclerView) mcontainer.findViewById(R.id.rv);
        // A cache of seven matches the seven cards, so cards scrolled off screen stay cached
        // instead of going to the recycled pool. That keeps each holder in CardAdapter.views tied
        // to the card it was first bound to.
        rv.setItemViewCacheSize(7);
        rv.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);

        // Four columns: the banner, activity card and biometric grid span all four, sleep and
        // accelerometer take two each and sit side by side, and the chart and map span all four.
        // getItemCount is 7, so the default branch is not reached.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (position) {
                    case 0:
                        return 4;
                    case 1:
                        return 4;
                    case 2:
                        return 4;
                    case 3:
                        return 2;
                    case 4:
                        return 2;
                    case 5:
                        return 4;
                    case 6:
                        return 4;
                    default:
                        return -1;
                }
            }
        });
        rv.setLayoutManager(gridLayoutManager);
        // The adapter's views list stays empty until the RecyclerView creates holders during its
        // first layout. Any getViewAtPosition call made before that throws MyException.
        mCardAdapter = new CardAdapter(getActivity());
        Log.e("lista", " DIMENSIONE IN CREATE "+ mCardAdapter.views.size());
        rv.setAdapter(mCardAdapter);

        LBserviceSendIntent = new Intent(getContext(), LBServiceSendServer.class);
        GPSserviceIntent = new Intent(getContext(), GPSService.class);

        // One-time notice, shown when the UI-version system property is non-empty and miui_tapped
        // is not yet stored. The flag is written before the dialog is shown, so the notice is not
        // repeated even if the fragment is recreated before OK is tapped.
        if (DashBoardFragment.isMiUi() && !getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getBoolean("miui_tapped",false)) {
            getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putBoolean("miui_tapped", true).apply();
            // Non-cancelable and not closed by outside touches, so the OK button is the only way
            // to close it. OK writes the same flag again.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext(), R.style.internet_dialog);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.belrovan));
            builder.setMessage(getString(R.string.miui_adv));
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putBoolean("miui_tapped", true).apply();
                }
            });
            android.app.AlertDialog al = builder.create();
            al.setCanceledOnTouchOutside(false);
            al.show();
        }

        // Shown for one device manufacturer below API 26 until OK stores protected=true. The
        // dialog cannot be cancelled, so only the button sets the flag.
        boolean protect = getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getBoolean("protected", false);
        if ("huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER) && !protect && Build.VERSION.SDK_INT<26) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext(), R.style.internet_dialog);
            builder.setTitle(R.string.huawei_headline)
                    .setMessage(R.string.huawei_text)
                    .setPositiveButton(R.string.ok_normal, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).edit().putBoolean("protected", true).apply();
                        }
                    });
            builder.setCancelable(false);
            android.app.AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        return mcontainer;
    }

    /**
     * True when getSystemProperty returns a non-empty first line. TextUtils.isEmpty treats the
     * null returned on an IOException, or when the command prints nothing, the same as an empty
     * string, so those cases give false.
     */
    public static boolean isMiUi() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    /**
     * Shows a MyBottomSheetFragment built from the message, a type code and an optional delay.
     * Call sites pass 0 with success messages, 1 with waiting or connecting messages and 2 with
     * failures. A negative delay, as reconnection passes with -1, leaves the delay key out of the
     * bundle entirely.
     */
    private void myBundle(String msg,int type,int delay) {
            bottomSheetDialogFragment = new MyBottomSheetFragment();
            Bundle bundle = new Bundle();
        bundle.putString("message", msg);
        bundle.putInt("type", type);
        if (delay>=0)
            bundle.putLong("delay", delay);
        bottomSheetDialogFragment.setArguments(bundle);
        bottomSheetDialogFragment.setCancelable(true);
        // Shown through the child fragment manager, so the sheet belongs to this fragment rather
        // than to the host activity's manager.
        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());

    }
    /**
     * Runs the getprop shell command for the given name and returns the first line of its output.
     * readLine gives null at end of stream. An IOException while starting the process or reading
     * returns null, and the finally block closes the reader a second time, which has no further
     * effect.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try
        {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        }
        catch (IOException ex)
        {
            return null;
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    public CardAdapter getmCardAdapter() {
        return mCardAdapter;
    }


    /**
     * Styles the chart and restarts its time base. Grid lines, axis lines, borders, legend,
     * description and right-axis labels are turned off, and the text colour is set for both the
     * axis labels and the no-data message. Nothing is done while graph is null, that is, before
     * card 5 has been bound.
     */
    private void initializeGraph(){
        if (graph != null){
            fixed_graph = false;
            graph.setDrawBorders(false);
            graph.setDrawMarkers(false);
            graph.getLegend().setEnabled(false);
            YAxis yAxis = graph.getAxisLeft();
            yAxis.setTextColor(Color.parseColor("#006064"));
            YAxis yAxis2= graph.getAxisRight();
            yAxis2.setDrawLabels(false);
            XAxis x = graph.getXAxis();
            // Taking a new base here means the first sample after each reset is plotted near x =
            // 0, and the formatter turns later offsets back into times from the same base.
            reference_time = Calendar.getInstance().getTimeInMillis();
            x.setValueFormatter(new MyXAxisValueFormatter(reference_time));
            yAxis.setDrawTopYLabelEntry(false);
            yAxis2.setDrawTopYLabelEntry(false);
            x.setTextColor(Color.parseColor("#006064"));
            x.setPosition(XAxis.XAxisPosition.BOTTOM);
            yAxis.setDrawGridLines(false);
            x.setDrawGridLines(false);
            yAxis2.setDrawGridLines(false);
            graph.setDrawBorders(false);
            yAxis.setDrawAxisLine(false);
            x.setDrawAxisLine(false);
            yAxis2.setDrawAxisLine(false);

            graph.getDescription().setEnabled(false);
            graph.setNoDataText(getString(R.string.no_available_data));
            graph.setNoDataTextTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
            graph.setNoDataTextColor(Color.parseColor("#006064"));
        }
    }

    /**
     * Appends one sample at x = milliseconds since reference_time and keeps a sliding window of at
     * most 20 points. With no LineData yet, it installs an empty one and calls itself once, so the
     * value is added through the normal branch. A missing data set, for example after the
     * IconSwitch removed set 0, is recreated with createSet.
     */
    private void addEntry(double value){
        if (graph != null ) {
            LineData data = graph.getData();
            if (data == null) {
                data = new LineData();
                data.setValueTextColor(Color.parseColor("#006064"));
                // add empty data
                graph.setData(data);
                addEntry(value);
            } else {
                ILineDataSet set = data.getDataSetByIndex(0);
                if (set == null) {
                    set = createSet();
                    data.addDataSet(set);
                }
                // The sample goes into data set index 0, the only set this chart uses, and then
                // both the data and the chart are told to recompute their bounds.
                data.addEntry(new Entry(Calendar.getInstance().getTimeInMillis() - reference_time, (float) value), 0);
                data.notifyDataChanged();
                graph.notifyDataSetChanged();
                // Trims from the oldest end: the entry with the smallest x is removed, and x grows
                // with time. For example, adding a 21st point gives a count of 21, which is above
                // 20, so the oldest point goes and 20 remain.
                if (data.getEntryCount()>20) {
                    data.removeEntry(data.getXMin(),0);
                    data.notifyDataChanged();
                    graph.notifyDataSetChanged();
                }
                graph.setVisibleXRangeMaximum(20);
                // The heart chart with BLEService.current_tear set uses fixed y-range arguments of
                // 1 and -1/1, because in that state it may be fed zeros from the no-heart path.
                // Every other case sizes the visible y range by the largest value in the data.
                // fitScreen then resets any zoom.
                if (current_graph==0){
                    if (!BLEService.current_tear) {
                        graph.setVisibleYRangeMaximum(data.getYMax(), YAxis.AxisDependency.LEFT);
                        graph.fitScreen();
                    }
                    else{
                        graph.invalidate();
                        graph.setVisibleYRangeMaximum(1, YAxis.AxisDependency.LEFT);
                        graph.setVisibleYRange(-1,1, YAxis.AxisDependency.LEFT);
                        graph.fitScreen();
                    }
                }
                else {
                    graph.setVisibleYRangeMaximum(data.getYMax(), YAxis.AxisDependency.LEFT);
                    graph.fitScreen();
                }
                graph.invalidate();
            }
        }
    }

    /**
     * Line style shared by both metrics: a smoothed bezier line of width 2.5 on the left axis,
     * without circles, value labels, fill or highlight lines. The label text is never drawn,
     * because initializeGraph disables the legend.
     */
    private LineDataSet createSet() {

        LineDataSet set = new LineDataSet(null, "Dynamic Data");
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(Color.parseColor("#006064"));
        set.setDrawCircles(false);
        set.setLineWidth(2.5f);
        set.setValueTextColor(Color.parseColor("#006064"));
        set.setDrawHighlightIndicators(false);
        set.setDrawFilled(false);
        set.setDrawValues(false);
        return set;
    }

    /**
     * clear() removes the LineData, so the next addEntry goes through its data == null branch and
     * builds new data, and the chart shows its no-data text until then.
     */
    private void destroyGraph(){
        if (this.graph!=null) {
            this.graph.clear();
            this.graph.notifyDataSetChanged();
            graph.invalidate();
        }
    }


    @Override
    public void onPause(){
        Log.e("lista", " DIMENSIONE IN PAUSE "+ mCardAdapter.views.size());
        BiometricsService.dashfrag=false;
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dashboard_receiver);}
        catch (Exception e){
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e("lista", " DIMENSIONE IN RESUME "+ mCardAdapter.views.size());
        BiometricsService.dashfrag = true;
        IntentFilter intentFilter = new IntentFilter();
        attachFilter(intentFilter);

        try {
            // Unregistering before registering keeps the receiver registered once, so a broadcast
            // is not delivered twice after repeated resumes.
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dashboard_receiver);}
            catch (Exception e){
            }

            LocalBroadcastManager.getInstance(getContext()).registerReceiver(dashboard_receiver, intentFilter);


            // Shows the battery-optimisation notice once for each time BLEService.powersaveactive
            // is raised; OK clears the flag.
            if (BLEService.powersaveactive) {
                AlertDialog.Builder builder5 = new AlertDialog.Builder(getContext(), R.style.internet_dialog);
                builder5.setCancelable(false);
                builder5.setTitle(getString(R.string.belrovan));
                builder5.setMessage(getString(R.string.opt_battery));
                builder5.setPositiveButton(getString(R.string.ok_txt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        BLEService.powersaveactive = false;
                    }
                });
                AlertDialog dialog = builder5.create();
                dialog.show();
            }


            // While a scan is running and the banner card is visible, the banner is withdrawn by
            // clearing available_upgrade and rebinding position 0.
            if (rv.findViewHolderForAdapterPosition(0)!=null && ScanService.mScanning && ((CardAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(0)).mView.getVisibility()==View.VISIBLE){
                available_upgrade = false;
                if (mCardAdapter.getViewAtPosition(0).mView.getVisibility()==View.VISIBLE)
                    rv.getAdapter().notifyItemChanged(0);
            }

            // Brings the start button in line with the current state. A scan in progress shows the
            // spinner with an empty label, a running session shows Stop in red, and otherwise the
            // button shows Start in green and the counter is reset to 00:00:00.
            if (rv.findViewHolderForAdapterPosition(1)!=null){
                Button button = (Button) ((CardAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(1)).mView.findViewById(R.id.activity_btn);
                ProgressBar progressBar = (ProgressBar) ((CardAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(1)).mView.findViewById(R.id.progress_start);
                if (ScanService.mScanning){
                    button.setText("");
                    progressBar.setVisibility(View.VISIBLE);
                }
                else{
                    if (LBServiceSendServer.isServiceRunning){
                        button.setText(getString(R.string.stop_txt));
                        button.setTextColor(Color.parseColor("#B71C1C"));
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    else{
                        if (!LBServiceSendServer.isServiceRunning){
                            button.setText(getString(R.string.start_txt));
                            button.setTextColor(Color.parseColor("#97CE8F"));
                            progressBar.setVisibility(View.INVISIBLE);
                            ((TextView)((CardAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(1)).mView.findViewById(R.id.counter)).setText("00:00:00");
                        }
                    }
                }
            }


            // Without a BLE service there are no readings, so the four biometric cells are reset
            // to a dash.
            if (rv.findViewHolderForAdapterPosition(2)!=null && !BLEService.isServiceRunning){
                setMyGrid();
            }

            // Without a BLE service the chart is cleared entirely. With one, only the values are
            // dropped, so the data set and its styling stay and new samples start an empty line.
            if (rv.findViewHolderForAdapterPosition(5)!=null){
                if (!BLEService.isServiceRunning)
                    destroyGraph();
                else{
                    if (graph !=null) {
                        if (graph.getData() != null) {
                            graph.getData().clearValues();
                        }
                        graph.invalidate();

                    }
                }
            }

            // The device is connected but no session is running, so the next step is offered. Any
            // stale chooser is closed first. If GPS is off, a sheet asks for it. Otherwise the
            // show_service preference decides: when it is false, a waiting sheet appears only
            // while no data has arrived or no serial is stored, and when it is true, the
            // activity-type chooser opens.
            if(BLEService.isServiceRunning && !LBServiceSendServer.isServiceRunning) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (HomeActivity.mBluetoothAdapter.isEnabled()) {

                        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                        boolean enabled = service
                                .isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (!enabled) {
                            try {
                                verifyBottonSheet();
                                myBundle(getString(R.string.gps_required), 2,4000);
                            }
                            catch (Exception e){
                            }

                        } else {
                            boolean show = getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getBoolean("show_service",true);
                       if (!show) {
                           if (!BLEService.isReceivingData || getContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL","").equals("")) {
                               try {
                                   verifyBottonSheet();
                                   myBundle(getString(R.string.waiting_for_data), 1,4000);
                               }
                               catch (Exception e){
                               }
                           }
                       }
                       else{
                           LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                                   (Context.LAYOUT_INFLATER_SERVICE);
                           View v = inflater.inflate(R.layout.choose_activity_type,null);
                           GridView grid = (GridView) v.findViewById(R.id.list_activities);
                           grid.setAdapter(mCardAdapter.new ActivityTypeAdapter(getContext()));
                           grid.setOnItemClickListener(getOnItemClickListener());
                           builder = new AlertDialog.Builder(getActivity(), R.style.internet_dialog);
                           builder.setCancelable(false);
                           builder.setView(v);
                           dialog = builder.create();
                           // Back inside the chooser is treated as a cancel. It dismisses the
                           // chooser, stops every service through stopMyServices, resets the
                           // counter after one second and rebuilds the empty chart. The listener
                           // returns true for every key, so no key event reaches the dialog's
                           // default handling.
                           dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                               @Override
                               public boolean onKey(DialogInterface arg0, int keyCode,
                                                    KeyEvent event) {
                                   if (keyCode == KeyEvent.KEYCODE_BACK) {
                                       arg0.dismiss();
                                       System.out.println("CALLING MANUAL CLOSING CONNECTION STOP SERVICE FROM DIALOG");
                                       stopMyServices();
                                       new Handler().postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               chronometer.setText("00:00:00");
                                           }
                                       }, 1000);
                                       destroyGraph();
                                       initializeGraph();
                                   }
                                   return true;
                               }
                           });


                           // A transparent window background leaves only the inflated chooser
                           // layout visible, without the dialog's own frame colour.
                           dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                               dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                   @Override
                                   public void onDismiss(DialogInterface dialogInterface) {
                                       dialogInterface.dismiss();
                                   }
                               });
                           }
                           try {
                               dialog.show();
                           } catch (Exception e) {

                           }
                       }
                       }

                }
            }

            // Returning to the dashboard cancels a pending reconnection countdown, so its failure
            // path (closing the connection and raising the not-found dialog) does not run.
            if (timer_reconnection!=null){
                timer_reconnection.cancel();
                timer_reconnection = null;
            }
            if (h!=null) {
                h=null;
            }

            try {
                verifyBottonSheet();
            }
            catch (Exception e){
            }

            super.onResume();
        }
        catch (MyException e){
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.e("lista", " DIMENSIONE IN DESTROY "+ mCardAdapter.views.size());
        BiometricsService.dashfrag=false;
        if (((HomeActivity) getActivity()).map!=null) {
            ((HomeActivity) getActivity()).map.clear();
            ((HomeActivity) getActivity()).map = null;
        }
    }

    /**
     * Lists the local broadcasts the dashboard listens for. Every path that registers
     * dashboard_receiver builds its filter through this method, so a new action must be added here
     * and also handled in onReceive.
     */
    private void attachFilter(IntentFilter intentFilter){
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_TIMER_EVENT");
        intentFilter.addAction("com.example.belrovan2.ACTION_SERVICE_STOPPED");
        intentFilter.addAction("com.belrovan.bluetoothleservice.ACTION_NO_HEART");
        intentFilter.addAction("com.example.belrovan2.ACTION_CHECK_VERSION");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_BIOM_READY");
    }

    /**
     * Reads the system battery saver state. Below API 21, where isPowerSaveMode is not available,
     * the result is false.
     */
    public boolean isPowersaveOn(){
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(powerManager.isPowerSaveMode()) {
                return true;
            }
            return false;
        }
        return false;

    }


    /**
     * Constructing this exception has side effects. It detaches the first fragment in the fragment
     * manager, adds a fresh DashBoardFragment in its container, commits, and calls onDestroy on the detached
     * one. Throwing it is how this class rebuilds the dashboard when a card holder is not
     * available yet.
     */
    public class MyException extends RuntimeException{
        /**
         * commit is asynchronous, so the replacement fragment is attached after the current
         * callback returns. The thrower is detached and its onDestroy is called directly, and the
         * caller is expected to catch the exception and stop touching card views.
         */
        public MyException(){
            Log.e("MIAEX", "SONO NELLA MIA ECCEZIONE");
            DashBoardFragment b = new DashBoardFragment();
            Fragment df = getFragmentManager().getFragments().get(0);
            FragmentTransaction fragmentTransaction2 = getFragmentManager().beginTransaction();
            fragmentTransaction2.detach(df);
            fragmentTransaction2.add(df.getId(), b);
            fragmentTransaction2.commit();
            df.onDestroy();
        }
    }


    /**
     * Starts a reconnection to the saved device. It shows a connecting sheet with no delay, starts
     * ScanService with BLEMODE 1, re-registers HomeActivity's GATT receiver, and arms a 15-second
     * countdown whose onFinish treats the attempt as failed. A connection broadcast arriving
     * earlier cancels the countdown in dashboard_receiver.
     */
    private void reconnection(){
        try {
            verifyBottonSheet();
            myBundle(getString(R.string.connecting_associated), 1,-1);


        }
        catch (Exception e){
        }
        Intent intent = new Intent(getContext(), ScanService.class);
        intent.putExtra("BLEMODE", 1);
        // From API 26, a service started while the app may be in the background has to go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().startForegroundService(intent);

        } else {
            Log.i("INFO ", " STARTING SCAN RECONNECTION");
            getActivity().startService(intent);
        }

        // The GATT receiver is unregistered before it is registered again, so repeated
        // reconnection calls leave it registered once with the six listed actions.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(((HomeActivity)getActivity()).mGattUpdateReceiver);}
        catch (Exception e){
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_CHARACTERISTIC_READ");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(((HomeActivity)getActivity()).mGattUpdateReceiver, intentFilter);
        if (timer_reconnection!=null){
            timer_reconnection = null;
        }
        // Ticks every 1000 ms until 15000 ms have passed. onTick does nothing, so only the finish
        // matters.
        timer_reconnection = new CountDownTimer(15000,1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                Log.i("INFO ", " CALLING MANUAL CLOSING CONNECTION TIMER RECONNECTION OF 15 SECONDS");
                HomeActivity.closeBLEConnection(true);


                try {
                    verifyBottonSheet();
                    myBundle(getString(R.string.failed_connecting_associated), 2,2000);

                }
                catch (Exception e){
                }

                if (h!=null){
                    h = null;
                }
                h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable fires two seconds later, by which time the fragment may be
                        // hidden or detached and getContext could return null. In that case the
                        // dialog is not built.
                        if (!isVisible() || ! isAdded())
                            return ;
                        getContext().stopService(new Intent(getContext(), BLEService.class));
                        getContext().stopService(new Intent(getContext(), BiometricsService.class));
                        AlertDialog.Builder  builder = new AlertDialog.Builder (getContext(), R.style.StackedAlertDialogStyle);
                        builder.setCancelable(true);
                        builder.setTitle(getString(R.string.belrovan));
                        builder.setMessage(getString(R.string.alert_not_found));
                        // Retry starts another reconnection and re-registers dashboard_receiver
                        // when Bluetooth is on. Otherwise it asks the user to enable Bluetooth
                        // with request code 101, which onActivityResult handles.
                        builder.setPositiveButton(getString(R.string.retry_txt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (HomeActivity.mBluetoothAdapter!=null && HomeActivity.mBluetoothAdapter.isEnabled()) {
                                    reconnection();
                                    IntentFilter intentFilter = new IntentFilter();
                                    attachFilter(intentFilter);
                                    try {
                                        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dashboard_receiver);}
                                    catch (Exception e){
                                    }

                                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(dashboard_receiver, intentFilter);
                                }
                                else{
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBtIntent, 101);
                                }
                            }
                        });
                        // Sends the user to BLEAssociationActivity with skip=1 and start_perc=true
                        // and finishes the host, or asks for Bluetooth first when the adapter is
                        // off.
                        builder.setNegativeButton(getString(R.string.scan_device_txt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                    if (HomeActivity.mBluetoothAdapter!=null && HomeActivity.mBluetoothAdapter.isEnabled()) {

                                            Intent intent = new Intent(getContext(), BLEAssociationActivity.class);
                                            intent.putExtra("skip", 1);
                                        intent.putExtra("start_perc",true);
                                            startActivity(intent);
                                            getActivity().finish();

                                    }
                                    else{
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, 101);
                                    }

                            }

                        });

                        // Cancel only restores the start button to its idle look: Start label,
                        // spinner hidden.
                        builder.setNeutralButton(getString(R.string.cancel_txt), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Button b = (Button) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.activity_btn);
                                b.setText(getString(R.string.start_txt));
                                ((ProgressBar) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.progress_start)).setVisibility(View.INVISIBLE);
                                dialog.dismiss();
                            }

                        });
                        // The dialog is raised only if BLEService still reports no device
                        // connected after the two-second wait. It cannot be cancelled, so one of
                        // the three buttons must be chosen.
                        if (!BLEService.mDevConnected) {
                            builder.setCancelable(false);
                            not_found_dial = builder.create();
                            try {
                                not_found_dial.show();
                            }
                            catch (Exception e){
                            }
                            try {
                                // Turning the button panel vertical stacks the three buttons. The
                                // panel is reached as the positive button's parent, and any
                                // failure there is ignored.
                                LinearLayout buttonPanel = (LinearLayout) not_found_dial.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
                                buttonPanel.setOrientation(LinearLayout.VERTICAL);
                            }
                            catch (Exception e){
                            }
                        }

                    }

                }, 2000);

                Log.i("INFO ", " STOPPING SCAN 1");
                    // The countdown can finish after the fragment has been detached, when
                    // getContext returns null, so the scan service is stopped only when a context
                    // is still available.
                    if (getContext()!=null) {
                        getContext().stopService(new Intent(getContext(), ScanService.class));
                    }


                try {
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(((HomeActivity) getActivity()).mGattUpdateReceiver);}
                catch (Exception e){
                }
            }
        }.start();

    }

    /**
     * Walks the view tree depth-first and clears the background of every SurfaceView it finds,
     * leaving other leaf views untouched.
     */
    private void setMapTransparent(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (resultCode != Activity.RESULT_CANCELED) {
                if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("device_ID","").equals("")) {
                    if (HomeActivity.mBluetoothAdapter!=null && HomeActivity.mBluetoothAdapter.isEnabled()) {
                        Intent intent = new Intent(getContext(), BLEAssociationActivity.class);
                        intent.putExtra("skip", 1);
                        startActivity(intent);
                        getActivity().finish();
                        // The host is finishing, so the sheet reference is dropped instead of
                        // being dismissed.
                        bottomSheetDialogFragment = null;
                    }
                    else{
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 101);
                    }
                }
                else if (HomeActivity.mBluetoothAdapter!=null && HomeActivity.mBluetoothAdapter.isEnabled()) {
                    Log.i("INFO ", " ScanService mScanning " + ScanService.mScanning);
                    if (!ScanService.mScanning) {
                        Log.i("INFO ", " START SCAN RECONNECTION 1");
                        reconnection();
                        IntentFilter intentFilter = new IntentFilter();
                        attachFilter(intentFilter);
                        try {
                            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dashboard_receiver);
                        }
                        catch (Exception e){
                        }
                        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dashboard_receiver, intentFilter);
                    }
                }
                else{
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 101);
                }
            }
            else{
                try {
                    verifyBottonSheet();
                    myBundle(getString(R.string.turn_ble_on), 2,2000);
                }
                catch (Exception e){
                }
            }
        }
    }

    /**
     * Dispatches dashboard broadcasts by action. Each branch reaches card widgets through
     * getViewAtPosition, so the whole body sits inside a catch for MyException, and a missing card
     * ends that broadcast's handling without an update.
     */
    public BroadcastReceiver dashboard_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            try {
            // Device connected. It closes the not-found dialog, then sets the start button from
            // LBServiceSendServer.isServiceRunning. With no session it checks Bluetooth and GPS
            // and either starts automatically or opens the chooser. Afterwards it hides the
            // spinner, cancels the reconnection countdown and dismisses the current sheet.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)){
                final Button connection_btn = (Button) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.activity_btn);
                ProgressBar progressBar = (ProgressBar) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.progress_start);


                if (not_found_dial != null) {
                    if (not_found_dial.isShowing()) {
                        not_found_dial.dismiss();
                    }
                }

            if(!LBServiceSendServer.isServiceRunning){
                if (connection_btn!=null){
                    connection_btn.setText(getString(R.string.start_txt));
                    connection_btn.setTextColor(Color.parseColor("#97CE8F"));
                }
                if (HomeActivity.mBluetoothAdapter.isEnabled()) {
                    LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                    boolean enabled = service
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!enabled) {
                        try {
                            verifyBottonSheet();
                            myBundle(getString(R.string.gps_required), 2,4000);
                        }
                        catch (Exception e){
                        }

                    } else {
                        boolean show = getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getBoolean("show_service",true);
                // With show_service false there is no chooser. After 3000 ms the start request is
                // posted automatically, but only if data is arriving and a serial is stored;
                // otherwise every service is stopped and the UI reset. The delayed runnable
                // returns early when the fragment is no longer added.
                if (!show) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (!isAdded())
                                return;
                            Button connection_btn = (Button) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.activity_btn);

                            if (BLEService.isReceivingData && !getContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL","").equals("")) {

                                    if (connection_btn != null) {
                                        connection_btn.setEnabled(false);
                                        connection_btn.setText("");
                                    }
                                    ProgressBar pb = ((ProgressBar) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.progress_start));
                                    pb.setVisibility(View.VISIBLE);

                                    // Posts the stored serial through HTTPPoster.startPerc off the
                                    // main thread. onPostExecute runs on the main thread and
                                    // re-enables the button and hides the spinner before it looks
                                    // at the result.
                                    new AsyncTask<String, String, SimpleResponse>() {
                                        @Override
                                        protected SimpleResponse doInBackground(final String... params) {

                                            return HTTPPoster.startPerc(DashBoardFragment.this.getContext(),params[0]);
                                        }
                                        @Override
                                        protected void onPostExecute(SimpleResponse result) {

                                            Button b = ((Button) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.activity_btn));
                                            b.setEnabled(true);

                                            ((ProgressBar) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.progress_start)).setVisibility(View.INVISIBLE);
                                            String service = getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","");

                                            // This path branches on the numeric error value. A
                                            // value of 7 shows the account-expired sheet, 0 means
                                            // the session started, 1 sends the user to
                                            // MainActivity after closing any open connection, and
                                            // any other value shows the generic start error.
                                            int value = result.getError().getValue();
                                            if (value != 7) {
                                                switch (value){
                                                    case 0: {
                                                        try {
                                                            verifyBottonSheet();

                                                        // The message appends the localised name for
                                                        // standard, indoor or outdoor to the started prefix.
                                                        // Any other stored service_type adds nothing after
                                                        // the prefix.
                                                        String msg ="";
                                                            if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("standard")) {
                                                                msg = getString(R.string.standard_txt);
                                                            }
                                                            else if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("indoor")){
                                                                msg = getString(R.string.indoor_txt);
                                                            }
                                                            else if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("outdoor")){
                                                                msg = getString(R.string.outdoor_txt);
                                                            }
                                                            msg = getString(R.string.activity_started_in)+msg;

                                                            myBundle(msg, 0,4000);

                                                        }
                                                        catch (Exception e){
                                                        }

                                                        // Fetches two integers after the start and stores
                                                        // ret_val[0] as whitezone and ret_val[1] as redzone.
                                                        // The array from getWhiteRedZones must hold at least
                                                        // two elements.
                                                        new AsyncTask<Void, Void, Integer[]>() {
                                                            @Override
                                                            protected Integer[] doInBackground(final Void... params) {
                                                                return HTTPPoster.getWhiteRedZones(DashBoardFragment.this.getContext());
                                                            }

                                                            @Override
                                                            protected void onPostExecute(Integer... ret_val) {
                                                                getActivity().getApplicationContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).edit().putInt("whitezone", ret_val[0]).apply();
                                                                getActivity().getApplicationContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).edit().putInt("redzone", ret_val[1]).apply();
                                                            }
                                                        }.execute();


                                                        // Marks the session as started and launches the GPS
                                                        // and sending services with the intents built in
                                                        // onCreateView.
                                                        BiometricsService.dashfrag = true;
                                                        flagStart = true;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            getActivity().startForegroundService(GPSserviceIntent);
                                                            getActivity().startForegroundService(LBserviceSendIntent);


                                                        } else {
                                                            getActivity().startService(GPSserviceIntent);
                                                            getActivity().startService(LBserviceSendIntent);
                                                        }


                                                        // Icon by service_type: standard and indoor have
                                                        // their own icons, and any other value, outdoor
                                                        // included, gets the bike icon.
                                                        ImageView icon = ((ImageView) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.ic_activity));
                                                        if (service.equals("standard")) {
                                                            icon.setImageResource(R.drawable.standard_ic);
                                                        } else if (service.equals("indoor")) {
                                                            icon.setImageResource(R.drawable.ic_indoor);
                                                        } else {
                                                            icon.setImageResource(R.drawable.ic_directions_bike_white_48dp);
                                                        }


                                                        // Fades in the activity icon and then the loading
                                                        // indicator, 1500 ms each, before the button
                                                        // switches to a red Stop.
                                                        final AnimatorSet anim = doAnimation(0f, 1f, icon);
                                                        anim.start();
                                                        b.setText(getString(R.string.stop_txt));
                                                        b.setTextColor(Color.parseColor("#B71C1C"));
                                                        // Cancels and clears HomeActivity.checkStartedPerc
                                                        // when it is set, now that the session has started.
                                                        if (((HomeActivity) getActivity()).checkStartedPerc!=null){
                                                            ((HomeActivity) getActivity()).checkStartedPerc.cancel();
                                                            ((HomeActivity) getActivity()).checkStartedPerc=null;
                                                        }
                                                // The connectivity receiver is unregistered before
                                                // it is registered again, so it is registered once
                                                // with the host activity after each start.
                                                try {
                                                getActivity().unregisterReceiver(((HomeActivity) getActivity()).conn_receiver);
                                                }
                                                catch (Exception e){
                                                }
                                                IntentFilter intentFilter1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                                                getActivity().registerReceiver(((HomeActivity) getActivity()).conn_receiver, intentFilter1);
                                                // On API 23 and above, if the app is still subject
                                                // to battery optimisation, a cancelable dialog
                                                // offers the system settings screen for it. Any
                                                // Throwable here is logged and does not stop the
                                                // start.
                                                try {
                                                    PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        if (!powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
                                                            AlertDialog.Builder builder5 = new AlertDialog.Builder(getContext(), R.style.internet_dialog);
                                                            builder5.setCancelable(true);
                                                            builder5.setTitle(getString(R.string.belrovan));
                                                            builder5.setMessage(getString(R.string.opt_battery));
                                                            builder5.setPositiveButton(getString(R.string.app_settings), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    Intent intent = new Intent();
                                                                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                                                    startActivity(intent);
                                                                }
                                                            });
                                                            builder5.setNegativeButton(getString(R.string.cancel_txt), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                            AlertDialog dialog5 = builder5.create();
                                                            dialog5.show();
                                                        }
                                                    }
                                                }
                                                catch (Throwable t){
                                                   Log.w("err",t);
                                                }
                                                        break;
                                                    }
                                                    case 1: {
                                                        b.setText(getString(R.string.start_txt));
                                                        if (BLEService.mDevConnected) {
                                                            HomeActivity.closeBLEConnection(true);
                                                        }
                                                        Intent intent = new Intent(getContext(), MainActivity.class);
                                                        getActivity().startActivity(intent);
                                                        getActivity().finish();
                                                        break;
                                                    }
                                                    default:
                                                        b.setText(getString(R.string.start_txt));
                                                        try {
                                                            verifyBottonSheet();
                                                            myBundle(getString(R.string.error_start_activity), 2,4000);

                                                        }
                                                        catch (Exception e){
                                                        }
                                                }
                                            }
                                            else {
                                                b.setText(getString(R.string.start_txt));
                                                try {
                                                    verifyBottonSheet();
                                                    myBundle(getString(R.string.account_expired), 2,3000);
                                                }
                                                catch (Exception e){
                                                }
                                            }
                                        }
                                    }.execute(getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL",""));

                            }
                            else{
                                // No data or no serial after the three-second wait counts as a
                                // failed connection: a failure sheet, a full stop of every
                                // service, a counter reset one second later and an empty chart.
                                try {
                                    verifyBottonSheet();
                                    myBundle(getString(R.string.failed_connecting_associated), 2,4000);
                                }
                                catch (Exception e){
                                }

                                        stopMyServices();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        chronometer.setText("00:00:00");
                                    }
                                }, 1000);
                                        destroyGraph();
                                        initializeGraph();

                            }


                        }
                    }, 3000);

                }
                else{
                    // With show_service true, the user picks the activity type. Any chooser
                    // already open is dismissed before a new one is built from the receiver's
                    // context.
                    if (dialog!=null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService
                                        (Context.LAYOUT_INFLATER_SERVICE);
                                View v = inflater.inflate(R.layout.choose_activity_type,null);
                                GridView grid = (GridView) v.findViewById(R.id.list_activities);
                                grid.setAdapter(mCardAdapter.new ActivityTypeAdapter(getContext()));
                                grid.setOnItemClickListener(getOnItemClickListener());
                                builder = new AlertDialog.Builder(getActivity(), R.style.internet_dialog);
                                builder.setCancelable(false);
                                builder.setView(v);
                                dialog = builder.create();
                                // Same back-key handling as the chooser built in onResume:
                                // dismiss, stop every service, reset the counter after one second
                                // and rebuild the chart.
                                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                    @Override
                                    public boolean onKey(DialogInterface arg0, int keyCode,
                                                         KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                                            arg0.dismiss();
                                            System.out.println("CALLING MANUAL CLOSING CONNECTION STOP SERVICE FROM DIALOG");
                                            stopMyServices();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    chronometer.setText("00:00:00");
                                                }
                                            }, 1000);


                                            destroyGraph();
                                            initializeGraph();

                                        }
                                        return true;
                                    }
                                });


                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                }
                                try {
                                    dialog.show();
                                }
                                catch (Exception e){

                                }
                            }
                    }
                }
            }
            else {
                // A session is already running, so the reconnect only restores the red Stop label
                // and hides the spinner.
                connection_btn.setText(getString(R.string.stop_txt));
                connection_btn.setTextColor(Color.parseColor("#B71C1C"));
                progressBar.setVisibility(View.INVISIBLE);
            }
                if (progressBar!=null){
                    progressBar.setVisibility(View.INVISIBLE);
                }

                if (timer_reconnection!=null) {
                    timer_reconnection.cancel();
                    timer_reconnection = null;
                }
                if (h!=null){
                    h = null;
                }

                try {
                    verifyBottonSheet();
                }
                catch (Exception e){
                }
            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {


                // A new sensor sample. Cells of the biometric grid are addressed by child index: 0
                // heart, 1 calories, 2 temperature, 3 steps. The units preference decides whether
                // temperature is shown in Celsius or converted to Fahrenheit.
                GridView grid = (GridView) mCardAdapter.getViewAtPosition(2).mView.findViewById(R.id.biom_container);
                final String units = getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("units", "international");
                // While BLEService.current_tear and noHeart are both set, heart and temperature
                // show a dash, and with a connected device on the heart chart a zero is plotted.
                if (BLEService.current_tear && noHeart) {
                    ((TextView) grid.getChildAt(0).findViewById(R.id.value)).setText("-");
                    ((TextView) grid.getChildAt(2).findViewById(R.id.value)).setText("-");
                }


                if (BLEService.current_tear && noHeart && BLEService.mDevConnected && current_graph ==0 )
                    addEntry(0);

                // Only intents carrying a heart value feed the chart and the text cells. Receiving
                // one clears noHeart, so values show again after a no-heart period.
                if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_HEART")) {


                        noHeart = false;


                    if (graph !=null){
                        if (current_graph == 0){
                            if (!BLEService.current_tear || noHeart == false ) {
                                addEntry(intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 0));
                            }
                        }
                        else{
                            // Fahrenheit is C × 1.8 + 32, rounded to one decimal through a
                            // US-locale string so parseDouble always sees a dot. For example, 36.6
                            // gives 97.88, which is formatted as 97.9 and plotted as 97.9.
                            if (units.equals("international")) {
                                addEntry(intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP", 0));
                            }
                            else {
                                double temperature = intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP", 0);
                                temperature = temperature*1.8 + 32;
                                addEntry(Double.parseDouble(String.format(Locale.US ,"%.1f", temperature)));
                            }
                        }


                        // When the extras' key set differs from the stored one, every key except
                        // battery is appended to list_features and currentFeature becomes its
                        // first element. An unchanged key set skips this work.
                        if (set==null ||!set.equals(intent.getExtras().keySet())) {
                            set = intent.getExtras().keySet();
                            for (String key : set) {
                                if (!key.equals("com.example.bluetooth.le.EXTRA_DATA_BATTERY")) {
                                    list_features.addLast(key);
                                }
                            }
                            currentFeature = list_features.getFirst();
                        }
                    }

                        // Text cells are written only while BLEService reports a connected device.
                        // The Fahrenheit cell casts the product to float before formatting; 37.0
                        // displays as 98.6.
                        if (BLEService.mDevConnected) {
                            if (!BLEService.current_tear || noHeart == false ) {
                                ((TextView) grid.getChildAt(0).findViewById(R.id.value)).setText("" + intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_HEART", 0));
                            }
                            if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("units", "international").equals("international")) {
                                ((TextView) grid.getChildAt(2).findViewById(R.id.value)).setText("" + intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP", 0));
                            }
                            else {
                                ((TextView) grid.getChildAt(2).findViewById(R.id.value)).setText("" + String.format(Locale.US, "%.1f", (float) (intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_TEMP", 0) * 1.8 + 32)));
                            }
                            // Without a session, steps are the raw count minus
                            // BLEService.reference_steps, floored at 0: 1200 raw with a reference
                            // of 1150 shows "50 ". During a session,
                            // LBServiceSendServer.service_steps is shown instead, also floored at
                            // 0.
                            if (!LBServiceSendServer.isServiceRunning) {

                                if (intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS", 0) - BLEService.reference_steps >= 0) {
                                    ((TextView) grid.getChildAt(3).findViewById(R.id.value)).setText("" + (intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_STEPS", 0) - BLEService.reference_steps) + " ");
                                } else {
                                    ((TextView) grid.getChildAt(3).findViewById(R.id.value)).setText("0");
                                }

                            }
                            else {
                                if (LBServiceSendServer.service_steps < 0){
                                    ((TextView) grid.getChildAt(3).findViewById(R.id.value)).setText("0");
                                }else
                                    ((TextView) grid.getChildAt(3).findViewById(R.id.value)).setText("" + LBServiceSendServer.service_steps+ " ");
                            }

                        }

                }


                // Sleep hours as a decimal. The donut's maximum is 8 from bind time; a value below
                // it becomes the progress, and one at or above it takes the other branch, leaving
                // the progress unchanged. The label is HH:MM with the minutes truncated: 7.5 shows
                // 07:30 and 7.99 shows 07:59.
                if (intent.hasExtra("com.example.belrovan2.EXTRA_DATA_SLEEP_HOURS")){
                    double sleep = intent.getDoubleExtra("com.example.belrovan2.EXTRA_DATA_SLEEP_HOURS", 0);
                    if (sleep_graph!=null){
                        int max = sleep_graph.getMax();
                        if (sleep >= max){
                            sleep_graph.setMax(max);
                        }
                        else {
                            sleep_graph.setProgress((float) sleep);
                        }
                    }

                    if (sleep_text!=null){
                        sleep_text.setText(""+String.format("%02d", (int) sleep)+":"+String.format("%02d", ((int) (((sleep - ((int) sleep))) * 60))));
                    }
                }

                // An intent carrying a panic value does not update the accelerometer ring, even if
                // it also carries an acceleration value.
                if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_PANIC")){
                    if (BLEService.current_tear && noHeart) {
                        ((TextView) grid.getChildAt(0).findViewById(R.id.value)).setText("-");
                        ((TextView) grid.getChildAt(2).findViewById(R.id.value)).setText("-");
                    }
                }
                else if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_ACC")){
                        if (accProgress!=null) {
                            // The raw value is scaled to a percentage of 16, then banded: below 40
                            // is safe (green), below 60 is risk (amber), anything else is danger
                            // (red). For example, 8 gives 50, which falls in the risk band, and 12
                            // gives 75, which is danger.
                            float temp = (float) intent.getDoubleExtra("com.example.bluetooth.le.EXTRA_DATA_ACC", 0);
                            temp = temp / (float) 16 * 100;
                            accProgress.setPercent(temp);
                            if (temp < 40) {
                                accText.setText(getString(R.string.safe));
                                accText.setTextColor(Color.parseColor("#2E7D32"));
                            } else if (temp < 60) {
                                accText.setText(getString(R.string.risk));
                                accText.setTextColor(Color.parseColor("#FFB300"));
                            } else {
                                accText.setText(getString(R.string.danger));
                                accText.setTextColor(Color.parseColor("#B71C1C"));
                            }
                        }
                }

                }

                else if ("com.example.bluetooth.le.ACTION_BIOM_READY".equals(action)){
                    // Writes calories into cell 1 with one decimal, using a US locale so the
                    // separator is a dot.
                    if (intent.hasExtra("calories")){
                        GridView grid = (GridView) mCardAdapter.getViewAtPosition(2).mView.findViewById(R.id.biom_container);
                        ((TextView) grid.getChildAt(1).findViewById(R.id.value)).setText("" + String.format(Locale.US, "%.1f", intent.getDoubleExtra("calories", 0)));
                    }

                }
                else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

                    ((HomeActivity) getActivity()).association_result = 0;

                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    setMyGrid();

                    if (!LBServiceSendServer.isServiceRunning &&  HomeActivity.mBluetoothAdapter.isEnabled())
                    {
                        // After a user-requested disconnect with no session running and Bluetooth
                        // on, the receiver unregisters itself. Later broadcasts are missed until
                        // onResume or a reconnection registers it again.
                        if (BLEService.disconnect_pushed) {
                            try {
                                LocalBroadcastManager.getInstance(context).unregisterReceiver(dashboard_receiver);}
                            catch (Exception e){
                            }
                        }
                    }
                    if (BLEService.disconnect_pushed) {
                        try {
                            getActivity().unregisterReceiver(((HomeActivity) getActivity()).conn_receiver);
                        } catch (Exception e) {
                        }
                    }
                    destroyGraph();
                    initializeGraph();

                    // A running session hides the upgrade banner and rebinds card 0 when that card
                    // is visible.
                    if (LBServiceSendServer.isServiceRunning){
                        available_upgrade = false;
                        if (mCardAdapter.getViewAtPosition(0).mView.getVisibility()==View.VISIBLE)
                            rv.getAdapter().notifyItemChanged(0);
                    }

                    if (rv.findViewHolderForAdapterPosition(1)!=null && !BLEService.disconnect_pushed) {
                        ((Button) ((CardAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(1)).mView.findViewById(R.id.activity_btn)).setText("");
                        ((ProgressBar) ((CardAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(1)).mView.findViewById(R.id.progress_start)).setVisibility(View.VISIBLE);
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (sleep_text!=null){
                        sleep_text.setText(getString(R.string.no_sleep));
                    }

                    if (sleep_graph!=null){
                        sleep_graph.setProgress(0);
                    }
                    if (BLEService.disconnect_pushed)
                    chronometer.setText("00:00:00");
                    if (accText!=null)
                        accText.setText("");
                    if (accProgress!=null)
                        accProgress.setPercent(0);
                } else if ("com.example.bluetooth.le.ACTION_TIMER_EVENT".equals(action)) {
                    // timer_value is elapsed seconds, split into hours, minutes and seconds: 3725
                    // becomes 01:02:05.
                    if (intent.hasExtra("timer_value")) {
                        int extra_time = intent.getIntExtra("timer_value", 0);
                        if (chronometer != null) {
                            chronometer.setText(String.format("%02d:%02d:%02d", extra_time / 3600, (extra_time % 3600) / 60, extra_time % 60));

                        }
                    }
                }

                else if ("com.example.belrovan2.ACTION_SERVICE_STOPPED".equals(action)) {

                    // Session stopped. It unregisters receivers, shows the stopped sheet and fades
                    // the activity icon and indicator out. The listener on that fade sets the
                    // not-started text. Afterwards it resets the button, grid, sleep and
                    // accelerometer cards, cancels notification id 17, hides the upgrade banner
                    // and switches the host's GPS icon to no_gps.
                    BiometricsService.dashfrag=false;
                    if (LBServiceSendServer.isServiceRunning &&  HomeActivity.mBluetoothAdapter.isEnabled())
                    {
                        if (BLEService.disconnect_pushed) {
                            try {
                                LocalBroadcastManager.getInstance(context).unregisterReceiver(dashboard_receiver);}
                            catch (Exception e){
                            }
                        }
                    }
                     try {
                         getActivity().unregisterReceiver(((HomeActivity) getActivity()).mBluetoothStatusAdapter);
                     } catch (Exception e) {
                     }
                    try {
                        verifyBottonSheet();
                        myBundle(getString(R.string.service_stopped_ok),0, 4000);
                     } catch (Exception e) {
                    }

                    ImageView icon = ((ImageView) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.ic_activity));
                    Animator anim = doAnimation(1f, 0f, icon);
                    // The "oth" variant makes myListenerSet write the not-started text when the
                    // fade begins.
                    myListenerSet((AnimatorSet) anim, "oth");
                    anim.start();

                    Button b = ((Button) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.activity_btn));
                    ProgressBar progressBar1 = (ProgressBar) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.progress_start);
                        b.setEnabled(true);
                        progressBar1.setVisibility(View.INVISIBLE);
                        b.setText(getString(R.string.start_txt));
                        b.setTextColor(Color.parseColor("#97CE8F"));

                    setMyGrid();

                    if (sleep_text!=null){
                        sleep_text.setText(getString(R.string.no_sleep));
                    }
                    if (accText!=null)
                        accText.setText("");
                    if (accProgress!=null)
                        accProgress.setPercent(0);
                    (((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE))).cancel(17);

                    available_upgrade = false;
                    if (mCardAdapter.getViewAtPosition(0).mView.getVisibility()==View.VISIBLE)
                    rv.getAdapter().notifyItemChanged(0);
                    ((ImageView) ((HomeActivity) getActivity()).findViewById(R.id.gps_icon)).setImageResource(R.drawable.no_gps);

                }
                else if ("com.belrovan.bluetoothleservice.ACTION_NO_HEART".equals(action)) {
                    // The sensor reports no heart reading. The flag is kept so the data handler
                    // keeps showing dashes, and the heart and temperature cells are blanked
                    // immediately.
                    noHeart = true;

                    final GridView grid2 = (GridView) mCardAdapter.getViewAtPosition(2).mView.findViewById(R.id.biom_container);
                    ((TextView) grid2.getChildAt(0).findViewById(R.id.value)).setText("-");
                    ((TextView) grid2.getChildAt(2).findViewById(R.id.value)).setText("-");
                }
                else if ("com.example.belrovan2.ACTION_CHECK_VERSION".equals(action)){
                        // Checked only while a device is connected. An empty serial, or one whose
                        // first four characters parse to at most 1706, never shows the banner.
                        // Otherwise the banner appears when the stored firmware version is
                        // positive and below max_version, for example 1.2 against 1.4. The serial
                        // must start with four digits and max_version must parse as a float, or
                        // parsing throws.
                        if (BLEService.mDevConnected) {
                            float version = context.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getFloat("com.belrovan.bluetoothleservice.EXTRA_DATA_VERSION", 0);
                            float max_version = Float.parseFloat(context.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("max_version", "0"));


                            String serial = context.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL", "");
                            if (serial.equals("") || Integer.parseInt(serial.substring(0, 4)) <= 1706) {
                                available_upgrade = false;
                                if (mCardAdapter.getViewAtPosition(0).mView.getVisibility()==View.VISIBLE)
                                    rv.getAdapter().notifyItemChanged(0);
                            } else {
                                if (version > 0) {
                                    if (version < max_version) {
                                        // The banner is turned on once; later checks that still
                                        // find an older version do not rebind card 0 again.
                                        if (!available_upgrade) {
                                            if (BLEService.mDevConnected) {
                                                available_upgrade = true;
                                                rv.getAdapter().notifyItemChanged(0);
                                            }
                                        }
                                    } else {
                                        available_upgrade = false;
                                        if (mCardAdapter.getViewAtPosition(0).mView.getVisibility()==View.VISIBLE)
                                            rv.getAdapter().notifyItemChanged(0);
                                    }
                                } else {
                                    available_upgrade = false;
                                    if (mCardAdapter.getViewAtPosition(0).mView.getVisibility()==View.VISIBLE)
                                        rv.getAdapter().notifyItemChanged(0);
                                }
                            }
                        }

                }
            }
            catch (MyException e){

            }
        }

    };


    /**
     * Builds the click handler for the activity-type chooser. Positions follow
     * ActivityTypeAdapter: 0 standard, 1 outdoor, 2 indoor. Each position needs a stored serial.
     * If one is stored, the handler posts startPerc, closes the chooser and handles the answer by
     * enum value; if not, it shows a waiting sheet and leaves the chooser open.
     */
    private AdapterView.OnItemClickListener getOnItemClickListener(){
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    final Button connection_btn = (Button) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.activity_btn);
                    ProgressBar progressBar = (ProgressBar) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.progress_start);
                    switch (position) {
                        case 0:
                            if (!getContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL","").equals("")) {
                                    connection_btn.setEnabled(false);
                                    connection_btn.setText("");
                                    progressBar.setVisibility(View.VISIBLE);
                                    new AsyncTask<String, String, SimpleResponse>() {
                                        @Override
                                        protected SimpleResponse doInBackground(final String... params) {

                                            return HTTPPoster.startPerc(DashBoardFragment.this.getContext(),params[0]);
                                        }
                                        @Override
                                        protected void onPostExecute(SimpleResponse result) {

                                            Button b = (Button) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.activity_btn);
                                            b.setEnabled(true);

                                            ((ProgressBar) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.progress_start)).setVisibility(View.INVISIBLE);

                                            // This path switches on the error enum. NO_ERROR
                                            // starts the session, LOGIN_REQUIRED stops everything
                                            // and returns to MainActivity, and the remaining named
                                            // errors and the default go through myCase, which
                                            // resets the button, stops services and shows the
                                            // matching sheet.
                                            switch (result.getError()){
                                                case NO_ERROR: {
                                                    // service is read before service_type is overwritten
                                                    // with standard, so it holds the previous type.
                                                    // myTask picks the icon from the preference, which
                                                    // by then reads standard.
                                                    String service = getContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type", "");
                                                    if (getContext() != null) {
                                                        getContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).edit().putString("service_type","standard").apply();
                                                        ((HomeActivity)getActivity()).activity_type = "standard";
                                                    }
                                                    try {
                                                        verifyBottonSheet();
                                                        String msg = "";
                                                        if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("standard")) {
                                                            msg = getString(R.string.standard_txt);
                                                        }
                                                        else if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("indoor")){
                                                            msg = getString(R.string.indoor_txt);
                                                        }
                                                        else if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("outdoor")){
                                                            msg = getString(R.string.outdoor_txt);
                                                        }
                                                        msg = getString(R.string.activity_started_in)+msg;
                                                        myBundle(msg, 0,4000);

                                                    } catch (Exception e) {
                                                    }
                                                    BiometricsService.dashfrag = true;
                                                    flagStart = true;
                                                    myTask(b, service);
                                                    break;
                                                }
                                                case LOGIN_REQUIRED: {
                                                    b.setText(getString(R.string.start_txt));
                                                    try {
                                                        switchOptimize(getString(R.string.login_required), 2,3000);
                                                    } catch (Exception e) {
                                                        Log.w("warning",e);
                                                    }
                                                    Intent intent = new Intent(getContext(),MainActivity.class);
                                                    getActivity().startActivity(intent);
                                                    getActivity().finish();
                                                    break;
                                                }
                                                case ACCOUNT_EXPIRED:
                                                    myCase(b, getString(R.string.account_expired), 2,3000);
                                                    break;
                                                case INVALID_CODE:
                                                    myCase(b, getString(R.string.inv_acc), 2,3000);
                                                    break;
                                                case WAITING_MINOR_CHECK:
                                                    myCase(b, getString(R.string.mino_wait), 2,3000);
                                                    break;
                                                default:
                                                    myCase(b, getString(R.string.error_start_activity), 2,4000);
                                            }
                                        }
                                    }.execute(getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL",""));

                                    // The chooser closes as soon as the request is posted, before
                                    // the answer arrives. The spinner on card 1 shows progress
                                    // meanwhile.
                                    dialog.dismiss();
                            }
                            else{
                                try {
                                    verifyBottonSheet();
                                    myBundle(getString(R.string.waiting_for_data), 1,4000);

                                }
                                catch (Exception e){
                                }
                            }
                            break;
                        case 1:
                            if (!getContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL","").equals("")) {
                                    connection_btn.setEnabled(false);
                                    connection_btn.setText("");
                                    progressBar.setVisibility(View.VISIBLE);

                                    new AsyncTask<String, String, SimpleResponse>() {
                                        @Override
                                        protected SimpleResponse doInBackground(final String... params) {


                                            return HTTPPoster.startPerc(DashBoardFragment.this.getContext(),params[0]);
                                        }
                                        @Override
                                        protected void onPostExecute(SimpleResponse result) {

                                            Button b = (Button) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.activity_btn);
                                            b.setEnabled(true);

                                            ((ProgressBar) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.progress_start)).setVisibility(View.INVISIBLE);

                                            switch (result.getError()){
                                                case NO_ERROR: {
                                                    // The outdoor choice is stored, and the started
                                                    // message appends the stored service_type value
                                                    // itself rather than a localised name.
                                                    getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).edit().putString("service_type", "outdoor").apply();
                                                    ((HomeActivity)getActivity()).activity_type = "outdoor";
                                                    try {
                                                        verifyBottonSheet();
                                                        String msg = getString(R.string.activity_started_in) + ((HomeActivity)getActivity()).getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type", "");
                                                        myBundle(msg, 0,4000);

                                                    } catch (Exception e) {
                                                    }
                                                    String service = getContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type", "");
                                                    myTask(b, service);


                                                    break;
                                                }
                                                case LOGIN_REQUIRED: {
                                                    b.setText(getString(R.string.start_txt));
                                                    try {
                                                        switchOptimize(getString(R.string.login_required), 2,3000);
                                                    } catch (Exception e) {
                                                    }
                                                    Intent intent = new Intent(getContext(),MainActivity.class);
                                                    getActivity().startActivity(intent);
                                                    getActivity().finish();
                                                    break;
                                                }
                                                case ACCOUNT_EXPIRED:
                                                    myCase(b, getString(R.string.account_expired), 2,3000);
                                                    break;
                                                case INVALID_CODE:
                                                    myCase(b, getString(R.string.inv_acc), 2,3000);
                                                    break;
                                                case WAITING_MINOR_CHECK:
                                                    myCase(b, getString(R.string.mino_wait), 2,3000);
                                                    break;
                                                default:
                                                    myCase(b, getString(R.string.error_start_activity), 2,4000);
                                            }

                                        }
                                    }.execute(getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL",""));

                                    dialog.dismiss();
                            }
                            else{
                                try {
                                    verifyBottonSheet();
                                    myBundle(getString(R.string.waiting_for_data), 1,4000);

                                }
                                catch (Exception e){
                                }
                            }
                            break;
                        case 2:

                            if (!getContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL","").equals("")) {
                                    connection_btn.setEnabled(false);
                                    connection_btn.setText("");
                                    progressBar.setVisibility(View.VISIBLE);

                                    new AsyncTask<String, String, SimpleResponse>() {
                                        @Override
                                        protected SimpleResponse doInBackground(final String... params) {

                                            return HTTPPoster.startPerc(DashBoardFragment.this.getContext(),params[0]);
                                        }
                                        @Override
                                        protected void onPostExecute(SimpleResponse result) {

                                            Button b = (Button) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.activity_btn);
                                            b.setEnabled(true);

                                            ((ProgressBar) (mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.progress_start))).setVisibility(View.INVISIBLE);
                                            switch (result.getError()) {
                                                case NO_ERROR: {
                                                    // The indoor choice is stored first, so the message
                                                    // and the icon in myTask both read indoor.
                                                    getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).edit().putString("service_type", "indoor").apply();
                                                    ((HomeActivity)getActivity()).activity_type = "indoor";
                                                    String service = getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","");
                                                    try {
                                                        verifyBottonSheet();
                                                        String msg = "";
                                                        if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("standard")) {
                                                            msg = getString(R.string.standard_txt);
                                                        }
                                                        else if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("indoor")){
                                                            msg = getString(R.string.indoor_txt);
                                                        }
                                                        else if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("outdoor")){
                                                            msg = getString(R.string.outdoor_txt);
                                                        }
                                                        msg = getString(R.string.activity_started_in)+msg;
                                                        myBundle(msg, 0,4000);

                                                    } catch (Exception e) {
                                                    }
                                                    myTask(b, service);
                                                    break;
                                                }
                                                // Same handling as the other two choices, written
                                                // through myCaseRequired.
                                                case LOGIN_REQUIRED:
                                                    myCaseRequired(b);
                                                    break;
                                                case ACCOUNT_EXPIRED: {
                                                    myCase(b, getString(R.string.account_expired), 2,3000);
                                                    break;
                                                }
                                                case INVALID_CODE: {
                                                    myCase(b, getString(R.string.inv_acc), 2,3000);
                                                    break;
                                                }
                                                case WAITING_MINOR_CHECK: {
                                                    myCase(b, getString(R.string.mino_wait), 2,3000);
                                                    break;
                                                }
                                                default:
                                                    myCase(b, getString(R.string.error_start_activity), 2,4000);


                                            }

                                        }
                                    }.execute(getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL",""));

                                    dialog.dismiss();
                            }
                            else{
                                try {
                                    verifyBottonSheet();
                                    myBundle(getString(R.string.waiting_for_data), 1,4000);

                                }
                                catch (Exception e){
                                }
                            }
                            break;
                         default:
                             break;

                    }
                }
                catch (MyException e){
                }
            }
        };
    }

    /**
     * Error outcome of a start request: the button goes back to Start, then switchOptimize stops
     * every service, resets counter and chart, and shows the message sheet. Any exception from
     * that sequence is ignored.
     */
    private void myCase(Button connection_btn, String message, int type, int time){
        connection_btn.setText(getString(R.string.start_txt));
        try {

            switchOptimize(message, type, time);

        } catch (Exception e) {
        }
    }

    /**
     * Login outcome of a start request: resets the button, stops and resets everything with the
     * login message, then opens MainActivity and finishes the host.
     */
    private void myCaseRequired(Button connection_btn){
        connection_btn.setText(getString(R.string.start_txt));
        try {
            switchOptimize(getString(R.string.login_required), 2,3000);
        } catch (Exception e) {
            Log.w("warning",e);
        }
        Intent intent = new Intent(getContext(),MainActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
    }


    /**
     * Shared success steps after a chooser start. It fetches the two zone limits in the
     * background, marks the session started, starts the GPS and sending services, sets the icon
     * from the stored service_type, plays the fade-in with the started text, turns the button into
     * Stop, re-registers the connectivity receiver, and may show the battery dialog.
     */
    private void myTask(Button connection_btn, String service){

        new AsyncTask<Void, Void, Integer[]>() {
            @Override
            protected Integer[] doInBackground(final Void... params) {
                return HTTPPoster.getWhiteRedZones(DashBoardFragment.this.getContext());
            }

            @Override
            protected void onPostExecute(Integer... ret_val) {
                Log.i("INFO ", " red " + ret_val[1]);
                Log.i("INFO ", " white " + ret_val[0]);
                // Saved into the application context's preferences, so the values are stored even
                // if this fragment is gone when the task completes.
                getActivity().getApplicationContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).edit().putInt("whitezone", ret_val[0]).apply();
                getActivity().getApplicationContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).edit().putInt("redzone", ret_val[1]).apply();
            }
        }.execute();

        BiometricsService.dashfrag = true;
        flagStart = true;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            getActivity().startForegroundService(GPSserviceIntent);
            getActivity().startForegroundService(LBserviceSendIntent);
        }
        else{
            getActivity().startService(GPSserviceIntent);
            getActivity().startService(LBserviceSendIntent);
        }

        ImageView icon = ((ImageView) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.ic_activity));
        if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("standard")){
            icon.setImageResource(R.drawable.standard_ic);
        }
        else if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("indoor")){
            icon.setImageResource(R.drawable.ic_indoor);
        }
        else{
            icon.setImageResource(R.drawable.ic_directions_bike_white_48dp);
        }

        Animator anim = doAnimation(0f, 1f, icon);
        myListenerSet((AnimatorSet) anim, "");
        anim.start();
        connection_btn.setText(getString(R.string.stop_txt));
        connection_btn.setTextColor(Color.parseColor("#B71C1C"));

        try {
            getActivity().unregisterReceiver(((HomeActivity) getActivity()).conn_receiver);

        } catch (Exception e) {
        }
        IntentFilter intentFilter1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(((HomeActivity) getActivity()).conn_receiver, intentFilter1);
        try {


                PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (!powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
                        AlertDialog.Builder builder5 = new AlertDialog.Builder(getContext(), R.style.internet_dialog);
                        builder5.setCancelable(true);
                        builder5.setTitle(getString(R.string.belrovan));
                        builder5.setMessage(getString(R.string.opt_battery));
                        builder5.setPositiveButton(getString(R.string.app_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                startActivity(intent);
                            }
                        });
                        builder5.setNegativeButton(getString(R.string.cancel_txt), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog5 = builder5.create();
                        dialog5.show();
                    }
                }
            }
        catch (Throwable t){
            Log.w("err",t);
        }
    }


    /**
     * Full stop followed by a message. Services are stopped, the counter resets one second later
     * and the chart is rebuilt empty, and then the sheet replaces any one already showing.
     */
    private void switchOptimize(String msg,int type,int delay){
        stopMyServices();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                chronometer.setText("00:00:00");
            }
        }, 1000);
        destroyGraph();
        initializeGraph();

        verifyBottonSheet();
            myBundle(msg,type,delay);

    }

    /**
     * Stop order: the BLE connection is closed first, then scan, sending, biometrics, GPS and BLE
     * services are stopped. Each stop goes through the host activity, so the fragment must still
     * be attached.
     */
    private void stopMyServices(){
        HomeActivity.closeBLEConnection(true);
        Log.i("INFO ", " STOPPING SCAN 2");
        getActivity().stopService(new Intent(getContext(), ScanService.class));
        getActivity().stopService(new Intent(getContext(), LBServiceSendServer.class));
        getActivity().stopService(new Intent(getContext(), BiometricsService.class));
        getActivity().stopService(new Intent(getContext(), GPSService.class));
        getActivity().stopService(new Intent(getContext(), BLEService.class));

    }

    /**
     * Sets the service text on card 1 when the animation starts rather than when it ends. An empty
     * variant writes the started text with '#' replaced by the stored service_type, and any other
     * variant writes the not-started text.
     */
    private void myListenerSet(AnimatorSet set, final String variant){
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    if (variant.equals("")) {
                        ((TextView) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.service_string)).setText(getString(R.string.service_started2).replace("#", "" + getContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type", "")));
                    } else {
                        ((TextView) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.service_string)).setText(getString(R.string.service_not_started2));
                    }
                }
                catch (MyException e){
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * The returned set plays the icon fade and then the loading-indicator fade, 1500 ms each, 3000
     * ms in all. Calling it with 0 and 1 fades both in, and with 1 and 0 fades both out.
     */
    private AnimatorSet doAnimation(float start, float end, ImageView ic) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(mavi, "alpha", start, end);
        ObjectAnimator animation2 = ObjectAnimator.ofFloat(chronometer, "alpha", start, start);
        ObjectAnimator animation3 = ObjectAnimator.ofFloat(logo, "alpha", end, start);
        ObjectAnimator animation4 = ObjectAnimator.ofFloat(ic, "alpha", start, end);
        animation.setDuration(1500);
        animation2.setDuration(1500);
        animation3.setDuration(1500);
        animation4.setDuration(1500);
        AnimatorSet anims = new AnimatorSet();
        anims.playSequentially(animation4, animation);
        return anims;
    }

    /**
     * Returns card 1 and the biometric grid to their idle look: spinner hidden, Start label,
     * no-data chart text and dashes in every cell. A missing card is absorbed by the MyException
     * catch.
     */
    public void resetUI(){
        try {
            ((ProgressBar) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.progress_start)).setVisibility(View.INVISIBLE);

            ((Button) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.activity_btn)).setText(getString(R.string.start_txt));


            if (graph != null)
                graph.setNoDataText(getString(R.string.no_available_data));
            setMyGrid();
        }
        catch (MyException e){
        }
    }


    /**
     * Dismisses and forgets the sheet shown by the last myBundle call. With no sheet shown, it
     * does nothing.
     */
    private void verifyBottonSheet(){
        if (bottomSheetDialogFragment !=null){
            bottomSheetDialogFragment.dismiss();
            bottomSheetDialogFragment =null;
        }
    }

    /**
     * Writes a dash into all four biometric cells. If card 2 has no holder yet, getViewAtPosition
     * throws MyException and the cells are left as they are.
     */
    private void setMyGrid(){
        try {
            GridView grid2 = (GridView) mCardAdapter.getViewAtPosition(2).mView.findViewById(R.id.biom_container);
            ((TextView) grid2.getChildAt(0).findViewById(R.id.value)).setText("-");
            ((TextView) grid2.getChildAt(1).findViewById(R.id.value)).setText("-");
            ((TextView) grid2.getChildAt(2).findViewById(R.id.value)).setText("-");
            ((TextView) grid2.getChildAt(3).findViewById(R.id.value)).setText("-");
        }
        catch (MyException e){
        }
    }



    /**
     * Seven fixed cards, all created from card_home. onBindViewHolder inflates a position-specific
     * layout into each card's content frame and stores that card's widgets in fields of the
     * fragment.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

        /**
         * Holders in creation order. getViewAtPosition indexes this list, and callers treat the
         * index as the adapter position, which holds while holders are created in position order
         * and never replaced.
         */
        public List<ViewHolder> views;

        private Context context;

        public CardAdapter(Context context) {
            this.context = context;
            views = new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            Log.e("lista", " DIMENSIONE IN CREATEVIEWHOLDER "+ mCardAdapter.views.size());
            ViewHolder holder = new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_home, viewGroup, false));
            views.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            Log.e("lista", " DIMENSIONE IN BINDVIEWHOLDER "+ mCardAdapter.views.size());
            if(flagStart){
                BiometricsService.dashfrag=true;
            }
            else{
                BiometricsService.dashfrag=false;
            }
            FrameLayout content = (FrameLayout) holder.mView.findViewById(R.id.card_content);
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            View rowView;
            // Map card. Any map fragment left under R.id.mapView is removed and the removal run at
            // once, so it has completed before card_map is inflated and the fragment under that id
            // is looked up again. Errors in either step are swallowed.
            if (position==6){
                try {
                if (getActivity().getSupportFragmentManager().findFragmentById(R.id.mapView)!=null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.mapView)).commit();
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                }
                }
                catch (Exception e){
                }
                try {

                    cardView = (RelativeLayout) inflater.inflate(R.layout.card_map, null);

                    content.addView(cardView);
                    setGradientColor(Color.parseColor("#EEEEEE"),Color.parseColor("#EEEEEE"), (RelativeLayout) cardView.findViewById(R.id.lay_map));

                    NiceSupportMapFragment supportMapFragment =
                            ((NiceSupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapView));
                    // Once the map is ready, it is stored on HomeActivity, indoor maps and
                    // buildings are turned on, and, if location permission is granted, the
                    // my-location layer is enabled and the camera moves to the last known position
                    // at zoom 18.
                    supportMapFragment.getMapAsync(new OnMapReadyCallback() {

                        @Override
                        public void onMapReady(final GoogleMap googleMap) {
                            ((HomeActivity) getActivity()).map = googleMap;


                            googleMap.setIndoorEnabled(true);
                            googleMap.setBuildingsEnabled(true);

                            // setMyLocationEnabled needs fine or coarse location permission, so
                            // without either the callback returns and the map stays without the
                            // location layer, button or camera move.
                            if (ActivityCompat.checkSelfPermission(DashBoardFragment.this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(DashBoardFragment.this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                Log.i("INFO ", " CHIUSO MAP");
                                return;
                            }


                            googleMap.setMyLocationEnabled(true);


                            try {
                                LocationServices.getFusedLocationProviderClient(CardAdapter.this.context)
                                        .getLastLocation()
                                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                                            @Override
                                            public void onSuccess(Location location) {
                                                // the last known location can be null
                                                if (location != null) {
                                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18F));
                                                }
                                            }
                                        });
                            }
                            catch (Exception e){
                            }
                            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                            googleMap.getUiSettings().setAllGesturesEnabled(true);
                        }
                    });
                }
                catch (Exception e){
                }
            }



            // Accelerometer card: its ring and label are stored so the receiver can write the
            // banded percentage into them.
            if (position==4){

                rowView = inflater.inflate(R.layout.card_accelerometer, null);
                content.addView(rowView);
                setGradientColor(Color.parseColor("#FFFFFF"),Color.parseColor("#FFFFFF"), (RelativeLayout) rowView.findViewById(R.id.lay_accelerometer));
                TextView accelerometer_title = (TextView) rowView.findViewById(R.id.accelerometer_title);
                accelerometer_title.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                accProgress = (ColorfulRingProgressView) rowView.findViewById(R.id.acc_progress);
                accText = (TextView) rowView.findViewById(R.id.acc_text);
                accText.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                TextView acceleration = (TextView) rowView.findViewById(R.id.acceleration);
                acceleration.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
            }


            // Sleep card: the donut's maximum is set to 8 hours, and the finished and unfinished
            // strokes share one colour.
            if (position==3) {
                rowView = inflater.inflate(R.layout.card_sleep, null);
                content.addView(rowView);
                setGradientColor(Color.parseColor("#FFFFFF"),Color.parseColor("#FFFFFF"), (RelativeLayout) rowView.findViewById(R.id.lay_sleep));
                sleep_graph = (DonutProgress) rowView.findViewById(R.id.donut_progress);
                sleep_graph.setMax(8);
                sleep_graph.setFinishedStrokeColor(Color.parseColor("#01579B"));
                sleep_graph.setUnfinishedStrokeColor(Color.parseColor("#01579B"));

                sleep_text = (TextView) rowView.findViewById(R.id.sleep_txt);
                sleep_text.setTextColor(Color.parseColor("#01579B"));

                TextView title = (TextView) rowView.findViewById(R.id.sleep_title);
                title.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                TextView txt = (TextView) rowView.findViewById(R.id.sleep_txt);
                txt.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));

                TextView txt2 = (TextView) rowView.findViewById(R.id.last_24);
                txt2.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));

            }
            else if (position==2) {
                holder.mView.setBackgroundColor(Color.parseColor("#00000000"));
                ((CardView) holder.mView).setCardElevation(0);
                rowView = inflater.inflate(R.layout.card_biometric2, null);
                content.addView(rowView);
                GridView grid = (GridView) rowView.findViewById(R.id.biom_container);
                mGridBiomAdapter = new GridAdapterBiom(getContext());
                grid.setAdapter(mGridBiomAdapter);
            }

            else if (position==1) {

                rowView = inflater.inflate(R.layout.card_activity, null);
                content.addView(rowView);

                activity_btn = (Button) rowView.findViewById(R.id.activity_btn);
                progressBar = (ProgressBar) rowView.findViewById(R.id.progress_start);

                if (chronometer==null)
                    chronometer = (TextView) rowView.findViewById(R.id.counter);

                mavi = (AVLoadingIndicatorView) rowView.findViewById(R.id.avi);
                logo = (ImageView) rowView.findViewById(R.id.logo);



                TextView head = (TextView) rowView.findViewById(R.id.title);
                head.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                activity_btn.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                chronometer.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                ((TextView)rowView.findViewById(R.id.service_string)).setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                final ImageView icon = ((ImageView) rowView.findViewById(R.id.ic_activity));
                // Idle state: indicator and icon fully transparent, logo at 0.8 alpha. Running
                // state: both shown, with the icon chosen from service_type and '#' in the started
                // text replaced by that type.
                if (!LBServiceSendServer.isServiceRunning) {
                    mavi.setAlpha(0f);
                    logo.setAlpha(.8f);
                    icon.setAlpha(0f);
                    ((TextView) rowView.findViewById(R.id.service_string)).setText(getString(R.string.service_not_started2));
                }
                else{
                    mavi.setAlpha(1f);
                    icon.setAlpha(1f);
                    if (context.getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("standard")){
                        icon.setImageResource(R.drawable.standard_ic);
                    }
                    else if (context.getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("indoor")){
                        icon.setImageResource(R.drawable.ic_indoor);
                    }
                    else{
                        icon.setImageResource(R.drawable.ic_directions_bike_white_48dp);
                    }
                    ((TextView) rowView.findViewById(R.id.service_string)).setText(getString(R.string.service_started2).replace("#",""+context.getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","")));
                }
                RelativeLayout linearLayout = (RelativeLayout) rowView.findViewById(R.id.lay_activity);
                setGradientColor(Color.parseColor("#4CAF50"),Color.parseColor("#4CAF50"), (RelativeLayout) rowView.findViewById(R.id.lay_activity));
                setGradientColor(Color.parseColor("#FFFFFF"),Color.parseColor("#FFFFFF"), (RelativeLayout) rowView.findViewById(R.id.lay0));
                activity_btn.setTextColor(Color.parseColor("#388E3C"));

                if (ScanService.mScanning){
                    activity_btn.setText("");
                    progressBar.setVisibility(View.VISIBLE);
                }
                else{
                    if (LBServiceSendServer.isServiceRunning) {
                        activity_btn.setText(getString(R.string.stop_txt));
                        activity_btn.setTextColor(Color.parseColor("#B71C1C"));
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        if (!LBServiceSendServer.isServiceRunning){
                            activity_btn.setText(getString(R.string.start_txt));
                            activity_btn.setTextColor(Color.parseColor("#66BB6A"));
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                    }


                }


                // The button does nothing but show a sheet while the GPS provider is off. With GPS
                // on, the tapped view is stored and proceedwithplay decides the next step.
                activity_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View vi) {
                        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        boolean enabled = service
                                .isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (!enabled) {
                            try {
                                verifyBottonSheet();
                                myBundle(getString(R.string.gps_required), 2,4000);

                            } catch (Exception e) {
                            }
                        }
                        else {
                            DashBoardFragment.this.vi = vi;
                            proceedwithplay(DashBoardFragment.this.vi,inflater);


                        }
                    }
                });



            }
            else if (position==5){
                rowView = inflater.inflate(R.layout.card_graphs, null);
                content.addView(rowView);
                TextView graphs_title = (TextView) rowView.findViewById(R.id.title);
                graphs_title.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                setGradientColor(Color.parseColor("#FFFFFF"),Color.parseColor("#FFFFFF"), (RelativeLayout) rowView.findViewById(R.id.lay_graphs));
                graph = (LineChart) rowView.findViewById(R.id.chart);
                initializeGraph();
                if (((HomeActivity) getActivity()).association_result!=1){
                    graph.setNoDataText(getString(R.string.no_available_data));
                }
                else{
                    graph.setNoDataText("");
                }

                final TextView title = (TextView) rowView.findViewById(R.id.title);
                IconSwitch iconSwitch = (IconSwitch) rowView.findViewById(R.id.icon_switch);

                // Switching metric while connected removes data set 0, so the next addEntry builds
                // a new set and old heart values are not mixed with temperature. LEFT selects
                // heart (0), and any other position selects temperature (1).
                iconSwitch.setCheckedChangeListener(new IconSwitch.CheckedChangeListener() {
                    @Override
                    public void onCheckChanged(IconSwitch.Checked current) {
                        if (BLEService.mDevConnected) {
                            if (graph.getData() != null && graph.getData().getDataSetByIndex(0) != null)
                                graph.getData().removeDataSet(0);
                        }

                        if (current == IconSwitch.Checked.LEFT) {
                            title.setText(getString(R.string.heart_txt));
                            current_graph = 0;


                        } else {
                            title.setText(getString(R.string.temperature_txt));
                            current_graph = 1;
                        }

                    }
                });

            }
            else if (position==0) {
                rowView = inflater.inflate(R.layout.card_upgrade, null);
                content.removeAllViews();
                if (available_upgrade) {
                    holder.mView.setVisibility(View.VISIBLE);
                    content.addView(rowView);
                    views.get(0).mView.setVisibility(View.VISIBLE);
                    setGradientColor(Color.parseColor("#F57C00"), Color.parseColor("#FF9800"), (RelativeLayout) rowView.findViewById(R.id.lay_upgrade));
                    setGradientColor(Color.parseColor("#FFFFFF"),Color.parseColor("#FFFFFF"), (RelativeLayout) rowView.findViewById(R.id.lay5));
                    Button upgrade_btn = (Button) rowView.findViewById(R.id.upgrade_btn);
                    upgrade_btn.setTextColor(Color.parseColor("#F57C00"));
                    upgrade_btn.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                    TextView upgrade_title = (TextView) rowView.findViewById(R.id.upgrade_title);
                    TextView upgrade_txt = (TextView) rowView.findViewById(R.id.upgrade_txt);
                    upgrade_title.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                    upgrade_txt.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));
                    upgrade_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.internet_dialog);
                            builder.setTitle(getString(R.string.upgrade_title));
                            builder.setCancelable(true);
                            // During a session the user must stop it first: all services are
                            // stopped and ACTION_SERVICE_STOPPED is broadcast locally, so
                            // dashboard_receiver resets the cards before the updater opens.
                            if (LBServiceSendServer.isServiceRunning) {
                                builder.setMessage(getString(R.string.upgrade_message_service));
                                builder.setPositiveButton(getString(R.string.upgrade_stopandstart), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        stopMyServices();
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.example.belrovan2.ACTION_SERVICE_STOPPED"));
                                        PackageManager manager = context.getPackageManager();
                                        Intent launch = manager.getLaunchIntentForPackage("com.belrovan.dreamweaverupdater");
                                        if (launch == null) {
                                            launch = new Intent(Intent.ACTION_VIEW);
                                            launch.setData(Uri.parse("market://details?id=com.belrovan.dreamweaverupdater"));
                                        }
                                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(launch);
                                    }
                                });

                            } else {
                                // With no session, only the connection-side services are stopped
                                // before the updater opens; the sending service is left alone.
                                builder.setMessage(getString(R.string.upgrade_message_no_service));
                                builder.setPositiveButton(getString(R.string.upgrade_now), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        HomeActivity.closeBLEConnection(true);
                                        getActivity().stopService(new Intent(getContext(), ScanService.class));
                                        getActivity().stopService(new Intent(getContext(), BiometricsService.class));
                                        getActivity().stopService(new Intent(getContext(), GPSService.class));
                                        getActivity().stopService(new Intent(getContext(), BLEService.class));
                                        PackageManager manager = context.getPackageManager();
                                        Intent launch = manager.getLaunchIntentForPackage("com.belrovan.dreamweaverupdater");
                                        if (launch == null) {
                                            launch = new Intent(Intent.ACTION_VIEW);
                                            launch.setData(Uri.parse("market://details?id=com.belrovan.dreamweaverupdater"));
                                        }
                                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(launch);
                                    }
                                });
                            }

                            builder.setNeutralButton(getString(R.string.upgrade_later), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });


                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                } else {
                    holder.mView.findViewById(R.id.card_view).setVisibility(View.GONE);
                    rowView.setVisibility(View.GONE);
                    content.addView(rowView);
                }
            }

        }

        /**
         * Start-button logic, with three main cases. When the BLE service runs without a session,
         * the session is started, directly or through the chooser. When a session is running, a
         * scan in progress asks for confirmation to stop, and otherwise a summary job is queued.
         * When the BLE service is not running, the user is sent to association or a reconnection
         * starts. BLEService.connect_pushed is set first.
         */
        public void proceedwithplay(View view, LayoutInflater inflater){
            final Button connection_btn = (Button) view;
            BLEService.connect_pushed = true;

            try {
                if (BLEService.isServiceRunning) {


                        if (!LBServiceSendServer.isServiceRunning) {
                            // With show_service false there is no chooser. A start is posted at
                            // once, but only while data is arriving and a serial is stored;
                            // otherwise a waiting sheet appears.
                            if (!getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getBoolean("show_service",true)){
                                if (BLEService.isReceivingData && !getContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL","").equals("")) {


                                            connection_btn.setEnabled(false);
                                            connection_btn.setText("");
                                            progressBar.setVisibility(View.VISIBLE);
                                            new AsyncTask<String, String, SimpleResponse>() {
                                                @Override
                                                protected SimpleResponse doInBackground(final String... params) {
                                                    return HTTPPoster.startPerc(DashBoardFragment.this.getContext(),params[0]);
                                                }
                                                @Override
                                                protected void onPostExecute(SimpleResponse result) {

                                                    connection_btn.setEnabled(true);
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    // Numeric branching as in the receiver's automatic
                                                    // start: 7 shows account-expired, 0 starts the
                                                    // session, 1 returns to MainActivity after closing
                                                    // any connection, and any other value shows the
                                                    // generic error.
                                                    int value = result.getError().getValue();
                                                    if (value != 7) {
                                                    switch (value){
                                                        case 0: {

                                                            try {
                                                                verifyBottonSheet();


                                                                String msg = getString(R.string.activity_started_in) + ((HomeActivity) getActivity()).getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type", "");
                                                                myBundle(msg, 0,4000);
                                                            } catch (Exception ex) {
                                                            }

                                                            new AsyncTask<Void, Void, Integer[]>() {
                                                                @Override
                                                                protected Integer[] doInBackground(final Void... params) {
                                                                    return HTTPPoster.getWhiteRedZones(DashBoardFragment.this.getContext());
                                                                }

                                                                @Override
                                                                protected void onPostExecute(Integer... ret_val) {
                                                                    Log.i("INFO ", " red " + ret_val[1]);
                                                                    Log.i("INFO ", " white " + ret_val[0]);
                                                                    getActivity().getApplicationContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).edit().putInt("whitezone", ret_val[0]).apply();
                                                                    getActivity().getApplicationContext().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).edit().putInt("redzone", ret_val[1]).apply();
                                                                }
                                                            }.execute();


                                                            BiometricsService.dashfrag = true;
                                                            flagStart = true;
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                getActivity().startForegroundService(GPSserviceIntent);
                                                                getActivity().startForegroundService(LBserviceSendIntent);
                                                            }
                                                            else{
                                                                getActivity().startService(GPSserviceIntent);
                                                                getActivity().startService(LBserviceSendIntent);
                                                            }

                                                            ImageView icon = ((ImageView) mCardAdapter.getViewAtPosition(1).mView.findViewById(R.id.ic_activity));
                                                            if (context.getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("standard")) {
                                                                icon.setImageResource(R.drawable.standard_ic);
                                                            }
                                                            else if (context.getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("service_type","").equals("indoor")){
                                                                icon.setImageResource(R.drawable.ic_indoor);
                                                            }
                                                            else{
                                                                icon.setImageResource(R.drawable.ic_directions_bike_white_48dp);
                                                            }

                                                            final Animator anim = doAnimation(0f, 1f, icon);
                                                            myListenerSet((AnimatorSet) anim, "");
                                                            anim.start();
                                                            // The label is written to the activity_btn field,
                                                            // which points at the same button as connection_btn
                                                            // once card 1 has been bound.
                                                            activity_btn.setText(getString(R.string.stop_txt));
                                                            activity_btn.setTextColor(Color.parseColor("#B71C1C"));
                                                try {
                                                getActivity().unregisterReceiver(((HomeActivity) getActivity()).conn_receiver);
                                                }
                                                catch (Exception e){
                                                }
                                                IntentFilter intentFilter1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                                                getActivity().registerReceiver(((HomeActivity) getActivity()).conn_receiver, intentFilter1);

                                                try {
                                                    PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                                        if (!powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
                                                            AlertDialog.Builder builder5 = new AlertDialog.Builder(getContext(),R.style.internet_dialog);
                                                            builder5.setCancelable(true);
                                                            builder5.setTitle(getString(R.string.belrovan));
                                                            builder5.setMessage(getString(R.string.opt_battery));
                                                            builder5.setPositiveButton(getString(R.string.app_settings), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    Intent intent = new Intent();
                                                                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                                                    startActivity(intent);
                                                                }
                                                            });
                                                            builder5.setNegativeButton(getString(R.string.cancel_txt), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                            AlertDialog dialog5 = builder5.create();
                                                            dialog5.show();
                                                        }
                                                    }
                                                } catch (Throwable t) {
                                                    Log.w("err", t);
                                                }

                                                            break;
                                                        }

                                                        case 1: {
                                                            connection_btn.setText(getString(R.string.start_txt));
                                                            if (BLEService.mDevConnected) {
                                                                Log.i("INFO ", " CALLING MANUAL CLOSING CONNECTION DASHBOARD START");
                                                                HomeActivity.closeBLEConnection(true);
                                                            }

                                                            Intent i = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                                                            context.startActivity(i);
                                                            getActivity().finish();

                                                            break;
                                                        }
                                                        default:
                                                            connection_btn.setText(getString(R.string.start_txt));
                                                            try {
                                                                verifyBottonSheet();
                                                                myBundle(getString(R.string.error_start_activity), 2,4000);
                                                            } catch (Exception e) {
                                                            }
                                                    }
                                                    }
                                                    else {
                                                        connection_btn.setText(getString(R.string.start_txt));
                                                        try {
                                                            verifyBottonSheet();
                                                            myBundle(getString(R.string.account_expired), 2,3000);
                                                        } catch (Exception e) {
                                                            Log.w("warning", e);
                                                        }
                                                    }

                                                }
                                            }.execute(getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL",""));


                                }
                                else{
                                        try {
                                            verifyBottonSheet();
                                            myBundle(getString(R.string.waiting_for_data), 1,4000);

                                        } catch (Exception e) {
                                        }

                                }
                            }
                            else if (BLEService.isReceivingData && !BLEService.disconnect_pushed) {
                                // The chooser is offered only while data is arriving and the user
                                // has not asked to disconnect. Otherwise a waiting sheet with a
                                // 2000 ms delay is shown instead.
                                final View v = inflater.inflate(R.layout.choose_activity_type, null);
                                GridView grid = (GridView) v.findViewById(R.id.list_activities);
                                grid.setAdapter(new CardAdapter.ActivityTypeAdapter(context));
                                grid.setOnItemClickListener(getOnItemClickListener());
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.internet_dialog);
                                builder.setCancelable(false);
                                builder.setView(v);
                                dialog = builder.create();
                                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                    @Override
                                    public boolean onKey(DialogInterface arg0, int keyCode,
                                                         KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            arg0.dismiss();
                                            Log.i("INFO ", " CALLING MANUAL CLOSING CONNECTION STOP SERVICE FROM DIALOG");
                                            stopMyServices();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    chronometer.setText("00:00:00");
                                                }
                                            }, 1000);
                                            destroyGraph();
                                            initializeGraph();
                                        }
                                        return true;
                                    }
                                });


                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                }
                                try {
                                    dialog.show();
                                }
                                catch (Exception e){

                                }

                            }
                            else {
                                try {
                                    verifyBottonSheet();
                                    myBundle(getString(R.string.waiting_for_data), 1,2000);
                                } catch (Exception e) {
                                }
                            }

                    }
                    else {
                        // Tapping Stop while a scan is running asks for confirmation. Stop ends
                        // every service, resets the button to green Start and resets the counter
                        // and chart; Keep scanning just closes the dialog.
                        if (ScanService.isServiceRunning) {
                            AlertDialog.Builder builder5 = new AlertDialog.Builder(getContext(), R.style.internet_dialog);

                            builder5.setTitle(R.string.belrovan);
                            builder5.setMessage(R.string.stop_scan);
                            builder5.setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.i("INFO ", " CALLING MANUAL CLOSING CONNECTION STOP SERVICE FROM DIALOG");

                                    stopMyServices();
                                    progressBar.setVisibility(View.INVISIBLE);
                                    connection_btn.setText(getString(R.string.start_txt));
                                    connection_btn.setTextColor(Color.parseColor("#97CE8F"));
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            chronometer.setText("00:00:00");
                                        }
                                    }, 1000);
                                    destroyGraph();
                                    initializeGraph();


                                }
                            });
                            builder5.setNeutralButton(R.string.keep_scanning, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            builder5.show();
                        } else {
                            // With Bluetooth on, the button shows the spinner and
                            // SummaryIntentService work is enqueued with a null intent. If no
                            // device is connected, ACTION_SERVICE_STOPPED is broadcast at once so
                            // the receiver restores the idle UI.
                            if (HomeActivity.mBluetoothAdapter!=null && HomeActivity.mBluetoothAdapter.isEnabled()) {
                            connection_btn.setEnabled(false);
                            connection_btn.setText("");
                            progressBar.setVisibility(View.VISIBLE);
                                SummaryIntentService.enqueueWork(context,null);
                            if (!BLEService.mDevConnected) {
                                Log.i("INFO ", " SOMETHING WENT WRONG. RESETTING TIMERS");
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.example.belrovan2.ACTION_SERVICE_STOPPED"));

                            }

                        }
                            else{
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 101);

                            }
                        }
                    }
                }
                else if (getActivity().getSharedPreferences("lightbringer2Prefs",Context.MODE_PRIVATE).getString("device_ID","").equals("")){
                    if (HomeActivity.mBluetoothAdapter!=null && HomeActivity.mBluetoothAdapter.isEnabled()) {
                        Intent intent = new Intent(context, BLEAssociationActivity.class);
                        intent.putExtra("skip", 1);
                        intent.putExtra("start_perc", true);
                        context.startActivity(intent);
                        getActivity().finish();
                    }
                    else{
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 101);
                    }
                }
                else{
                    if (HomeActivity.mBluetoothAdapter!=null && HomeActivity.mBluetoothAdapter.isEnabled()) {

                        // A scan already running blocks a second reconnection and shows a sheet
                        // instead. Otherwise reconnection starts and dashboard_receiver is
                        // re-registered through attachFilter.
                        if (!ScanService.mScanning) {

                            reconnection();
                            IntentFilter intentFilter = new IntentFilter();
                            attachFilter(intentFilter);
                            try {
                                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dashboard_receiver);
                            }
                            catch (Exception e){
                            }

                            LocalBroadcastManager.getInstance(getContext()).registerReceiver(dashboard_receiver, intentFilter);
                        } else {
                            try {
                                verifyBottonSheet();
                            myBundle(getString(R.string.unable_disconnected), 1,3000);
                            } catch (Exception e) {
                            }

                        }
                    }
                    else{
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 101);
                    }
                }
            }
            catch (MyException e){
            }
        }


        /**
         * Fills the layout with a left-to-right two-colour gradient with a 20-pixel corner radius.
         * Passing the same colour twice gives a flat rounded background.
         */
        public void setGradientColor(int start, int end, RelativeLayout view){
            GradientDrawable gradient = new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT,new int[] {start,end});
            gradient.setShape(GradientDrawable.RECTANGLE);
            gradient.setCornerRadius(20);

            view.setBackgroundDrawable(gradient);
        }

        /**
         * Turns a missing holder into MyException. An index past the end of views, or a null list,
         * is rethrown that way, and the exception's constructor queues a new dashboard. For
         * example, a broadcast that arrives while only two holders exist makes a lookup of
         * position 2 throw.
         */
        public ViewHolder getViewAtPosition(int pos){
            try {
                @SuppressWarnings("unused")
                ViewHolder holder = views.get(pos);

            }  catch (IndexOutOfBoundsException e){
                throw new MyException();
            }
            catch (NullPointerException e){
                throw new MyException();
            }
            return views.get(pos);
    }



        @Override
        public int getItemCount() {
            // Fixed at seven, matching the span rules in onCreateView and the positions handled in
            // onBindViewHolder.
            return 7;
        }


        /**
         * Keeps the inflated card_home root. Every card widget is found under mView.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View mView;

            public ViewHolder(View v) {
                super(v);
                mView = v;
            }

        }


        /**
         * Four fixed cells: 0 heart rate in bpm, 1 calories, 2 temperature and 3 steps. The
         * receiver writes into these by child index. A cell is built only when no convertView is
         * given, so each new cell starts its own pulse, which runs while the cell is attached.
         */
        private class GridAdapterBiom extends BaseAdapter {
            private Context context ;
            private LayoutInflater inflater;

            public GridAdapterBiom(Context company_context){
                this.context = company_context;
                inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

            }



            @Override
            public int getCount() {
                // Four cells, matching the child indexes the receiver and setMyGrid write to.
                return 4;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {

                if (view == null){
                    View rowView = inflater.inflate(R.layout.elem_biom, null);
                    final View mView = rowView;
                    TextView value = (TextView) rowView.findViewById(R.id.value);
                    TextView unit = (TextView) rowView.findViewById(R.id.unit);
                    CardView card = (CardView) rowView.findViewById(R.id.mcard);
                    ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
                    value.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Bariol.ttf"));

                    // Icon, tint and unit text per cell. The temperature unit reads the units
                    // preference once, when the cell is built, and shows °C for international and
                    // °F otherwise.
                    switch(position) {

                        case 0: {
                            icon.setImageResource(R.drawable.h1);
                            ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(Color.RED));

                            card.setCardBackgroundColor(Color.WHITE);
                            unit.setText("bpm");
                            value.setTextColor(getResources().getColor(R.color.red));
                            unit.setTextColor(getResources().getColor(R.color.red));
                            break;
                        }
                        case 1: {
                            icon.setImageResource(R.drawable.calories_ic);
                            ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark)));

                            card.setCardBackgroundColor(Color.WHITE);
                            unit.setText("cal");
                            value.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                            unit.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                            break;
                        }
                        case 2: {
                            icon.setImageResource(R.drawable.temp_ic);
                            if (getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("units","international").equals("international")) {
                                unit.setText("°C");
                            } else {
                                unit.setText("°F");
                            }
                            ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(Color.parseColor("#755B69")));

                            card.setCardBackgroundColor(Color.WHITE);
                            value.setTextColor(Color.parseColor("#755B69"));
                            unit.setTextColor(Color.parseColor("#755B69"));
                            break;
                        }
                        case 3: {
                            icon.setImageResource(R.drawable.foot_ic);
                            ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(Color.parseColor("#B2945B")));

                            card.setCardBackgroundColor(Color.WHITE);
                            unit.setText(getString(R.string.steps_txt).toLowerCase());
                            value.setTextColor(Color.parseColor("#B2945B"));
                            unit.setTextColor(Color.parseColor("#B2945B"));
                            break;
                        }
                    }


                    // Scales the icon from 1.0 to 1.2 over 1000 ms and back again, a 2000 ms cycle
                    // that repeats while the cell is attached to a window.
                    final ValueAnimator a = ValueAnimator.ofFloat(1f, 1.2f);
                    a.setDuration(1000);
                    a.setInterpolator(new LinearInterpolator());
                    a.setRepeatMode(ValueAnimator.REVERSE);
                    a.setRepeatCount(ValueAnimator.INFINITE);

                    a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // pulsing scale of the icon between 1 and 1.2
                            float scale = (float) animation.getAnimatedValue();
                            // The icon is looked up in the captured row on every frame, so the
                            // scale always applies to this cell's own icon.
                            ImageView icon = (ImageView) mView.findViewById(R.id.icon);
                            icon.setScaleX(scale);
                            icon.setScaleY(scale);
                        }
                    });

                    a.start();
                    // The animator is started when the cell is built, cancelled whenever the cell
                    // leaves the window, and started again on reattach; the isStarted check
                    // prevents a second start while it is still running.
                    rowView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            if (!a.isStarted())
                                a.start();
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            a.cancel();
                        }
                    });


                    return rowView;
                }
                else{
                    return view;
                }
            }

            @Override
            public CharSequence[] getAutofillOptions() {
                // Returns an empty array, so these cells offer no autofill values.
                return new CharSequence[0];
            }
        }


        /**
         * Three chooser cells in a fixed order: 0 standard, 1 outdoor, 2 indoor.
         * getOnItemClickListener relies on these positions, so reordering here requires the same
         * change there.
         */
        private class ActivityTypeAdapter extends BaseAdapter {

            private LayoutInflater inflater;
            private Context context;

            private ActivityTypeAdapter(Context context) {
                this.context = context;
                inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View v, ViewGroup viewGroup) {
                // Cells are styled only when no recycled view is passed in. A recycled view is
                // returned with the title, gradient and icon it was built with.
                if (v == null){
                    v = inflater.inflate(R.layout.type_activity,null);
                    ImageView icon = (ImageView) v.findViewById(R.id.activity_image);
                    TextView title = (TextView) v.findViewById(R.id.choose_text);
                    title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
                    switch (i){
                        case 0:
                            title.setText(getString(R.string.standard_txt).toUpperCase());
                            setGradientColor(Color.parseColor("#0097A7"),Color.parseColor("#00BCD4"), (RelativeLayout) v.findViewById(R.id.lay_choose));
                            icon.setImageResource(R.drawable.standard_ic);
                            break;
                        case 1:
                            title.setText(getString(R.string.outdoor_txt).toUpperCase());
                            setGradientColor(Color.parseColor("#01579B"),Color.parseColor("#0277BD"), (RelativeLayout) v.findViewById(R.id.lay_choose));
                            icon.setImageResource(R.drawable.ic_directions_bike_white_48dp);
                            break;
                        case 2:
                            title.setText(getString(R.string.indoor_txt).toUpperCase());
                            setGradientColor(Color.parseColor("#00897B"),Color.parseColor("#26A69A"), (RelativeLayout) v.findViewById(R.id.lay_choose));
                            icon.setImageResource(R.drawable.ic_indoor);
                            break;

                    }


                }
                return v;
            }
        }

    }

}
