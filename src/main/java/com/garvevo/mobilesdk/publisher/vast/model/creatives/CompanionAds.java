package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The CompanionAds creative: the companions shown beside a linear ad and how many of them the ad
 * requires.
 */
public class CompanionAds extends Creative implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The VAST 3 required attribute: all companions, any one of them, or none must be shown.
     */
    public enum Required {
        ALL, ANY, NONE
    }

    private ArrayList<Companion> companions = new ArrayList<Companion>();

    /**
     * Null when the element has no (known) required attribute; callers read null as NONE.
     */
    private Required required;

    public ArrayList<Companion> getCompanions() {
        return companions;
    }

    public void setCompanions(ArrayList<Companion> companions) {
        this.companions = companions;
    }

    public Required getRequired() {
        return required;
    }

    public void setRequired(Required required) {
        this.required = required;
    }

    /**
     * True when at least one companion offers at least one resource to show.
     */
    public boolean hasResourceAvailable() {
        if (companions != null) {
            for (Companion companion : companions) {
                ArrayList<Resource> resources = companion.getResources();
                if (resources != null && !resources.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        CompanionAds that = (CompanionAds) o;

        if (required != that.required)
            return false;
        return companions != null ? companions.equals(that.companions) : that.companions == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (companions != null ? companions.hashCode() : 0);
        result = 31 * result + (required != null ? required.hashCode() : 0);
        return result;
    }
}
