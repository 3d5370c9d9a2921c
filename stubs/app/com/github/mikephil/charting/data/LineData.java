// Stand-in for MPAndroidChart's LineData (not served by any registry here): the data sets of a line
// chart. Its bounds are worked out whenever they are asked for.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<ILineDataSet> mDataSets = new ArrayList<>();

    public void addDataSet(ILineDataSet set) {
        mDataSets.add(set);
    }

    /** The set at index, or null where there is none. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public boolean removeDataSet(int index) {
        return getDataSetByIndex(index) != null && mDataSets.remove(index) != null;
    }

    public void clearValues() {
        mDataSets.clear();
    }

    public void addEntry(Entry e, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) {
            set.addEntry(e);
        }
    }

    /** Removes the entry at xValue from the set at dataSetIndex; false if there is none. */
    public boolean removeEntry(float xValue, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        return set != null && set.removeEntryByXValue(xValue);
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public float getXMin() {
        return bound(true, false);
    }

    public float getXMax() {
        return bound(true, true);
    }

    public float getYMin() {
        return bound(false, false);
    }

    public float getYMax() {
        return bound(false, true);
    }

    private float bound(boolean ofX, boolean max) {
        float result = max ? -Float.MAX_VALUE : Float.MAX_VALUE;
        for (ILineDataSet set : mDataSets) {
            float value = ofX ? (max ? set.getXMax() : set.getXMin()) : (max ? set.getYMax() : set.getYMin());
            result = max ? Math.max(result, value) : Math.min(result, value);
        }
        return result;
    }

    public void setValueTextColor(int color) {
        for (ILineDataSet set : mDataSets) {
            set.setValueTextColor(color);
        }
    }

    public void notifyDataChanged() {
    }
}
