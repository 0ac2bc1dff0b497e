package com.garvevo.mobilesdk.publisher;

import android.location.Location;

import com.garvevo.mobilesdk.publisher.configuration.CloseButtonConfiguration;
import com.garvevo.mobilesdk.publisher.utils.SDKVersionProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * <p>
 * Base configuration class for building ad request configuration holders.
 * It contains custom ad server key/value params that will be sent if specified.
 * 
 */
public abstract class BaseConfiguration implements Serializable {

    private static final long serialVersionUID = 3201844924764726427L;
    /**
     * Defaults to true, so landing pages open in the native browser unless a caller turns this
     * off.
     */
    private boolean openLandingPagesThroughBrowser = true;
    /**
     * Each key maps to a list so one key can carry several values. The map is included in equals
     * and hashCode.
     */
    private Map<String, List<String>> extraKeyValueParams = new HashMap<String, List<String>>();
    /**
     * Transient, so it is not serialized. After deserialization it is null until
     * getCloseButtonConfiguration() builds a default one.
     */
    private transient CloseButtonConfiguration closeButtonConfiguration;
    /**
     * Not part of equals or hashCode, so two configurations that differ only in time zone compare
     * equal.
     */
    private TimeZone userTimeZone;
    /**
     * The location settings below are static, so they are shared by every configuration instance
     * rather than set per ad.
     */
    private static LocationReportingMode locationReportingMode = LocationReportingMode.DISABLED;
    private static LocationFilter locationFilter;
    private static Location customLocation;

    /**
     * Adds a custom key/values pair to the ad request. This may be used for ad targeting.
     * 
     * @param key The key to be added to the ad server request.
     * @param values The values of the key to be added to the ad server request.
     */
    public final void addKeyValueParameter(final String key, final String... values) {

        // Calling this again with an existing key appends to that key's list and keeps duplicate
        // values. Passing no values still creates an empty list for the key.
        List<String> paramsList = extraKeyValueParams.get(key);
        if (null == paramsList) {
            paramsList = new ArrayList<String>();
            extraKeyValueParams.put(key, paramsList);
        }
        for (String value : values) {
            paramsList.add(value);
        }
    }

    /**
     * Clears the custom key/value parameters set for this banner.
     */
    public final void clearKeyValueParameters() {
        // This replaces the map instead of clearing it. A map obtained earlier from
        // getExtraKeyValueParams() keeps its old entries.
        this.extraKeyValueParams = new HashMap<String, List<String>>();
    }

    /**
     * @return the extraKeyValueParams
     */
    public final Map<String, List<String>> getExtraKeyValueParams() {
        // Returns the live map, not a copy. Changes made through it change this configuration and
        // its hash code.
        return extraKeyValueParams;
    }

    /**
     * Returns the SDK version.
     * 
     * @return String version.
     */
    public static final String getMobileSdkVersion() {
        return SDKVersionProvider.getSDKVersion();
    }

    /**
     * Method to determine if the SDK is set to open landing pages in the native browser or in modal window.
     * This property can be set for the entire application or per ad.
     * 
     * @return true if the advertising should be opened in the native browser
     */
    public final boolean openLandingPagesThroughBrowserAllowed() {
        return this.openLandingPagesThroughBrowser;
    }

    /**
     * Method to set the openLandingPagesThroughBrowser property of the current Ad or in general for the application.
     * 
     * @param openLandingPagesThroughBrowser Indicates if the landing page should be opened through native browser.
     */
    public final void setOpenLandingPagesThroughBrowser(final boolean openLandingPagesThroughBrowser) {
        this.openLandingPagesThroughBrowser = openLandingPagesThroughBrowser;
    }

    /**
     * Provides the instance of the ad specific CloseButtonConfiguration entity.
     * Default one will be created automatically if not set.
     * 
     * @return The ad's local CloseButtonConfiguration
     */
    public CloseButtonConfiguration getCloseButtonConfiguration() {
        // Lazily creates a default configuration, which also covers the null left by deserializing
        // the transient field.
        if (closeButtonConfiguration == null) {
            closeButtonConfiguration = new CloseButtonConfiguration();
        }
        return closeButtonConfiguration;
    }

    /**
     * Gets the user's time zone.
     * 
     * @return User's time zone.
     */
    public TimeZone getUserTimeZone() {
        return userTimeZone;
    }

    /**
     * Sets the {@link java.util.TimeZone} to use during ad and analytics requests.
     * 
     * @param userTimeZone
     *            The new timezone to use.
     */
    public void setUserTimeZone(final TimeZone userTimeZone) {
        this.userTimeZone = userTimeZone;
    }

    public static void setLocationReportingMode(LocationReportingMode locationReportingMode) {
        // Static: changing the mode affects every configuration in the process.
        BaseConfiguration.locationReportingMode = locationReportingMode;
    }

    public static void setLocationFilter(LocationFilter locationFilter) {
        BaseConfiguration.locationFilter = locationFilter;
    }

    public static LocationReportingMode getLocationReportingMode() {
        return locationReportingMode;
    }

    public static LocationFilter getLocationFilter() {
        return locationFilter;
    }

    public static void updateLocation(Location customLocation) {
        // Stored statically and returned as-is by getLastUpdatedLocation(). Passing null clears
        // it.
        BaseConfiguration.customLocation = customLocation;
    }

    public static Location getLastUpdatedLocation() {
        return customLocation;
    }

    /**
     * Method to check if this configuration instance is valid.
     * May differ for Banner configuration or for Interstitial or Expandable
     * 
     * @return The validity state.
     */
    public abstract boolean isValid();

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only the same two fields that equals compares, which keeps equal objects at equal
        // hash codes.
        result = prime * result + ((extraKeyValueParams == null) ? 0 : extraKeyValueParams.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (openLandingPagesThroughBrowser ? 1231 : 1237);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a banner configuration never equals an interstitial one even
        // when the shared fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BaseConfiguration other = (BaseConfiguration) obj;
        if (extraKeyValueParams == null) {
            if (other.extraKeyValueParams != null) {
                return false;
            }
        } else if (!extraKeyValueParams.equals(other.extraKeyValueParams)) {
            return false;
        }
        if (openLandingPagesThroughBrowser != other.openLandingPagesThroughBrowser) {
            return false;
        }
        return true;
    }

}
