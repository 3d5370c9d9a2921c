// Stand-in for Google Fit's DataPoint (play-services-fitness, a Google service not served here):
// named values over a time interval in milliseconds (start equal to end for a sample).
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataPoint {

    private final long startTime;
    private final long endTime;
    private final Map<String, Double> values = new LinkedHashMap<>();

    public DataPoint(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public DataPoint setValue(String field, double value) {
        values.put(field, value);
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** The value of the field, or null where none was set. */
    public Double getValue(String field) {
        return values.get(field);
    }
}
