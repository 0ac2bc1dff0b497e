package com.garvevo.mobilesdk.publisher.configuration;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.model.PlacementType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * This class represents a <code>BaseAdConfiguration</code>, which stores the most basic configuration options for
 * starting to make ad requests.
 * 
 */
public abstract class BaseAdConfiguration extends BaseConfiguration {
   
private static final long serialVersionUID = -8351629831969310426L;

    public final static String GARVEVO_PROTOCOL_VERSION = "5";

    public final static String SCHEMA_HTTPS = "https";

    public final static String SCHEMA_HTTP = "http";

    private String appName;
    private String domain;
    private String schema = SCHEMA_HTTP;
    private int port = 0;
    private Integer groupId;
    private boolean imageBannerResizeEnabled = false;
    private boolean hideAfterRefreshInterval;
    private PlacementType placementType;
    /**
     * Never null: the setter replaces a null argument with an empty array.
     */
    private String[] cacheableMediaExtensions = new String[0];
    private boolean enableDeviceID = true;
    private Set<MediationPartnerId> supportedMediationPartners = new HashSet<MediationPartnerId>();
    private String failedMediationPartnersCSV;
    

    /**
     * CUSTOM is always added, so hasMediationPartners() is true unless a caller removes it through
     * the set returned by getSupportedMediationPartners().
     */
    public BaseAdConfiguration(String appName) {
        this.appName = appName;
        // the SDK support the Custom Creative from the start
        supportedMediationPartners.add(MediationPartnerId.CUSTOM);
    }

    /**
     * Sets the name of the app
     * 
     * @param appName
     */
    public final void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * gets the name of the app
     * @return
     */
    public final String getAppName() {
        return appName;
    }

    /**
     * gets the domain
     * @return
     */
    public final String getDomain() {
        return domain;
    }

    /**
     * Sets the domain
     * @param domain
     */
    public final void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Gets the schema. Default value is "http" (SCHEMA_HTTP)
     * @return string with the schema
     */
    public final String getSchema() {
        return schema;
    }

    /**
     * Sets the schema. Default value is "http" (SCHEMA_HTTP)
     * @param schema String with the schema (e.g. SCHEMA_HTTPS).
     */
    public final void setSchema(String schema) {     
        this.schema = schema;
    }

    /**
     * Gets the port (default is 0 which is reserved, meaning we're not setting a port)
     * @return
     */
    public final int getPort() {
        return port;
    }

    /**
     * Sets the port (default is 0 which is reserved, meaning we're not setting a port)
     * @param port
     */
    public final void setPort(int port) {
        this.port = port;
    }

    /**
     * Return the group ID
     * @return
     */
    public Integer getGroupId() {
        return groupId;
    }

