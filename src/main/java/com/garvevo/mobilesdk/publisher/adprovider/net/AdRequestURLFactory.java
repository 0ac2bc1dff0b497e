package com.garvevo.mobilesdk.publisher.adprovider.net;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.monitors.LocationMonitor;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.AdapTvVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.VastModelBitMaskFlags;
import com.garvevo.mobilesdk.publisher.vast.request.AdSpotType;
import com.garvevo.mobilesdk.publisher.vast.request.AdapTvUrlBuilder;
import com.garvevo.mobilesdk.publisher.vast.request.InvalidVastURLException;
import com.garvevo.mobilesdk.publisher.vast.request.VastURLBuilder;

/**
 * AdRequestURLFactory used to create the URL used to request an ad from the server.
 */
public class AdRequestURLFactory {

    /**
     * AdRequestURLFactory method responsible to create the URL used to request an ad. Depending on the
     * configuration object, this URL is built for an GarveVo or a generic ad server.
     *
     * @param adConfiguration         An GarvevoAdConfiguration or GenericAdConfiguration instance.
     * @param deviceInformationProvider Object containing device information (DeviceInformationProvider instance).
     * @param flashVersion            Flash version.
     * @param locationMonitor         Location monitor object.
     * @return String representing the URL used to request the ad.
     * @throws AdRequestURLException if the URL cannot be created.
     */
    public String createAdURL(BaseAdConfiguration adConfiguration, DeviceInformationProvider deviceInformationProvider,
            String flashVersion, String deliveryId, LocationMonitor locationMonitor) throws AdRequestURLException {
        // Dispatch is by runtime type. Any other configuration type gets an unchecked
        // IllegalArgumentException rather than AdRequestURLException, so callers catching only the
        // checked exception will not handle it.
        if (adConfiguration instanceof GarvevoAdConfiguration) {
            // The Garvevo builder validates and assembles the fixed part of the URL in its
            // constructor. A missing required field therefore throws before buildURL is reached.
            return this.createGarvevoURL(
                    (GarvevoAdConfiguration) adConfiguration,
                    deviceInformationProvider,
                    flashVersion,
                    deliveryId,
                    locationMonitor
            );
        } else if (adConfiguration instanceof GenericAdConfiguration) {
            return this.createGenericURL(
                    (GenericAdConfiguration) adConfiguration,
                    deviceInformationProvider,
                    flashVersion,
                    deliveryId,
                    locationMonitor
            );
        } else {
            throw new IllegalArgumentException(
                    "Unsupported configuration type: " + adConfiguration.getClass().getSimpleName()
            );
        }
    }

    /**
     * Method which create the URL to be used in order to request a non-linear (video) ad.
     *
     * @param videoConfiguration      Video configuration.
     * @param deviceInformationProvider Device information provider.
     * @param flashVersion            Flash version (can be null).
     * @param locationMonitor         Location monitor.
     * @return The request string.
     * @throws AdRequestURLException Exception.
     */
    public String createNonLinearVideoAdURL(BaseVideoConfiguration videoConfiguration,
            DeviceInformationProvider deviceInformationProvider, String flashVersion, LocationMonitor locationMonitor)
            throws AdRequestURLException {

        // Non-linear requests accept only Garvevo configurations. An AdapTv configuration falls
        // through to the IllegalArgumentException branch.
        if (videoConfiguration instanceof GarvevoVideoConfiguration) {
            GarvevoVideoConfiguration garvevoVideoConfiguration = (GarvevoVideoConfiguration) videoConfiguration;

            // Creating VastURLBuilder and parsing the provided ad configuration.
            VastURLBuilder builder = new VastURLBuilder(
                    garvevoVideoConfiguration,
                    deviceInformationProvider,
                    flashVersion,
                    locationMonitor
            );

            // Overlay is the only spot type used for non-linear ads. This path does not call
            // getBuilderWithBasicInformation, so video dimension, length, bitrate and type from
            // the configuration are never sent here.
            builder.setAdSpotType(AdSpotType.overlay);
            builder.setDeviceId(deviceInformationProvider.getDeviceId());
            builder.setAppName(garvevoVideoConfiguration.getAppName());
            builder.setAlias(garvevoVideoConfiguration.getAlias());

            // Building the request URL (based on the provided configuration).
            try {
                // Every build failure is turned into the checked AdRequestURLException.
                return builder.build();
            } catch (InvalidVastURLException ex) {
                // An InvalidVastURLException keeps its own error cause. Any other failure becomes
                // ErrorCause.UNDEFINED, and only the cause is carried over, not the original
                // exception.
                throw new AdRequestURLException(ex.getErrorCause());
            } catch (Exception ex) {
                throw new AdRequestURLException(ErrorCause.UNDEFINED);
            }
        } else {
            throw new IllegalArgumentException(
                    "Unsupported configuration type: " + videoConfiguration.getClass().getSimpleName()
            );
        }
    }

