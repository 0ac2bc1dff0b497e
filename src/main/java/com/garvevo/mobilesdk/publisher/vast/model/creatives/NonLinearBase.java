package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import com.garvevo.mobilesdk.publisher.vast.model.VASTResource;

import java.io.Serializable;
import java.util.UUID;

/**
 * What NonLinear and Companion share: an id, the expanded size, the ad parameters, and a uuid that
 * names this instance (the click reporters are kept per uuid).
 */
public class NonLinearBase extends VASTResource implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Drawn anew for every instance, copies included; it names the instance and takes no part in
     * equals and hashCode.
     */
    private final UUID uuid = UUID.randomUUID();

    protected String id;

    protected int expandedWidth;

    protected int expandedHeight;

    protected AdParameters adParameters;

    public UUID getUuid() {
        return uuid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getExpandedWidth() {
        return expandedWidth;
    }

    public void setExpandedWidth(int expandedWidth) {
        this.expandedWidth = expandedWidth;
    }

    public int getExpandedHeight() {
        return expandedHeight;
    }

    public void setExpandedHeight(int expandedHeight) {
        this.expandedHeight = expandedHeight;
    }

    public AdParameters getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(AdParameters adParameters) {
        this.adParameters = adParameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        NonLinearBase that = (NonLinearBase) o;

        if (expandedWidth != that.expandedWidth)
            return false;
        if (expandedHeight != that.expandedHeight)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        return adParameters != null ? adParameters.equals(that.adParameters) : that.adParameters == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + expandedWidth;
        result = 31 * result + expandedHeight;
        result = 31 * result + (adParameters != null ? adParameters.hashCode() : 0);
        return result;
    }
}
