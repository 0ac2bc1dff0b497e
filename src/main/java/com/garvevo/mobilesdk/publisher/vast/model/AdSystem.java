/*
 * Value holder for an ad server's name and version string, compared by value: equals and hashCode
 * both read exactly these two fields, so an instance used as a map key or set member keeps working
 * only while neither field changes.
 */
package com.garvevo.mobilesdk.publisher.vast.model;

import java.io.Serializable;

/**
 * Ad server name and version string, both null until set.
 */
public class AdSystem implements Serializable {
    private static final long serialVersionUID = 1L;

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

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AdSystem that = (AdSystem) o;

        // A null field matches only a null field in the other object, so two unset instances are
        // equal.
        if (adSystem != null ? !adSystem.equals(that.adSystem) : that.adSystem != null)
            return false;
        return version != null ? version.equals(that.version) : that.version == null;
    }

    @Override
    public int hashCode() {
        int result = adSystem != null ? adSystem.hashCode() : 0;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }
}
