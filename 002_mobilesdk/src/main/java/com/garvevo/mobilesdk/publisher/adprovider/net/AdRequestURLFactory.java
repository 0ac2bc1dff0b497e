package com.garvevo.mobilesdk.publisher.adprovider.net;

import com.garvevo.mobilesdk.commons.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.commons.monitors.LocationMonitor;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.VastModelBitMaskFlags;
import com.garvevo.mobilesdk.publisher.vast.request.AdSpotType;
import com.garvevo.mobilesdk.publisher.vast.request.VastURLBuilder;

/**
 * AdRequestURL class is responsible for creating the String representation of ad
 * request urls based on a series of parameters.
 * 
 */
public class AdRequestURLFactory {

    /**
     * Creates the ad request url represented as String object based on the
     * provided parameters.
     * @param adConfiguration the ad configuration object containing the custom targeting parameters
     * @param deviceInformationProvider used to retrieve information regarding the device
     * @param flashVersion the current flash version installed in the device
     * @param deliveryId a string representing the delivery id of the ad request
     * @param locationMonitor used for retrieving the current location of the device
     * @return a URL composed of key/value pairs used to request ads
     * @throws AdRequestURLException thrown when the url is invalid or no data could be injected
     */
    public String createAdURL(BaseAdConfiguration adConfiguration, DeviceInformationProvider deviceInformationProvider, 
            String flashVersion, String deliveryId, LocationMonitor locationMonitor) throws AdRequestURLException {
        // Only the two known configuration types are handled. Any other type throws an unchecked
        // IllegalArgumentException rather than AdRequestURLException. A null configuration fails
        // both checks, so getClass() throws NullPointerException.
        if (adConfiguration instanceof GarvevoAdConfiguration) {
            return createGarvevoURL((GarvevoAdConfiguration)adConfiguration, deviceInformationProvider, flashVersion, deliveryId, locationMonitor);
        } else if (adConfiguration instanceof GenericAdConfiguration) {
            return createGenericURL((GenericAdConfiguration)adConfiguration, deviceInformationProvider, flashVersion, deliveryId, locationMonitor);
        } else {
            // This is a programming error, not a bad URL, which is why it is unchecked.
            throw new IllegalArgumentException("Unsupported configuration type: " + adConfiguration.getClass().getSimpleName());
        }
    }
    
    /**
     * Builds an overlay request. Unlike the linear methods, it sets no dimension, length, bitrate
     * or video type, only the spot type, device id, carrier, app name and alias. Only
     * GarvevoVideoConfiguration is accepted; other types throw IllegalArgumentException.
     */
    public String createNonLinearVideoAdURL(BaseVideoConfiguration videoConfiguration, 
            DeviceInformationProvider deviceInformationProvider, String flashVersion, LocationMonitor locationMonitor) throws AdRequestURLException {
        
        if (videoConfiguration instanceof GarvevoVideoConfiguration) {
            GarvevoVideoConfiguration garvevoVideoConfiguration = (GarvevoVideoConfiguration)videoConfiguration;
            VastURLBuilder builder = new VastURLBuilder(garvevoVideoConfiguration, deviceInformationProvider, flashVersion, locationMonitor);
    
            // Set the ad spot type.
            builder.setAdSpotType(AdSpotType.overlay);
            
            builder.setDeviceId(deviceInformationProvider.getDeviceId());
            builder.setCarrier(deviceInformationProvider.getCarrier());
            builder.setAppName(garvevoVideoConfiguration.getAppName());
            builder.setAlias(garvevoVideoConfiguration.getAlias());
                                    
            // Any failure from build(), checked or unchecked, reaches the caller as
            // AdRequestURLException with the original exception as its cause.
            try {
                return builder.build();
            } catch (Exception e) {
                throw new AdRequestURLException(e);
            }
            
        } else {
            throw new IllegalArgumentException("Unsupported configuration type: " + videoConfiguration.getClass().getSimpleName());
        }
    }

