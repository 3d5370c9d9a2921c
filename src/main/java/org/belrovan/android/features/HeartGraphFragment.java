/*
 * Shows the heart-rate history of one recorded session in a dialog: a line chart of pulse over
 * time, and a pie chart of how many samples fell into each of six zones derived from the
 * activity's red-zone value. On creation it styles both charts, registers a local broadcast
 * receiver and asks IntentServiceDB for the list of session start times. That reply fills the
 * spinner, and each selection asks for that session's partial heart-rate data, whose reply clears
 * and refills both charts. The receiver and the chart helpers share reference_time, entry_count
 * and selected_service. The back key and configuration changes put other fragments into
 * R.id.content, and onDestroyView unregisters the receiver and locks the screen to portrait.
 */
package org.belrovan.android.features;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.belrovan.android.R;
import org.belrovan.android.core.BiometricsFragment;
import org.belrovan.android.database.HeartRate;
import org.belrovan.android.database.IntentServiceDB;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.utils.MyXAxisValueFormatter;

public class HeartGraphFragment extends DialogFragment {

    private ViewGroup rootView;

    private LineChart graph;
    private PieChart pie;

    /**
     * Number of points the line chart keeps in view, read from preferences with a default of 25;
     * it sets the visible x window in the receiver.
     */
    private int entry_count;
    /**
     * Epoch milliseconds subtracted from every sample time to give its x value, and the origin
     * handed to the x-axis formatter; -1 means no origin has been set yet.
     */
    private long reference_time = -1;
    private Spinner service_spinner;

    /**
     * Spinner index picked most recently, so a reloaded session list can select the same row
     * again; -1 until the first selection.
     */
    private int selected_service = -1;

    /**
     * Turns each session start, given as epoch milliseconds, into the text shown in the spinner.
     */
    private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The only reason you might override this method when using onCreateView() is
        // to modify any dialog characteristics. For example, the dialog includes a
        // title by default, but your custom layout might not need it. So here you can
        // remove the dialog title...
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.e("sonoin","CREATE");
        // The view is not attached here (false); the returned view becomes the dialog's content.
        rootView = (ViewGroup) inflater.inflate(R.layout.popup_graph_heart, container, false);

