// Stand-in for MPAndroidChart's ILineDataSet (not served by any registry here): a data set that a
// line chart draws as one line.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    boolean addEntry(Entry e);

    boolean removeEntryByXValue(float xValue);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor(int index);

    float getLineWidth();

    LineDataSet.Mode getMode();

    boolean isDrawCirclesEnabled();

    boolean isDrawValuesEnabled();

    void setValueTextColor(int color);

    int getValueTextColor();
}