    /**
     * Creates the linear video ad url represented as String object based on the
     * provided parameters.
     * @param videoConfiguration the video configuration object containing the video targeting parameters
     * @param deviceInformationProvider used to retrieve information regarding the device
     * @param vastAdType the vast ad type
     * @param flashVersion the current flash version installed in the device
     * @param locationMonitor used for retrieving the current location of the device
     * @return a URL composed of key/value pairs used to request video ads
     * @throws AdRequestURLException thrown when the url is invalid or no data could be injected
     */
    public String createLinearVideoAdURL(BaseVideoConfiguration videoConfiguration, 
            DeviceInformationProvider deviceInformationProvider, AdType vastAdType, String flashVersion, LocationMonitor locationMonitor)
            throws AdRequestURLException {

        if (videoConfiguration instanceof GarvevoVideoConfiguration) {
            
            GarvevoVideoConfiguration garvevoVideoConfiguration = (GarvevoVideoConfiguration)videoConfiguration;
            VastURLBuilder builder = getBuilderWithBasicInformation(
                garvevoVideoConfiguration, deviceInformationProvider, vastAdType, flashVersion, locationMonitor);
            
            // Companions.
            if (garvevoVideoConfiguration.getLinearAdTypes().contains(AdType.COMPANION_TOP)) {
                // Companions are requested in the fixed order top, bottom, left, right, whatever
                // order the list holds. Each type adds at most one request. Sizes are always
                // passed as 0, 0.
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
            
            try {
                return builder.build();
            } catch (Exception e) {
                throw new AdRequestURLException(e);
            }
            
        } else {
            throw new IllegalArgumentException("Unsupported configuration type: " + videoConfiguration.getClass().getSimpleName());
        }
    }
    
    /**
     * Creates the linear video ad url represented as String object based on the
     * provided parameters.
     * @param videoConfiguration the video configuration object containing the video targeting parameters
     * @param deviceInformationProvider used to retrieve information regarding the device
     * @param vastAdType the vast ad type
     * @param flashVersion the current flash version installed in the device
     * @param companionAdModes bit mask of the companion ads to request
     * @param locationMonitor used for retrieving the current location of the device
     * @return a URL composed of key/value pairs used to request video ads
     * @throws AdRequestURLException thrown when the url is invalid or no data could be injected
     */
    public String createLinearVideoAdURL(BaseVideoConfiguration videoConfiguration,
            DeviceInformationProvider deviceInformationProvider, AdType vastAdType, String flashVersion, int companionAdModes,
            LocationMonitor locationMonitor) throws AdRequestURLException {

        if (videoConfiguration instanceof GarvevoVideoConfiguration) {

            GarvevoVideoConfiguration garvevoVideoConfiguration = (GarvevoVideoConfiguration)videoConfiguration;
            VastURLBuilder builder = getBuilderWithBasicInformation(
                garvevoVideoConfiguration, deviceInformationProvider, vastAdType, flashVersion, locationMonitor);

            // Companions: top, bottom, left and right flags.
            VastModelBitMaskFlags companionBitmakFlag = new VastModelBitMaskFlags(companionAdModes);
            // Only 16, 32, 64 and 128 of companionAdModes are read, mapping to top, bottom, left
            // and right. For example, 48 (16 | 32) asks for top and bottom companions. Other bits
            // are ignored here.
            if (companionBitmakFlag.hasFlag(16)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_TOP, 0, 0);
            }
            if (companionBitmakFlag.hasFlag(32)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_BOTTOM, 0, 0);
            }
            if (companionBitmakFlag.hasFlag(64)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_LEFT, 0, 0);
            }
            if (companionBitmakFlag.hasFlag(128)) {
                builder.addCompanionRequestParameters(AdType.COMPANION_RIGHT, 0, 0);
            }

