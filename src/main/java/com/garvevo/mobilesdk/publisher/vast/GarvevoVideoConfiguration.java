package com.garvevo.mobilesdk.publisher.vast;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds configuration information for {@link GarvevoVideoView}.
 */
public class GarvevoVideoConfiguration extends BaseVideoConfiguration implements Serializable {

    /**
     * Version ID for serialization.
     */
    private static final long serialVersionUID = -3843940626360333907L;

    /**
     * Garvevo protocol version
     */
    public static final String GARVEVO_PROTOCOL_VERSION = "5";

    /**
     * Possible communication schemas
     */
    public static final String SCHEMA_HTTP = "http";
    public static final String SCHEMA_HTTPS = "https";

    private String appName;
    private String domain;
    /**
     * Defaults to plain HTTP. setSchema stores any string, and isValid only rejects null or blank.
     */
    private String schema = SCHEMA_HTTP;
    /**
     * Defaults to 0, and nothing here checks its range.
     */
    private int port = 0;

    private String alias;
    private Integer networkId;
    private Integer subnetworkId;

    private int videoWidth;
    private int videoHeight;
    private int videoLength;
    private int videoBitrate;
    private String videoType;

    /**
     * Hash-based, so NonLinearConfiguration's equals and hashCode decide duplicates, and iteration
     * order is unspecified.
     */
    private Set<NonLinearConfiguration> nonLinearConfigs = new HashSet<>();

    /**
     * Constructor. Will use the HTTP scheme (http://) by default.
     *
     * @param appName App Name for Garvevo requests.
     */
    public GarvevoVideoConfiguration(final String appName) {
        this.appName = appName;
    }

    /**
     * Sets the App Name for Garvevo requests.
     *
     * @param appName App Name for Garvevo requests.
     */
    public final void setAppName(final String appName) {
        this.appName = appName;
    }

    /**
     * Gets the App Name for Garvevo requests.
     *
     * @return The App Name for Garvevo requests.
     */
    public final String getAppName() {
        return appName;
    }

    /**
     * Gets the domain.
     *
     * @return Domain of the call, such as {@code www.yourdomain.com}.
     */
    public final String getDomain() {
        return domain;
    }

    /**
     * Sets the domain.
     *
     * @param domain Domain of the call, such as {@code www.yourdomain.com}.
     */
    public final void setDomain(final String domain) {
        this.domain = domain;
    }

    /**
     * Gets the schema of the garvevo request.
     *
     * @see #SCHEMA_HTTP
     * @see #SCHEMA_HTTPS
     * @return Request schema.
     */
    public final String getSchema() {
        return schema;
    }

    /**
     * Sets the schema of the garvevo request.
     *
     * @param schema Request schema.
     */
    public final void setSchema(final String schema) {
        this.schema = schema;
    }

    /**
     * Gets the port of the garvevo request.
     *
     * @return Request port.
     */
    public final int getPort() {
        return this.port;
    }

    /**
     * Sets the port of the garvevo request.
     *
     * @param port Request port.
     */
    public final void setPort(final int port) {
        this.port = port;
    }

    /**
     * Gets the alias of the campaign for Garvevo requests.
     *
     * @return Campaign Alias of the call, such as {@code videocampaign} to display.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Sets the alias of the campaign for Garvevo requests.
     *
     * @param alias Campaign Alias of the video campaign to display. Example: "videocampaign"
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Gets the network id for Garvevo requests.
     *
     * @return A integer representing network id to display videos.
     */
    public Integer getNetworkId() {
        return networkId;
    }

    /**
     * Sets the network id for Garvevo requests.
     *
     * @param networkId A integer representing network id to display video.
     */
    public void setNetworkId(Integer networkId) {
        this.networkId = networkId;
    }

    /**
     * Gets the subnetwork id for Garvevo requests.
     *
     * @return A integer representing subnetwork id to display videos.
     */
    public Integer getSubnetworkId() {
        return subnetworkId;
    }

