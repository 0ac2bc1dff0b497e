/*
 * Holds the parsed content of one inline ad as mutable fields: ad system, title, description,
 * survey, advertiser, optional pricing and extension, plus lists of creatives, error strings and
 * impressions. The no-argument constructor starts the three lists empty, and the setters can
 * replace them with any list or null. A copy constructor, two lookups over the creative list, and
 * equals and hashCode built on the same ten fields all work on this state.
 */
package com.garvevo.mobilesdk.publisher.vast.model;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InLine implements Serializable {
    /**
     * Fixed serialization version; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private AdSystem adSystem;
    private String adTitle;
    private String description;
    private String survey;
    private String advertiser;
    /**
     * Stays null unless the document has a Pricing element.
     */
    private Pricing pricing;
    /**
     * Stays null unless setGarvevoExtension is called.
     */
    private GarvevoExtension garvevoExtension;

    /**
     * Both creative lookups iterate this list directly, so it must not be null when they are
     * called.
     */
    private List<Creative> creatives;
    private List<String> errors;
    private List<Impression> impressions;

    public InLine() {
        errors = new ArrayList<String>();
        impressions = new ArrayList<Impression>();

        creatives = new ArrayList<Creative>();
    }

    /**
     * Copies the fields; the lists are new lists holding the same elements, so adding to or
     * removing from the copy's lists leaves the source's lists as they were.
     */
    public InLine(InLine inLineToCopy) {
        // Non-list fields are shared by reference, so the copy and the source point at the same
        // AdSystem, Pricing and GarvevoExtension objects.
        adSystem = inLineToCopy.adSystem;
        adTitle = inLineToCopy.adTitle;
        description = inLineToCopy.description;
        survey = inLineToCopy.survey;
        advertiser = inLineToCopy.advertiser;
        pricing = inLineToCopy.pricing;
        garvevoExtension = inLineToCopy.garvevoExtension;
        // A null list stays null in the copy instead of becoming empty, so a fresh copy still
        // compares equal to its source.
        creatives = inLineToCopy.creatives != null ? new ArrayList<Creative>(inLineToCopy.creatives) : null;
        errors = inLineToCopy.errors != null ? new ArrayList<String>(inLineToCopy.errors) : null;
        impressions = inLineToCopy.impressions != null ? new ArrayList<Impression>(inLineToCopy.impressions) : null;
    }

    /**
     * The creatives whose class is exactly the given one, in document order; a subclass does not
     * count, so asking for Linear leaves out a CachedLinear.
     */
    public <T> List<T> getCreativesOfType(Class<T> type) {
        // A new list is built on each call, so changing the result leaves the creative list as it
        // was.
        List<T> result = new ArrayList<T>();
        for (Creative creative : creatives) {
            // Null entries are skipped, and the exact-class test is what lets type.cast on the
            // next line succeed for every kept entry.
            if (creative != null && creative.getClass() == type) {
                result.add(type.cast(creative));
            }
        }
        return result;
    }

    /**
     * The first creative with the given id, or null when none has it.
     */
    public Creative getCreativeById(String id) {
        // Returns on the first match, so a later creative with a duplicate id is never returned. A
        // null id never matches, because creatives with a null id are skipped and
        // String.equals(null) is false.
        for (Creative creative : creatives) {
            if (creative != null && creative.getId() != null && creative.getId().equals(id)) {
                return creative;
            }
        }
        return null;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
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

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain InLine.
        if (o == null || getClass() != o.getClass())
            return false;

        InLine inLine = (InLine) o;

        // Compares all ten fields, with the lists compared element by element in order through
        // List.equals.
        return equal(adSystem, inLine.adSystem) && equal(adTitle, inLine.adTitle)
                && equal(description, inLine.description) && equal(survey, inLine.survey)
                && equal(advertiser, inLine.advertiser) && equal(pricing, inLine.pricing)
                && equal(garvevoExtension, inLine.garvevoExtension) && equal(creatives, inLine.creatives)
                && equal(errors, inLine.errors) && equal(impressions, inLine.impressions);
    }

    private static boolean equal(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
        return a != null ? a.equals(b) : b == null;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode combines the fields in a fixed order and counts a null field as 0; it
        // must use no field that equals ignores, or equal instances could get different hash
        // codes.
        return Arrays.hashCode(new Object[] {adSystem, adTitle, description, survey, advertiser, pricing,
                garvevoExtension, creatives, errors, impressions});
    }

}
