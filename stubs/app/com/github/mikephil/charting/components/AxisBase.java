// Stand-in for MPAndroidChart's AxisBase (not served by any registry here): an axis's labels, in
// its text colour and written by its value formatter, its line and its grid lines.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {

    private final DecimalFormat mDefaultFormat = new DecimalFormat("#.#");
    private int mTextColor = Color.BLACK;
    private boolean mDrawAxisLine = true;
    private boolean mDrawGridLines = true;
    private IAxisValueFormatter mFormatter;

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value, this) : mDefaultFormat.format(value);
    }
}
