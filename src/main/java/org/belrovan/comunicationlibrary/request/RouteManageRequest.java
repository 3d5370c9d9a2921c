/*
 * Carries a route command (status, start or stop), an optional serial code, a list of string
 * key/value records and an optional date, and converts them to and from a JSON object with
 * one-letter keys on top of the LBRequest fields. toJSON writes each field only when it differs
 * from its default. fromJSON restores those same defaults for missing keys, so a round trip keeps
 * the values. Callers add records through the list that getRouteData returns.
 */
package org.belrovan.comunicationlibrary.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteManageRequest extends LBRequest {

    // Sentinel meaning no date has been set
    public static final long DEFAULT_DATE = -2211753600000L;

    /**
     * Operation codes written under key O; ROUTE_STATUS (0) is the default and is never written,
     * so an absent O reads back as a status request.
     */
    public static int ROUTE_STATUS = 0;
    public static int ROUTE_START = 1;
    public static int ROUTE_STOP = 2;

    private static final String ROUTE_OPERATION = "O";
    private static final String ROUTE_DATA = "R";
    private static final String SERIAL_CODE = "S";
    private static final String DATE = "Z";

    /**
     * Starts at the sentinel, so a request whose date was never set carries no Z key.
     */
    private long date = DEFAULT_DATE;
    private int routeOperation = ROUTE_STATUS;
    private String serial = null;
    private List<Map<String, String>> routeData = new ArrayList<>();

    public int getRouteOperation() {
        return routeOperation;
    }

    public void setRouteOperation(int routeOperation) {
        this.routeOperation = routeOperation;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Returns the field itself rather than a copy, so callers fill it directly; fromJSON clears
     * this same list before refilling it.
     */
    public List<Map<String, String>> getRouteData() {
        return routeData;
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        // Example: with ROUTE_START the output gains "O":1, while ROUTE_STATUS adds no O key.
        if (ROUTE_STATUS != this.routeOperation) {
            ok.put(ROUTE_OPERATION, this.routeOperation);
        }
        if (this.serial != null) {
            ok.put(SERIAL_CODE, this.serial);
        }
        // An empty list adds no R key; each map becomes one JSON object holding all of its entries
        // as string values.
        if (this.routeData != null && this.routeData.size() > 0) {
            JSONArray jsonRouteData = new JSONArray();
            for (Map<String, String> map : this.routeData) {
                JSONObject dataRecord = new JSONObject();
                for (String key : map.keySet()) {
                    dataRecord.put(key, map.get(key));
                }
                jsonRouteData.put(dataRecord);
            }
            ok.put(ROUTE_DATA, jsonRouteData);
        }
        if (this.date != DEFAULT_DATE) {
            ok.put(DATE, this.date);
        }
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        // A null object leaves every field unchanged; otherwise each field is overwritten, falling
        // back to its default when its key is missing.
        if (jso != null) {
            super.fromJSON(jso);
            this.routeOperation = jso.has(ROUTE_OPERATION) ? jso.getInt(ROUTE_OPERATION) : ROUTE_STATUS;
            this.serial = jso.has(SERIAL_CODE) ? jso.getString(SERIAL_CODE) : null;
            // Parsed records replace the current list; each array element must be a JSON
            // object.
            this.routeData.clear();
            if (jso.has(ROUTE_DATA)) {
                JSONArray array = jso.getJSONArray(ROUTE_DATA);
                for (int i = 0; i < array.length(); i++) {
                    Map<String, String> map = new HashMap<>();
                    JSONObject recordJSON = array.getJSONObject(i);
                    if (recordJSON != null) {
                        Iterator<String> keyElements = recordJSON.keys();
                        while (keyElements.hasNext()) {
                            String key = keyElements.next();
                            map.put(key, recordJSON.getString(key));
                        }
                        this.routeData.add(map);
                    }
                }
            }
            // A missing Z resets the date to the sentinel instead of keeping the previous value.
            this.date = jso.has(DATE) ? jso.getLong(DATE) : DEFAULT_DATE;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + this.routeOperation;
        hash = 67 * hash + Objects.hashCode(this.serial);
        hash = 67 * hash + Objects.hashCode(this.routeData);
        // The long date is boxed to a Long before Objects.hashCode.
        hash = 67 * hash + Objects.hashCode(this.date);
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
        final RouteManageRequest other = (RouteManageRequest) obj;
        // List equality is order-sensitive, so the same records in a different order do not match.
        if (this.routeOperation != other.routeOperation) {
            return false;
        }
        if (!Objects.equals(this.serial, other.serial)) {
            return false;
        }
        if (!Objects.equals(this.routeData, other.routeData)) {
            return false;
        }
        if (this.date != other.date) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "RouteManageRequest{" + "routeOperation=" + routeOperation + '}';
    }

}
