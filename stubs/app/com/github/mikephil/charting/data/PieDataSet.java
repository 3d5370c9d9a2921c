// Stand-in for MPAndroidChart's PieDataSet (not served by any registry here): the slices of a pie,
// one colour each in turn; a selected slice stands out by the selection shift (dp). Slices are
// drawn without icons or gaps, so those settings are accepted and change nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    private float mSelectionShift = 12f;

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    public void setSelectionShift(float shift) {
        mSelectionShift = shift;
    }

    public float getSelectionShift() {
        return mSelectionShift;
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setIconsOffset(MPPointF offset) {
    }

    public void setSliceSpace(float space) {
    }
}
