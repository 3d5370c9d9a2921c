// Stand-in for MPAndroidChart's LimitLine (not served by any registry here): a horizontal line at a
// fixed value, in its own colour and width (dp). It has no label, so its text colour shows nowhere.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {

    private final float mLimit;
    private int mLineColor = Color.RED;
    private float mLineWidth = 2f;

    public LimitLine(float limit) {
        mLimit = limit;
    }

    public float getLimit() {
        return mLimit;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setTextColor(int color) {
    }
}