    /**
     * <p>
     * Method which create the URL to be used in order to request a linear (video) ad.
     * </p>
     *
     * <p>
     * Used with: AdapTv or Garvevo configuration.
     * </p>
     *
     * @param videoConfiguration A valid (supported) video configuration object (see {@link BaseVideoConfiguration}).
     * @param deviceInformationProvider  Device information provider.
     * @param vastAdType         Acceptable values: {@link AdType#PRE_ROLL}, {@link AdType#MID_ROLL} and
     *                           {@link AdType#POST_ROLL}.
     * @param flashVersion       Flash version (can be null).
     * @param locationMonitor    Location monitor.
     * @return The request string.
     * @throws AdRequestURLException Exception.
     */
    public String createLinearVideoAdURL(BaseVideoConfiguration videoConfiguration,
            DeviceInformationProvider deviceInformationProvider, AdType vastAdType, String flashVersion,
            LocationMonitor locationMonitor) throws AdRequestURLException {

        // The AdapTv URL depends only on the campaign and the device id. vastAdType, flashVersion
        // and locationMonitor are not used in this branch.
        if (videoConfiguration instanceof AdapTvVideoConfiguration) {
            AdapTvVideoConfiguration adapTvConfiguration = (AdapTvVideoConfiguration) videoConfiguration;

            // Building the request URL (based on the provided configuration).
            try {
                return AdapTvUrlBuilder.build(adapTvConfiguration.getCampaign(), deviceInformationProvider.getDeviceId());
            } catch (InvalidVastURLException ex) {
                throw new AdRequestURLException(ex.getErrorCause());
            } catch (Exception ex) {
                throw new AdRequestURLException(ErrorCause.UNDEFINED);
            }
        } else if (videoConfiguration instanceof GarvevoVideoConfiguration) {
            GarvevoVideoConfiguration garvevoVideoConfiguration = (GarvevoVideoConfiguration) videoConfiguration;

            // Creating VastURLBuilder and parsing the provided ad configuration.
            VastURLBuilder builder = getBuilderWithBasicInformation(
                    garvevoVideoConfiguration,
                    deviceInformationProvider,
                    vastAdType,
                    flashVersion,
                    locationMonitor
            );

            // Each companion position listed in the configuration's linear ad types adds one
            // companion parameter, always in the order top, bottom, left, right. All of them pass
            // zero width and height.
            if (garvevoVideoConfiguration.getLinearAdTypes().contains(AdType.COMPANION_TOP)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_TOP, 0, 0);
            }

            if (garvevoVideoConfiguration.getLinearAdTypes().contains(AdType.COMPANION_BOTTOM)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_BOTTOM, 0, 0);
            }

