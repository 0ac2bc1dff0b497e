package com.garvevo.mobilesdk.publisher.vast.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Root of a response. ads starts empty, and getAds returns the live list, not a copy.
 */
public class VastResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String version;
    private List<Ad> ads;
    /**
     * Error URLs given at the root of the document, outside any ad.
     */
    private ArrayList<String> errors;

    public VastResponse() {
        ads = new ArrayList<Ad>();
        errors = new ArrayList<String>();
    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    public void setErrors(ArrayList<String> errors) {
        this.errors = errors;
    }

    /**
     * VAST 2 and 3 documents are read (VAST 3 keeps the VAST 2 elements); a missing version or any
     * other major version is not supported.
     */
    public boolean isVersionSupported() {
        if (version == null) {
            return false;
        }
        String major = version.trim().split("\\.")[0];
        return "2".equals(major) || "3".equals(major);
    }

    /**
     * The InLines of all ads, in ad order; ads holding only a Wrapper add nothing.
     */
    public List<InLine> getAllInLines() {
        List<InLine> inLines = new ArrayList<InLine>();
        for (Ad ad : ads) {
            if (ad.getInLine() != null) {
                inLines.add(ad.getInLine());
            }
        }
        return inLines;
    }

    public List<Ad> getAds() {
        return ads;
    }

    public String getVersion() {
        return version;
    }

    public void setAds(List<Ad> ads) {
        this.ads = ads;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
