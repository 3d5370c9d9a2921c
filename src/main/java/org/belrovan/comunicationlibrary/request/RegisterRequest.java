/*
 * Serializes a registration together with its nested UserData, which sits under U as a child JSON
 * object beside the flat string values and the LBRequest keys. Reading rebuilds every field,
 * clearing each absent one to null and replacing UserData with a new one, so an object read twice
 * keeps nothing from the first read.
 */
package org.belrovan.comunicationlibrary.request;

import org.json.JSONException;
import org.json.JSONObject;
import org.belrovan.comunicationlibrary.serializableObject.UserData;

/**
 * Registration, and the code and username checks that send only one of its values.
 */
public class RegisterRequest extends LBRequest {

    protected static final String CODE = "C";
    protected static final String USERNAME = "N";
    protected static final String PASSWORD = "P";
    protected static final String PIN = "I";
    protected static final String USER_DATA = "U";

    private String code;
    private String username;
    private String password;
    private String pin;
    /**
     * Created up front so getUserData never returns null on a new request; callers fill it in
     * place through the reference it returns.
     */
    private UserData userData = new UserData();

    public void setCode(String code) {
        this.code = code;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public UserData getUserData() {
        return userData;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        // Null values write no key, and an empty UserData is left out, so a check sends only the
        // value it checks.
        if (this.code != null) {
            ok.put(CODE, this.code);
        }
        if (this.username != null) {
            ok.put(USERNAME, this.username);
        }
        if (this.password != null) {
            ok.put(PASSWORD, this.password);
        }
        if (this.pin != null) {
            ok.put(PIN, this.pin);
        }
        // Serialized first and checked by key count, so a UserData whose toJSON writes no key is
        // left out of the request.
        JSONObject jsonUserData = this.userData.toJSON();
        if (jsonUserData.length() > 0) {
            ok.put(USER_DATA, jsonUserData);
        }
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        if (jso != null) {
            super.fromJSON(jso);
            this.code = jso.has(CODE) ? jso.getString(CODE) : null;
            this.username = jso.has(USERNAME) ? jso.getString(USERNAME) : null;
            this.password = jso.has(PASSWORD) ? jso.getString(PASSWORD) : null;
            this.pin = jso.has(PIN) ? jso.getString(PIN) : null;
            // Replaced before reading so the values of an earlier UserData do not survive when U
            // is absent; a reference taken earlier through getUserData still points to the old
            // object.
            this.userData = new UserData();
            if (jso.has(USER_DATA)) {
                this.userData.fromJSON(jso.getJSONObject(USER_DATA));
            }
        }
    }

}
