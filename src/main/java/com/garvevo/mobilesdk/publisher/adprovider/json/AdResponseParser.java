/*
 * Turns the JSON text of an ad response into an Ad, reading each known key only when it is
 * present. An unknown enum value, or a 0/1 flag with some other number, is logged and left unset.
 * A value the getters can't convert throws JSONException to the caller, except inside the
 * animation and partner-id try blocks. Besides filling the Ad, every parse writes the remote
 * location flag to the flag repository and scans the ad snippet with GarvevoSignalFinder to attach
 * signal codes to the ad's metadata. The parser's Random picks among listed animations, so two
 * parses of the same text can differ.
 */
package com.garvevo.mobilesdk.publisher.adprovider.json;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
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

    private GarvevoSignalFinder garvevoSignalFinder;

    private Random random;

    /**
     * Location flag that is stored whenever the response omits submitLocation or gives it a number
     * other than 0 or 1.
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

    public AdResponseParser() {
        garvevoSignalFinder = new GarvevoSignalFinder();
        random = new Random();
    }

    /**
     * Only keys present in the response override what new Ad() starts with. The JSONObject
     * constructor throws JSONException for text that isn't a JSON object.
     */
    public Ad parseAd(String response) throws JSONException {
        Ad result = new Ad();

        JSONObject jObj = new JSONObject(response);

        if (jObj.has(DELIVERY_STATUS_KEY)) {
            String adStatus = jObj.getString(DELIVERY_STATUS_KEY);
            AdStatus status = AdStatus.getStatusForResponseString(adStatus);
            // An unrecognized status string is logged and ignored, so the parser sets no status.
            if (status == null) {
                LOGGER.w("Invalid response status: " + adStatus);
            } else {
                result.setAdStatus(status);
            }
        }

        if (jObj.has(TYPE_KEY)) {
            String adType = jObj.getString(TYPE_KEY);
            AdType type = AdType.getTypeForResponseString(adType);
            if (type == null) {
                LOGGER.w("Invalid ad type: " + adType);
            } else {
                result.setAdType(type);
            }
        }

        if (jObj.has(REFRESH_INTERVAL_KEY)) {
            result.setRefreshInterval(jObj.getInt(REFRESH_INTERVAL_KEY));
        }

        // All three branches save a flag, so every parse overwrites the stored value: 1 saves
        // true, 0 saves false, and any other number or a missing key saves
        // DEFAULT_GEOLOCATION_VALUE.
        if (jObj.has(SUBMIT_LOCATION_KEY)) {
            LOGGER.v("Response contains parameter with key: " + SUBMIT_LOCATION_KEY);
            Integer submitLocation = jObj.getInt(SUBMIT_LOCATION_KEY);
            Boolean shouldSubmitLocation = getBooleanValueOf(submitLocation);
            if(shouldSubmitLocation != null) {
                LOGGER.v("Remote location flag will be set to: " + shouldSubmitLocation);
                PersistenceClient.getFlagRepository().saveRemoteLocationFlag(shouldSubmitLocation);
            }
            else {
                PersistenceClient.getFlagRepository().saveRemoteLocationFlag(DEFAULT_GEOLOCATION_VALUE);
                LOGGER.v("Key " + SUBMIT_LOCATION_KEY + " does not contain a valid value");
                LOGGER.v("Remote location flag will be set to: " + DEFAULT_GEOLOCATION_VALUE);
            }
        } else {
            PersistenceClient.getFlagRepository().saveRemoteLocationFlag(DEFAULT_GEOLOCATION_VALUE);
            LOGGER.v("Does not contain parameter with key: " + SUBMIT_LOCATION_KEY);
            LOGGER.v("Remote location flag will be set to: " + DEFAULT_GEOLOCATION_VALUE);
        }

        // fill metadata
        result.setTimeStamp(System.currentTimeMillis());
        // Uses a standard expiration date of 7 days if the response has no expiration timestamp.
        if (jObj.has(EXPIRATION_TIMESTAMP_KEY)) {
            // JSON values are in [s] and long values for time representation in system are in [ms]
            result.setExpirationDate(jObj.getLong(EXPIRATION_TIMESTAMP_KEY) * 1000);
        } else {
            // Sets the Ad expiration date using the exactly 1 week period
            result.setExpirationDate(result.getTimeStamp() + 1000 * 60 * 60 * 24 * 7);
        }


        // The value is a comma-separated list of AdAnimation constant names, and one is picked at
        // random. A two-name list gives index 0 or 1 with equal chance. The picked name must match
        // a constant exactly, because nothing is trimmed before valueOf.
        if (jObj.has(ANIMATION_TYPE_KEY)) {
            String animationTypes = jObj.getString(ANIMATION_TYPE_KEY);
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


        // cacheable, offlineEnabled and openLandingPageThroughBrowser share the 0/1 rule of
        // getBooleanValueOf; any other number is logged and leaves the field unset.
        if (jObj.has(CACHEABLE_KEY)) {
            Integer cacheable = jObj.getInt(CACHEABLE_KEY);
            Boolean isCacheable = getBooleanValueOf(cacheable);
            if (isCacheable != null) {
                result.setCacheable(isCacheable);
            } else {
                LOGGER.w("Invalid cacheable value: " + cacheable);
            }
        }

        if (jObj.has(OFFLINE_ENABLED_KEY)) {
            Integer offlineEnabled = jObj.getInt(OFFLINE_ENABLED_KEY);
            Boolean isOfflineEnabled = getBooleanValueOf(offlineEnabled);
            if (isOfflineEnabled != null) {
                result.setAllowOfflineDisplay(isOfflineEnabled);
            } else {
                LOGGER.w("Invalid offline enabled value: " + offlineEnabled);
            }
        }

        // Stored as given, with no range check.
        if (jObj.has(CACHE_SIZE_KEY)) {
            Integer cacheSize = jObj.getInt(CACHE_SIZE_KEY);
            result.setCacheSize(cacheSize);
        }

        if (jObj.has(AD_SNIPPET_KEY)) {
            String html5 = jObj.getString(AD_SNIPPET_KEY);
            result.setHtml5Content(html5);
            // signal Pattern
            int[] signals = garvevoSignalFinder.findSignals(result.getHtml5Content());
            // findSignals returns null rather than an empty array when the snippet has no codes.
            // In that case the metadata is left untouched; otherwise an existing AdMetadata is
            // kept and only gets its signals set.
            if (signals != null) {
                // check if AdMetadata object exists...
                if (result.getAdMetadata() == null) {
                    result.setAdMetadata(new AdMetadata());
                }
                result.getAdMetadata().setSignals(signals);
            }
        }

        if (jObj.has(AD_MANIFEST_URL_KEY)) {
            result.setManifestUrl(jObj.getString(AD_MANIFEST_URL_KEY));
        }

        // Declared outside the try so the warning can show the raw value; the log shows null if
        // getString itself failed.
        String mediationPartnerId = null;
        if (jObj.has(MEDIATION_PARTNER_ID_KEY)) {
            try {
                mediationPartnerId = jObj.getString(MEDIATION_PARTNER_ID_KEY);
                result.setMediationPartnerId(MediationPartnerId.create(mediationPartnerId));
            } catch (Exception e) {
                LOGGER.w("Invalid mediation partner id: " + mediationPartnerId);
            }
        }

        if (jObj.has(DELIVERY_ID)) {
            result.setDeliveryID(jObj.getString(DELIVERY_ID));
        }

        String mediationAction = null;
        // Unlike the partner id, getString is outside the try here, so only an unknown
        // MediationAction name is caught; it is logged at debug level and the action stays unset.
        if (jObj.has(MEDIATION_ACTION_KEY)) {
            mediationAction = jObj.getString(MEDIATION_ACTION_KEY);
            try {
                result.setMediationAction(MediationAction.valueOf(mediationAction));
            } catch (Exception e) {
                LOGGER.d("Invalid mediation action: " + mediationAction);
            }
        }

        if(jObj.has(OPEN_LANDING_PAGES_THROUGH_BROWSER)) {
            Integer openLandingPageThroughBrowser = jObj.getInt(OPEN_LANDING_PAGES_THROUGH_BROWSER);
            Boolean isOpenLandingPageThroughBrowser = getBooleanValueOf(openLandingPageThroughBrowser);
            if (isOpenLandingPageThroughBrowser != null) {
                result.setOpenLandingPageThroughBrowser(isOpenLandingPageThroughBrowser);
            } else {
                LOGGER.w("Invalid openLandingPageThroughBrowser value: " + openLandingPageThroughBrowser);
            }
        }
        // optJSONObject yields null when appDebug is missing or isn't an object, so a debug value
        // is set only for a nested object. That object is pretty-printed with a two-space indent,
        // and every backslash is removed, so an escape such as \/ becomes /.
        JSONObject appDebugJson = jObj.optJSONObject(APP_DEBUG);
        if (null != appDebugJson) {
            result.setAppDebugValue(appDebugJson.toString(2).replace("\\", ""));
        }
        return result;
    }

    /**
     * Maps 1 to true, 0 to false and every other number to null; callers treat null as an invalid
     * value.
     */
    private Boolean getBooleanValueOf(Integer value){
        if(value == 1)
            return true;
        else if(value == 0)
            return false;
        else
            return null;
    }

}
