/*
 * Wraps a UserData payload, an optional save token and a delete flag, serialising them under keys
 * U, P and C next to the LBRequest fields. U and C are always written, and fromJSON requires U to
 * be present.
 */
package org.belrovan.comunicationlibrary.request;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.belrovan.comunicationlibrary.serializableObject.UserData;

public class SaveUserDataRequest extends LBRequest {

    protected static final String USER_DATA = "U";
    protected static final String SAVE_TOKEN = "P";
    protected static final String DELETE = "C";

    /**
     * Starts as an empty UserData so toJSON can serialise it without a null check; fromJSON swaps
     * in a new instance.
     */
    private UserData userData = new UserData();
    private String saveToken;
    private boolean requestDelete;

    public UserData getUserData() {
        return userData;
    }

    public String getSaveToken() {
        return saveToken;
    }

    public void setSaveToken(String saveToken) {
        this.saveToken = saveToken;
    }

    public boolean isRequestDelete() {
        return requestDelete;
    }

    public void setRequestDelete(boolean requestDelete) {
        this.requestDelete = requestDelete;
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        ok.put(USER_DATA, this.userData.toJSON());
        if (this.saveToken != null) {
            ok.put(SAVE_TOKEN, this.saveToken);
        }
        ok.put(DELETE, this.requestDelete);
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        // Null input changes nothing. getJSONObject throws JSONException when U is absent, after
        // the LBRequest fields have already been read.
        if (jso != null) {
            super.fromJSON(jso);
            // The old object is replaced, so a UserData reference taken earlier from getUserData
            // no longer tracks this request.
            this.userData = new UserData();
            this.userData.fromJSON(jso.getJSONObject(USER_DATA));
            this.saveToken = jso.has(SAVE_TOKEN) ? jso.getString(SAVE_TOKEN) : null;
            // A missing C means no delete request.
            this.requestDelete = jso.has(DELETE) ? jso.getBoolean(DELETE) : false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 71 * hash + Objects.hashCode(this.userData);
        hash = 71 * hash + Objects.hashCode(this.saveToken);
        // The boolean is boxed to Boolean, contributing 1231 for true and 1237 for false.
        hash = 71 * hash + Objects.hashCode(this.requestDelete);
        hash = 71 * hash + super.hashCode();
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
        final SaveUserDataRequest other = (SaveUserDataRequest) obj;
        if (!Objects.equals(this.userData, other.userData)) {
            return false;
        }
        if (!Objects.equals(this.saveToken, other.saveToken)) {
            return false;
        }
        if (!Objects.equals(this.requestDelete, other.requestDelete)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "SaveUserDataRequest{" + "saveToken=" + saveToken + ", userData=" + userData + ", requestDelete=" + requestDelete + '}';
    }

}
