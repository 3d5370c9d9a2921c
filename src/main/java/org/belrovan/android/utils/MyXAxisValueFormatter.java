package org.belrovan.android.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows an axis value as "HH:mm" in the default time zone. The value is a millisecond offset from
 * referenceTimestamp.
 */
public class MyXAxisValueFormatter implements IAxisValueFormatter {

    private DateFormat mDataFormat;
    private Date mDate;
    private long referenceTimestamp;


    public MyXAxisValueFormatter(long referenceTimestamp) {
        this.referenceTimestamp = referenceTimestamp;
        // SimpleDateFormat is shared per instance, so it must not be used from several threads at
        // once.
        this.mDataFormat = new SimpleDateFormat("HH:mm");
        this.mDate = new Date();
    }

    public MyXAxisValueFormatter() {
        this.referenceTimestamp = 0L;
        this.mDataFormat = new SimpleDateFormat("HH:mm");
        this.mDate = new Date();
    }

    /**
     * Called when a value from an axis is to be formatted
     * before being drawn.
     *
     * @param value the value to be formatted
     * @param axis the axis the value belongs to
     */
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // For example, reference 0 and value 3600000 give one hour after the epoch, "01:00" in
        // UTC. Floats above 16777216 lose millisecond precision.
        return getHour(this.referenceTimestamp + ((long) value));
    }

    private String getHour(long timestamp){
        try{
            return mDataFormat.format(new Date(timestamp));
        }
        catch(Exception ex){
            return "xx";
        }
    }
}
