/*
 * Forms the base of the responses here. On top of the LBTrackable fields it holds an error code
 * under E and an optional session status under S, and LBResponseFactory creates each response and
 * calls init with a token. fromJSON maps the numeric code to an LBResponseError, and toJSON writes
 * back that constant's value or, when no constant matched, the raw number parsed.
 */
package org.belrovan.comunicationlibrary.response;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.belrovan.comunicationlibrary.LBInitializable;
import org.belrovan.comunicationlibrary.LBTrackable;
import org.belrovan.comunicationlibrary.serializableObject.SessionStatus;

public class LBResponse extends LBTrackable implements LBInitializable {

    private static final String ERROR_CODE = "E";
    private static final String SESSION_STATUS = "S";

    private LBResponseError error = LBResponseError.NO_ERROR;
    private SessionStatus session;
    /**
     * Holds the raw E value from the last fromJSON, so an unknown code can be written back
     * unchanged.
     */
    private int parsedErrorCode;

    protected LBResponse() {
    }

    public LBResponseError getError() {
        return error;
    }

    public void setError(LBResponseError error) {
        this.error = error;
    }

    public SessionStatus getSessionStatus() {
        return session;
    }

    public void setSession(SessionStatus session) {
        this.session = session;
    }

    public boolean isLogged() {
        return (this.session != null);
    }

    @Override
    public boolean isError() {
        if (super.isError()) {
            this.error = LBResponseError.RESPONSE_JSON_CONVERSION;
        }
        return (this.error != LBResponseError.NO_ERROR);
    }

    @Override
    public boolean onCreate() {
        return true;
    }


    /**
     * Package-private, so only classes in this package, such as the factory, can call it; the
     * token is set before onCreate runs.
     */
    void init(String token) {
        this.setToken(token);
        this.onCreate();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        // Example: parsing "E":42 matches no constant, so error is null and 42 is written back;
        // NO_ERROR writes no E key at all.
        if (error == null) {
            ok.put(ERROR_CODE, parsedErrorCode);
        } else if (error.getValue() != LBResponseError.NO_ERROR.getValue()) {
            ok.put(ERROR_CODE, error.getValue());
        }
        if (this.session != null) {
            ok.put(SESSION_STATUS, this.session.toJSON());
        }
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        if (jso != null) {
            super.fromJSON(jso);
            this.parsedErrorCode = jso.has(ERROR_CODE) ? jso.getInt(ERROR_CODE) : LBResponseError.NO_ERROR.getValue();
            this.error = LBResponseError.getErrorFromValue(this.parsedErrorCode);
            // The session is replaced only when S is present, so a session set earlier survives a
            // payload without one.
            if (jso.has(SESSION_STATUS)) {
                this.session = new SessionStatus();
                this.session.fromJSON(jso.getJSONObject(SESSION_STATUS));
            }
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 83 * hash + super.hashCode();
        hash = 83 * hash + Objects.hashCode(this.error);
        hash = 83 * hash + Objects.hashCode(this.session);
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
        final LBResponse other = (LBResponse) obj;
        if (this.error != other.error) {
            return false;
        }
        if (!Objects.equals(this.session, other.session)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "LBResponse{" + "error=" + error + ", session=" + session + '}';
    }

}
