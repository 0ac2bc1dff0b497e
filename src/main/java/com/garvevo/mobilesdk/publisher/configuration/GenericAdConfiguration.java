package com.garvevo.mobilesdk.publisher.configuration;

/**
 * Configuration for ads requested through a generic ad call: the placement is named by its mpID,
 * on top of what {@link BaseAdConfiguration} holds (app name, schema, domain, port, ...).
 */
public class GenericAdConfiguration extends BaseAdConfiguration {

    private static final long serialVersionUID = -2174569103368510235L;

    private String mpID;

    /**
     * @param appName identifies the app that is using the SDK
     */
    public GenericAdConfiguration(String appName) {
        super(appName);
    }

    /**
     * @return the mpID of the placement
     */
    public String getMpID() {
        return mpID;
    }

    /**
     * Sets the mpID of the placement.
     * 
     * @param mpID
     */
    public void setMpID(String mpID) {
        this.mpID = mpID;
    }

    /**
     * Besides what the base requires (app name, domain, schema), an ad request needs a non-blank
     * mpID.
     */
    @Override
    public boolean isValid() {
        return super.isValid() && mpID != null && !mpID.trim().isEmpty();
    }
}
