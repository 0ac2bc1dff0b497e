/*
 * Holds one Impression of a VAST model as a mutable, serializable bean whose equality rests on id
 * and url together, so two impressions with the same pair compare equal and hash alike.
 */
package com.garvevo.mobilesdk.publisher.vast.model;

import java.io.Serializable;

/**
 * An Impression element: the URL to call when the ad is shown, with its optional id.
 */
public class Impression implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Impression that = (Impression) o;

        // Two null ids count as equal, but a null and a non-null id do not; url is compared the
        // same way.
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        return url != null ? url.equals(that.url) : that.url == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