        TextView title = rootView.findViewById(R.id.title);
        title.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                "font/Bariol.ttf"));

        // The root must be focusable and focused, or the key listener below never receives the
        // back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Down and repeat events are consumed without acting, so the fragment swap
                    // runs once, on key release.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // Back puts the biometrics screen into the activity's content container in
                    // place of what is shown there.
                    Fragment fragment = new BiometricsFragment();

                    // Insert the fragment by replacing any existing fragment
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content, fragment);
                    transaction.commit();

                    onDestroy();

                    return true;
                } else {
                    return false;
                }
            }
        });


        graph = rootView.findViewById(R.id.chart);
        pie = rootView.findViewById(R.id.pie);
        service_spinner = rootView.findViewById(R.id.services_spinner);

        SharedPreferences sharedPref = getActivity().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        // Read before initializeGraph so that its log line and the receiver's x-range both use the
        // stored count.
        entry_count = sharedPref.getInt("graph_entries", 25);

        initializeGraph();
        initializePie();

        // Lets the dialog rotate while it is open; onDestroyView locks portrait again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Seven actions are registered, but the receiver acts only on the partial heart-rate and
        // start-services broadcasts; the rest are received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_TEMPERATURE_AVAILABLE");
        filter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_HEARTRATE_AVAILABLE");
        filter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_TEMPERATURE_AVAILABLE");
        filter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_HEARTRATE_AVAILABLE");
        filter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_BOTHRATE_AVAILABLE");
        filter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_BOTHRATE_AVAILABLE");
        filter.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_START_SERVICES");

        // Any exception from unregistering is swallowed, so a receiver that was not yet registered
        // does not stop the registration below.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(graph_data_receiver);
        } catch (Exception e) {

        }

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(graph_data_receiver, filter);

        // Starts the chain: the service's reply to getstartservice arrives as the start-services
        // broadcast, which fills the spinner.
        Intent i = new Intent(getContext(), IntentServiceDB.class);
        i.putExtra("action", "getstartservice");
        IntentServiceDB.enqueueWork(getContext(), i);

        return rootView;
    }

    /**
     * Handles the database replies; the start list fills the spinner, and each selection there
     * leads to a partial heart-rate broadcast that redraws both charts.
     */
    private BroadcastReceiver graph_data_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_HEARTRATE_AVAILABLE".equals(action)) {

                // The line chart is cleared before each batch, so it only ever shows the session
                // delivered last rather than piling batches together.
                destroyGraph();

                ArrayList<HeartRate> history = intent.getParcelableArrayListExtra("partialheartrate");

                if (history != null && !history.isEmpty()) {

                    // This branch calls initializeGraph, which sets reference_time to the current
                    // clock time and installs a new x-axis formatter with that origin.
                    if (reference_time == -1)
                    {
                        reference_time = history.get(0).getdatelong();
                        initializeGraph();
                    }

                    if(graph != null)
                    {
                        for (HeartRate heart : history) {
                            Log.i("INFO ", " VALUES " + heart.getdate());
                            // Each sample becomes one point; addEntry builds the chart data and
                            // data set on the first call after a clear.
                            addEntry(heart.getpulse(),heart.getdatelong());
                        }

                        graph.invalidate();

                        // Caps the visible y span at the highest pulse in the batch, read from the
                        // first and only data set.
                        graph.setVisibleYRangeMaximum(graph.getData().getDataSetByIndex(0).getYMax(), YAxis.AxisDependency.LEFT);
                        // The x window is (entry_count - 1) steps of 30 seconds in milliseconds;
                        // with the default 25 that is 24 * 30 * 1000 = 720000 ms, twelve minutes.
                        graph.setVisibleXRangeMaximum((entry_count - 1) * 30 * 1000);
                    }

                    if(pie != null)
                    {
                        // The pie is rebuilt from the same batch; setPieDataHeart replaces its
                        // data rather than adding to it.
                        setPieDataHeart(history);
                    }

                }

            } else if ("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_START_SERVICES".equals(action)) {
                if (intent.hasExtra("startservices")) {

                    Log.i("INFO ", " STARTS GATHERED");

                    // Each start is a string of epoch milliseconds; the same list is read again in
                    // the selection listener to send the raw value back to the service.
                    final ArrayList<String> starts = intent.getStringArrayListExtra("startservices");

                    ArrayList<String> formatted = new ArrayList<>();

                    for(String start: starts)
                    {
                        // Long.valueOf throws NumberFormatException on a string that is not a
                        // whole number, which would end this handler.
                        formatted.add(format.format(Long.valueOf(start)));
                    }

                    // The closed spinner shows its text in white, and the open drop-down rows use
                    // a dark text color.
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                            getActivity(), R.layout.spinner_service_dropdown, formatted)
                    {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView tv = (TextView) view;
                            tv.setTextColor(Color.WHITE);
                            return view;
                        }

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                            tv.setTextColor(Color.parseColor("#455A64"));
                            return tv;
                        }
                    };

                    service_spinner.setAdapter(spinnerArrayAdapter);
                    // Selecting a session enqueues getheartpartial with that session's raw start
                    // time; the service's reply comes back as the partial heart-rate broadcast
                    // above.
                    service_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                            Intent i = new Intent(getContext(), IntentServiceDB.class);
                            i.putExtra("action", "getheartpartial");
                            i.putExtra("startperc", String.valueOf(starts.get(position)));
                            IntentServiceDB.enqueueWork(getContext(), i);

                            selected_service = position;

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    // The first load selects the last entry in the list; later loads restore the
                    // remembered index, which assumes the list keeps the same order.
                    if(selected_service == -1)
                    {
                        service_spinner.setSelection(service_spinner.getAdapter().getCount() - 1);
                    }
                    else
                    {
                        service_spinner.setSelection(selected_service);
                    }

                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the unspecified orientation set in onCreateView.
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Unregistered here, paired with the registration in onCreateView, so no broadcasts reach
        // a fragment whose view is gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(graph_data_receiver);
    }

    /**
     * Styles the line chart, draws five zone lines from the red-zone value, attaches the marker,
     * and resets reference_time to now with a matching x-axis formatter; it does nothing if the
     * layout has no chart.
     */
    private void initializeGraph()
    {
        if(graph != null)
        {
            graph.setDrawBorders(false);
            graph.setDrawMarkers(true);

            graph.getLegend().setEnabled(false);

            YAxis leftAxis = graph.getAxisLeft();
            leftAxis.setTextColor(Color.parseColor("#2B4162"));

            YAxis rightAxis = graph.getAxisRight();
            rightAxis.setDrawLabels(false);

            XAxis xAxis = graph.getXAxis();
            reference_time = Calendar.getInstance().getTimeInMillis();
            // The formatter receives the same origin that addEntry subtracts, so x values map back
            // to clock times.
            xAxis.setValueFormatter(new MyXAxisValueFormatter(reference_time));

            leftAxis.setDrawTopYLabelEntry(false);
            rightAxis.setDrawTopYLabelEntry(false);

            xAxis.setTextColor(Color.parseColor("#2B4162"));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            leftAxis.setDrawGridLines(false);
            xAxis.setDrawGridLines(false);
            rightAxis.setDrawGridLines(false);
            graph.setDrawBorders(false);

            leftAxis.setDrawAxisLine(false);
            xAxis.setDrawAxisLine(false);
            rightAxis.setDrawAxisLine(false);

            graph.getDescription().setEnabled(false);

            // An empty no-data text keeps the chart blank while it waits for the first batch.
            graph.setNoDataText("");

            // Zone lines sit at 50, 60, 70, 80 and 90 percent of the red-zone value; with a red
            // zone of 200 they fall near 100, 120, 140, 160 and 180. The same fractions bound the
            // pie zones.
            LimitLine blueline = new LimitLine(Float.valueOf(String.valueOf((((HomeActivity)getActivity()).response.getRedzone())*0.5)));
            LimitLine greenline = new LimitLine(Float.valueOf(String.valueOf((((HomeActivity)getActivity()).response.getRedzone())*0.6)));
            LimitLine yellowline = new LimitLine(Float.valueOf(String.valueOf((((HomeActivity)getActivity()).response.getRedzone())*0.7)));
            LimitLine orangeline = new LimitLine(Float.valueOf(String.valueOf((((HomeActivity)getActivity()).response.getRedzone())*0.8)));
            LimitLine redline = new LimitLine(Float.valueOf(String.valueOf((((HomeActivity)getActivity()).response.getRedzone())*0.9)));

            blueline.setLineWidth(2f);
            blueline.setTextColor(Color.WHITE);
            blueline.setLineColor(Color.parseColor("#0288D1"));
            greenline.setLineWidth(2f);
            greenline.setTextColor(Color.WHITE);
            greenline.setLineColor(Color.parseColor("#388E3C"));
            yellowline.setLineWidth(2f);
            yellowline.setTextColor(Color.WHITE);
            yellowline.setLineColor(Color.parseColor("#FDD835"));
            orangeline.setLineWidth(2f);
            orangeline.setTextColor(Color.WHITE);
            orangeline.setLineColor(Color.parseColor("#F57C00"));
            redline.setLineWidth(2f);
            redline.setTextColor(Color.WHITE);
            redline.setLineColor(Color.parseColor("#B71C1C"));
            leftAxis.addLimitLine(blueline);
            leftAxis.addLimitLine(greenline);
            leftAxis.addLimitLine(yellowline);
            leftAxis.addLimitLine(orangeline);
            leftAxis.addLimitLine(redline);

            // The marker shows the pulse of a tapped point; it is drawn above the point using the
            // offset in MyMarkerView.
            graph.setMarker(new MyMarkerView(getContext(), R.layout.marker_view));

            graph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {

                    // Passes the selected point to the marker so its text shows that point's
                    // pulse.
                    graph.getMarker().refreshContent(e,h);

                }

                @Override
                public void onNothingSelected() {

                }
            });

            Log.i("INFO ", " SHOWING " + entry_count + " ENTRIES");
        }
    }

    /**
     * Styles the pie once: percent values, a white hole, a vertical legend and no labels on the
     * slices. Does nothing if the layout has no pie.
     */
    private void initializePie()
    {
        if(pie != null)
        {
            // Slice values are shown as shares of all samples in the batch rather than as raw
            // counts.
            pie.setUsePercentValues(true);
            pie.getDescription().setEnabled(false);
            pie.setExtraOffsets(5, 10, 5, 5);

            pie.setDragDecelerationFrictionCoef(0.95f);

            pie.setCenterTextTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    "font/Bariol.ttf"));

            pie.setDrawHoleEnabled(true);
            pie.setHoleColor(Color.WHITE);

            pie.setTransparentCircleColor(Color.WHITE);
            pie.setTransparentCircleAlpha(110);

            // A hole radius of 58 with a translucent circle out to 61 leaves a thin pale ring
            // around the hole.
            pie.setHoleRadius(58f);
            pie.setTransparentCircleRadius(61f);

            pie.setDrawCenterText(true);

            pie.setRotationAngle(0);
            // disable rotation of the chart by touch
            pie.setRotationEnabled(false);
            pie.setHighlightPerTapEnabled(true);

            pie.setNoDataText("");

            pie.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                }

                @Override
                public void onNothingSelected() {
                }
            });

            Legend l = pie.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setDrawInside(false);
            l.setXEntrySpace(0f);
            l.setYEntrySpace(0f);
            l.setYOffset(0f);

            // Slice labels are hidden, so the zone ranges appear only in the legend.
            pie.setDrawEntryLabels(false);
            pie.setEntryLabelColor(Color.parseColor("#2B4162"));
            pie.setEntryLabelTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
            pie.setEntryLabelTextSize(12f);

        }
    }

    /**
     * Counts the batch's samples in six zones bounded by 50, 60, 70, 80 and 90 percent of the
     * red-zone value, then adds one slice for each zone with at least one sample.
     */
    private void setPieDataHeart(ArrayList<HeartRate> history){

        ArrayList<PieEntry> entries = new ArrayList<>();

        // Six counters, index 0 for the zone below 50 percent up to index 5 for the zone at 90
        // percent or more.
        ArrayList<Integer> minutes = new ArrayList<>();

        for(int i=0; i<6; i++)
        {
            minutes.add(i,0);
        }

        for(int i=0; i<history.size(); i++)
        {
            // Lower bounds are inclusive: with a red zone of 200, a pulse of 120 counts in index 2
            // (120 to 140), and a pulse of 119 counts in index 1.
            if(history.get(i).getpulse() < (((HomeActivity)getActivity()).response.getRedzone())*0.5)
            {
                // Removing and inserting at the same index raises that count by one while every
                // other counter stays in place.
                int minutes1 = minutes.get(0);
                minutes.remove(0);
                minutes.add(0,minutes1+1);

            }

            else if(history.get(i).getpulse() >= (((HomeActivity)getActivity()).response.getRedzone())*0.5 && history.get(i).getpulse() < (((HomeActivity)getActivity()).response.getRedzone())*0.6)
            {
                int minutes1 = minutes.get(1);
                minutes.remove(1);
                minutes.add(1,minutes1+1);

            }

            else if(history.get(i).getpulse() >= (((HomeActivity)getActivity()).response.getRedzone())*0.6 && history.get(i).getpulse() < (((HomeActivity)getActivity()).response.getRedzone())*0.7)
            {
                int minutes1 = minutes.get(2);
                minutes.remove(2);
                minutes.add(2,minutes1+1);

            }

            else if(history.get(i).getpulse() >= (((HomeActivity)getActivity()).response.getRedzone())*0.7 && history.get(i).getpulse() < (((HomeActivity)getActivity()).response.getRedzone())*0.8)
            {
                int minutes1 = minutes.get(3);
                minutes.remove(3);
                minutes.add(3,minutes1+1);

            }

            else if(history.get(i).getpulse() >= (((HomeActivity)getActivity()).response.getRedzone())*0.8 && history.get(i).getpulse() < (((HomeActivity)getActivity()).response.getRedzone())*0.9)
            {
                int minutes1 = minutes.get(4);
                minutes.remove(4);
                minutes.add(4,minutes1+1);

            }

            else if(history.get(i).getpulse() >= (((HomeActivity)getActivity()).response.getRedzone())*0.9)
            {
                int minutes1 = minutes.get(5);
                minutes.remove(5);
                minutes.add(5,minutes1+1);

            }
        }

        String range = "";

        // Labels use rounded bounds: with a red zone of 150 they read "< 75", "75 - 90", "90 -
        // 105", "105 - 120", "120 - 135" and ">= 135".
        for(int i=0; i<6; i++)
        {
            switch(i)
            {
                case 0:
                    if(minutes.get(i) != 0) {
                        range = "< "+Math.round(((HomeActivity)getActivity()).response.getRedzone()*0.5);
                        entries.add(new PieEntry(minutes.get(i), range));
                    }
                    break;
                case 1:
                    if(minutes.get(i) != 0) {
                        range = Math.round(((HomeActivity)getActivity()).response.getRedzone()*0.5)+" - "+Math.round(((HomeActivity)getActivity()).response.getRedzone()*0.6);
                        entries.add(new PieEntry(minutes.get(i), range));
                    }
                    break;
                case 2:
                    if(minutes.get(i) != 0) {
                        range = Math.round(((HomeActivity)getActivity()).response.getRedzone()*0.6)+" - "+Math.round(((HomeActivity)getActivity()).response.getRedzone()*0.7);
                        entries.add(new PieEntry(minutes.get(i), range));
                    }
                    break;
                case 3:
                    if(minutes.get(i) != 0) {
                        range = Math.round(((HomeActivity)getActivity()).response.getRedzone()*0.7)+" - "+Math.round(((HomeActivity)getActivity()).response.getRedzone()*0.8);
                        entries.add(new PieEntry(minutes.get(i), range));
                    }
                    break;
                case 4:
                    if(minutes.get(i) != 0) {
                        range = Math.round(((HomeActivity)getActivity()).response.getRedzone()*0.8)+" - "+Math.round(((HomeActivity)getActivity()).response.getRedzone()*0.9);
                        entries.add(new PieEntry(minutes.get(i), range));
                    }
                    break;
                case 5:
                    if(minutes.get(i) != 0) {
                        range = ">= "+Math.round(((HomeActivity)getActivity()).response.getRedzone()*0.9);
                        entries.add(new PieEntry(minutes.get(i), range));
                    }
                    break;
            }
        }

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        // one color per heart rate zone, kept only for zones that have entries
        int[] zoneColors = {
                Color.parseColor("#90CAF9"),
                Color.parseColor("#0288D1"),
                Color.parseColor("#388E3C"),
                Color.parseColor("#FDD835"),
                Color.parseColor("#F57C00"),
                Color.parseColor("#B71C1C")
        };

        // Colors are added in zone order and skip the same empty zones as the entries, so the
        // color at each position belongs to the slice at that position.
        ArrayList<Integer> colors = new ArrayList<Integer>();

        for(int i=0; i<6; i++)
        {
            if(minutes.get(i) != 0) {
                colors.add(zoneColors[i]);
            }
        }

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        // Works with percent values switched on in initializePie to print a percent sign on each
        // slice.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        data.setValueTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        pie.setData(data);

        // undo all highlights
        pie.highlightValues(null);

        // Forces a redraw so the new slices appear at once.
        pie.invalidate();

    }

    /**
     * Adds one point to the first data set, creating the chart data and the data set on demand
     * after a clear.
     */
    private void addEntry(double pulse, long date) {

        if(graph != null)
        {
            LineData data = graph.getData();

            if (data == null) {
                data = new LineData();
                data.setValueTextColor(Color.WHITE);

                // add empty data
                graph.setData(data);
                // The call repeats once with the new, empty data now in place, so the else branch
                // below creates the data set and adds the point.
                addEntry(pulse, date);

            } else {

                ILineDataSet set = data.getDataSetByIndex(0);

                // After a clear, the data holds no data sets, so the first point of a batch
                // creates one.
                if (set == null) {
                    set = createSet();
                    data.addDataSet(set);
                }

                // x is milliseconds since reference_time and y is the pulse cut to a whole number:
                // a sample at reference_time + 30000 with pulse 72.8 becomes (30000, 72).
                data.addEntry(new Entry(date - reference_time, (int) pulse), 0);
                // Tells the chart its data changed so the axis ranges are worked out again before
                // the next draw.
                graph.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the single line that addEntry fills: a smoothed curve drawn against the left axis,
     * with circles on the points and no value text.
     */
    private LineDataSet createSet() {

        LineDataSet set = new LineDataSet(null, "Dynamic Data");
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(Color.parseColor("#2B4162"));
        set.setDrawCircles(true);
        set.setLineWidth(2.5f);
        set.setValueTextColor(Color.parseColor("#2B4162"));
        set.setDrawHighlightIndicators(false);
        set.setDrawFilled(false);
        set.setDrawValues(false);
        return set;
    }

    /**
     * Bubble shown above a tapped point that displays its pulse.
     */
    private class MyMarkerView extends MarkerView {

        private TextView value;
        private MPPointF mOffset;

        public MyMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            value = (TextView) findViewById(R.id.value);
        }

        @Override
        public void setOffset(MPPointF offset) {
            super.setOffset(offset);
        }

        @Override
        public void setOffset(float offsetX, float offsetY) {
            super.setOffset(offsetX, offsetY);
        }

        @Override
        public MPPointF getOffset() {
            // The offset is worked out on the first call and then reused; a marker 120 wide and 60
            // high gives (-60, -60), centred above the point.
            if(mOffset == null) {
                // center the marker horizontally above the point
                mOffset = new MPPointF(-(getWidth() / 2), -getHeight());
            }

            return mOffset;
        }

        @Override
        public void setChartView(Chart chart) {
            super.setChartView(chart);
        }

        @Override
        public Chart getChartView() {
            return super.getChartView();
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
            return super.getOffsetForDrawingAtPoint(posX, posY);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // Shows the y value as a float, so a pulse of 72 reads "72.0".
            value.setText("" + e.getY());
            super.refreshContent(e, highlight);
        }

        @Override
        public void draw(Canvas canvas, float posX, float posY) {
            super.draw(canvas, posX, posY);
        }
    }

    /**
     * Clearing removes the chart's data, so the next addEntry starts again from null data and
     * rebuilds the data set.
     */
    private void destroyGraph()
    {
        graph.clear();

        graph.notifyDataSetChanged();
    }

    /**
     * Removes all slices; the next setPieDataHeart sets new data.
     */
    private void destroyPie()
    {
        pie.clear();

        pie.notifyDataSetChanged();
    }

    /*
     * On a configuration change the charts are cleared, the fragment is
     * replaced by a new instance and the service list is requested again
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Log.e("sonoin","CONFIG");

        destroyGraph();
        destroyPie();
        onDestroy();

        // The new instance starts with selected_service and reference_time back at -1, so its
        // spinner selects the last session in the list again.
        Fragment fragment = new HeartGraphFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content, fragment);
        transaction.commit();

        Intent i = new Intent(getContext(), IntentServiceDB.class);
        i.putExtra("action", "getstartservice");
        IntentServiceDB.enqueueWork(getContext(), i);
    }

}
