/*
 * Carries the fields of a login reply on top of SimpleResponse and moves them to and from org.json
 * objects under one-letter keys. toJSON starts from the superclass object and adds each field only
 * when it differs from its default. fromJSON reads the superclass part first, then sets every
 * field either from its key or back to that same default, so a round trip restores an omitted
 * field exactly. The string methods wrap these two and turn a JSONException into a null result or
 * a recorded error instead of throwing.
 */
package org.belrovan.comunicationlibrary.response;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends SimpleResponse {
    
    private String gender;
    /**
     * The initial values of birthDate, redzone, whitezone and capSteps act as "unset" markers.
     * toJSON leaves out a field that holds its marker, and fromJSON puts the marker back when the
     * key is absent, so each literal must stay identical in the field, in toJSON and in fromJSON.
     */
    private long birthDate = -2211753600000L;
    private Double weight;
    private Double height;
    private int redzone = -1;
    private int whitezone = -1;
    private String central;
    private int capSteps = 5000;
    private String username;
    private String id;
    
    /**
     * Set when toJSONString or fromJSONString hits a JSONException, and nothing here clears it;
     * equals compares it while hashCode leaves it out.
     */
    private boolean error = false;

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public long getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(long birthDate) {
        this.birthDate = birthDate;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public int getRedzone() {
        return redzone;
    }

    public void setRedzone(int redzone) {
        this.redzone = redzone;
    }

    public String getCentral() {
        return central;
    }

    public void setCentral(String central) {
        this.central = central;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public int getWhitezone() {
        return whitezone;
    }

    public void setWhitezone(int whitezone) {
        this.whitezone = whitezone;
    }

    public int getCapSteps() {
        return capSteps;
    }

    public void setCapSteps(int capSteps) {
        this.capSteps = capSteps;
    }

    public String getUsername() {
        return username;
    }

    /**
     * username and id have no setters, so on this class they are filled only through fromJSON.
     */
    public String getId() {
        return id;
    }
    
    /**
     * toJSON and fromJSON both use each of these keys, so changing a letter changes the format in
     * both directions; a key equal to one the superclass writes would be replaced by put here.
     */
    private static final String GENDER = "G";
    private static final String BIRTH_DATE = "A";
    private static final String WEIGHT = "W";
    private static final String HEIGHT = "H";
    private static final String RED_ZONE = "X";
    private static final String WHITE_ZONE = "Y";
    private static final String CENTRAL = "C";
    private static final String CAP_STEPS = "P";
    private static final String USERNAME = "U";
    private static final String ID = "I";

    @Override
    public JSONObject toJSON() throws JSONException {
        
        // The superclass object is built first so these fields are added to it. For example,
        // weight 70.5 and capSteps 8000 with everything else at defaults add only "W":70.5 and
        // "P":8000.
        JSONObject jobject = super.toJSON();
        
        if(gender != null)
            jobject.put(GENDER, gender);
        if(weight != null)
            jobject.put(WEIGHT, weight);
        if(height != null)
            jobject.put(HEIGHT, height);
        if(birthDate != -2211753600000L)
            jobject.put(BIRTH_DATE, birthDate);
        if(redzone != -1)
            jobject.put(RED_ZONE, redzone);
        if(whitezone != -1)
            jobject.put(WHITE_ZONE, whitezone);
        if(central != null)
            jobject.put(CENTRAL, central);
        if(capSteps != 5000)
            jobject.put(CAP_STEPS, capSteps);
        if(username != null)
            jobject.put(USERNAME, username);
        if(id != null)
            jobject.put(ID, id);
        
        return jobject;
    }

    @Override
    public void fromJSON(JSONObject jobject) throws JSONException {
        // A null object leaves every field, including the inherited ones, unchanged.
        if(jobject != null){
            // Absent keys reset fields to defaults rather than keeping old values. If a getter
            // throws midway, the fields assigned earlier in this list stay updated and the rest
            // keep their previous values.
            super.fromJSON(jobject);
            this.gender = jobject.has(GENDER) ? jobject.getString(GENDER) : null;
            this.weight = jobject.has(WEIGHT) ? jobject.getDouble(WEIGHT) : null;
            this.height = jobject.has(HEIGHT) ? jobject.getDouble(HEIGHT) : null;
            this.birthDate = jobject.has(BIRTH_DATE) ? jobject.getLong(BIRTH_DATE) : -2211753600000L;
            this.redzone = jobject.has(RED_ZONE) ? jobject.getInt(RED_ZONE) : -1;
            this.whitezone = jobject.has(WHITE_ZONE) ? jobject.getInt(WHITE_ZONE) : -1;
            this.central = jobject.has(CENTRAL) ? jobject.getString(CENTRAL) : null;
            this.capSteps = jobject.has(CAP_STEPS) ? jobject.getInt(CAP_STEPS) : 5000;
            this.username = jobject.has(USERNAME) ? jobject.getString(USERNAME) : null;
            this.id = jobject.has(ID) ? jobject.getString(ID) : null;
        }
    }

    @Override
    public String toJSONString() {
        try {
            // On JSONException this returns null instead of throwing and records the failure in
            // error.
            return this.toJSON().toString();
        } catch (JSONException ex) {
            error = true;
            return null;
        }
    }

    @Override
    public void fromJSONString(String jstring) {
        
        // The if has no braces and governs the whole try; a null string is ignored without
        // touching any state.
        if(jstring != null)
            try {
                fromJSON(new JSONObject(jstring));
            } catch (JSONException ex) {
                error = true;
                // isError reads the response's error, not this flag.
                setError(LBResponseError.RESPONSE_JSON_CONVERSION);
            }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Mixes each field in a fixed order with multiplier 23; birthDate is boxed, so its
        // contribution is Long.hashCode of the value.
        hash = 23 * hash + Objects.hashCode(this.gender);
        hash = 23 * hash + Objects.hashCode(this.weight);
        hash = 23 * hash + Objects.hashCode(this.height);
        hash = 23 * hash + Objects.hashCode(this.birthDate);
        hash = 23 * hash + this.redzone;
        hash = 23 * hash + this.whitezone;
        hash = 23 * hash + Objects.hashCode(this.central);
        hash = 23 * hash + this.capSteps;
        hash = 23 * hash + Objects.hashCode(this.username);
        hash = 23 * hash + Objects.hashCode(this.id);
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
        // The superclass comparison runs before any field here, so two replies with equal login
        // fields still differ if their inherited state differs.
        if (!super.equals(obj)) {
            return false;
        }
        final LoginResponse other = (LoginResponse) obj;
        if (this.birthDate != other.birthDate) {
            return false;
        }
        if (this.error != other.error) {
            return false;
        }
        if (!Objects.equals(this.gender, other.gender)) {
            return false;
        }
        if (!Objects.equals(this.weight, other.weight)) {
            return false;
        }
        if (!Objects.equals(this.height, other.height)) {
            return false;
        }
        if (this.redzone != other.redzone) {
            return false;
        }
        if (this.whitezone != other.whitezone) {
            return false;
        }
        if (!Objects.equals(this.central, other.central)) {
            return false;
        }
        if (this.capSteps != other.capSteps) {
            return false;
        }
        if (!Objects.equals(this.username, other.username)) {
            return false;
        }
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "LoginResponse{" + "gender=" + gender + ", birthDate=" + birthDate + ", weight=" + weight + ", height=" + height + ", redzone=" + redzone + ", whitezone=" + whitezone + ", central=" + central + ", capSteps=" + capSteps + ", username=" + username + ", id=" + id + ", error=" + error + '}';
    }
}
