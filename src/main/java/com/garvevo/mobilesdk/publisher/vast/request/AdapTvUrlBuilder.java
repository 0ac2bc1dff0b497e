package com.garvevo.mobilesdk.publisher.vast.request;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceID;

import java.net.URLEncoder;

/**
 * <p>
 * This class permits the building of an AdapTV URL from a campaign URL and
 * an optional device ID.
 * </p>
 * 
 */
public class AdapTvUrlBuilder {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private static final String SEPARATOR = "&";
    private static final String EQUALS = "=";

    private static final String SDK_SOURCE_KEY = "a.sdk";
    private static final String SDK_TYPE_KEY = "a.sdkType";
    private static final String VPAID_KEY = "a.vpaid";
    private static final String DEVICE_ID_KEY = "a.aid";
 
    private static final String SDK_SOURCE_DEFAULT_VALUE = "adaptv";
    private static final String SDK_TYPE_DEFAULT_VALUE = "android";
    private static final String VPAID_DEFAULT_VALUE = "0";

    private static final String CACHE_BUSTING_INITIAL_VALUE = "{cachebreaker}";
    private static final int CACHE_BUSTING_LENGTH = 8;

    /**
     * Static-only utility; never instantiated.
     */
    private AdapTvUrlBuilder() {
    }

    /**
     * Builds the given campaign URL to an AdapTV URL by adding default
     * parameters and, if ad tracking is enabled, the device ID
     * 
     * @param campaignUrl
     *            Campaign URL for AdapTV
     * @param deviceId
     *            Device ID to add to the AdapTV URL when ad tracking is enabled
     * @return AdapTV URL for the given campaign URL
     * @throws InvalidVastURLException
     *             If the given campaign URL is invalid
     */
    public static String build(String campaignUrl, DeviceID deviceId)
	    throws InvalidVastURLException {
	// A null or empty URL fails here, before any parameter is appended.
	validateCampaignUrl(campaignUrl);

	// Parameters are always joined with "&" and no "?" is ever added, so campaignUrl is expected
	// to carry its own query string.
	StringBuilder adapTvUrlBuilder = new StringBuilder(campaignUrl);

	appendDefaultParamsToBuilder(adapTvUrlBuilder);
	// The device ID is sent only when one exists, it is not NO_ID, and limit ad tracking is off.
	if (isAdTrackingEnabled(deviceId)) {
	    appendDeviceIdToBuilder(adapTvUrlBuilder, deviceId);
	}
	String adapTvUrl = adapTvUrlBuilder.toString();

	// Replacement runs on the finished URL and String.replace swaps every "{cachebreaker}" for the
	// same 8-digit value. A URL without the placeholder is returned unchanged.
	adapTvUrl = addCacheBuster(adapTvUrl);
	return adapTvUrl;
    }

    private static void appendDefaultParamsToBuilder(StringBuilder builder) {
	builder.append(SEPARATOR)
		.append(buildRegularParam(SDK_SOURCE_KEY, SDK_SOURCE_DEFAULT_VALUE));
	builder.append(SEPARATOR)
		.append(buildRegularParam(SDK_TYPE_KEY, SDK_TYPE_DEFAULT_VALUE));
	builder.append(SEPARATOR).append(
		buildRegularParam(VPAID_KEY, VPAID_DEFAULT_VALUE));
    }

    private static void validateCampaignUrl(String campaignUrl)
	    throws InvalidVastURLException {
	if (campaignUrl == null || campaignUrl.isEmpty()) {
	    throw new InvalidVastURLException(ErrorCause.UNDEFINED,
		    "The provided campaignUrl is invalid.");
	}
    }

    private static String addCacheBuster(String url) {
	return url.replace(CACHE_BUSTING_INITIAL_VALUE,
		RandomGenerator.generateDigits(CACHE_BUSTING_LENGTH));
    }

    private static void appendDeviceIdToBuilder(StringBuilder builder,
	    DeviceID deviceId) {
	builder.append(SEPARATOR).append(
		buildRegularParam(DEVICE_ID_KEY, deviceId.getId()));
    }

   

    private static boolean isAdTrackingEnabled(DeviceID deviceId) {
	// The null check must come first, because deviceId is dereferenced after it.
	boolean hasDeviceID = deviceId != null && !DeviceID.NO_ID.equals(deviceId);
	return hasDeviceID && !deviceId.isLimitAdTrackingEnabled();
    }

    /**
     * Key and value are UTF-8 form-encoded, so "a.sdk=adaptv" comes out unchanged. Any exception
     * during encoding, including a null value, falls back to the raw unencoded pair.
     */
    private static String buildRegularParam(String param, String value) {
	StringBuilder stringBuilder = new StringBuilder();
	try {
	    stringBuilder.append(URLEncoder.encode(param, DEFAULT_ENCODING));
	    stringBuilder.append(EQUALS);
	    stringBuilder.append(URLEncoder.encode(value, DEFAULT_ENCODING));
	} catch (Exception e) {
	    return param + EQUALS + value;
	}
	return stringBuilder.toString();
    }

}
