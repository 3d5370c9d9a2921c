/*
 * Extends SimpleResponse with two sleep figures, a count under A and hours under G. Each is left
 * out of the JSON when zero and reads back as zero when absent. The string conversions catch
 * JSONException instead of throwing it: serialising returns null, and a parse failure marks the
 * response with RESPONSE_JSON_CONVERSION.
 */
package org.belrovan.comunicationlibrary.response;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarResponse extends SimpleResponse {

    private static final String SLEEP_TIMES = "A";
    private static final String SLEEP_HOUR = "G";

    /**
     * Set only by toJSONString and fromJSONString when they catch a JSONException.
     */
    private boolean error = false;
    private int sleepTimes = 0;
    private double sleepHours = 00d;

    public int getSleepTimes() {
        return sleepTimes;
    }

    public void setSleepTimes(int sleepTimes) {
        this.sleepTimes = sleepTimes;
    }

    public double getSleepHours() {
        return sleepHours;
    }

    public void setSleepHours(double sleepHours) {
        this.sleepHours = sleepHours;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        if (this.sleepTimes != 0) {
            ok.put(SLEEP_TIMES, this.sleepTimes);
        }
        if (this.sleepHours != 0) {
            ok.put(SLEEP_HOUR, this.sleepHours);
        }
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        if (jso != null) {
            super.fromJSON(jso);
            this.sleepTimes = jso.has(SLEEP_TIMES) ? jso.getInt(SLEEP_TIMES) : 0;
            this.sleepHours = jso.has(SLEEP_HOUR) ? jso.getDouble(SLEEP_HOUR) : 0.0d;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + this.sleepTimes;
        // Hashes the double through its raw bit pattern, as Double.hashCode does, so the hash
        // agrees with the bit comparison in equals.
        hash = 29 * hash + (int) (Double.doubleToLongBits(this.sleepHours) ^ (Double.doubleToLongBits(this.sleepHours) >>> 32));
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
        final AvatarResponse other = (AvatarResponse) obj;
        if (this.sleepTimes != other.sleepTimes) {
            return false;
        }
        // Comparing bit patterns makes NaN equal to itself and keeps 0.0 and -0.0 apart.
        return Double.doubleToLongBits(this.sleepHours) == Double.doubleToLongBits(other.sleepHours) && super.equals(obj);
    }

    @Override
    public String toJSONString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            error = true;
            // Callers receive null rather than an exception when serialisation fails.
            return null;
        }
    }

    @Override
    public void fromJSONString(String response) {
        // A null string is ignored and leaves the object unchanged. Malformed text throws inside
        // new JSONObject, and any fields fromJSON read before a later failure stay set.
        if (response != null) {
            try {
                fromJSON(new JSONObject(response));
            } catch (JSONException ex) {
                error = true;
                // isError reads the response's error, not this flag.
                setError(LBResponseError.RESPONSE_JSON_CONVERSION);
            }
        }
    }

    @Override
    public String toString() {
        return "AvatarResponse{" + "sleepTimes=" + sleepTimes + ", sleepHours=" + sleepHours + '}';
    }

}
