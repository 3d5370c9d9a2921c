/*
 * Returns a user's stored data and an optional save token under keys U and Q, next to the
 * LBResponse error and session fields. fromJSON accepts a missing U and leaves an empty UserData,
 * so getUserData still returns an object after parsing.
 */
package org.belrovan.comunicationlibrary.response;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.belrovan.comunicationlibrary.serializableObject.UserData;

public class GetUserDataResponse extends LBResponse {

    protected static final String USER_DATA = "U";
    protected static final String SAVE_TOKEN = "Q";

    /**
     * Initialised so that getUserData on a freshly built response returns an empty object rather
     * than null.
     */
    private UserData userData = new UserData();
    private String saveToken;

    public UserData getUserData() {
        return userData;
    }

    public String getSaveToken() {
        return saveToken;
    }

    public void setSaveToken(String saveToken) {
        this.saveToken = saveToken;
    }


    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        if (this.userData != null) {
            ok.put(USER_DATA, this.userData.toJSON());
        }
        if (this.saveToken!=null)
            ok.put(SAVE_TOKEN, this.saveToken);
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        if (jso != null) {
            super.fromJSON(jso);
            // Replaced before reading, so a reference obtained earlier from getUserData stops
            // reflecting this response.
            this.userData = new UserData();
            if (jso.has(USER_DATA))
                this.userData.fromJSON(jso.getJSONObject(USER_DATA));
            // Unlike userData, the token is overwritten only when Q is present, so a value set
            // before parsing survives a payload without it.
            if (jso.has(SAVE_TOKEN))
                this.saveToken=jso.getString(SAVE_TOKEN);
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.userData);
        hash = 53 * hash + Objects.hashCode(this.saveToken);
        // Includes the LBResponse hash, in line with equals, which also defers to LBResponse.
        hash = 53 * hash + super.hashCode();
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
        final GetUserDataResponse other = (GetUserDataResponse) obj;
        if (!Objects.equals(this.userData, other.userData)) {
            return false;
        }
        if (!Objects.equals(this.saveToken, other.saveToken)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "GetUserDataResponse{" + "userData=" + userData + ", saveToken=" + saveToken + '}';
    }

}
