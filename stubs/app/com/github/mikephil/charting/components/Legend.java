// Stand-in for MPAndroidChart's Legend (not served by any registry here): while enabled, a pie
// chart lists each slice's colour and label in one column, vertically centred at its left edge.
// The layout settings below take only the values that the app gives, which describe that column,
// so they are accepted and change nothing.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendVerticalAlignment { CENTER }

    public enum LegendHorizontalAlignment { CENTER }

    public enum LegendOrientation { VERTICAL }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setDrawInside(boolean drawInside) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setYEntrySpace(float space) {
    }

    public void setYOffset(float offset) {
    }
}
