/*
 * Carries a session's account expiry, route status code, a token and a version string, and
 * converts them to and from org.json objects under one-letter keys. toJSON omits any field still
 * at its default, and fromJSON restores that default for a missing key, so defaults round-trip as
 * absent keys. The isRoute predicates and isActiveAccount interpret routeStatus and expireDate. A
 * JSONException in the string methods sets the error flag that isError returns.
 */
package org.belrovan.comunicationlibrary.serializableObject;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.belrovan.comunicationlibrary.LBSerializable;

public class SessionStatus implements LBSerializable {

    /**
     * Serves both as the initial expireDate and as the marker that keeps EXPIRE_DATE out of
     * toJSON, so an expiry set to exactly this value is not sent.
     */
    public static final long DEFAULT_DATE = 946684800000L;

    public static final int ROUTE_STATUS_STOPPED = 0;
    public static final int ROUTE_STATUS_RUNNING = 1;
    public static final int ROUTE_STATUS_ALERT = 2;
    public static final int ROUTE_STATUS_ALARM = 3;
    public static final int ROUTE_STATUS_HELP = 4;
    public static final int ROUTE_STATUS_FAKE_ALARM = 5;
    public static final int ROUTE_STATUS_ALARM_STOPPABLE_60 = 6;
    /**
     * Each predicate below tests one of the values 0 to 6. routeStatus accepts any int, so
     * ROUTE_STATUS_ERROR or any other value makes them all false.
     */
    public static final int ROUTE_STATUS_ERROR = -1;
    
    private long expireDate = DEFAULT_DATE;
    private int routeStatus = ROUTE_STATUS_STOPPED;
    private String twilioToken;
    /**
     * Set on the first conversion failure and cleared nowhere here; equals and hashCode both
     * include it.
     */
    private boolean error = false;
    private String dreamweaverVersion;
    
    public SessionStatus() {
    }
    
    public boolean isRouteStopped(){
        return this.routeStatus == ROUTE_STATUS_STOPPED;
    }
    
    public boolean isRouteRunning(){
       return this.routeStatus == ROUTE_STATUS_RUNNING; 
    }
    
    public boolean isRouteAlert(){
        return this.routeStatus == ROUTE_STATUS_ALERT;
    }
    
    public boolean isRouteAlarm(){
        return this.routeStatus == ROUTE_STATUS_ALARM;
    }
    
    public boolean isRouteHelp(){
        return this.routeStatus == ROUTE_STATUS_HELP;
    }
    
    public boolean isRouteFakeAlarm(){
        return this.routeStatus == ROUTE_STATUS_FAKE_ALARM;
    }    
    
    public boolean isRouteAlarmStoppable60() {
        return this.routeStatus == ROUTE_STATUS_ALARM_STOPPABLE_60;
    }
    
    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Compares the current clock in epoch milliseconds with expireDate strictly, so at exactly
     * expireDate the account already counts as inactive.
     */
    public boolean isActiveAccount(){
        return (new Date().getTime() < expireDate);
    }  
    
    /**
     * Checks only for null, so an empty token still counts as present.
     */
    public boolean hasTwilioToken(){
        return this.twilioToken != null;
    }

    public String getTwilioToken() {
        return twilioToken;
    }

    public void setTwilioToken(String twilioToken) {
        this.twilioToken = twilioToken;
    }
    
    public int getRouteStatus() {
        return routeStatus;
    }

    public void setRouteStatus(int routeStatus) {
        this.routeStatus = routeStatus;
    }

    public String getDreamweaverVersion() {
        return dreamweaverVersion;
    }
    
    public void setDreamweaverVersion(String dreamweaverVersion) {
        this.dreamweaverVersion = dreamweaverVersion;
    }

    private static final String EXPIRE_DATE = "R";
    private static final String ROUTE_STATUS = "S";
    private static final String TWILIO_TOKEN = "K";
    private static final String DREAMWEAVER_VERSION = "V";

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jobject = new JSONObject();
        if(expireDate != DEFAULT_DATE)
            jobject.put(EXPIRE_DATE, expireDate);
        // A stopped route writes no S key. For example, routeStatus 3 gives {"S":3}, while 0 gives
        // {} when nothing else is set.
        if(routeStatus != ROUTE_STATUS_STOPPED)
            jobject.put(ROUTE_STATUS, routeStatus);
        if(twilioToken != null)
            jobject.put(TWILIO_TOKEN, twilioToken);
        if(dreamweaverVersion != null)
            jobject.put(DREAMWEAVER_VERSION, dreamweaverVersion);
        return jobject;
    }

    @Override
    public void fromJSON(JSONObject jobject) throws JSONException {
        // A null object changes nothing. Otherwise all four fields are overwritten, and a missing
        // key gives the default or null.
        if(jobject != null){
            this.expireDate = jobject.has(EXPIRE_DATE) ? jobject.getLong(EXPIRE_DATE) : DEFAULT_DATE;
            this.routeStatus = jobject.has(ROUTE_STATUS) ? jobject.getInt(ROUTE_STATUS) : ROUTE_STATUS_STOPPED;
            this.twilioToken = jobject.has(TWILIO_TOKEN) ? jobject.getString(TWILIO_TOKEN) : null;
            this.dreamweaverVersion = jobject.has(DREAMWEAVER_VERSION) ? jobject.getString(DREAMWEAVER_VERSION) : null;
        }
    }

    @Override
    public String toJSONString() {
        try {
            return this.toJSON().toString();
        } catch (JSONException ex) {
            error = true;
            return null;
        }
    }

    @Override
    public void fromJSONString(String jstring) {
        
        // A null string is ignored. Unparsable text sets error, and if the failure comes from a
        // getter in fromJSON, the fields read before it stay updated.
        if(jstring != null){
            try {
                fromJSON(new JSONObject(jstring));
            } catch (JSONException ex) {
                error = true;
            }
        }
    }

    @Override
    public boolean isError() {
        return error;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The long expireDate is folded by XOR of its high and low halves before mixing with
        // multiplier 47.
        hash = 47 * hash + (int) (this.expireDate ^ (this.expireDate >>> 32));
        hash = 47 * hash + this.routeStatus;
        hash = 47 * hash + Objects.hashCode(this.twilioToken);
        hash = 47 * hash + (this.error ? 1 : 0);
        hash = 47 * hash + Objects.hashCode(this.dreamweaverVersion);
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
        final SessionStatus other = (SessionStatus) obj;
        if (this.expireDate != other.expireDate) {
            return false;
        }
        if (this.routeStatus != other.routeStatus) {
            return false;
        }
        if (this.error != other.error) {
            return false;
        }
        if (!Objects.equals(this.twilioToken, other.twilioToken)) {
            return false;
        }
        if (!Objects.equals(this.dreamweaverVersion, other.dreamweaverVersion)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "SessionStatus{" + "expireDate=" + expireDate + ", routeStatus=" + routeStatus + ", twilioToken=" + twilioToken + ", error=" + error + ", dreamweaverVersion=" + dreamweaverVersion + '}';
    }

}
