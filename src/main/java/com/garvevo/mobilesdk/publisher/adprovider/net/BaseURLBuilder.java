/*
 * Holds the shared machinery for building ad-server request URLs: parameter encoding, a limited
 * store of user key-value pairs, time-zone offsets and location-mode checks. Subclasses supply the
 * logger and buildURL. User pairs enter through addExtraKeyValueParams, which encodes and
 * validates them into an insertion-ordered map. The subclass reads that map back through
 * getExtraKeyValueParams and renders each key with buildMultipleValueParam, while
 * buildRegularParam yields single key=value strings that callers join with SEMICOLON.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.LocationReportingMode;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Generic class. It contains business logic common to all URL types (AD calls, tracking URLs etc.).
 */
public abstract class BaseURLBuilder {
    /**
     * Location needs to be considered "fresh" for at most one day (expressed here in milliseconds).
     */
    public static final long OLDEST_LOCATION_AGE = 1000 * 60 * 60 * 24;

    /**
     * Charset passed to every URLEncoder and GarvevoURLEncoder call in this class.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Prepended both when storing extras and in buildKeyValueParam, so key "color" is stored and
     * sent as "kvcolor" and ("mflash", "true") renders as "kvmflash=true".
     */
    private static final String KEY_VALUE_PARAM_PREFIX = "kv";

    protected static final String EQUALS = "=";
    /**
     * Joins the values of one key-value parameter, as in "kvcolor=red:blue".
     */
    private static final String VALUE_SEPARATOR = ":";

    protected static final String SEPARATOR = "/";
    protected static final String SEMICOLON = ";";
    protected static final String PROTOCOL_VERSION_NAME_PARAM = "mversion";
    protected static final String APP_NAME_VERSION_PARAM = "appn";
    protected static final String APP_BUNDLE_PARAM = "appbundle";
    protected static final String FLASH_PARAM = "mflash";
    protected static final String FLASH_VERSION = "flashver";

    protected static final String LOCATION_LATITUDE = "lat";
    protected static final String LOCATION_LONGITUDE = "long";
    protected static final String LOCATION_SOURCE = "geosrc";

    protected static final String LIVE_TEST_FLAG = "mlivetest";

    protected static final String RANDOM_PARAM = "random";

    protected static final String GROUP_PARAM = "grp";

    protected static final String DEVICE_ID_PARAM = "appguid";
    protected static final String DEVICE_ID_LIMIT_AD_TRACKING = "limitadtracking";

    protected static final String DELIVERY_ID = "deliveryID";

    protected static final String SCREEN_WIDTH = "screenwidth";
    protected static final String SCREEN_HEIGHT = "screenheight";
    protected static final String SCREEN_DENSITY = "screendensity";
    protected static final String DEVICE_OS = "deviceos";
    protected static final String SDK_VERSION = "sdkversion";


    protected static final String DEVICE_UTC_OFFSET = "devutcoffset";
    protected static final String USER_UTC_OFFSET = "usrutcoffset";

    /**
     * Sent as geosrc; getLocationReportingMode picks between them by the configured reporting
     * mode.
     */
    protected static final String LOCATION_SOURCE_SDK = "1";
    protected static final String LOCATION_SOURCE_APPLICATION = "3";


    protected static final NumberFormat SIMPLE_NUMBER_FORMATER = new DecimalFormat("#0");
    /**
     * US symbols fix the decimal separator to '.' whatever the device locale, so numbers in the
     * URL never carry a comma.
     */
    protected static final DecimalFormatSymbols DECIMAL_FORMAT_SYMBOLS = new DecimalFormatSymbols(Locale.US);
    /**
     * At least one and at most two fraction digits: 3.0 gives "3.0", 1.5 gives "1.5" and 1.333
     * gives "1.33".
     */
    protected static final DecimalFormat DECIMAL_FORMATTER =
            new DecimalFormat("#0.0#", DECIMAL_FORMAT_SYMBOLS);

    /**
     * Up to eight fraction digits with trailing zeros dropped, so 48.10000000 prints as "48.1".
     */
    public static final DecimalFormat LOCATION_DECIMAL_FORMATTER =
            new DecimalFormat("##.########", DECIMAL_FORMAT_SYMBOLS);

    /**
     * The LinkedHashMap keeps keys in insertion order, and each LinkedHashSet keeps its values in
     * order without duplicates, so the URL follows the order in which pairs were added. Keys are
     * stored already prefixed with "kv".
     */
    private HashMap<String, LinkedHashSet<String>> extraKeyValueParams = new LinkedHashMap<String, LinkedHashSet<String>>();

    private URLValidator urlValidator = new URLValidator();

    protected URLValidator getUrlValidator() {
        return urlValidator;
    }

    /**
     * Returns the live map, which the subclass iterates when rendering.
     */
    public HashMap<String, LinkedHashSet<String>> getExtraKeyValueParams() {
        return extraKeyValueParams;
    }

    protected abstract SDKLogger getLogger();

    /**
     * Each value is URL-encoded before validation, so the length and character checks in
     * addExtraKeyValueParam apply to the encoded form: a space becomes "+", and "é" becomes the
     * six-character "%C3%A9". Keys are passed on unencoded.
     */
    protected void addExtraKeyValueParams(Map<String, List<String>> extraKeyValParams) {
        for (Map.Entry<String, List<String>> entry : extraKeyValParams.entrySet()) {
            for (String value : entry.getValue()) {
                try {
                    addExtraKeyValueParam(entry.getKey(), URLEncoder.encode(value, DEFAULT_ENCODING));
                } catch (UnsupportedEncodingException e) {
                    // Encoding is already set to UTF-8 which is a default encoding type so this exception shall never happen
                }
            }
        }
    }

