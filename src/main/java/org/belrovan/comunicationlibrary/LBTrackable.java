package org.belrovan.comunicationlibrary;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of requests and responses: the session token, which travels under "T". Subclasses add
 * their keys to the object that toJSON returns, so none of them may use "T".
 */
public class LBTrackable implements LBSerializable {

    private static final String TOKEN = "T";

    private String token;
    /**
     * Set when conversion to or from a JSON string fails.
     */
    private boolean error = false;

    public LBTrackable() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public boolean isError() {
        return error;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = new JSONObject();
        if (this.token != null) {
            ok.put(TOKEN, this.token);
        }
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        // An absent token keeps the current one, such as the token a factory set.
        if (jso != null && jso.has(TOKEN)) {
            this.token = jso.getString(TOKEN);
        }
    }

    @Override
    public String toJSONString() {
        // Returns null on failure instead of throwing; the error flag records it.
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            error = true;
            return null;
        }
    }

    @Override
    public void fromJSONString(String jstring) {
        // A null string is ignored and leaves the current values.
        if (jstring != null) {
            try {
                fromJSON(new JSONObject(jstring));
            } catch (JSONException ex) {
                error = true;
            }
        }
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + Objects.hashCode(this.token);
        hash = 37 * hash + (this.error ? 1 : 0);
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
        final LBTrackable other = (LBTrackable) obj;
        if (this.error != other.error) {
            return false;
        }
        return Objects.equals(this.token, other.token);
    }

}
