// Stand-in for MPAndroidChart's PercentFormatter (not served by any registry here): writes a value
// with one decimal and a percent sign, e.g. "42.5 %".
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class PercentFormatter {

    private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.0");

    public String getFormattedValue(float value) {
        return mFormat.format(value) + " %";
    }
}