    /**
     * Sets the subnetwork id for Garvevo requests.
     *
     * @param subnetworkId A integer representing subnetwork id to display video.
     */
    public void setSubnetworkId(Integer subnetworkId) {
        this.subnetworkId = subnetworkId;
    }

    /**
     * Gets the video width.
     *
     * @return Video width.
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Sets the video width.
     *
     * @param videoWidth The video width.
     */
    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    /**
     * Gets the video height.
     *
     * @return Video height.
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Sets the video height.
     *
     * @param videoHeight The video height.
     */
    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    /**
     * Gets the video length.
     *
     * @return Video length.
     */
    public int getVideoLength() {
        return videoLength;
    }

    /**
     * Sets the video length.
     *
     * @param videoLength The video length.
     */
    public void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }

    /**
     * Gets the video bitrate.
     *
     * @return Video bitrate.
     */
    public int getVideoBitrate() {
        return videoBitrate;
    }

    /**
     * Sets the video bitrate.
     *
     * @param videoBitrate The video bitrate.
     */
    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    /**
     * Gets the video type.
     *
     * @return Video type.
     */
    public String getVideoType() {
        return videoType;
    }

    /**
     * Sets the videoType.
     *
     * @param videoType The video type.
     */
    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    /**
     * Clears the non-linear banner configuration.
     */
    public void clearNonLinearConfigs() {
        nonLinearConfigs.clear();
    }

    /**
     * Adds a non-linear video ad configuration.
     *
     * @param nonLinearConfig Non-linear video ad configuration.
     */
    public void addNonLinearConfig(NonLinearConfiguration nonLinearConfig) {
        nonLinearConfigs.add(nonLinearConfig);
    }

    /**
     * Gets the set of non-linear video ad configurations.
     *
     * @return A set of {@link NonLinearConfiguration}.
     */
    public Set<NonLinearConfiguration> getNonLinearConfigs() {
        // Returns the live set, so changes made through it alter this configuration.
        return nonLinearConfigs;
    }

    /**
     * Gets a string representing the configuration digest.
     *
     * @return The configuration digest.
     */
    public String getConfigurationSignature() {
        // Ad types are walked in AdType declaration order rather than set order, so equal type
        // sets always give equal strings. Example: appName "app", networkId 1, subnetworkId 2,
        // domain "d", alias "a" and types {MID_ROLL, PRE_ROLL} give
        // "app|1|2|d|a|PRE_ROLL|MID_ROLL". Null fields appear as "null". Schema, port, video
        // fields and non-linear configs do not affect the result.
        Set<AdType> adTypes = getLinearAdTypes();
        String adTypeSignature = "";
        for (AdType type : AdType.values()) {
            if (adTypes.contains(type)) {
                adTypeSignature += "|" + type.name();
            }
        }
        return appName + "|" + networkId + "|" + subnetworkId + "|" + domain + "|" + alias + adTypeSignature;
    }

    /**
     * Requires non-blank appName, domain, schema and alias, both network ids, and at least one ad
     * to request.
     */
    @Override
    public boolean isValid() {
        if (appName == null || appName.trim().isEmpty()) {
            return false;
        }

        if (domain == null || domain.trim().isEmpty()) {
            return false;
        }

        if (schema == null || schema.trim().isEmpty()) {
            return false;
        }

        if (alias == null || alias.trim().isEmpty()) {
            return false;
        }

        if (networkId == null) {
            return false;
        }

        if (subnetworkId == null) {
            return false;
        }

        // Either a non-linear config or a linear ad type is enough. The configuration is rejected
        // only when both are empty.
        if ((nonLinearConfigs == null || nonLinearConfigs.isEmpty()) &&
                (getLinearAdTypes() == null || getLinearAdTypes().isEmpty())) {
            return false;
        }

        return true;
    }
}