            try {
                return builder.build();
            } catch (Exception e) {
                throw new AdRequestURLException(e);
            }

        } else {
            throw new IllegalArgumentException("Unsupported configuration type: " + videoConfiguration.getClass().getSimpleName());
        }
    }
    
    /**
     * Get a vast url builder with the basic information set.
     * 
     * @param videoConfiguration the video configuration object containing the video targeting parameters
     * @param deviceInformationProvider used to retrieve information regarding the device
     * @param vastAdType the vast ad type
     * @param flashVersion the current flash version installed in the device
     * @param locationMonitor used for retrieving the current location of the device
     * 
     * @return the configured vast url builder
     */
    private VastURLBuilder getBuilderWithBasicInformation(GarvevoVideoConfiguration videoConfiguration,
        DeviceInformationProvider deviceInformationProvider, AdType vastAdType, String flashVersion, LocationMonitor locationMonitor) {
        
        // vastAdType must not be null, because switching on a null enum throws
        // NullPointerException.
        VastURLBuilder builder = new VastURLBuilder(videoConfiguration, deviceInformationProvider, flashVersion, locationMonitor);
    
        // Set the ad spot type.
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

            // Any other AdType, such as a companion type, sets no spot type here.
            default:
                break;
        }
        
        // Dimensions.
        int width = 0, height = 0;
        // Zero means not configured. The dimension is sent only when both values are non-zero, and
        // the short-circuit skips reading the height when the width is 0. For example, 640 x 0
        // sends no dimension at all.
        if ((width = videoConfiguration.getVideoWidth()) != 0 && (height = videoConfiguration.getVideoHeight()) != 0) {
            builder.setDimension(width, height);
        }
        
        // Length.
        int length = 0;
        // A length of 0 is treated as unset. Any non-zero value, negative included, is passed on.
        if ((length = videoConfiguration.getVideoLength()) != 0) {
            builder.setLength(length);
        }
        
        // Bitrate.
        int bitrate = 0;
        // Same rule as length: only a non-zero bitrate is sent.
        if ((bitrate = videoConfiguration.getVideoBitrate()) != 0) {
            builder.setBitrate(bitrate);
        }
        
        // Video type.
        if (videoConfiguration.getVideoType() != null) {
            builder.setVideoType(videoConfiguration.getVideoType());
        }
        
        // These are set on every linear request, whether or not the optional fields above were
        // present.
        builder.setDeviceId(deviceInformationProvider.getDeviceId());
        builder.setCarrier(deviceInformationProvider.getCarrier());
        builder.setAppName(videoConfiguration.getAppName());
        builder.setAlias(videoConfiguration.getAlias());
                
        return builder;
    }

    /**
     * Creates the ad url represented as String object based on the
     * provided parameters for the garvevo platform.
     * @param adConfiguration the ad configuration object containing the custom targeting parameters
     * @param deviceInformationProvider used to retrieve information regarding the device
     * @param flashVersion the current flash version installed in the device
     * @param deliveryId a string representing the delivery id of the ad request
     * @param locationMonitor used for retrieving the current location of the device
     * @return a URL composed of key/value pairs used to request ads
     * @throws AdRequestURLException thrown when the url is invalid or no data could be injected
     */
    private String createGarvevoURL(GarvevoAdConfiguration adConfiguration, DeviceInformationProvider deviceInformationProvider, 
            String flashVersion, String deliveryId, LocationMonitor locationMonitor) throws AdRequestURLException {
        
        // The constructor already builds the whole base URL and records whether required fields
        // were missing. The details are only logged, so the caller sees just a generic message.
        GarvevoURLBuilder urlBuilder = new GarvevoURLBuilder(adConfiguration, deviceInformationProvider, flashVersion, deliveryId, locationMonitor);
        if (urlBuilder.isValidURL()) {
            return urlBuilder.buildURL();
        } else {
            throw new AdRequestURLException("Invalid URL.");
        }
    }
    
    /**
     * Creates the ad url represented as String object based on the
     * provided parameters for a generic ad configuration.
     * @param adConfiguration the ad configuration object containing the custom targeting parameters
     * @param deviceInformationProvider used to retrieve information regarding the device
     * @param flashVersion the current flash version installed in the device
     * @param deliveryId a string representing the delivery id of the ad request
     * @param locationMonitor used for retrieving the current location of the device
     * @return a URL composed of key/value pairs used to request ads
     * @throws AdRequestURLException thrown when the url is invalid or no data could be injected
     */
    private String createGenericURL(GenericAdConfiguration adConfiguration, DeviceInformationProvider deviceInformationProvider, 
            String flashVersion, String deliveryId, LocationMonitor locationMonitor) throws AdRequestURLException {
        
        // Same contract as the Garvevo path: build in the constructor, then check validity before
        // calling buildURL().
        GenericURLBuilder urlBuilder = new GenericURLBuilder(adConfiguration, deviceInformationProvider, flashVersion, deliveryId, locationMonitor);
        if (urlBuilder.isValidURL()) {
            return urlBuilder.buildURL();
        } else {
            throw new AdRequestURLException("Invalid URL.");
        }
    }
}
