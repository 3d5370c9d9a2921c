// Stand-in for MPAndroidChart's PieData (not served by any registry here): a pie's one data set
// and how its values are written: by a formatter, in a colour, size (dp) and typeface.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.PercentFormatter;

public class PieData {

    private final PieDataSet mDataSet;
    private PercentFormatter mFormatter;
    private float mValueTextSize = 13f;
    private Typeface mValueTypeface;

    public PieData(PieDataSet dataSet) {
        mDataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }

    public void setValueFormatter(PercentFormatter formatter) {
        mFormatter = formatter;
    }

    /** The formatter's text for value, or value with one decimal when there is no formatter. */
    public String getFormattedValue(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value) : String.format("%.1f", value);
    }

    public void setValueTextColor(int color) {
        mDataSet.setValueTextColor(color);
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setValueTypeface(Typeface typeface) {
        mValueTypeface = typeface;
    }

    public Typeface getValueTypeface() {
        return mValueTypeface;
    }
}
