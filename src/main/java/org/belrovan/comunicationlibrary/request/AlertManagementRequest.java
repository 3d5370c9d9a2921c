/*
 * Turns an alarm event into the JSON body for the server and reads it back. The operation, time,
 * location and sensor set here go into the same object as the token, device UID and need-check
 * keys of the parent classes. On reading, operation and time are required, while location and
 * sensor are optional and come back as null when absent.
 */
package org.belrovan.comunicationlibrary.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raises or answers an alarm: operation 1 automatic alarm, 0 "I'm OK", 3 need help. The
 * location and the code of the sensor that raised it are optional.
 */
public class AlertManagementRequest extends LBRequest {

    protected static final String OPERATION = "O";
    protected static final String TIMESTAMP = "Z";
    protected static final String LATITUDE = "LA";
    protected static final String LONGITUDE = "LO";
    protected static final String SENSOR = "S";

    private int operation;
    private long timestamp;
    /**
     * Boxed so that null can mean no location; setLocation always fills both at once.
     */
    private Double latitude;
    private Double longitude;
    private String sensor;

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setSensor(String sensor) {
        this.sensor = sensor;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        // Operation 0 is an answer of its own, so operation and time are always written.
        ok.put(OPERATION, this.operation);
        ok.put(TIMESTAMP, this.timestamp);
        // Both coordinates must be present to be written, so an object read with only one of LA or
        // LO writes neither.
        if (this.latitude != null && this.longitude != null) {
            ok.put(LATITUDE, this.latitude);
            ok.put(LONGITUDE, this.longitude);
        }
        if (this.sensor != null) {
            ok.put(SENSOR, this.sensor);
        }
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        if (jso != null) {
            super.fromJSON(jso);
            // getInt and getLong throw JSONException when the key is missing, so an object without
            // O or Z fails here, and through fromJSONString that sets the error flag.
            this.operation = jso.getInt(OPERATION);
            this.timestamp = jso.getLong(TIMESTAMP);
            this.latitude = jso.has(LATITUDE) ? jso.getDouble(LATITUDE) : null;
            this.longitude = jso.has(LONGITUDE) ? jso.getDouble(LONGITUDE) : null;
            this.sensor = jso.has(SENSOR) ? jso.getString(SENSOR) : null;
        }
    }

}
