/*
 * Carries the credentials and the chosen action in one JSON object beside the keys of LBRequest.
 * toJSON writes only the non-null credentials but always the action, and fromJSON reads each one
 * back, as null or 0 when absent.
 */
package org.belrovan.comunicationlibrary.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login, logout or password reset, told apart by the action: 0 login, 1 logout, 2 reset.
 */
public class LoginRequest extends LBRequest {

    protected static final String USERNAME = "N";
    protected static final String PASSWORD = "P";
    protected static final String ACTION = "A";

    private String username;
    private String password;
    /**
     * Defaults to 0 (login), and an object read without A also gets 0.
     */
    private int action = 0;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAction(int action) {
        this.action = action;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        // Logout sends no credentials and reset no password: null values write no key.
        if (this.username != null) {
            ok.put(USERNAME, this.username);
        }
        if (this.password != null) {
            ok.put(PASSWORD, this.password);
        }
        // Written even when it is 0, so every serialized request carries its action.
        ok.put(ACTION, this.action);
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        if (jso != null) {
            super.fromJSON(jso);
            this.username = jso.has(USERNAME) ? jso.getString(USERNAME) : null;
            this.password = jso.has(PASSWORD) ? jso.getString(PASSWORD) : null;
            this.action = jso.has(ACTION) ? jso.getInt(ACTION) : 0;
        }
    }

}
