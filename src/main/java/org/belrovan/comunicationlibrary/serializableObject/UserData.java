/*
 * Holds one user's profile (personal details, medical flags and lists, contact maps, language and
 * activity targets) and converts it to and from a compact JSON object keyed by one- or two-letter
 * codes. toJSON writes a key only when its field differs from its default: a non-null string, a
 * true flag, a non-empty collection, or a number not equal to its DEFAULT_ constant. fromJSON
 * assigns every data field and uses that same default when a key is absent, so a round trip
 * restores the state, except that a null lang comes back as DEFAULT_LANG. The string wrappers
 * toJSONString and fromJSONString call these two and record a JSONException in a private error
 * flag, exposed by isError, instead of throwing. equals, hashCode and toString cover every field,
 * the error flag included.
 */
package org.belrovan.comunicationlibrary.serializableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belrovan.comunicationlibrary.LBSerializable;

/**
 * The class stores the user's data.
 * 
 */
public class UserData implements LBSerializable {

    /**
     * Wire keys for each field, kept to one or two letters to keep the JSON small. Each must be
     * distinct: MINOR ("Q") and MINOR_PARENT ("QP") are separate keys despite sharing a letter.
     * Renaming a key changes the JSON format, so data written under the old key would no longer be
     * read back.
     */
    private static final String NAME = "N";
    private static final String SURNAME = "S";
    private static final String GENDER = "G";
    private static final String HEIGHT = "H";
    private static final String WEIGHT = "W";
    private static final String EMAIL = "E";
    private static final String BIRTH_DATE = "A";
    private static final String RED_ZONE = "X";
    private static final String WHITE_ZONE = "Y";
    private static final String EMOTYPE = "B";
    private static final String TRANSPORT_1 = "C";
    private static final String TRANSPORT_2 = "D";
    private static final String BRADICH = "Z";
    private static final String ACCEPT_SURGICAL_INTERVENTIONS = "F";
    private static final String ACCEPT_TRANSFUSION = "M";
    private static final String MINOR = "Q";
    private static final String MINOR_PARENT = "QP";
    private static final String ORGAN_DONOR = "O";
    private static final String ADDRESS = "L";
    private static final String ALLERGY = "J";
    private static final String PATHOLOGY = "P";
    private static final String DRUGS = "R";
    private static final String TELEPHONE = "T";
    private static final String ICE_NUMBER = "I";
    private static final String COMPANY_NUMBER = "K";
    private static final String LANG = "U";
    private static final String INDOOR_ACTIVITY = "IA";
    private static final String INDOOR_WEEKLY_FREQ = "IF";
    private static final String TARGET_STEPS = "TS";
    private static final String HEART_REST = "HR";
    /**
     * The public defaults also act as "not set" markers. toJSON skips a field equal to its
     * default, and fromJSON restores the default when the key is absent, so a default value is
     * never actually transmitted.
     */
    public static final String DEFAULT_LANG = "en_US";
    /**
     * Only compared for equality against birthDate. A user whose stored birth date equals this
     * exact value serializes with no "A" key and still reads back the same.
     */
    public static final long DEFAULT_BIRTH_DATE = -2211753600000l;
    /**
     * -1 marks the red and white zone limits as unset; any other value, including 0, is written to
     * the JSON.
     */
    public static final int DEFAULT_REDZONE = -1;
    public static final int DEFAULT_WHITEZONE = -1;
    public static final int DEFAULT_INDOOR_WEEKLY_FREQ = 0;
    /**
     * Example: targetSteps left at 5000 produces no "TS" key, while 6000 produces "TS":6000, and
     * reading JSON without "TS" gives 5000 again.
     */
    public static final int DEFAULT_TARGET_STEPS = 5000;
    public static final int DEFAULT_HEART_REST = -1;


