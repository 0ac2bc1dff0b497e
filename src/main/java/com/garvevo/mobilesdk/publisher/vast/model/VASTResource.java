/*
 * Holds the size, API framework and resource list of a VAST element as a serializable bean with
 * value equality over all four fields, so subclasses that call super.equals and super.hashCode
 * build on this comparison.
 */
package com.garvevo.mobilesdk.publisher.vast.model;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the VAST elements shown from resources (Icon, NonLinear, Companion): their size, API
 * framework and the Static/HTML/IFrame resources they offer.
 */
public class VASTResource implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int width;

    protected int height;

    protected String apiFramework;

    /**
     * Starts empty; the setter stores the list as given.
     */
    protected ArrayList<Resource> resources = new ArrayList<Resource>();

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    /**
     * Returns the field itself, not a copy, so adding to the list changes this object's equality
     * and hash.
     */
    public ArrayList<Resource> getResources() {
        return resources;
    }

    public void setResources(ArrayList<Resource> resources) {
        this.resources = resources;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        VASTResource that = (VASTResource) o;

        if (width != that.width)
            return false;
        if (height != that.height)
            return false;
        if (apiFramework != null ? !apiFramework.equals(that.apiFramework) : that.apiFramework != null)
            return false;
        // ArrayList equality goes element by element in order, so the same resources in another
        // order make two objects unequal; a list set to null equals only another null list.
        return resources != null ? resources.equals(that.resources) : that.resources == null;
    }

    @Override
    public int hashCode() {
        // Folds width, height, apiFramework and resources with the factor 31, the same fields
        // equals compares, so equal objects get equal hashes.
        int result = width;
        result = 31 * result + height;
        result = 31 * result + (apiFramework != null ? apiFramework.hashCode() : 0);
        result = 31 * result + (resources != null ? resources.hashCode() : 0);
        return result;
    }
}
