// Stand-in for MPAndroidChart's LineDataSet (not served by any registry here): entries that a line
// chart joins by straight lines or by curves smoothed along x, optionally with a circle at each
// entry. It is drawn against the left axis without fill or highlight lines, so those settings are
// accepted and change nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    private Mode mMode = Mode.LINEAR;
    private float mLineWidth = 1f;
    private boolean mDrawCircles = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    @Override
    public boolean addEntry(Entry e) {
        return mEntries.add(e);
    }

    @Override
    public boolean removeEntryByXValue(float xValue) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).getX() == xValue) {
                mEntries.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public float getXMin() {
        return bound(true, false);
    }

    @Override
    public float getXMax() {
        return bound(true, true);
    }

    @Override
    public float getYMin() {
        return bound(false, false);
    }

    @Override
    public float getYMax() {
        return bound(false, true);
    }

    private float bound(boolean ofX, boolean max) {
        float result = max ? -Float.MAX_VALUE : Float.MAX_VALUE;
        for (Entry e : mEntries) {
            float value = ofX ? e.getX() : e.getY();
            result = max ? Math.max(result, value) : Math.min(result, value);
        }
        return result;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setDrawFilled(boolean enabled) {
    }

    public void setDrawHighlightIndicators(boolean enabled) {
    }
}
