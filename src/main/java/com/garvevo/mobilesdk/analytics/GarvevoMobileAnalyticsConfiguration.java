/*
 * Mutable holder for the endpoint scheme, domain and port and for the location flag, starting from
 * defaults. AnalyticsController reads it when it builds its URL and its events. The facade and the
 * controller share one instance, so setters take effect in the controller's later reads.
 */
package com.garvevo.mobilesdk.analytics;

class GarvevoMobileAnalyticsConfiguration {

    private static final String DEFAULT_SCHEME = "http";
    private static final String DEFAULT_DOMAIN = "conversion.ace.advertising.com";
    /**
     * A port of 0 makes createUrlFromConfiguration leave the port out of the URL.
     */
    private static final int DEFAULT_PORT = 0;
    /**
     * Location is off until setLocationEnabled(true) is called, so by default events carry no
     * location.
     */
    private static final boolean DEFAULT_LOCATION_PERMISSION = false;

    private String scheme;
    private String domain;
    private int port;
    private boolean isLocationEnabled;

    public GarvevoMobileAnalyticsConfiguration() {
        this.scheme = DEFAULT_SCHEME;
        this.domain = DEFAULT_DOMAIN;
        this.port = DEFAULT_PORT;
        this.isLocationEnabled = DEFAULT_LOCATION_PERMISSION;
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getDomain() {
        return this.domain;
    }

    public int getPort() {
        return this.port;
    }

    public boolean isLocationEnabled() {
        return this.isLocationEnabled;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setLocationEnabled(boolean isLocationEnabled) {
        this.isLocationEnabled = isLocationEnabled;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public String toString() {
        return "GarvevoMobileAnalyticsConfiguration [scheme=" + this.scheme + ", domain=" +
                this.domain + ", port=" + this.port + ", isLocationEnabled=" +
                this.isLocationEnabled + "]";
    }
}
