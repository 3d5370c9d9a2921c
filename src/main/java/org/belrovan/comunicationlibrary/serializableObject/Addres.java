/*
 * Holds up to eight optional address strings and converts them to and from org.json objects under
 * one-letter keys. toJSON writes only the non-null fields. fromJSON sets every field from its key,
 * or to null when the key is absent, so a null field survives a round trip as a missing key. The
 * string methods catch JSONException and set the error flag that isError returns; they then return
 * null, or leave the fields as parsed up to the failure.
 */
package org.belrovan.comunicationlibrary.serializableObject;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.belrovan.comunicationlibrary.LBSerializable;

public class Addres implements LBSerializable {

    private String line1;
    private String line2;
    private String line3;
    private String city;
    private String ziporpostcode;
    private String stateprovincecounty;
    private String country;
    private String otheraddressdetails;
    /**
     * Becomes true on the first conversion failure, and no method here clears it. It takes part in
     * equals and hashCode, so a failed object compares unequal to one with the same fields that
     * never failed.
     */
    private boolean error = false;

    public Addres() {
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getLine3() {
        return line3;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZiporpostcode() {
        return ziporpostcode;
    }

    public void setZiporpostcode(String ziporpostcode) {
        this.ziporpostcode = ziporpostcode;
    }

    public String getStateprovincecounty() {
        return stateprovincecounty;
    }

    public void setStateprovincecounty(String stateprovincecounty) {
        this.stateprovincecounty = stateprovincecounty;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOtheraddressdetails() {
        return otheraddressdetails;
    }

    public void setOtheraddressdetails(String otheraddressdetails) {
        this.otheraddressdetails = otheraddressdetails;
    }

    /**
     * toJSON and fromJSON share these keys, and the keys must stay distinct from each other, since
     * put on a repeated key replaces the earlier value.
     */
    private static final String LINE1 = "L";
    private static final String LINE2 = "M";
    private static final String LINE3 = "N";
    private static final String CITY = "C";
    private static final String ZIP_OR_POST_CODE = "P";
    private static final String STATE_PROVINCE_COUNTY = "S";
    private static final String COUNTRY = "Y";
    private static final String OTHER_ADDRESSDETAILS = "O";

    @Override
    public JSONObject toJSON() throws JSONException {
        // Starts from an empty object, so an address whose fields are all null serializes as {}.
        JSONObject jobject = new JSONObject();
        if (line1 != null) {
            jobject.put(LINE1, line1);
        }
        if (line2 != null) {
            jobject.put(LINE2, line2);
        }
        if (line3 != null) {
            jobject.put(LINE3, line3);
        }
        if (city != null) {
            jobject.put(CITY, city);
        }
        if (ziporpostcode != null) {
            jobject.put(ZIP_OR_POST_CODE, ziporpostcode);
        }
        if (stateprovincecounty != null) {
            jobject.put(STATE_PROVINCE_COUNTY, stateprovincecounty);
        }
        if (country != null) {
            jobject.put(COUNTRY, country);
        }
        if (otheraddressdetails != null) {
            jobject.put(OTHER_ADDRESSDETAILS, otheraddressdetails);
        }
        return jobject;
    }

    @Override
    public void fromJSON(JSONObject jobject) throws JSONException {
        // A null argument changes nothing. Otherwise every field is overwritten, so a key missing
        // from the input clears a value set earlier; for example, a city set before reading
        // {"L":"x"} becomes null.
        if (jobject != null) {
            line1 = jobject.has(LINE1) ? jobject.getString(LINE1) : null;
            line2 = jobject.has(LINE2) ? jobject.getString(LINE2) : null;
            line3 = jobject.has(LINE3) ? jobject.getString(LINE3) : null;
            city = jobject.has(CITY) ? jobject.getString(CITY) : null;
            ziporpostcode = jobject.has(ZIP_OR_POST_CODE) ? jobject.getString(ZIP_OR_POST_CODE) : null;
            stateprovincecounty = jobject.has(STATE_PROVINCE_COUNTY) ? jobject.getString(STATE_PROVINCE_COUNTY) : null;
            country = jobject.has(COUNTRY) ? jobject.getString(COUNTRY) : null;
            otheraddressdetails = jobject.has(OTHER_ADDRESSDETAILS) ? jobject.getString(OTHER_ADDRESSDETAILS) : null;
        }
    }

    @Override
    public String toJSONString() {
        // On JSONException the result is null and isError turns true.
        try {
            return this.toJSON().toString();
        } catch (JSONException ex) {
            error = true;
            return null;
        }
    }

    @Override
    public void fromJSONString(String jstring) {
        // A null string leaves the object untouched and does not set error. A malformed string
        // sets error, and if the failure comes from a getter inside fromJSON, the fields read
        // before the bad key keep their new values.
        if (jstring != null) {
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
        // Combines each field with multiplier 83 in declaration order and then the error flag,
        // matching the fields that equals compares.
        hash = 83 * hash + Objects.hashCode(this.line1);
        hash = 83 * hash + Objects.hashCode(this.line2);
        hash = 83 * hash + Objects.hashCode(this.line3);
        hash = 83 * hash + Objects.hashCode(this.city);
        hash = 83 * hash + Objects.hashCode(this.ziporpostcode);
        hash = 83 * hash + Objects.hashCode(this.stateprovincecounty);
        hash = 83 * hash + Objects.hashCode(this.country);
        hash = 83 * hash + Objects.hashCode(this.otheraddressdetails);
        hash = 83 * hash + (this.error ? 1 : 0);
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
        final Addres other = (Addres) obj;
        // Objects.equals treats two nulls as equal, so two empty addresses are equal unless only
        // one of them has failed a conversion.
        if (this.error != other.error) {
            return false;
        }
        if (!Objects.equals(this.line1, other.line1)) {
            return false;
        }
        if (!Objects.equals(this.line2, other.line2)) {
            return false;
        }
        if (!Objects.equals(this.line3, other.line3)) {
            return false;
        }
        if (!Objects.equals(this.city, other.city)) {
            return false;
        }
        if (!Objects.equals(this.ziporpostcode, other.ziporpostcode)) {
            return false;
        }
        if (!Objects.equals(this.stateprovincecounty, other.stateprovincecounty)) {
            return false;
        }
        if (!Objects.equals(this.country, other.country)) {
            return false;
        }
        if (!Objects.equals(this.otheraddressdetails, other.otheraddressdetails)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints every field, including null ones, and the error flag.
        return "Addres{" + "line1=" + line1 + ", line2=" + line2 + ", line3=" + line3 + ", city=" + city + ", ziporpostcode=" + ziporpostcode + ", stateprovincecounty=" + stateprovincecounty + ", country=" + country + ", otheraddressdetails=" + otheraddressdetails + ", error=" + error + '}';
    }

}
