/*
 * Builds "key=value" query parameters for ad-call URLs and collects caller-supplied extra
 * key-value parameters, capped by the URLValidator limits. Subclasses supply the logger and
 * buildURL. They increment defaultKeysCounter for each fixed parameter they write, so
 * addExtraKeyValueParam counts those against MAX_KEYS_PER_TAG. Extra values are URL-encoded on
 * entry and stored in insertion order under their "kv"-prefixed key. buildMultipleValueParam later
 * joins them with ":" without encoding them again.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.LocationReportingMode;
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

public abstract class BaseURLBuilder {

	private static final String DEFAULT_ENCODING = "UTF-8";

	protected static final String EQUALS = "=";

	private static final String VALUE_SEPARATOR = ":";

	protected static final String SEPARATOR = "/";

	protected static final String SEMICOLON = ";";

	private static final String KEY_VALUE_PARAM_PREFIX = "kv";

	protected static final String PROTOCOL_VERSION_NAME_PARAM = "mversion";

	protected static final String APP_NAME_VERSION_PARAM = "appn";

	protected static final String CARRIER_PARAM = "msdkcarrier";

	protected static final String FLASH_PARAM = "mflash";

	protected static final String FLASH_VERSION = "flashver";

	protected static final String LOCATION_LATITUDE = "lat";

	protected static final String LOCATION_LONGITUDE = "long";

	protected static final String LIVE_TEST_FLAG = "mlivetest";

	protected static final String RANDOM_PARAM = "random";

	protected static final String GROUP_PARAM = "grp";

	protected static final String DEVICE_ID_PARAM = "appguid";

	protected static final String DEVICE_ID_LIMIT_AD_TRACKING = "limitadtracking";

	protected static final String DEVICE_ID_SOURCE = "appguidsource";

	protected static final String DELIVERY_ID = "deliveryID";

	protected static final String CONNECTION_TYPE = "connectiontype";

	protected static final String SCREEN_WIDTH = "screenwidth";

	protected static final String SCREEN_HEIGHT = "screenheight";

	protected static final String SCREEN_DENSITY = "screendensity";

	protected static final String DEVICE_MANUFACTURER = "devicemanufacturer";

	protected static final String DEVICE_MODEL = "devicemodel";

	protected static final String DEVICE_OS = "deviceos";

	protected static final String SDK_VERSION = "sdkversion";

	protected static final String URL_UTC_OFFSET = "aduho";

	protected static final NumberFormat SIMPLE_NUMBER_FORMATER = new DecimalFormat("#0");

	protected static final DecimalFormatSymbols DECIMAL_FORMAT_SYMBOLS = new DecimalFormatSymbols(Locale.US);

	/**
	 * US symbols keep a "." decimal separator whatever the device locale; for example 2 gives
	 * "2.0" and 1.333 gives "1.33".
	 */
	protected static final DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("#0.0#", DECIMAL_FORMAT_SYMBOLS);

	/**
	 * Keeps up to eight fraction digits, so 52.123456789 is written as "52.12345679".
	 */
	public static final DecimalFormat LOCATION_DECIMAL_FORMATTER = new DecimalFormat("##.########",
			DECIMAL_FORMAT_SYMBOLS);
	/**
	 * 86,400,000 ms is 24 hours; GenericURLBuilder drops a location older than this.
	 */
	public static final long OLDEST_LOCATION_AGE = 86400000L;

	/**
	 * Keyed by the "kv"-prefixed key. The linked map and sets keep insertion order, and the sets
	 * ignore duplicate values.
	 */
	private HashMap<String, LinkedHashSet<String>> extraKeyValueParams = new LinkedHashMap<String, LinkedHashSet<String>>();

	private URLValidator urlValidator = new URLValidator();

	/**
	 * Fixed parameters already written by the subclass; this is added to the number of extra keys
	 * when checking MAX_KEYS_PER_TAG.
	 */
	protected int defaultKeysCounter = 0;

	protected abstract SDKLogger getLogger();

	protected URLValidator getUrlValidator() {
		return urlValidator;
	}

	public HashMap<String, LinkedHashSet<String>> getExtraKeyValueParams() {
		return extraKeyValueParams;
	}

	public abstract String buildURL();

	protected void addExtraKeyValueParams(Map<String, List<String>> params) {
		for (Map.Entry<String, List<String>> paramEntry : params.entrySet()) {
			for (String paramValue : paramEntry.getValue()) {
				try {
					// Values are encoded before validation, so the character and length checks
					// apply to the encoded form ("a b" becomes "a+b"). A value whose encoding
					// throws is dropped without a log entry.
					addExtraKeyValueParam(paramEntry.getKey(), URLEncoder.encode(paramValue, DEFAULT_ENCODING));
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
	}

	protected void addExtraKeyValueParam(String key, String value) {

		String actualKey = KEY_VALUE_PARAM_PREFIX + key;

		// Validation uses the bare key, so the 16-character key limit does not include the "kv"
		// prefix.
		if (urlValidator.isValidKey(key) && urlValidator.isValidValue(value)) {
			LinkedHashSet<String> paramsList = extraKeyValueParams.get(actualKey);
			if (null == paramsList) {
				paramsList = new LinkedHashSet<String>();
				// Only a new key is checked against the cap. With 14 default keys and 18 extra
				// keys, 14 + 18 = 32 reaches 32, so the next new key is skipped, while values for
				// existing keys are still accepted.
				if (defaultKeysCounter + extraKeyValueParams.keySet().size() >= URLValidator.MAX_KEYS_PER_TAG) {
					this.getLogger().w(
							"The maximum number of keys has been reached for this URL. Skipping key: " + key
									+ " and all its values.");
					return;
				}
				extraKeyValueParams.put(actualKey, paramsList);
			}
			// A duplicate value leaves the set size unchanged, so it never uses up one of the 128
			// slots.
			if (paramsList.size() < URLValidator.MAX_VALUES_PER_KEY) {
				paramsList.add(value);
			} else {
				this.getLogger().w("The maximum number of values has been reached for key: " + key
						+ ". Skipping value: " + value);
			}
		} else {
			this.getLogger().w(
					"The key or value of the provided extra parameter contains invalid characters. Skipping parameter. Key: "
							+ key + " Value: " + value);
		}
	}

	/**
	 * Prepends "kv" to the key and returns "kvkey=encodedvalue"
	 * 
	 * @param key
	 *            key to be used. "kv" prefix will be added
	 * @param value
	 *            value to be added to the key
	 */
	protected String buildKeyValueParam(String key, String value) {
		// For example, key "appn" and value "My App" give "kvappn=My+App".
		String prefixedKey = KEY_VALUE_PARAM_PREFIX + key;
		String parameterResult = buildRegularParam(prefixedKey, value);
		return parameterResult;
	}

	/**
	 * Returns "key=encodedvalue"
	 * 
	 * 
	 * @param key
	 *            key to be used.No "kv" prefix will be added
	 * @param value
	 *            value to be added to the key
	 */
	protected String buildRegularParam(String key, String value) {
		StringBuilder sblParam = new StringBuilder();
		// If encoding throws, only the text appended so far is returned, and a warning is logged.
		try {
			sblParam.append(URLEncoder.encode(key, DEFAULT_ENCODING));
			sblParam.append(EQUALS);
			sblParam.append(URLEncoder.encode(value, DEFAULT_ENCODING));
		} catch (UnsupportedEncodingException e) {
			this.getLogger().w("UTF-8 not supported on this platform. ");
		}
		return sblParam.toString();
	}

	/**
	 * Returns "encodedkey=value1:value2..."; the values are appended as given.
	 * 
	 */
	protected String buildMultipleValueParam(String key, Set<String> values) {
		StringBuilder retValue = new StringBuilder();
		try {
			// Only the key is encoded here; values come from addExtraKeyValueParams, which has
			// already encoded them. For example, {"a","b"} under "kvcolor" gives "kvcolor=a:b",
			// and an empty set gives "kvcolor=".
			retValue.append(URLEncoder.encode(key, DEFAULT_ENCODING)).append(EQUALS);
			for (Iterator<String> valueIterator = values.iterator(); valueIterator.hasNext();) {
				retValue.append(valueIterator.next());
				if (valueIterator.hasNext()) {
					retValue.append(VALUE_SEPARATOR);
				}
			}
		} catch (UnsupportedEncodingException e) {
			this.getLogger().w("UTF-8 not supported on this platform. ");
		}
		return retValue.toString();
	}

	protected String generateRandomString() {
		String guid = UUID.randomUUID().toString();
		// Removing the four hyphens leaves 32 hexadecimal characters.
		guid = guid.replace("-", "");
		return guid;
	}

	protected String getOffsetInMinutesAsEncodedString() {
		TimeZone tz = TimeZone.getDefault();
		// getOffset includes daylight saving in force at this moment. An offset of -18,000,000 ms
		// is -300 minutes, giving "%2D300"; +5:30 gives "%2B330". The sign is already encoded, so
		// callers append the result without buildRegularParam.
		int rawOffset = tz.getOffset(System.currentTimeMillis());
		int minutesOffset = rawOffset / 60 / 1000;
		String sign = "%2B";// Plus sign
		if (minutesOffset < 0) {
			sign = "%2D";// Minus sign
		}
		minutesOffset = Math.abs(minutesOffset);

		return sign + minutesOffset;
	}

	protected boolean isLocationProvisioningEnabled() {
		// Location is sent only when the reporting mode is SDK or APPLICATION and the persisted
		// remote location flag is set.
		return (BaseConfiguration.getLocationReportingMode().equals(LocationReportingMode.SDK) || BaseConfiguration
				.getLocationReportingMode().equals(LocationReportingMode.APPLICATION))
				&& PersistenceClient.getFlagRepository().getRemoteLocationFlag();
	}
}
