// Stand-in for MPAndroidChart's PieEntry (not served by any registry here): a slice's value, kept
// as its y, and its label.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    private final String mLabel;

    public PieEntry(float value, String label) {
        super(0, value);
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }
}
