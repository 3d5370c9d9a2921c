/*
 * Posts a batch of sensor readings with a timestamp. Each Sensor is packed to bytes and
 * Base64-encoded through the injected LBBase64Encoder into a string array under L, and the
 * timestamp goes under B. fromJSON reverses this by decoding each string and unpacking it into a
 * new Sensor. The encoder has to be supplied at construction because both directions depend on it.
 */
package org.belrovan.comunicationlibrary.request;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belrovan.comunicationlibrary.LBBase64Encoder;
import org.belrovan.comunicationlibrary.serializableObject.Sensor;

public class SensorsPostRequest extends LBRequest {

    public static String SENSOL_LIST = "L";
    public static String SENSOR_TIME = "B";

    private List<Sensor> sensors = new ArrayList<>();
    /**
     * Defaults to the creation time in milliseconds since the epoch; setTimestamp overrides it.
     */
    private long timestamp = new Date().getTime();

    private final LBBase64Encoder b64;

    public List<Sensor> getSensors() {
        return sensors;
    }

    public SensorsPostRequest(LBBase64Encoder b64) {
        this.b64 = b64;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        if (this.sensors != null && this.sensors.size() > 0) {
            JSONArray arr = new JSONArray();
            // An encoding that comes back null is skipped, so the array can hold fewer entries
            // than the list.
            for (Sensor sessorValue : this.sensors) {
                byte[] bytesOfSensor = sessorValue.pack();
                String base64Value = this.b64.base64encode(bytesOfSensor);
                if (base64Value != null) {
                    arr.put(base64Value);
                }
            }
            ok.put(SENSOL_LIST, arr);
        }
        // B is always written, and fromJSON depends on it being present.
        ok.put(SENSOR_TIME, this.timestamp);
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        if (jso != null) {
            super.fromJSON(jso);
            // Readings already in the list are dropped first, so afterwards the list holds only
            // what this payload carried.
            this.sensors.clear();
            if (jso.has(SENSOL_LIST)) {
                JSONArray arr = jso.getJSONArray(SENSOL_LIST);
                for (int i = 0; i < arr.length(); i++) {
                    String base64Value = arr.getString(i);
                    byte[] bytes = this.b64.base64Decode(base64Value);
                    Sensor s = new Sensor();
                    // A string the encoder cannot decode yields null and is left out instead of
                    // adding an empty Sensor.
                    if (bytes != null) {
                        s.unpack(bytes);
                        this.sensors.add(s);
                    }
                }
            }
            // getLong throws JSONException if B is missing, after the sensor list has already been
            // replaced.
            this.timestamp = jso.getLong(SENSOR_TIME);
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 47 * hash + Objects.hashCode(this.sensors);
        // Folds the 64-bit timestamp into an int by XOR of its high and low halves, as
        // Long.hashCode does.
        hash = 47 * hash + (int) (this.timestamp ^ (this.timestamp >>> 32));
        hash = 47 * hash + super.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SensorsPostRequest other = (SensorsPostRequest) obj;
        if (this.timestamp != other.timestamp) {
            return false;
        }
        if (!Objects.equals(this.sensors, other.sensors)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "SensorsPostRequest{" + "b64=" + b64 + ", sensors=" + sensors + ", timestamp=" + timestamp + '}';
    }

}
