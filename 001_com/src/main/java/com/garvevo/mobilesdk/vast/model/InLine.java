package com.garvevo.mobilesdk.vast.model;

import com.garvevo.mobilesdk.vast.model.creatives.Creative;

import java.util.ArrayList;
import java.util.List;

/**
 * One inline ad with its metadata, extension, and creative, error and impression lists. The lists
 * start empty rather than null. The setters store whatever list is passed, null included.
 */
public class InLine {
    private AdSystem adSystem;
    private String adTitle;
    private String description;
    private String survey;
    /**
     * Stays null unless setGarvevoExtension is called.
     */
    private GarvevoExtension garvevoExtension;

    private List<Creative> creatives;
    private List<String> errors;
    private List<Impression> impressions;

    public InLine() {
        errors = new ArrayList<String>();
        impressions = new ArrayList<Impression>();

        creatives = new ArrayList<Creative>();
    }

    public AdSystem getAdSystem() {
        return adSystem;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public GarvevoExtension getGarvevoExtension() {
        return garvevoExtension;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this ad.
     */
    public List<Creative> getCreatives() {
        return creatives;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<Impression> getImpressions() {
        return impressions;
    }

    public String getSurvey() {
        return survey;
    }

    public void setAdSystem(AdSystem adSystem) {
        this.adSystem = adSystem;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public void setGarvevoExtension(GarvevoExtension garvevoExtension) {
        this.garvevoExtension = garvevoExtension;
    }

    public void setCreatives(List<Creative> creatives) {
        this.creatives = creatives;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public void setImpressions(List<Impression> impressions) {
        this.impressions = impressions;
    }

    public void setSurvey(String survey) {
        this.survey = survey;
    }

}
