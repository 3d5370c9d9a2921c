// Stand-in for MPAndroidChart's XAxis (not served by any registry here): the horizontal axis, whose
// labels a line chart draws below its plot.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition position) {
    }
}
