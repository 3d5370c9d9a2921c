package org.belrovan.comunicationlibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that travels as JSON. The string conversions throw nothing: a failure is recorded
 * and reported by isError.
 */
public interface LBSerializable {

    public JSONObject toJSON() throws JSONException;
    public void fromJSON(JSONObject jso) throws JSONException;
    public String toJSONString();
    public void fromJSONString(String jstring);
    public boolean isError();

}
