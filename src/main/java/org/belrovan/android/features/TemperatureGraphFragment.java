package org.belrovan.android.features;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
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
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.belrovan.android.R;
import org.belrovan.android.core.BiometricsFragment;
import org.belrovan.android.database.IntentServiceDB;
import org.belrovan.android.database.Temperature;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.utils.MyXAxisValueFormatter;

/**
 * This class creates a dialog to display a Temperature graph to the user
 * If the user causes an OrientationChange it updates its layout to fit the
 * screen
 */
public class TemperatureGraphFragment extends DialogFragment {

  // UI elements
  private LineChart graph;
  private ViewGroup rootView;
  private Spinner service_spinner;

  /**
   * -1 means not yet set. x values on the graph are milliseconds since this reference, and the
   * axis formatter receives the same value.
   */
  private long reference_time = -1;
  /**
   * Read in onCreateView from the "graph_entries" preference, default 25. It sizes the visible x
   * window.
   */
  private int entry_count; // The number of entry to show to the user. To many datapoints
  // Are difficult to see but too few are not very useful.
  private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

  /**
   * Receives IntentServiceDB results through LocalBroadcastManager on the main thread. Registered
   * in onCreateView and unregistered in onDestroyView; actions not matched below are ignored.
   */
  private BroadcastReceiver graph_data_receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_TEMPERATURE_AVAILABLE".equals(action)) {
        // The chart is cleared first, so each batch replaces what was drawn instead of appending.
        // A null or empty list leaves the chart empty.
        destroyGraph();
        ArrayList<Temperature> partial = intent.getParcelableArrayListExtra("partialtemperature");
        // Add a new entry to the graph and invalidate to update the UI
        if (partial != null) {
          if (!partial.isEmpty()) {
            // Set up reference time
            if (reference_time == -1) {
              reference_time = partial.get(0).getdatelong();
              initializeGraph();
            }
            if (graph != null) {
              for (Temperature element : partial) {
                addEntry(element.getheat(), element.getdatelong());
              }
              // Update the graph UI
              graph.invalidate();

              graph.setVisibleYRangeMaximum(graph.getData().getDataSetByIndex(0).getYMax(), YAxis.AxisDependency.LEFT);
              // Visible x window in milliseconds for entry_count samples 30 s apart. With the
              // default 25 entries: 24 × 30 × 1000 = 720000 ms, or 12 minutes.
              graph.setVisibleXRangeMaximum((entry_count - 1) * 30 * 1000);
            }
          }
        }
      } else if ("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_TEMPERATURE_AVAILABLE".equals(action)) {
        // Same replacement as the partial branch, for the full temperature list.
        destroyGraph();
        ArrayList<Temperature> temps = intent.getParcelableArrayListExtra("temperature");
        ArrayList<Long> idx = new ArrayList<>();
        if (temps != null) {
          if (!temps.isEmpty()) {
            // Set up reference time
            if (reference_time == -1) {
              reference_time = temps.get(0).getdatelong();
              initializeGraph();
            }
            // Add the entries to the graph
            if (graph != null) {

              for (Temperature element : temps) {
                addEntry(element.getheat(), element.getdatelong());
              }
            }
          }
        }
      } else if ("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_START_SERVICES".equals(action)) {

        // The spinner is rebuilt only when this extra is present. Each element must be a decimal
        // millisecond string, or Long.valueOf throws NumberFormatException.
        if (intent.hasExtra("startservices")) {
          Log.i("INFO", " Services started at: ");
          ArrayList<String> starts = intent.getStringArrayListExtra("startservices");
          ArrayList<String> parsed = new ArrayList<String>();
          for (String el: starts) {
            parsed.add(format.format(Long.valueOf(el)));
          }

          // White text for the closed spinner and a darker colour for the drop-down rows.
          ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_service_dropdown, parsed) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
              TextView p = (TextView) super.getView(position, convertView, parent);
              p.setTextColor(Color.WHITE);
              return p;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
              TextView p = (TextView) super.getDropDownView(position, convertView, parent);
              p.setTextColor(Color.parseColor("#455A64"));
              return p;


            }
          };


          service_spinner.setAdapter(adapter);

          service_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              // Create to get temperature values from the interval starting point starts[i]
              // to the ending point starts[i+1]
              Intent intent = new Intent(getContext(), IntentServiceDB.class);
              intent.putExtra("action", "gettemppartial");
              // Positions in parsed match positions in starts, so the raw millisecond string of
              // the chosen start is sent, not its formatted text.
              intent.putExtra("startperc", String.valueOf(starts.get(position)));
              // it starts the intent service and Fragment temperature receiver receiver give
              // the user the temperatures in those intervals
              IntentServiceDB.enqueueWork(getContext(), intent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
          });
          // Selecting the last item fires onItemSelected, which requests that start's partial
          // data. The chart therefore opens on the last start in the list.
          service_spinner.setSelection(service_spinner.getAdapter().getCount() - 1);
        }


      }
    }
  };


  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Disable the Actionbar
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // requestFeature must run before the dialog's content is set, so it is done right after the
    // dialog is created.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    return dialog;
  }

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    rootView = (ViewGroup) inflater.inflate(R.layout.popup_graph_temp, container, false);
    TextView title = (TextView) rootView.findViewById(R.id.title);
    title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));

    // Intercept the back event to avoid ambiguity
    rootView.setFocusableInTouchMode(true);
    rootView.requestFocus();
    rootView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
          }
          BiometricsFragment biometricsFragment = new BiometricsFragment();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.content, biometricsFragment);
          transaction.commit();
          onDestroy();
          return true;
        }
        return false;
      }

    });

    // graph must be assigned before initializeGraph and before the receiver is registered, because
    // both use it.
    graph = (LineChart) rootView.findViewById(R.id.chart);
    service_spinner = (Spinner) rootView.findViewById(R.id.services_spinner);

    // Load how many datapoints to plot from the preferences
    entry_count = (getActivity().getSharedPreferences(
            "lightbringer2Prefs", Context.MODE_PRIVATE).getInt("graph_entries", 25));

    initializeGraph();
    // Graph initialized register the receiver and make the request to the database
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    IntentFilter iF = new IntentFilter();
    iF.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_TEMPERATURE_AVAILABLE");
    iF.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_HEARTRATE_AVAILABLE");
    iF.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_TEMPERATURE_AVAILABLE");
    iF.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_HEARTRATE_AVAILABLE");
    iF.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_BOTHRATE_AVAILABLE");
    iF.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_BOTHRATE_AVAILABLE");
    iF.addAction("org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_START_SERVICES");
    // Unregistering first keeps a repeated onCreateView from leaving two registrations, which
    // would deliver each broadcast twice.
    try {
      //try to unregister it if it's already registered
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(graph_data_receiver);
    } catch (Exception e) {
      //this is fine
    }
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(graph_data_receiver, iF);
    // Create to get temperature values from the start of the service
    Intent intent = new Intent(getContext(), IntentServiceDB.class);
    // The first request only asks for service start times. The DATABASE_START_SERVICES reply fills
    // the spinner, and its selection then requests the temperatures.
    intent.putExtra("action", "getstartservice");
    // it starts the intent service and temperature receiver gives the temperatures
    // to the Fragment
    IntentServiceDB.enqueueWork(getContext(), intent);


    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();

  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Reset the Orientation to a portrait one so as to not disrupt the application's UI (it's usually portrait)
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // Unregister the receiver from what triggered it
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(graph_data_receiver);
  }

  /**
   * Precondition: the fragment is attached to a HomeActivity whose response is set. The casts
   * below throw ClassCastException for any other host.
   */
  private void initializeGraph() {
    // Initialization of the graph (colors, axis options, value formatters etc)
    if (graph != null) {
      // disable the border
      graph.setDrawBorders(false);
      // enable markers
      graph.setDrawMarkers(true);

      // Hide the legend
      graph.getLegend().setEnabled(false);
      // No data to display
      graph.setNoDataText("");

      // Disable the right axis data and axis values
      YAxis y_axis = graph.getAxisLeft();
      y_axis.setTextColor(Color.parseColor("#2B4162")); // Color for the array o data
      YAxis right_axis = graph.getAxisRight();
      right_axis.setDrawLabels(false);
      // Enable the bottom axis data values
      XAxis x_axis = graph.getXAxis();
      reference_time = (Calendar.getInstance().getTimeInMillis());
      x_axis.setValueFormatter(new MyXAxisValueFormatter(reference_time));
      y_axis.setDrawTopYLabelEntry(false);
      right_axis.setDrawTopYLabelEntry(false);
      x_axis.setTextColor(Color.parseColor("#2B4162")); // Color for the array o data
      x_axis.setPosition(XAxis.XAxisPosition.BOTTOM);


      // Disable the grid
      y_axis.setDrawGridLines(false);
      x_axis.setDrawGridLines(false);
      right_axis.setDrawGridLines(false);
      graph.setDrawBorders(false);
      y_axis.setDrawAxisLine(false);
      x_axis.setDrawAxisLine(false);
      right_axis.setDrawAxisLine(false);

      // Hide the description
      Description graph_desc = graph.getDescription();
      graph_desc.setEnabled(false);

      // Limits lines
      float limit50 = Float.valueOf(String.valueOf(((HomeActivity) getActivity()).response.getRedzone() * 0.5));
      LimitLine low = new LimitLine(limit50);

      float limit60 = Float.valueOf(String.valueOf(((HomeActivity) getActivity()).response.getRedzone() * 0.6));
      LimitLine little = new LimitLine(limit60);

      float limit70 = Float.valueOf(String.valueOf(((HomeActivity) getActivity()).response.getRedzone() * 0.7));
      LimitLine med = new LimitLine(limit70);

      float limit80 = Float.valueOf(String.valueOf(((HomeActivity) getActivity()).response.getRedzone() * 0.8));
      LimitLine much = new LimitLine(limit80);

      float limit90 =
              Float.valueOf(String.valueOf(((HomeActivity) getActivity()).response.getRedzone() * 0.9));
      LimitLine high = new LimitLine(limit90);

      low.setLineWidth(2f);
      low.setTextColor(Color.WHITE);
      low.setLineColor(Color.parseColor("#0288D1"));

      little.setLineWidth(2f);
      little.setTextColor(Color.WHITE);
      little.setLineColor(Color.parseColor("#388E3C"));


      med.setLineWidth(2f);
      med.setTextColor(Color.WHITE);
      med.setLineColor(Color.parseColor("#FDD835"));

      much.setLineWidth(2f);
      much.setTextColor(Color.WHITE);
      much.setLineColor(Color.parseColor("#F57C00"));

      high.setLineWidth(2f);
      high.setTextColor(Color.WHITE);
      high.setLineColor(Color.parseColor("#B71C1C"));
      y_axis.addLimitLine(low);
      y_axis.addLimitLine(little);
      y_axis.addLimitLine(med);
      y_axis.addLimitLine(much);
      y_axis.addLimitLine(high);

      graph.setMarker(new MyMarkerView(getContext(), R.layout.marker_view));
      graph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
          graph.getMarker().refreshContent(e, h);


        }

        @Override
        public void onNothingSelected() {

        }
      });
      Log.i("INFO ", " " + Float.valueOf(String.valueOf(((HomeActivity) getActivity()).response.getRedzone() * 0.9)));
    }
  }


  /**
   * Add an entry to the first dataline in the graph
   *
   * @param temperature The temperature value to display
   * @param time        The long value of the time when the temperature was measured
   */

  private void addEntry(double temperature, long time) {
    // Entries are dropped silently while graph is null.
    if (graph != null) {
      // Get the graph data
      LineData data = graph.getData();
      // On a cleared chart this creates empty LineData and recurses once. The second call finds
      // data non-null and adds the entry, so the recursion never goes deeper.
      if (data == null) {
        data = new LineData();
        // set colors for values in graph
        data.setValueTextColor(Color.WHITE);

        // add empty data to the graph
        graph.setData(data);

        // recursively call for real data
        addEntry(temperature, time);
      } else {
        // Get the first dataline of the graph
        ILineDataSet set = data.getDataSetByIndex(0);
        // Data set 0 is created lazily, so after destroyGraph the first entry recreates it with
        // createSet's styling.
        if (set == null) {
          set = createSet();
          data.addDataSet(set);

        }
        // x is milliseconds since reference_time.
        data.addEntry(new Entry(time - reference_time, (float) temperature), 0);
        data.notifyDataChanged();
        // Update UI
        graph.notifyDataSetChanged();

      }
    }
  }


  /**
   * Creates the Temperature set
   *
   */
  private LineDataSet createSet() {
    // Create and return the Temperature set
    LineDataSet set = new LineDataSet(null, "Dynamic Data");
    // color and values
    set.setMode(LineDataSet.Mode.LINEAR);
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
   * Precondition: onCreateView has assigned graph. clear() drops the data, so the next addEntry
   * starts a new LineData.
   */
  private void destroyGraph() {
    graph.clear();
    graph.notifyDataSetChanged();
  }


  /**
   * Replaces this fragment in R.id.content with a fresh instance so the layout is inflated again
   * for the new orientation. It then re-requests the start times.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);


    destroyGraph();
    onDestroy();
    TemperatureGraphFragment fragment = new TemperatureGraphFragment();
    getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    // Create to get temperature values from the start of the service
    Intent intent = new Intent(getContext(), IntentServiceDB.class);
    intent.putExtra("action", "getstartservice");
    // it starts the intent service and temperature receiver gives the temperatures
    // to the Fragment
    IntentServiceDB.enqueueWork(getContext(), intent);
  }


  /**
   * Marker shown above a selected point with that entry's y value.
   */
  private class MyMarkerView extends MarkerView {

    private TextView value;
    private MPPointF mOffset;

    public MyMarkerView(Context context, int layoutResource) {
      super(context, layoutResource);

      value = (TextView) findViewById(R.id.value);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

      // getY() is a float, so a stored 36 is shown as "36.0".
      value.setText("" + e.getY());

      // this will perform necessary layouting
      super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {

      // Computed on first use and cached. A 120 × 40 px marker gives (-60, -40), centring it
      // horizontally with its bottom edge on the point. Integer division makes a 121 px width give
      // -60 as well.
      if (mOffset == null) {
        // center the marker horizontally and place it above the point
        mOffset = new MPPointF(-(getWidth() / 2), -getHeight());
      }

      return mOffset;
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

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
      super.draw(canvas, posX, posY);
    }
  }
}
