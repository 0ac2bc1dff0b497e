package com.garvevo.mobilesdk.vast.model;

/**
 * Ad server name and version string, both null until set.
 */
public class AdSystem {
    private String adSystem;
    private String version;

    public String getAdSystem() {
        return adSystem;
    }

    public String getVersion() {
        return version;
    }

    public void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
