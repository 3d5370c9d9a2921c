package org.belrovan.comunicationlibrary.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the user's data; the password, when given, re-checks the user before a profile edit.
 */
public class GetUserDataRequest extends LBRequest {

    protected static final String PASSWORD = "P";

    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        // A null password writes no key and an absent key reads back as null.
        if (this.password != null) {
            ok.put(PASSWORD, this.password);
        }
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        if (jso != null) {
            super.fromJSON(jso);
            this.password = jso.has(PASSWORD) ? jso.getString(PASSWORD) : null;
        }
    }

}
