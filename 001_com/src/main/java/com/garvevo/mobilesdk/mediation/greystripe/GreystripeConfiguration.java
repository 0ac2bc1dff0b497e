package com.garvevo.mobilesdk.mediation.greystripe;

/**
 * Greystripe settings taken from the ad configuration; both ad views and the plugin read them.
 */
public class GreystripeConfiguration {

    private String applicationId;
    private boolean failLoad = false;

    public String getApplicationId() {
        return applicationId;
    }

    public boolean isFailLoad() {
        return failLoad;
    }

    /**
     * Read by the plugin only when it initializes the Greystripe SDK, which happens once per
     * plugin, on its first mediated ad.
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * When set, the Greystripe ad views report a load failure instead of showing the ad.
     */
    public void setFailLoad(boolean failLoad) {
        this.failLoad = failLoad;
    }

}
