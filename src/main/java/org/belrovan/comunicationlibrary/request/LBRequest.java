package org.belrovan.comunicationlibrary.request;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.belrovan.comunicationlibrary.LBInitializable;
import org.belrovan.comunicationlibrary.LBTrackable;

/**
 * Base of the requests: the device UID and the need-check flag added to the token. The keys of
 * the subclasses share the same JSON object, so they must stay distinct from "T", "D" and "K".
 */
public class LBRequest extends LBTrackable implements LBInitializable {

    private static final String DEVICE_UID = "D";
    /**
     * False on the calls that are made before a session exists (login, registration, check), so
     * the server need not check the token. Only false is written; an absent key reads as true.
     */
    private static final String NEED_CHECK = "K";

    private String deviceUID;
    private boolean needCheck = true;

    protected LBRequest() {
    }

    public void setNeedCheck(boolean needCheck) {
        this.needCheck = needCheck;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Both values are set before onCreate runs, so onCreate can read them.
     */
    void init(String token, String deviceUID) {
        this.setToken(token);
        this.deviceUID = deviceUID;
        this.onCreate();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ok = super.toJSON();
        if (this.deviceUID != null) {
            ok.put(DEVICE_UID, this.deviceUID);
        }
        if (!this.needCheck) {
            ok.put(NEED_CHECK, false);
        }
        return ok;
    }

    @Override
    public void fromJSON(JSONObject jso) throws JSONException {
        if (jso != null) {
            super.fromJSON(jso);
            this.deviceUID = jso.has(DEVICE_UID) ? jso.getString(DEVICE_UID) : null;
            this.needCheck = jso.has(NEED_CHECK) ? jso.getBoolean(NEED_CHECK) : true;
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 41 * hash + super.hashCode();
        hash = 41 * hash + Objects.hashCode(this.deviceUID);
        hash = 41 * hash + (this.needCheck ? 1 : 0);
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
        final LBRequest other = (LBRequest) obj;
        if (this.needCheck != other.needCheck) {
            return false;
        }
        if (!Objects.equals(this.deviceUID, other.deviceUID)) {
            return false;
        }
        return super.equals(obj);
    }

}
