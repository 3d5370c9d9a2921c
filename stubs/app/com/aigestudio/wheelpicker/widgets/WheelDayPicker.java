// Stand-in for WheelPicker's WheelDayPicker (not served by any registry here): a number wheel of
// the days 1 to 31 that opens on today's day.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.Calendar;

public class WheelDayPicker extends NumberPicker {

    public WheelDayPicker(Context context) {
        this(context, null);
    }

    public WheelDayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(1);
        setMaxValue(31);
        setValue(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    public int getCurrentDay() {
        return getValue();
    }
}
