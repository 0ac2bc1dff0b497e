/*
 * Describes one non-linear creative: its size and expanded size, id, scaling flags, API framework,
 * ad parameters, click-through string, a Resource, and a minimum suggested duration. The duration
 * is kept both as its "hh:mm:ss" string and as a millisecond value that
 * getLongMinSuggestedDuration fills on demand and setMinSuggestedDuration resets.
 */
package com.garvevo.mobilesdk.vast.model.creatives;

import com.garvevo.mobilesdk.vast.model.creatives.resources.Resource;

import java.util.StringTokenizer;

public class NonLinear {

    private int width;
    private int height;
    private int expandedWidth;
    private int expandedHeight;
    private String id;
    private boolean scalable;
    private boolean maintainAspectRatio;
    private String minSuggestedDuration;
    /**
     * Declared volatile, so a value cached by one thread is visible to the others.
     */
    private volatile Long longMinSuggestedDuration;
    private String apiFramework;
    private String adParameters;
    private String nonLinearClickThrough;
    private Resource resource;

    public NonLinear() {
        // Initialize the dimensions and the duration to invalid values
        width = -1;
        height = -1;
        expandedWidth = -1;
        expandedHeight = -1;
        longMinSuggestedDuration = -1L;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public int getExpandedHeight() {
        return expandedHeight;
    }

    public int getExpandedWidth() {
        return expandedWidth;
    }

    public int getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    public long getLongMinSuggestedDuration() {
        // Parses only when no non-negative value is cached and a string exists; with a null string
        // it returns the -1 left by the constructor or the setter.
        if (longMinSuggestedDuration < 0 && minSuggestedDuration != null) {
            try {  
                StringTokenizer st = new StringTokenizer(minSuggestedDuration, ":");  
                Integer hours = Integer.parseInt(st.nextToken());
                Integer minutes = Integer.parseInt(st.nextToken());  
                Integer seconds = Integer.parseInt(st.nextToken());  
                // For "00:00:15" this is 15*1000 + 0 + 0 = 15000 ms; the 1000L factors widen each
                // part to long before the sum.
                longMinSuggestedDuration =  (seconds * 1000L) + (minutes * 60 * 1000L) + (hours * 60 * 60 * 1000L);  
            } catch (NumberFormatException ex) {
                // A part that is not an integer, such as "15.5" in "00:00:15.5", keeps -1, and the
                // parse runs again on the next call.
                longMinSuggestedDuration = -1L;
            }
        }
        
        return longMinSuggestedDuration; 
    }

    public String getMinSuggestedDuration() {
        return minSuggestedDuration;
    }

    public String getNonLinearClickThrough() {
        return nonLinearClickThrough;
    }

    public Resource getResource() {
        return resource;
    }

    public int getWidth() {
        return width;
    }

    public boolean isMaintainAspectRatio() {
        return maintainAspectRatio;
    }

    public boolean isScalable() {
        return scalable;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    public void setExpandedHeight(int expandedHeight) {
        this.expandedHeight = expandedHeight;
    }

    public void setExpandedWidth(int expandedWidth) {
        this.expandedWidth = expandedWidth;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaintainAspectRatio(boolean maintainAspectRatio) {
        this.maintainAspectRatio = maintainAspectRatio;
    }

    public void setMinSuggestedDuration(String minSuggestedDuration) {
        this.minSuggestedDuration = minSuggestedDuration;
        // Resetting the cache makes the next getLongMinSuggestedDuration call parse the new string
        // instead of returning the old value.
        this.longMinSuggestedDuration = -1L;
    }

    public void setNonLinearClickThrough(String nonLinearClickThrough) {
        this.nonLinearClickThrough = nonLinearClickThrough;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
