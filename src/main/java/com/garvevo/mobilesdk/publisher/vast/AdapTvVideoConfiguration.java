package com.garvevo.mobilesdk.publisher.vast;

import java.io.Serializable;

/**
 * Holds configuration information for {@link GarvevoVideoView}.
 */
public class AdapTvVideoConfiguration extends BaseVideoConfiguration implements Serializable {

    /**
     * Version ID for serialization.
     */
    private static final long serialVersionUID = -3843940626360333907L;

    private String campaign;

    /**
     * Constructor.
     *
     * @param campaign       Campaign Alias
     */
    public AdapTvVideoConfiguration(final String campaign) {
        this.campaign = campaign;
    }

    /**
     * Gets the campaign for display.
     *
     * @return The campaign.
     */
    public String getCampaign() {
        return campaign;
    }

    /**
     * Sets the campaign for display.
     *
     * @param campaign The campaign.
     */
    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    /**
     * Valid only with a non-blank campaign and at least one linear ad type. A whitespace-only
     * campaign fails, and non-linear ads are not considered here.
     */
    @Override
    public boolean isValid() {
        if (campaign == null || campaign.trim().isEmpty()) {
            return false;
        }

        if (this.getLinearAdTypes() == null || this.getLinearAdTypes().isEmpty()) {
            return false;
        }

        return true;
    }
}
