// Stand-in for WheelPicker's WheelYearPicker (not served by any registry here): a number wheel of
// the years from 1900 to a settable last year that opens on the current year.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.Calendar;

public class WheelYearPicker extends NumberPicker {

    public WheelYearPicker(Context context) {
        this(context, null);
    }

    public WheelYearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        setMinValue(1900);
        setMaxValue(year + 100);
        setValue(year);
    }

    /** Years after end can't be picked; a chosen year beyond it moves back to end. */
    public void setYearEnd(int end) {
        setMaxValue(end);
    }

    public int getCurrentYear() {
        return getValue();
    }
}
