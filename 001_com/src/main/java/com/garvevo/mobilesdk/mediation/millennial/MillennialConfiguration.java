/*
 * Holds the settings for one Millennial mediation request: the apid, the ad type, a failLoad flag
 * and a table of string metadata. Each demographic getter and setter reads or writes one fixed key
 * in metaValues, so that table is the single store behind them all and can be handed whole to an
 * ad view.
 */
package com.garvevo.mobilesdk.mediation.millennial;

import java.util.Hashtable;

public class MillennialConfiguration {
    /**
     * The ad views in this package read this flag and report a failed load instead of a loaded ad;
     * it is false unless set.
     */
    private boolean failLoad = false;

    private String adType;
    private String apid;
    /**
     * Hashtable rejects null keys and values, so passing null to any of the key setters below
     * throws NullPointerException instead of clearing the entry; a getter for a key never set
     * returns null.
     */
    private Hashtable<String, String> metaValues = new Hashtable<String, String>();

    public String getAdType() {
        return adType;
    }

    public String getAge() {
        return metaValues.get("age");
    }

    public String getApid() {
        return apid;
    }

    public String getChildren() {
        return metaValues.get("children");
    }

    public String getEducation() {
        return metaValues.get("education");
    }

    public String getEthnicity() {
        return metaValues.get("ethnicity");
    }

    public String getGender() {
        return metaValues.get("gender");
    }

    public String getHeight() {
        return metaValues.get("height");
    }

    public String getIncome() {
        return metaValues.get("income");
    }

    public String getKeywords() {
        return metaValues.get("keywords");
    }

    public String getLatitude() {
        return metaValues.get("latitude");
    }

    public String getLongitude() {
        return metaValues.get("longitude");
    }

    public String getMarital() {
        return metaValues.get("marital");
    }

    /**
     * Returns the live table rather than a copy, so changes the caller makes to it show up in
     * every getter here.
     */
    public Hashtable<String, String> getMetaValues() {
        return metaValues;
    }

    public String getOrientation() {
        return metaValues.get("orientation");
    }

    public String getPolitics() {
        return metaValues.get("politics");
    }

    public String getWidth() {
        return metaValues.get("width");
    }

    public String getZipCode() {
        return metaValues.get("zip");
    }

    public boolean isFailLoad() {
        return failLoad;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setAge(String age) {
        metaValues.put("age", age);
    }

    public void setApid(String apid) {
        this.apid = apid;
    }

    public void setChildren(String children) {
        metaValues.put("children", children);
    }

    public void setEducation(String education) {
        metaValues.put("education", education);
    }

    public void setEthnicity(String ethnicity) {
        metaValues.put("ethnicity", ethnicity);
    }

    public void setFailLoad(boolean failLoad) {
        this.failLoad = failLoad;
    }

    public void setGender(String gender) {
        metaValues.put("gender", gender);
    }

    public void setHeight(String height) {
        metaValues.put("height", height);
    }

    public void setIncome(String income) {
        metaValues.put("income", income);
    }

    public void setKeywords(String keywords) {
        metaValues.put("keywords", keywords);
    }

    public void setLatitude(String latitude) {
        metaValues.put("latitude", latitude);
    }

    public void setLongitude(String longitude) {
        metaValues.put("longitude", longitude);
    }

    public void setMarital(String marital) {
        metaValues.put("marital", marital);
    }

    /**
     * Replaces the table outright, so later setters write into the caller's table; a null argument
     * makes every key getter and setter throw NullPointerException.
     */
    public void setMetaValues(Hashtable<String, String> metaValues) {
        this.metaValues = metaValues;
    }

    public void setOrientation(String orientation) {
        metaValues.put("orientation", orientation);
    }

    public void setPolitics(String politics) {
        metaValues.put("politics", politics);
    }

    public void setWidth(String width) {
        metaValues.put("width", width);
    }

    /**
     * Stored under "zip", not "zipCode", so code that reads the raw table must use that key.
     */
    public void setZipCode(String zipCode) {
        metaValues.put("zip", zipCode);
    }
}
