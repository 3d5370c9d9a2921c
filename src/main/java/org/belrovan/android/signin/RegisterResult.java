/*
 * Mutable holder of registration answers: each setter stores its argument as given, with no check
 * or conversion, and each getter returns the stored value. The object only carries data from page
 * to page and adds no rules of its own. Any page may overwrite any answer at any time, and the
 * last call wins. Nothing here is synchronized.
 */
package org.belrovan.android.signin;

/**
 * The answers given on the registration pages, kept by RegistrationActivity until Signin13Fragment
 * sends them. Texts start empty; a standard (not business) account is the default, as on the first page.
 */
public class RegisterResult {

    /**
     * Starts true, so the account counts as standard until setStandard(false) is called.
     */
    private boolean standard = true;
    /**
     * Starts false. It is read through getMinor rather than an is-prefixed getter.
     */
    private boolean minor;
    /**
     * Every text answer starts as the empty string, not null, so a getter returns "" for a page
     * that was never filled in. Passing null to a setter replaces that with null.
     */
    private String pin = "";
    private String username = "";
    private String password = "";
    private String name = "";
    private String surname = "";
    private String birth = "";
    private String adultUsername = "";
    private String mail = "";
    private String phone = "";
    private String contactPhone1 = "";
    private String contactPhone2 = "";
    private String contactPhone3 = "";
    private String language = "";
    private String address = "";
    private String city = "";
    private String province = "";
    private String region = "";
    private String state = "";
    private String cap = "";
    private String gender = "";
    private String weight = "";
    private String height = "";
    private String allergies = "";
    private String medicines = "";
    private String activation = "";
    private String activity = "";
    private String frequence = "";
    private String objSteps = "";
    private String blood_type = "";
    /**
     * These three int answers start at 0 until set, so an untouched value cannot be told apart
     * from an explicit set to 0, e.g. setActivityPosition(0).
     */
    private int activityPosition;
    private int frequencenumber;
    private int objStepsnumber;
    /**
     * The four health flags start false, like minor, and only their setters are declared in this
     * class.
     */
    private boolean bradycardiac;
    private boolean donor;
    private boolean transf;
    private boolean surgery;

    public boolean isStandard() {
        return standard;
    }

    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    public boolean getMinor() {
        return minor;
    }

    public void setMinor(boolean minor) {
        this.minor = minor;
    }

    public String getPin() {
        return pin;
    }

    /**
     * Stored exactly as passed; no length or format check happens here.
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password is kept as the plain string passed in, and getPassword returns that same
     * reference.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getAdultUsername() {
        return adultUsername;
    }

    public void setAdultUsername(String adultUsername) {
        this.adultUsername = adultUsername;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getContactPhone1() {
        return contactPhone1;
    }

    public void setContactPhone1(String contactPhone1) {
        this.contactPhone1 = contactPhone1;
    }

    public String getContactPhone2() {
        return contactPhone2;
    }

    public void setContactPhone2(String contactPhone2) {
        this.contactPhone2 = contactPhone2;
    }

    public String getContactPhone3() {
        return contactPhone3;
    }

    public void setContactPhone3(String contactPhone3) {
        this.contactPhone3 = contactPhone3;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCap() {
        return cap;
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getAllergies() {
        return allergies;
    }

    public void setAllergies(String allergies) {
        this.allergies = allergies;
    }

    public String getMedicines() {
        return medicines;
    }

    public void setMedicines(String medicines) {
        this.medicines = medicines;
    }

    public String getActivation() {
        return activation;
    }

    public int getActivityPosition() {
        return activityPosition;
    }

    /**
     * Stored independently of the activity text: setting one never updates the other, so
     * setActivityPosition(1) leaves activity at "" until setActivity is also called.
     */
    public void setActivityPosition(int activityPosition) {
        this.activityPosition = activityPosition;
    }

    public int getFrequencenumber() {
        return frequencenumber;
    }

    /**
     * Follows the same rule as activityPosition: setFrequencenumber(3) leaves the frequence text
     * unchanged.
     */
    public void setFrequencenumber(int frequencenumber) {
        this.frequencenumber = frequencenumber;
    }

    public int getObjStepsnumber() {
        return objStepsnumber;
    }

    /**
     * Kept apart from the objSteps text in the same way; each must be set on its own.
     */
    public void setObjStepsnumber(int objStepsnumber) {
        this.objStepsnumber = objStepsnumber;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setFrequence(String frequence) {
        this.frequence = frequence;
    }

    public void setObjSteps(String objSteps) {
        this.objSteps = objSteps;
    }

    public void setBlood_type(String blood_type) {
        this.blood_type = blood_type;
    }

    /**
     * Each health-flag setter overwrites the previous answer, so a later false clears a flag that
     * was set earlier.
     */
    public void setBradycardiac(boolean bradycardiac) {
        this.bradycardiac = bradycardiac;
    }

    public void setDonor(boolean donor) {
        this.donor = donor;
    }

    public void setTransf(boolean transf) {
        this.transf = transf;
    }

    public void setSurgery(boolean surgery) {
        this.surgery = surgery;
    }
}
