// Stand-in for WheelPicker's WheelMonthPicker (not served by any registry here): a number wheel of
// the months 1 to 12 that opens on the current month.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.Calendar;

public class WheelMonthPicker extends NumberPicker {

    public WheelMonthPicker(Context context) {
        this(context, null);
    }

    public WheelMonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(1);
        setMaxValue(12);
        setValue(Calendar.getInstance().get(Calendar.MONTH) + 1);
    }

    public int getCurrentMonth() {
        return getValue();
    }
}