    public abstract String buildURL();

    /**
     * Validation uses the bare key, while storage uses the prefixed one. A key new to the map is
     * refused once 192 keys exist, and a value is refused once 4092 values are stored across all
     * keys. A new key is put in the map before the value count is checked, so it can stay with an
     * empty set that renders as "kvkey=". A value already present leaves its set unchanged, with
     * no warning.
     */
    protected void addExtraKeyValueParam(String key, String value) {
        String actualKey = KEY_VALUE_PARAM_PREFIX + key;
        if (urlValidator.isValidKey(key) && urlValidator.isValidValue(value)) {
            LinkedHashSet<String> paramsList = extraKeyValueParams.get(actualKey);
            if (null == paramsList) {
                paramsList = new LinkedHashSet<String>();
                if (extraKeyValueParams.keySet().size() >= URLValidator.MAX_USER_DEFINED_KV_KEYS_PER_URL) {
                    getLogger().w(
                            "The maximum number of keys has been reached for this URL. Skipping key: "
                                    + key + " and all its values.");
                    return;
                }
                extraKeyValueParams.put(actualKey, paramsList);
            }
            if (getTotalNumberOfCustomValues() < URLValidator.MAX_USER_DEFINED_KV_VALUES_PER_URL) {
                paramsList.add(value);
            } else {
                getLogger().w("The maximum number of values has been reached for key: "
                        + key + ". Skipping value: " + value);
            }
        } else {
            getLogger().w(
                    "The key or value of the provided extra parameter contains invalid characters. Skipping parameter. Key: "
                            + key + " Value: " + value);
        }
    }

    /**
     * Sums the set sizes over every key, so each added value costs one pass over all keys.
     */
    private int getTotalNumberOfCustomValues() {
        Iterator<String> keyIterator = extraKeyValueParams.keySet().iterator();
        int numberOfValues = 0;
        String key;
        while (keyIterator.hasNext()) {
            key = keyIterator.next();
            numberOfValues += extraKeyValueParams.get(key).size();
        }
        return numberOfValues;
    }

    protected String buildKeyValueParam(String key, String value) {
        return buildRegularParam(KEY_VALUE_PARAM_PREFIX + key, value);
    }

    /**
     * Encodes the key with URLEncoder and the value with GarvevoURLEncoder. If the charset is
     * rejected, it logs and returns an empty string, and callers still append SEMICOLON after it.
     */
    protected String buildRegularParam(String key, String value) {
        StringBuilder sb = new StringBuilder();
        String param = "";
        try {
            sb.append(URLEncoder.encode(key, DEFAULT_ENCODING));
            sb.append(EQUALS);
            sb.append(GarvevoURLEncoder.encode(value, DEFAULT_ENCODING));
            param = sb.toString();
        } catch (UnsupportedEncodingException e) {
            getLogger().w("UTF-8 not supported on this platform. ");
        }
        return param;
    }

    /**
     * Only the key is encoded here; values are appended as stored, relying on
     * addExtraKeyValueParams having encoded them. Values {red, blue} under "kvcolor" give
     * "kvcolor=red:blue", and an empty set gives "kvcolor=".
     */
    protected String buildMultipleValueParam(String key, Set<String> values) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(URLEncoder.encode(key, DEFAULT_ENCODING));
            sb.append(EQUALS);
            Iterator<String> iterator = values.iterator();
            while (iterator.hasNext()) {
                sb.append(iterator.next());
                if (iterator.hasNext()) {
                    sb.append(VALUE_SEPARATOR);
                }
            }
        } catch (UnsupportedEncodingException e) {
            getLogger().w("UTF-8 not supported on this platform. ");
        }

        return sb.toString();
    }

    /**
     * A UUID string has 36 characters, four of them hyphens, so removing the hyphens leaves 32 hex
     * digits, new on each call.
     */
    protected String generateRandomString() {
        String uuid = UUID.randomUUID().toString();
        return uuid.replace("-", "");
    }

    /**
     * Uses the zone's offset at the current instant, so daylight saving is included, and integer
     * division truncates toward zero. The sign is percent-encoded here because callers append the
     * result raw. UTC+5:30 gives 19,800,000 ms, then 330 minutes, then "%2B330"; UTC-3 gives
     * "%2D180"; UTC gives "%2B0".
     */
    protected String getOffsetInMinutesAsEncodedStringForTimeZone(TimeZone timeZone) {
        int offset = timeZone.getOffset(System.currentTimeMillis());
        int offsetInMinutes = offset / 60 / 1000;

        String signEncoded = (offsetInMinutes < 0) ? "%2D" : "%2B";
        return (signEncoded + Math.abs(offsetInMinutes));
    }

    /**
     * True only when the mode is SDK or APPLICATION and the persisted remote location flag is set;
     * any other mode turns location off whatever the flag says.
     */
    protected boolean isLocationProvisioningEnabled() {
        return ((BaseConfiguration.getLocationReportingMode()
                .equals(LocationReportingMode.SDK) || BaseConfiguration
                .getLocationReportingMode().equals(LocationReportingMode.APPLICATION)) && PersistenceClient
                .getFlagRepository().getRemoteLocationFlag());
    }

    /**
     * Every mode other than APPLICATION, SDK included, falls back to LOCATION_SOURCE_SDK.
     */
    protected String getLocationReportingMode() {
        LocationReportingMode locationMode = BaseConfiguration.getLocationReportingMode();
        if (LocationReportingMode.APPLICATION.equals(locationMode)) {
            return LOCATION_SOURCE_APPLICATION;
        }
        return LOCATION_SOURCE_SDK;
    }
}