    /**
     * User's name.
     */
    private String name;
    /**
     * Cognome dell'utente.
     */
    private String surname;
    /**
     * Sesso dell'utente
     */
    private String gender;
    /**
     * Altezza dell'utente.
     */
    private String height;
    /**
     * Peso dell'utente
     */
    private String weight;
    /**
     * Email dell'utente.
     */
    private String email;
    /**
     * Data di nascita.
     */
    private long birthDate = DEFAULT_BIRTH_DATE;
    /**
     * Limite di zona rossa
     */
    private int redzone = DEFAULT_REDZONE;
    /**
     * Limite di zona bianca
     */
    private int whitezone = DEFAULT_WHITEZONE;
    /*
     * Tipo di EMO 
     */
    private String emoType;
    /*
     * Tipo di eye life 1
     */
    private String transport1;
    /*
     * Tipo di eye life 2
     */
    private String transport2;
    /*
     * Bradich
     */
    private boolean bradich = false;
    /*
     * Accettare interventi chirurgici
     */
    private boolean acceptSurgicalInterventions = false;
    /*
     * Accettare le trasfusioni di sangue
     */
    private boolean acceptTransfusion = false;
    /*
     * è minore
     */
    private boolean minor = false;
    /*
     * Genitore del minore.
     */

    private String minorParent;
    /*
     * è organon donor
     */
    private boolean organDonor = false;
    /*
     * Indirizzo.
     */
    private Map<String, Addres> addres = new HashMap<>();
    /*
     * Allergie. 
     */
    private List<String> allergy = new ArrayList<>();
    /*
     * Patologie
     */
    private List<String> patology = new ArrayList<>();
    /*
     *Medicinali
     */
    private List<String> drugs = new ArrayList<>();
    /*
     * Telefoni normal (can't call).
     */
    private Map<String, String> telephone = new HashMap<>();
    /*
     * Contact can be called.
     */
    private Map<String, String> ice = new HashMap<>();
    /*
     *Company contacts.
     */
    private Map<String, String> companyContacts = new HashMap<>();
    /*
     * Lingua preferita dell'utente.
     */
    private String lang = DEFAULT_LANG;
    /**
     * Free text, written under "IA" only while non-null.
     */
    private String indoorActivity;
    /**
     * 0 is both the initial value and the value that toJSON leaves out of the JSON.
     */
    private int indoorActivityWeeklyFreq = DEFAULT_INDOOR_WEEKLY_FREQ;
    private int targetSteps = DEFAULT_TARGET_STEPS;
    /**
     * -1 is the unset marker, so "HR" appears in the JSON only for other values.
     */
    private int heartRest = DEFAULT_HEART_REST;
    // Errore di serializzazione
    private boolean error = false;

