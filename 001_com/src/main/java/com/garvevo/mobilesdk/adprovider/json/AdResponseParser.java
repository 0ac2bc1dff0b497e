/*
 * Turns the JSON text of an ad response into an Ad. Every key is optional: a missing key leaves
 * that property of the Ad unset, except the expiration date, which gets a default. Unknown enum
 * names, animation names and out-of-range flags are logged and skipped, so one bad field doesn't
 * reject the ad. Malformed JSON, or a value that getInt or getLong can't convert, throws
 * JSONException to the caller.
 */
package com.garvevo.mobilesdk.adprovider.json;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdStatus;
import com.garvevo.mobilesdk.model.internal.AdType;
import com.garvevo.mobilesdk.model.internal.MediationAction;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AdResponseParser {

    private static final LogUtil LOGGER = LogUtil.getInstance(AdResponseParser.class);

    /**
     * Key names in the response JSON; parseAd checks each with has() before reading it.
     */
    private static final String MEDIATION_ACTION_KEY = "mediationAction";
    private static final String MEDIATION_PARTNER_ID_KEY = "mediationPartnerId";
    private static final String AD_SNIPPET_KEY = "adSnippet";
    private static final String AD_MANIFEST_URL_KEY = "adManifestUrl";
    private static final String CACHE_SIZE_KEY = "cacheSize";
    private static final String OFFLINE_ENABLED_KEY = "offlineEnabled";
    private static final String CACHEABLE_KEY = "cacheable";
    private static final String ANIMATION_TYPE_KEY = "animationType";
    private static final String EXPIRATION_TIMESTAMP_KEY = "expirationTimestamp";
    private static final String REFRESH_INTERVAL_KEY = "refreshInterval";
    private static final String TYPE_KEY = "type";
    private static final String DELIVERY_STATUS_KEY = "deliveryStatus";
    private static final String DELIVERY_ID = "deliveryID";

    /**
     * Picks one animation when the response lists several.
     */
    private Random random = new Random();

    /**
     * Maps the flag integers 1 to true and 0 to false, and any other value, for example 2, to
     * null, which callers log as invalid while leaving the Ad's flag untouched.
     */
    private Boolean getBooleanValueOf(Integer number) {
        if (number == 1) {
            return true;
        } else if (number == 0) {
            return false;
        } else {
            // this value is not valid
            return null;
        }
    }

    public Ad parseAd(String adJsonString) throws JSONException {
        Ad ad = new Ad();

        JSONObject object = new JSONObject(adJsonString);

        if (object.has(DELIVERY_STATUS_KEY)) {
            String adStatusString = object.getString(DELIVERY_STATUS_KEY);
            AdStatus adStatus = AdStatus.getStatusForResponseString(adStatusString);
            if (adStatus == null) {
                LOGGER.w("Invalid response status: " + adStatusString);
            } else {
                ad.setAdStatus(adStatus);
            }
        }

        if (object.has(TYPE_KEY)) {
            String adTypeString = object.getString(TYPE_KEY);
            AdType adType = AdType.getTypeForResponseString(adTypeString);
            if (adType == null) {
                LOGGER.w("Invalid ad type: " + adTypeString);
            } else {
                ad.setAdType(adType);
            }
        }

        if (object.has(REFRESH_INTERVAL_KEY)) {
            ad.setRefreshInterval(object.getInt(REFRESH_INTERVAL_KEY));
        }

        // The expiration timestamp is a timestamp that defines a date, when the ad is expired. The value is a number of seconds since the
        // epoch date.
        ad.setTimeStamp(System.currentTimeMillis());

        // The response gives seconds, so 86400 becomes 86,400,000 ms. Without the key, the ad
        // expires 604,800,000 ms, that is 7 × 24 × 3600 × 1000, after the parse time just
        // recorded.
        if (object.has(EXPIRATION_TIMESTAMP_KEY)) {
            // the expiration timestamp is in seconds, we need milliseconds as we have our timestamp in milliseconds
            ad.setExpirationDate(object.getLong(EXPIRATION_TIMESTAMP_KEY) * 1000);
        } else {
            // one week from now
            ad.setExpirationDate(604800000L + ad.getTimeStamp());
        }

        if (object.has(ANIMATION_TYPE_KEY)) {
            String animationTypeKey = object.getString(ANIMATION_TYPE_KEY);
            try {
                // Each comma-separated name is equally likely, so with two names each is picked
                // half the time. valueOf needs an exact match, so a space after a comma or an
                // unknown name throws, and no animation is set.
                String[] animationTypeList = animationTypeKey.split(",");
                AdAnimation adAnimation = AdAnimation.valueOf(animationTypeList[random.nextInt(animationTypeList.length)]);
                ad.setAnimation(adAnimation);
            } catch (Exception e) {
                LOGGER.e("The animation type could not be read. (Received animation: " + animationTypeKey + ")");
            }
        }

        // A non-integer value makes getInt throw out of parseAd, while an integer other than 0 or
        // 1 is only logged.
        if (object.has(CACHEABLE_KEY)) {
            Integer cacheableValue = object.getInt(CACHEABLE_KEY);
            Boolean booleanValue = getBooleanValueOf(cacheableValue);
            if (booleanValue != null) {
                ad.setCacheable(booleanValue);
            } else {
                LOGGER.w("Invalid cacheable value: " + cacheableValue);
            }
        }

        if (object.has(OFFLINE_ENABLED_KEY)) {
            Integer offlineEnabledValue = object.getInt(OFFLINE_ENABLED_KEY);
            Boolean booleanValue = getBooleanValueOf(offlineEnabledValue);
            if (booleanValue != null) {
                ad.setAllowOfflineDisplay(booleanValue);
            } else {
                LOGGER.w("Invalid offline enabled value: " + offlineEnabledValue);
            }
        }

        if (object.has(CACHE_SIZE_KEY)) {
            ad.setCacheSize(object.getInt(CACHE_SIZE_KEY));
        }

        if (object.has(AD_SNIPPET_KEY)) {
            ad.setHtml5Content(object.getString(AD_SNIPPET_KEY));
        }

        if (object.has(AD_MANIFEST_URL_KEY)) {
            ad.setManifestUrl(object.getString(AD_MANIFEST_URL_KEY));
        }

        // Declared outside the try so the warning can show the raw value. If getString itself
        // fails, the log shows null.
        String mediationPartnerId = null;
        if (object.has(MEDIATION_PARTNER_ID_KEY)) {
            try {
                mediationPartnerId = object.getString(MEDIATION_PARTNER_ID_KEY);
                ad.setMediationPartnerId(MediationPartnerId.valueOf(mediationPartnerId));
            } catch (Exception e) {
                LOGGER.w("Invalid mediation partner id: " + mediationPartnerId);
            }
        }

        if (object.has(DELIVERY_ID)) {
            ad.setDeliveryID(object.getString(DELIVERY_ID));
        }

        // Without a valid action the Ad's mediation action stays unset, and QueuedGarvevoProvider
        // then treats a display error as outside a mediation session.
        if (object.has(MEDIATION_ACTION_KEY)) {
            String mediationActionString = object.getString(MEDIATION_ACTION_KEY);
            try {
                ad.setMediationAction(MediationAction.valueOf(mediationActionString));
            } catch (Exception e) {
                // An unknown action is logged only at debug level, unlike the warnings for other
                // invalid fields.
                LOGGER.d("Invalid mediation action: " + mediationActionString);
            }
        }

        return ad;
    }
}