            if (garvevoVideoConfiguration.getLinearAdTypes().contains(AdType.COMPANION_LEFT)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_LEFT, 0, 0);
            }

            if (garvevoVideoConfiguration.getLinearAdTypes().contains(AdType.COMPANION_RIGHT)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_RIGHT, 0, 0);
            }

            // Building the request URL (based on the provided configuration).
            try {
                return builder.build();
            } catch (InvalidVastURLException ex) {
                throw new AdRequestURLException(ex.getErrorCause());
            } catch (Exception ex) {
                throw new AdRequestURLException(ErrorCause.UNDEFINED);
            }
        } else {
            throw new IllegalArgumentException(
                    "Unsupported configuration type: " + videoConfiguration.getClass().getSimpleName()
            );
        }
    }

    /**
     * <p>
     * Method which create the URL to be used in order to request a linear (video) ad.
     * </p>
     *
     * <p>
     * TO BE CALLED WITH <strong>AdapTvVideoConfiguration</strong> or <strong>GarvevoVideoConfiguration</strong>.
     * </p>
     *
     * @param videoConfiguration      A valid (AdapTv or Garvevo) configuration object
     *                                (see {@link BaseVideoConfiguration}).
     * @param deviceInformationProvider Device information provider.
     * @param vastAdType              Acceptable values: {@link AdType#PRE_ROLL}, {@link AdType#MID_ROLL}
     *                                and {@link AdType#POST_ROLL}.
     * @param flashVersion            Flash version (can be null).
     * @param option                  Ad data options made from combining 1 or more of the available option
     *                                bit flags.
     * @param locationMonitor         Location monitor.
     * @return The request string.
     * @throws AdRequestURLException Exception.
     * @see #createLinearVideoAdURL(BaseVideoConfiguration, DeviceInformationProvider, AdType, String, LocationMonitor)
     */
    public String createLinearVideoAdURL(BaseVideoConfiguration videoConfiguration,
            DeviceInformationProvider deviceInformationProvider, AdType vastAdType, String flashVersion, int option,
            LocationMonitor locationMonitor) throws AdRequestURLException {

        // The option flags are ignored for AdapTv: the call delegates to the overload without
        // them. The flags only affect Garvevo requests.
        if (videoConfiguration instanceof AdapTvVideoConfiguration) {
            return this.createLinearVideoAdURL(
                    videoConfiguration,
                    deviceInformationProvider, vastAdType,
                    flashVersion,
                    locationMonitor
            );
        } else if (videoConfiguration instanceof GarvevoVideoConfiguration) {

            GarvevoVideoConfiguration garvevoVideoConfiguration = (GarvevoVideoConfiguration) videoConfiguration;

            // Creating VastURLBuilder and parsing the provided ad configuration.
            VastURLBuilder builder = getBuilderWithBasicInformation(
                    garvevoVideoConfiguration,
                    deviceInformationProvider,
                    vastAdType,
                    flashVersion,
                    locationMonitor
            );

            // Adding companions parameters based on the option bit flags.
            VastModelBitMaskFlags optionInstance = new VastModelBitMaskFlags(option);

            // Companions come from the option bits here, not from getLinearAdTypes. 16 is top, 32
            // bottom, 64 left and 128 right. For example, option 48 (16 | 32) requests top and
            // bottom companions.
            if (optionInstance.hasFlag(16)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_TOP, 0, 0);
            }

            if (optionInstance.hasFlag(32)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_BOTTOM, 0, 0);
            }

            if (optionInstance.hasFlag(64)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_LEFT, 0, 0);
            }

            if (optionInstance.hasFlag(128)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_RIGHT, 0, 0);
            }

            // Building the request URL (based on the provided configuration).
            try {
                return builder.build();
            } catch (InvalidVastURLException ex) {
                throw new AdRequestURLException(ex.getErrorCause());
            } catch (Exception ex) {
                throw new AdRequestURLException(ErrorCause.UNDEFINED);
            }
        } else {
            throw new IllegalArgumentException(
                    "Unsupported configuration type: " + videoConfiguration.getClass().getSimpleName()
            );
        }
    }

    /**
     * Method which creates an initialized VastURLBuilder object.
     * <br><br>
     * <strong>Note:</strong> The ad spot type is set based on vastAdType parameter; the video bitrate, type,
     * dimension and length are set based on videoConfiguration parameter.
     *
     * @param videoConfiguration      The video configuration.
     * @param deviceInformationProvider Device information provider.
     * @param vastAdType              Acceptable values: {@link AdType#PRE_ROLL}, {@link AdType#MID_ROLL} and
     *                                {@link AdType#POST_ROLL}.
     * @param flashVersion            Flash version (can be null).
     * @param locationMonitor         Location monitor.
     * @return A VastURLBuilder object initialized with the provided data.
     */
    private VastURLBuilder getBuilderWithBasicInformation(GarvevoVideoConfiguration videoConfiguration,
            DeviceInformationProvider deviceInformationProvider, AdType vastAdType, String flashVersion,
            LocationMonitor locationMonitor) {
        // Creating VastURLBuilder and parsing the provided ad configuration.
        VastURLBuilder builder = new VastURLBuilder(
                videoConfiguration,
                deviceInformationProvider,
                flashVersion,
                locationMonitor
        );

        // Adding ad spot type information: pre_roll, mid_roll or post_roll.
        switch (vastAdType) {
            case PRE_ROLL:
                builder.setAdSpotType(AdSpotType.pre_roll);
                break;

            case MID_ROLL:
                builder.setAdSpotType(AdSpotType.mid_roll);
                break;

            case POST_ROLL:
                builder.setAdSpotType(AdSpotType.post_roll);
                break;

            // Any other AdType leaves the builder's ad spot type unset.
            default:
                break;
        }

        // Configuring video parameters which may be used to request an ad (only non-zero values are set).
        int width;
        int height;

        // Short-circuiting means the height is read only when the width is non-zero. The dimension
        // is sent only when both are non-zero, so 640 x 0 sends no dimension.
        if (((width = videoConfiguration.getVideoWidth()) != 0) && ((height = videoConfiguration.getVideoHeight()) != 0)) {
            builder.setDimension(width, height);
        }

        int length;

        // Zero length means unset and is not sent.
        if ((length = videoConfiguration.getVideoLength()) != 0) {
            builder.setLength(length);
        }

        int bitrate;

        // Zero bitrate means unset and is not sent.
        if ((bitrate = videoConfiguration.getVideoBitrate()) != 0) {
            builder.setBitrate(bitrate);
        }

        // A null video type is omitted from the request.
        if (videoConfiguration.getVideoType() != null) {
            builder.setVideoType(videoConfiguration.getVideoType());
        }

        // Device id, app name and alias are set on every Garvevo video builder, matching the
        // non-linear path.
        builder.setDeviceId(deviceInformationProvider.getDeviceId());
        builder.setAppName(videoConfiguration.getAppName());
        builder.setAlias(videoConfiguration.getAlias());

        return builder;
    }

    /**
     * This method is responsible to create the URL used to query an GarveVo server.
     *
     * @param adConfiguration         An GarvevoAdConfiguration instance.
     * @param deviceInformationProvider Device information provider instance.
     * @param flashVersion            Flash version (can be null).
     * @param locationMonitor         Location monitor instance.
     * @return String representing the URL.
     * @throws AdRequestURLException If the URL cannot be created.
     */
    private String createGarvevoURL(GarvevoAdConfiguration adConfiguration,
            DeviceInformationProvider deviceInformationProvider, String flashVersion, String deliveryId,
            LocationMonitor locationMonitor) throws AdRequestURLException {
        // Construction already builds and validates the fixed part of the URL. Only the extra
        // key/value parameters are added by buildURL.
        GarvevoURLBuilder urlBuilder = new GarvevoURLBuilder(
                adConfiguration,
                deviceInformationProvider,
                flashVersion,
                deliveryId,
                locationMonitor
        );

        return urlBuilder.buildURL();
    }

    /**
     * This method is responsible to create the URL used to query a generic ad server.
     *
     * @param adConfiguration         A GenericAdConfiguration instance.
     * @param deviceInformationProvider Device information provider instance.
     * @param flashVersion            Flash version (can be null).
     * @param locationMonitor         Location monitor instance.
     * @return String representing the URL.
     * @throws AdRequestURLException If the URL cannot be created.
     */
    private String createGenericURL(GenericAdConfiguration adConfiguration,
            DeviceInformationProvider deviceInformationProvider, String flashVersion, String deliveryId,
            LocationMonitor locationMonitor) throws AdRequestURLException {
        // As with the Garvevo builder, any AdRequestURLException raised while building propagates
        // unchanged to the caller.
        GenericURLBuilder urlBuilder = new GenericURLBuilder(
                adConfiguration,
                deviceInformationProvider,
                flashVersion,
                deliveryId,
                locationMonitor
        );

        return urlBuilder.buildURL();
    }
}