    /**
     * A fresh instance has every field at its default, so toJSON on it returns an empty object and
     * toJSONString returns "{}".
     */
    public UserData() {
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the surname
     */
    public String getSurname() {
        return surname;
    }

    /**
     * @param surname the surname to set
     */
    public void setSurname(String surname) {
        this.surname = surname;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the gender
     */
    public String getGender() {
        return gender;
    }

    /**
     * @param gender the gender to set
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * @return the height
     */
    public String getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * @return the birthDate
     */
    public long getBirthDate() {
        return birthDate;
    }

    /**
     * @param birthDate the birthDate to set
     */
    public void setBirthDate(long birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * @return the redzone
     */
    public int getRedzone() {
        return redzone;
    }

    /**
     * @param redzone the redzone to set
     */
    public void setRedzone(int redzone) {
        this.redzone = redzone;
    }

    /**
     * @return the whitezone
     */
    public int getWhitezone() {
        return whitezone;
    }

    /**
     * @param whitezone the whitezone to set
     */
    public void setWhitezone(int whitezone) {
        this.whitezone = whitezone;
    }

    /**
     * @return the emoType
     */
    public String getEmoType() {
        return emoType;
    }

    /**
     * @param emoType the emoType to set
     */
    public void setEmoType(String emoType) {
        this.emoType = emoType;
    }

    /**
     * @return the transport1
     */
    public String getTransport1() {
        return transport1;
    }

    /**
     * @param transport1 the transport1 to set
     */
    public void setTransport1(String transport1) {
        this.transport1 = transport1;
    }

    /**
     * @return the transport2
     */
    public String getTransport2() {
        return transport2;
    }

    /**
     * @param transport2 the transport2 to set
     */
    public void setTransport2(String transport2) {
        this.transport2 = transport2;
    }

    /**
     * @return the bradich
     */
    public boolean isBradich() {
        return bradich;
    }

    /**
     * @param bradich the bradich to set
     */
    public void setBradich(boolean bradich) {
        this.bradich = bradich;
    }

    /**
     * @return the acceptSurgicalInterventions
     */
    public boolean isAcceptSurgicalInterventions() {
        return acceptSurgicalInterventions;
    }

    /**
     * @param acceptSurgicalInterventions the acceptSurgicalInterventions to set
     */
    public void setAcceptSurgicalInterventions(boolean acceptSurgicalInterventions) {
        this.acceptSurgicalInterventions = acceptSurgicalInterventions;
    }

    /**
     * @return the acceptTransfusion
     */
    public boolean isAcceptTransfusion() {
        return acceptTransfusion;
    }

    /**
     * @param acceptTransfusion the acceptTransfusion to set
     */
    public void setAcceptTransfusion(boolean acceptTransfusion) {
        this.acceptTransfusion = acceptTransfusion;
    }

    /**
     * @return the minor
     */
    public boolean isMinor() {
        return minor;
    }

    /**
     * @param minor the minor to set
     */
    public void setMinor(boolean minor) {
        this.minor = minor;
    }

    /**
     * @return the minorParent
     */
    public String getMinorParent() {
        return minorParent;
    }

    /**
     * @param minorParent the minorParent to set
     */
    public void setMinorParent(String minorParent) {
        this.minorParent = minorParent;
    }

    /**
     * @return the organDonor
     */
    public boolean isOrganDonor() {
        return organDonor;
    }

    /**
     * @param organDonor the organDonor to set
     */
    public void setOrganDonor(boolean organDonor) {
        this.organDonor = organDonor;
    }

    /**
     * @return the lang
     */
    public String getLang() {
        return lang;
    }

    /**
     * @param lang the lang to set
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * @return the weight
     */
    public String getWeight() {
        return weight;
    }

    /**
     * @param weight the weight to set
     */
    public void setWeight(String weight) {
        this.weight = weight;
    }

    /**
     * @return the addres
     */
    public Map<String, Addres> getAddres() {
        // Returns the live map, not a copy, and no setter exists for the collections, so callers
        // add or remove entries through this reference. fromJSON clears and refills this same map,
        // so a reference obtained earlier sees the new contents.
        return addres;
    }

    /**
     * @return the allergy
     */
    public List<String> getAllergy() {
        // Like the other collection getters, this returns the backing list itself. Element order
        // survives a round trip because toJSON appends in list order and fromJSON reads the array
        // by index.
        return allergy;
    }

    /**
     * @return the patology
     */
    public List<String> getPatology() {
        return patology;
    }

    /**
     * @return the drugs
     */
    public List<String> getDrugs() {
        return drugs;
    }

    /**
     * @return the telephone
     */
    public Map<String, String> getTelephone() {
        // The returned map is what toJSON writes under "T"; the ice and companyContacts getters
        // below work the same way with keys "I" and "K".
        return telephone;
    }

    /**
     * @return the ice
     */
    public Map<String, String> getIce() {
        return ice;
    }

    /**
     * @return the companyContacts
     */
    public Map<String, String> getCompanyContacts() {
        return companyContacts;
    }

    public String getIndoorActivity() {
        return indoorActivity;
    }

    public void setIndoorActivity(String indoorActivity) {
        this.indoorActivity = indoorActivity;
    }

    public int getIndoorActivityWeeklyFreq() {
        return indoorActivityWeeklyFreq;
    }

    public void setIndoorActivityWeeklyFreq(int indoorActivityWeeklyFreq) {
        this.indoorActivityWeeklyFreq = indoorActivityWeeklyFreq;
    }

    /**
     * @return the targetSteps
     */
    public int getTargetSteps() {
        return targetSteps;
    }

    /**
     * @param targetSteps the targetSteps to set
     */
    public void setTargetSteps(int targetSteps) {
        this.targetSteps = targetSteps;
    }

    /**
     * @return the heartRest
     */
    public int getHeartRest() {
        return heartRest;
    }

    /**
     * @param heartRest the heartRest to set
     */
    public void setHeartRest(int heartRest) {
        this.heartRest = heartRest;
    }

    /**
     * Builds a new JSONObject on each call, and each check below skips a field that still holds
     * its default. Example: a user with only name set to "x" and minor set to true yields
     * {"N":"x","Q":true}.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject out = new JSONObject();
        if (name != null) {
            out.put(NAME, name);
        }
        if (surname != null) {
            out.put(SURNAME, surname);
        }
        if (gender != null) {
            out.put(GENDER, gender);
        }
        if (height != null) {
            out.put(HEIGHT, height);
        }
        if (weight != null) {
            out.put(WEIGHT, weight);
        }
        if (email != null) {
            out.put(EMAIL, email);
        }
        // birthDate is a primitive, so comparing it with the default constant takes the place of a
        // null check.
        if (birthDate != DEFAULT_BIRTH_DATE) {

            out.put(BIRTH_DATE, birthDate);
        }
        if (redzone != DEFAULT_REDZONE) {
            out.put(RED_ZONE, redzone);
        }
        if (whitezone != DEFAULT_WHITEZONE) {
            out.put(WHITE_ZONE, whitezone);
        }
        if (emoType != null) {
            out.put(EMOTYPE, emoType);
        }
        if (transport1 != null) {
            out.put(TRANSPORT_1, transport1);
        }
        if (transport2 != null) {
            out.put(TRANSPORT_2, transport2);
        }
        // Booleans are written only when true. An absent key stands for false, and fromJSON reads
        // it back that way.
        if (bradich) {
            out.put(BRADICH, bradich);
        }
        if (acceptSurgicalInterventions) {
            out.put(ACCEPT_SURGICAL_INTERVENTIONS, acceptSurgicalInterventions);
        }
        if (acceptTransfusion) {
            out.put(ACCEPT_TRANSFUSION, acceptTransfusion);
        }
        if (minor) {
            out.put(MINOR, minor);
        }
        if (organDonor) {
            out.put(ORGAN_DONOR, organDonor);
        }
        // Each address is nested as the JSON object produced by Addres.toJSON, under the same map
        // key. An empty map adds no "L" key at all.
        if (addres.size() > 0) {
            JSONObject obj = new JSONObject();
            for (String key : addres.keySet()) {
                obj.put(key, addres.get(key).toJSON());
            }
            out.put(ADDRESS, obj);
        }
        // Lists become JSON arrays in list order; an empty list is left out rather than written as
        // [].
        if (allergy.size() > 0) {
            JSONArray arr = new JSONArray();
            for (String s : allergy) {
                arr.put(s);
            }
            out.put(ALLERGY, arr);
        }
        if (patology.size() > 0) {
            JSONArray arr = new JSONArray();
            for (String s : patology) {
                arr.put(s);
            }
            out.put(PATHOLOGY, arr);
        }
        if (drugs.size() > 0) {
            JSONArray arr = new JSONArray();
            for (String s : drugs) {
                arr.put(s);
            }
            out.put(DRUGS, arr);
        }
        // Contact maps are copied entry by entry into a flat JSON object of string values; an
        // empty map is omitted.
        if (telephone.size() > 0) {
            JSONObject obj = new JSONObject();
            for (String key : telephone.keySet()) {
                obj.put(key, telephone.get(key));
            }
            out.put(TELEPHONE, obj);
        }
        if (ice.size() > 0) {
            JSONObject obj = new JSONObject();
            for (String key : ice.keySet()) {
                obj.put(key, ice.get(key));
            }
            out.put(ICE_NUMBER, obj);
        }
        if (companyContacts.size() > 0) {
            JSONObject obj = new JSONObject();
            for (String key : companyContacts.keySet()) {
                obj.put(key, companyContacts.get(key));
            }
            out.put(COMPANY_NUMBER, obj);
        }
        // Written only when non-null and different from DEFAULT_LANG. Both null and "en_US"
        // therefore produce no "U" key, and both read back as DEFAULT_LANG.
        if ((lang != null) && (!DEFAULT_LANG.equals(lang))) {
            out.put(LANG, lang);
        }
        if (indoorActivity != null) {
            out.put(INDOOR_ACTIVITY, indoorActivity);
        }
        // The int defaults are compared exactly, so a frequency of 0, 5000 steps and a heart rest
        // of -1 are the values that get left out.
        if (indoorActivityWeeklyFreq != DEFAULT_INDOOR_WEEKLY_FREQ) {
            out.put(INDOOR_WEEKLY_FREQ, indoorActivityWeeklyFreq);
        }
        if (targetSteps != DEFAULT_TARGET_STEPS) {
            out.put(TARGET_STEPS, targetSteps);
        }
        if (heartRest != DEFAULT_HEART_REST) {
            out.put(HEART_REST, heartRest);
        }
        // Written whenever it is non-null, regardless of the minor flag.
        if (minorParent != null) {
            out.put(MINOR_PARENT, minorParent);
        }
        return out;
    }

    /**
     * Overwrites every data field from json. When a key is missing, each field falls back to null,
     * false, its DEFAULT_ constant or an empty collection, so no value from an earlier state
     * survives a completed call. If a getter throws JSONException partway through, the fields
     * assigned before it keep their new values and the rest keep their old ones.
     */
    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // A null json is a no-op: every field keeps its previous value and nothing is thrown.
        if (json != null) {
            // Checking has() first makes an absent key reset the field instead of keeping an older
            // value. For example, reading {"N":"x"} into an object whose surname was set leaves
            // surname null.
            name = json.has(NAME) ? json.getString(NAME) : null;
            surname = json.has(SURNAME) ? json.getString(SURNAME) : null;
            gender = json.has(GENDER) ? json.getString(GENDER) : null;
            height = json.has(HEIGHT) ? json.getString(HEIGHT) : null;
            weight = json.has(WEIGHT) ? json.getString(WEIGHT) : null;
            email = json.has(EMAIL) ? json.getString(EMAIL) : null;
            // birthDate is read with getLong to match the long value toJSON stores.
            birthDate = json.has(BIRTH_DATE) ? json.getLong(BIRTH_DATE) : DEFAULT_BIRTH_DATE;
            redzone = json.has(RED_ZONE) ? json.getInt(RED_ZONE) : DEFAULT_REDZONE;
            whitezone = json.has(WHITE_ZONE) ? json.getInt(WHITE_ZONE) : DEFAULT_WHITEZONE;
            emoType = json.has(EMOTYPE) ? json.getString(EMOTYPE) : null;
            transport1 = json.has(TRANSPORT_1) ? json.getString(TRANSPORT_1) : null;
            transport2 = json.has(TRANSPORT_2) ? json.getString(TRANSPORT_2) : null;
            bradich = json.has(BRADICH) ? json.getBoolean(BRADICH) : false;
            acceptSurgicalInterventions = json.has(ACCEPT_SURGICAL_INTERVENTIONS) ? json.getBoolean(ACCEPT_SURGICAL_INTERVENTIONS) : false;
            acceptTransfusion = json.has(ACCEPT_TRANSFUSION) ? json.getBoolean(ACCEPT_TRANSFUSION) : false;
            minor = json.has(MINOR) ? json.getBoolean(MINOR) : false;
            organDonor = json.has(ORGAN_DONOR) ? json.getBoolean(ORGAN_DONOR) : false;
            // Collections are cleared in place rather than replaced, so references handed out by
            // the getters stay attached to the live data.
            JSONObject obJ = json.has(ADDRESS) ? json.getJSONObject(ADDRESS) : null;
            addres.clear();
            if (obJ != null) {
                Iterator<String> iter = obJ.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Addres adr = new Addres();
                    // Each address entry must be a JSON object, the form toJSON writes through
                    // Addres.toJSON, and is filled by a new Addres's own fromJSON.
                    adr.fromJSON(obJ.getJSONObject(key));
                    addres.put(key, adr);
                }
            }
            // arr is reused for the three string lists. Each element is read with getString, so
            // each list ends up in array order.
            JSONArray arr = json.has(ALLERGY) ? json.getJSONArray(ALLERGY) : null;
            allergy.clear();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    allergy.add(arr.getString(i));
                }
            }
            arr = json.has(PATHOLOGY) ? json.getJSONArray(PATHOLOGY) : null;
            patology.clear();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    patology.add(arr.getString(i));
                }
            }
            arr = json.has(DRUGS) ? json.getJSONArray(DRUGS) : null;
            drugs.clear();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    drugs.add(arr.getString(i));
                }
            }
            // obJ is reused for the three contact maps, each rebuilt from the object's keys with
            // string values.
            obJ = json.has(TELEPHONE) ? json.getJSONObject(TELEPHONE) : null;
            telephone.clear();
            if (obJ != null) {
                Iterator<String> iter = obJ.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    telephone.put(key, obJ.getString(key));
                }
            }
            obJ = json.has(ICE_NUMBER) ? json.getJSONObject(ICE_NUMBER) : null;
            ice.clear();
            if (obJ != null) {
                Iterator<String> iter = obJ.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    ice.put(key, obJ.getString(key));
                }
            }
            obJ = json.has(COMPANY_NUMBER) ? json.getJSONObject(COMPANY_NUMBER) : null;
            companyContacts.clear();
            if (obJ != null) {
                Iterator<String> iter = obJ.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    companyContacts.put(key, obJ.getString(key));
                }
            }

            // A missing "U" restores DEFAULT_LANG, which matches toJSON leaving the key out for
            // that value.
            lang = json.has(LANG) ? json.getString(LANG) : DEFAULT_LANG;
            indoorActivity = json.has(INDOOR_ACTIVITY) ? json.getString(INDOOR_ACTIVITY) : null;
            indoorActivityWeeklyFreq = json.has(INDOOR_WEEKLY_FREQ) ? json.getInt(INDOOR_WEEKLY_FREQ) : DEFAULT_INDOOR_WEEKLY_FREQ;
            targetSteps = json.has(TARGET_STEPS) ? json.getInt(TARGET_STEPS) : DEFAULT_TARGET_STEPS;
            heartRest = json.has(HEART_REST) ? json.getInt(HEART_REST) : DEFAULT_HEART_REST;
            // Read independently of minor, so JSON that has "QP" but no "Q" yields a parent name
            // while minor stays false.
            minorParent = json.has(MINOR_PARENT) ? json.getString(MINOR_PARENT) : null;
        }

    }

    /**
     * Returns the JSON text, or null if toJSON throws; in that case error is set to true and the
     * exception does not reach the caller.
     */
    @Override
    public String toJSONString() {
        try {
            return toJSON().toString();
        } catch (JSONException ex) {
            // error is private and is only ever set to true in this class, so once a conversion
            // fails, isError stays true for this instance, even after later successful
            // conversions.
            error = true;
        }
        return null;
    }

    /**
     * A null string is ignored and error is left as it was. Malformed text makes the JSONObject
     * constructor throw before fromJSON runs, so every field stays unchanged. An exception raised
     * inside fromJSON can leave the fields partly updated. In every failing case error is set and
     * no exception is propagated.
     */
    @Override
    public void fromJSONString(String str) {
        if (str != null) {
            try {
                JSONObject json = new JSONObject(str);
                fromJSON(json);
            } catch (JSONException ex) {
                error = true;
            }
        }
    }

    /**
     * Reports whether a toJSONString or fromJSONString call on this instance has failed. toJSON
     * and fromJSON throw directly and never touch this flag.
     */
    @Override
    public boolean isError() {
        return error;
    }

    /**
     * Starts at 3 and folds in each field as hash = 23 * hash + h, letting int overflow wrap
     * around. Every field that equals compares is mixed in, so equal objects hash alike. Booleans
     * count as 1 or 0 and ints are added directly; for example, a redzone change from -1 to 0
     * raises that step's sum by 1 before the later multiplications.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 23 * hash + Objects.hashCode(this.name);
        hash = 23 * hash + Objects.hashCode(this.surname);
        hash = 23 * hash + Objects.hashCode(this.gender);
        hash = 23 * hash + Objects.hashCode(this.height);
        hash = 23 * hash + Objects.hashCode(this.weight);
        hash = 23 * hash + Objects.hashCode(this.email);
        // birthDate is boxed to Long here, so its contribution is its two 32-bit halves XORed
        // together.
        hash = 23 * hash + Objects.hashCode(this.birthDate);
        hash = 23 * hash + this.redzone;
        hash = 23 * hash + this.whitezone;
        hash = 23 * hash + Objects.hashCode(this.emoType);
        hash = 23 * hash + Objects.hashCode(this.transport1);
        hash = 23 * hash + Objects.hashCode(this.transport2);
        hash = 23 * hash + (this.bradich ? 1 : 0);
        hash = 23 * hash + (this.acceptSurgicalInterventions ? 1 : 0);
        hash = 23 * hash + (this.acceptTransfusion ? 1 : 0);
        hash = 23 * hash + (this.minor ? 1 : 0);
        hash = 23 * hash + (this.organDonor ? 1 : 0);
        hash = 23 * hash + Objects.hashCode(this.addres);
        hash = 23 * hash + Objects.hashCode(this.allergy);
        hash = 23 * hash + Objects.hashCode(this.patology);
        hash = 23 * hash + Objects.hashCode(this.drugs);
        hash = 23 * hash + Objects.hashCode(this.telephone);
        hash = 23 * hash + Objects.hashCode(this.ice);
        hash = 23 * hash + Objects.hashCode(this.companyContacts);
        hash = 23 * hash + Objects.hashCode(this.lang);
        // Including error means an instance whose conversion failed hashes differently from one
        // holding the same data.
        hash = 23 * hash + (this.error ? 1 : 0);
        hash = 23 * hash + Objects.hashCode(this.indoorActivity);
        hash = 23 * hash + indoorActivityWeeklyFreq;
        hash = 23 * hash + targetSteps;
        hash = 23 * hash + heartRest;
        hash = 23 * hash + Objects.hashCode(this.minorParent);
        return hash;
    }

    /**
     * Compares the primitive fields first, then strings and collections with the null-tolerant
     * Objects.equals. List comparison depends on order, while maps compare by their entries
     * regardless of order, with Addres.equals deciding for address values.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Using getClass rather than instanceof means a subclass instance never equals a UserData,
        // which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UserData other = (UserData) obj;
        if (this.birthDate != other.birthDate) {
            return false;
        }
        if (this.redzone != other.redzone) {
            return false;
        }
        if (this.whitezone != other.whitezone) {
            return false;
        }
        if (this.bradich != other.bradich) {
            return false;
        }
        if (this.acceptSurgicalInterventions != other.acceptSurgicalInterventions) {
            return false;
        }
        if (this.acceptTransfusion != other.acceptTransfusion) {
            return false;
        }
        if (this.minor != other.minor) {
            return false;
        }
        if (this.organDonor != other.organDonor) {
            return false;
        }
        // error takes part in equality, so two objects with identical data are unequal if only one
        // of them had a failed conversion.
        if (this.error != other.error) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.surname, other.surname)) {
            return false;
        }
        if (!Objects.equals(this.gender, other.gender)) {
            return false;
        }
        if (!Objects.equals(this.height, other.height)) {
            return false;
        }
        if (!Objects.equals(this.weight, other.weight)) {
            return false;
        }
        if (!Objects.equals(this.email, other.email)) {
            return false;
        }
        if (!Objects.equals(this.emoType, other.emoType)) {
            return false;
        }
        if (!Objects.equals(this.transport1, other.transport1)) {
            return false;
        }
        if (!Objects.equals(this.transport2, other.transport2)) {
            return false;
        }
        if (!Objects.equals(this.addres, other.addres)) {
            return false;
        }
        if (!Objects.equals(this.allergy, other.allergy)) {
            return false;
        }
        if (!Objects.equals(this.patology, other.patology)) {
            return false;
        }
        if (!Objects.equals(this.drugs, other.drugs)) {
            return false;
        }
        if (!Objects.equals(this.telephone, other.telephone)) {
            return false;
        }
        if (!Objects.equals(this.ice, other.ice)) {
            return false;
        }
        if (!Objects.equals(this.companyContacts, other.companyContacts)) {
            return false;
        }
        if (!Objects.equals(this.lang, other.lang)) {
            return false;
        }
        if (!Objects.equals(this.indoorActivity, other.indoorActivity)) {
            return false;
        }
        if (this.indoorActivityWeeklyFreq != other.indoorActivityWeeklyFreq) {
            return false;
        }
        if (this.targetSteps != other.targetSteps) {
            return false;
        }
        if (this.heartRest != other.heartRest) {
            return false;
        }
        if (!Objects.equals(this.minorParent, other.minorParent)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints every field, error included. Maps and lists print through their own toString, so
        // address values appear as Addres's toString renders them.
        return "UserData{" + "name=" + name + ", surname=" + surname + ", gender=" + gender + ", height=" + height + ", weight=" + weight + ", email=" + email + ", birthDate=" + birthDate + ", redzone=" + redzone + ", whitezone=" + whitezone + ", emoType=" + emoType + ", transport1=" + transport1 + ", transport2=" + transport2 + ", bradich=" + bradich + ", acceptSurgicalInterventions=" + acceptSurgicalInterventions + ", acceptTransfusion=" + acceptTransfusion + ", minor=" + minor + ", minorParent=" + minorParent + ", organDonor=" + organDonor + ", addres=" + addres + ", allergy=" + allergy + ", patology=" + patology + ", drugs=" + drugs + ", telephone=" + telephone + ", ice=" + ice + ", companyContacts=" + companyContacts + ", lang=" + lang + ", indoorActivity=" + indoorActivity + ", indoorActivityWeeklyFreq=" + indoorActivityWeeklyFreq + ", targetSteps=" + targetSteps + ", heartRest=" + heartRest + ", error=" + error + '}';
    }
    
    

}
