/*
 * Parses an ad server JSON response into an Ad. Every key is optional: a missing key leaves the
 * Ad's default, and a present but unrecognised value is logged and skipped. Malformed JSON, or a
 * value that getInt or getLong cannot convert, throws JSONException to the caller. Parsing also
 * has side effects outside the Ad: the remote location flag is written to persistent storage on
 * every call, and the snippet is scanned for signal codes via GarvevoSignalFinder. The instance's
 * Random picks the animation.
 */
package com.garvevo.mobilesdk.publisher.adprovider.json;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdMetadata;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationAction;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AdResponseParser {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(AdResponseParser.class);

    /**
     * Used whenever submitLocation is missing or is neither 0 nor 1, so location submission stays
     * on unless the server explicitly sends 0.
     */
    private static final boolean DEFAULT_GEOLOCATION_VALUE = true;

    private static final String DELIVERY_STATUS_KEY = "deliveryStatus";
    private static final String TYPE_KEY = "type";
    private static final String REFRESH_INTERVAL_KEY = "refreshInterval";
    private static final String SUBMIT_LOCATION_KEY = "submitLocation";
    private static final String EXPIRATION_TIMESTAMP_KEY = "expirationTimestamp";
    private static final String ANIMATION_TYPE_KEY = "animationType";
    private static final String CACHEABLE_KEY = "cacheable";
    private static final String OFFLINE_ENABLED_KEY = "offlineEnabled";
    private static final String CACHE_SIZE_KEY = "cacheSize";
    private static final String AD_SNIPPET_KEY = "adSnippet";
    private static final String AD_MANIFEST_URL_KEY = "adManifestUrl";
    private static final String MEDIATION_PARTNER_ID_KEY = "mediationPartnerId";
    private static final String DELIVERY_ID = "deliveryID";
    private static final String MEDIATION_ACTION_KEY = "mediationAction";
    private static final String OPEN_LANDING_PAGES_THROUGH_BROWSER = "openLandingPageThroughBrowser";
    private static final String APP_DEBUG = "appDebug";

	/**
	 * Shared across calls to choose one animation from a comma-separated list.
	 */
	private Random random = new Random();
	private GarvevoSignalFinder garvevoSignalFinder = new GarvevoSignalFinder();

    /**
     * Reads keys in a fixed order into a fresh Ad. The returned Ad always has its timestamp and
     * expiration set, and its other fields only when their key holds a usable value.
     */
    public Ad parseAd(String jsonString) throws JSONException {

        Ad result = new Ad();
        JSONObject jsonObject = new JSONObject(jsonString);
        
        if (jsonObject.has(DELIVERY_STATUS_KEY)) {
            String adStatus = jsonObject.getString(DELIVERY_STATUS_KEY);
            AdStatus status = AdStatus.getStatusForResponseString(adStatus);
            
            // Unknown status strings are logged rather than thrown, so the Ad keeps its default
            // status.
            if (status == null) {
                LOGGER.w("Invalid response status: " + adStatus);
            } else {
                result.setAdStatus(status);
            }
        }
        
        if (jsonObject.has(TYPE_KEY)) {
            String adType = jsonObject.getString(TYPE_KEY);
            AdType type = AdType.getTypeForResponseString(adType);
            
            if (type == null) {
                LOGGER.w("Invalid ad type: " + adType);
            } else {
                result.setAdType(type);
            }
        }
        
        if (jsonObject.has(REFRESH_INTERVAL_KEY)) {
            result.setRefreshInterval(jsonObject.getInt(REFRESH_INTERVAL_KEY));
        }
        
        // The flag is saved on every parse, not only when the key is present: 1 saves true, 0
        // saves false, and a missing key or any other number saves the default true.
        if (jsonObject.has(SUBMIT_LOCATION_KEY)) {  
            LOGGER.v("Response contains parameter with key: " + SUBMIT_LOCATION_KEY);
            Integer submitLocation = jsonObject.getInt(SUBMIT_LOCATION_KEY);
            Boolean shouldSubmitLocation = getBooleanValueOf(submitLocation);
            if (shouldSubmitLocation != null) {
                LOGGER.v("Remote location flag will be set to: " + shouldSubmitLocation);
                PersistenceClient.getFlagRepository().saveRemoteLocationFlag(shouldSubmitLocation);
            } else {
                PersistenceClient.getFlagRepository().saveRemoteLocationFlag(DEFAULT_GEOLOCATION_VALUE);
                LOGGER.v("Key " + SUBMIT_LOCATION_KEY + " does not contain a valid value");
                LOGGER.v("Remote location flag will be set to: " + DEFAULT_GEOLOCATION_VALUE);
            }
        } else {
            PersistenceClient.getFlagRepository().saveRemoteLocationFlag(DEFAULT_GEOLOCATION_VALUE);
            LOGGER.v("Does not contain parameter with key: " + SUBMIT_LOCATION_KEY);
            LOGGER.v("Remote location flag will be set to: " + DEFAULT_GEOLOCATION_VALUE);
        }

        // Set before the expiration block, which needs the timestamp for its default.
        result.setTimeStamp(System.currentTimeMillis());

        // The default below is 604800000 ms = 7 × 24 × 3600 × 1000, counted from the timestamp set
        // just above.
        if (jsonObject.has(EXPIRATION_TIMESTAMP_KEY)) {
            // Example: 3600 becomes 3,600,000. Unlike the default, it is not added to the
            // timestamp.
            result.setExpirationDate(jsonObject.getLong(EXPIRATION_TIMESTAMP_KEY) * 1000L); // the timestamp is in seconds, converted to milliseconds
        } else {
            // defaults to one week
            result.setExpirationDate(result.getTimeStamp() + 604800000L);
        }

        if (jsonObject.has(ANIMATION_TYPE_KEY)) {
            
            String animationTypes = jsonObject.getString(ANIMATION_TYPE_KEY);

            // One name is chosen uniformly at random; for example, "A,B" yields index 0 or 1.
            // Names are not trimmed, so a space after a comma makes valueOf fail. Any failure,
            // including an empty string, is caught and leaves the animation unset.
            try {
            	String[] animations = animationTypes.split(",");
            	int index = random.nextInt(animations.length);
            	String randomAnimation = animations[index];
                AdAnimation adAnimation = AdAnimation.valueOf(randomAnimation);
                result.setAnimation(adAnimation);
            } catch (Exception e) {
                LOGGER.e("The animation type could not be read. (Received animation: " + animationTypes + ")");
            }
        }

        // cacheable, offlineEnabled and openLandingPageThroughBrowser are 0/1 integers; any other
        // number is logged and the field keeps its default.
        if (jsonObject.has(CACHEABLE_KEY)) {
            Integer cacheable = jsonObject.getInt(CACHEABLE_KEY);
            Boolean isCacheable = getBooleanValueOf(cacheable);

            if (isCacheable != null) {
                result.setCacheable(isCacheable);
            } else {
                LOGGER.w("Invalid cacheable value: " + cacheable);
            }
        }

        if (jsonObject.has(OFFLINE_ENABLED_KEY)) {
            Integer offlineEnabled = jsonObject.getInt(OFFLINE_ENABLED_KEY);
            Boolean isOfflineEnabled = getBooleanValueOf(offlineEnabled);

            if (isOfflineEnabled != null) {
                result.setAllowOfflineDisplay(isOfflineEnabled);
            } else {
                LOGGER.w("Invalid offline enabled value: " + offlineEnabled);
            }
        }

        if (jsonObject.has(CACHE_SIZE_KEY)) {
            Integer cacheSize = jsonObject.getInt(CACHE_SIZE_KEY);
            result.setCacheSize(cacheSize);
        }

        if (jsonObject.has(AD_SNIPPET_KEY)) {
            String html5 = jsonObject.getString(AD_SNIPPET_KEY);
            result.setHtml5Content(html5);
            // Signals are read from the HTML just stored. findSignals returns null when no code is
            // found, leaving metadata untouched.
            int[] signals = garvevoSignalFinder.findSignals(result.getHtml5Content());
			if (signals != null) {
            	// Existing metadata is reused, so its other fields are kept.
            	if (result.getAdMetadata() == null) {
					result.setAdMetadata(new AdMetadata());
            	}
            	result.getAdMetadata().setSignals(signals);
            }
        }

        if (jsonObject.has(AD_MANIFEST_URL_KEY)) {
            result.setManifestUrl(jsonObject.getString(AD_MANIFEST_URL_KEY));
        }

        if (jsonObject.has(MEDIATION_PARTNER_ID_KEY)) {
        	// Declared outside the try so the warning can show the raw value; it stays null if
        	// getString itself fails.
        	String mediationPartnerId = null;
            try {
            	mediationPartnerId = jsonObject.getString(MEDIATION_PARTNER_ID_KEY);
				result.setMediationPartnerId(MediationPartnerId.create(mediationPartnerId));
            } catch (Exception e) {
				LOGGER.w("Invalid mediation partner id: " + mediationPartnerId);
            }
        }
        
        if (jsonObject.has(DELIVERY_ID)) {
        	result.setDeliveryID(jsonObject.getString(DELIVERY_ID));
        }

        if (jsonObject.has(MEDIATION_ACTION_KEY)) {
            String mediationAction = jsonObject.getString(MEDIATION_ACTION_KEY);
            // valueOf needs an exact, case-sensitive enum constant name. Anything else is logged
            // at debug level and the action stays unset.
            try {
				result.setMediationAction(MediationAction.valueOf(mediationAction));
            } catch (Exception e) {
        		LOGGER.d("Invalid mediation action: " + mediationAction);
            }
        }

        if (jsonObject.has(OPEN_LANDING_PAGES_THROUGH_BROWSER)) {
            Integer openLandingPageThroughBrowser = jsonObject.getInt(OPEN_LANDING_PAGES_THROUGH_BROWSER);
            Boolean isOpenLandingPageThroughBrowser = getBooleanValueOf(openLandingPageThroughBrowser);

            if (isOpenLandingPageThroughBrowser != null) {
				result.setOpenLandingPageThroughBrowser(isOpenLandingPageThroughBrowser);
            } else {
                LOGGER.w("Invalid openLandingPageThroughBrowser value: " + openLandingPageThroughBrowser);
            }
        }
        
        if (jsonObject.has(APP_DEBUG)) {
        	result.setAppDebugValue(jsonObject.getString(APP_DEBUG));
        }

        return result;
    }

    // 1 maps to true, 0 to false, anything else to null
    private Boolean getBooleanValueOf(Integer value) {
        // value comes from getInt and is never null here, so unboxing cannot fail.
        if (value.intValue() == 1) {
            return Boolean.TRUE;
        }

        if (value.intValue() == 0) {
            return Boolean.FALSE;
        }

        return null;
    }

}
