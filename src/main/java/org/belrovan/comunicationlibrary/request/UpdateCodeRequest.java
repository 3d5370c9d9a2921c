/*
 * Carries one optional code string under key C on top of the LBRequest fields. A null code is left
 * out of the JSON and an absent C reads back as null, so both directions agree.
 */
package org.belrovan.comunicationlibrary.request;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCodeRequest extends LBRequest {

    protected static String CODE = "C";

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        if (this.code != null) {
            ok.put(CODE, this.code);
        }
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        // Null input leaves the code and the LBRequest fields untouched.
        if (jso != null) {
            super.fromJSON(jso);
            this.code = jso.has(CODE) ? jso.getString(CODE) : null;
        }
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Mixes in the code and then the LBRequest hash, matching equals, which checks the code
        // before deferring to LBRequest.
        hash = 59 * hash + Objects.hashCode(this.code);
        hash = 59 * hash + super.hashCode();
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
        final UpdateCodeRequest other = (UpdateCodeRequest) obj;
        if (!Objects.equals(this.code, other.code)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "UpdateCodeRequest{" + "code=" + code + '}';
    }

}