    /**
     * Set the group ID
     * @param groupId
     */
    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }
    
    /**
     * Returns whether the image banner resize is enabled
     * @return
     */
    public boolean isImageBannerResizeEnabled() {
        return imageBannerResizeEnabled;
    }
    
    /**
     * Enables or disables image banner resize. While this feature is enabled the image banner is scaled to fill the
     * MRAID view. While this feature is disabled, publisher is responsible for resizing the MRAID view in order to
     * scale down an image banner.
     * @param enableResize true to enable resize, false otherwise
     */
    public void enableImageBannerResize(boolean enableResize) {
        this.imageBannerResizeEnabled = enableResize;
    }

    /**
     * Returns true if the ad should be hide after the refresh interval.
     */
    public boolean isHideAfterRefreshIntervalEnabled() {
        return hideAfterRefreshInterval;
    }

    /**
     * Set if the ad should be hide after the refresh interval.
     */
    public void setHideAfterRefreshInterval(boolean hideAfterRefreshInterval) {
        this.hideAfterRefreshInterval = hideAfterRefreshInterval;
    }

    /**
     * Returns the placement type
     * @return
     */
    public PlacementType getPlacementType() {
        return placementType;
    }

    public void setPlacementType(PlacementType placementType) {
        this.placementType = placementType;
    }

    /**
     * A list of extensions that should be cached if present in an ad.  The extensions should be case
     * insensitive and should include the leading period (e.g. ".png") or not (e.g. "png").
     * 
     * @param cacheableMediaExtensions
     */
    public void setCacheableMediaExtensions(String[] cacheableMediaExtensions) {
        if (cacheableMediaExtensions != null) {
            // The caller's array is cloned first, so the normalization below changes only the
            // stored copy and later edits to the argument have no effect.
            this.cacheableMediaExtensions = cacheableMediaExtensions.clone();
        }
        else {
            this.cacheableMediaExtensions = new String[0];
        }
        for (int i = 0; i < this.cacheableMediaExtensions.length; i++) {
            if (this.cacheableMediaExtensions[i] != null) {
                // Example: " .PNG " becomes "png"; a leading period is dropped, as the HTML builder
                // compares extensions without it.
                // Locale.ENGLISH keeps lowercasing independent of the device locale. Null entries
                // are left as null.
                this.cacheableMediaExtensions[i] = this.cacheableMediaExtensions[i].trim().toLowerCase(Locale.ENGLISH)
                        .replaceFirst("^\\.", "");
            }
        }
    }
    
    /**
     * The list of extensions that should be cached if present in an ad.
     * 
     * @return
     */
    public String[] getCacheableMediaExtensions() {
        // Returns the stored array itself, so changes to it alter this configuration without
        // normalization.
        return cacheableMediaExtensions;
    }

    /**
     * Enables or disables the use of the device id.
     * 
     * @param value
     */
    protected void toggleDeviceIDUsage(boolean value) {
        this.enableDeviceID = value;
    }

    /**
     * Returns true if Device id should be used.
     */
    public boolean isDeviceIDEnabled() {
        return enableDeviceID;
    }

    /**
     * @return A comma separated list of failed mediation partners.
     */
    public String getFailedMediationPartnersCSV() {
        return failedMediationPartnersCSV;
    }

    /**
     * Sets a comma separated list of failed mediation partners
     * @param failedMediationPartnersCSV comma separated list of partner names
     */
    public void setFailedMediationPartnersCSV(String failedMediationPartnersCSV) {
        this.failedMediationPartnersCSV = failedMediationPartnersCSV;
    }

    /**
     * True if there is at least one mediation partner registered
     */
    public boolean hasMediationPartners(){
        return !supportedMediationPartners.isEmpty();
    }

    /**
     * @return The set of mediation partners registered (not a copy; changes affect this configuration)
     */
    public Set<MediationPartnerId> getSupportedMediationPartners() {
        return supportedMediationPartners;
    }

    /**
     * @return The comma separated list of mediation partners supported by the SDK
     */
    public String getSupportedMediationPartnersCSV(){
         return getMediationPartnersCSV(supportedMediationPartners);
    }

    /**
     * @param set set with MediationIds
     * @return The comma separated list of mediation partners in a given Set.
     */
    private String getMediationPartnersCSV(Set<MediationPartnerId> set){
        // An empty set gives null, not an empty string.
        if (set.isEmpty()) {
            return null;
        }

        String separator = ",";
        StringBuilder builder = new StringBuilder();

        Iterator<MediationPartnerId> iterator = set.iterator();
        // The separator goes only between names, e.g. two partners give "A,B". Order follows the
        // set's iteration order, not insertion order.
        while (iterator.hasNext()) {
            builder.append(iterator.next().getPartnerName());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    @Override
    public boolean isValid() {
        // Whitespace-only values count as missing. Port, group ID and the other fields are not
        // checked.
        if (appName == null || appName.trim().isEmpty()) {
            return false;
        }
        if (domain == null || domain.trim().isEmpty()) {
            return false;
        }
        if (schema == null || schema.trim().isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the fields that equals() compares beyond super. Both methods must change
        // together.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (imageBannerResizeEnabled ? 1231 : 1237);
        result = prime * result + ((placementType == null) ? 0 : placementType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Uses exact class equality, so instances of different subclasses are never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BaseAdConfiguration other = (BaseAdConfiguration) obj;
        if (groupId == null) {
            if (other.groupId != null) {
                return false;
            }
        }
        else if (!groupId.equals(other.groupId)) {
            return false;
        }
        if (imageBannerResizeEnabled != other.imageBannerResizeEnabled) {
            return false;
        }
        if (placementType != other.placementType) {
            return false;
        }
        return true;
    }
}
