/*
 * Shared base for the ad URL builders. It encodes name=value parameters, MD5-hashes the device id,
 * makes a random token and collects extra "kv" key/value parameters under count limits. Subclasses
 * write their fixed parameters and set defaultKeysCounter to how many keys they wrote. Then, in
 * buildURL, they call addExtraKeyValueParams and serialize getExtraKeyValueParams with
 * buildMultipleValueParam. The key cap is only correct if defaultKeysCounter is set before any
 * extras are added.
 */
package com.garvevo.mobilesdk.adprovider.net;

import com.garvevo.mobilesdk.log.GarvevoLogger;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public abstract class BaseURLBuilder {

	private static final String DEFAULT_ENCODING = "UTF-8";

	private static final String KEY_VALUE_PARAM_PREFIX = "kv";

	private static final String EQUALS = "=";

	private static final String VALUE_SEPARATOR = ":";

	protected static final String SEPARATOR = "/";

	protected static final String SEMICOLON = ";";

	protected static final String SDK_VERSION_NAME_PARAM = "mversion";

	protected static final String APP_NAME_VERSION_PARAM = "appn";

	protected static final String CARRIER_PARAM = "msdkcarrier";

	protected static final String FLASH_PARAM = "mflash";
	
	protected static final String RANDOM_PARAM = "random";

	protected static final String GROUP_PARAM = "grp";

	protected static final String DEVICE_ID_PARAM = "appguid";

	protected static final String DELIVERY_ID = "deliveryID";

	/**
	 * The "#0" pattern prints integers without grouping separators, e.g. 12345 stays "12345"
	 * rather than "12,345".
	 */
	protected static final NumberFormat SIMPLE_NUMBER_FORMATER = new DecimalFormat(
			"#0");

	/**
	 * LinkedHashMap keeps keys in the order they were first added, and each TreeSet holds a key's
	 * values sorted with duplicates removed. Keys are stored with the "kv" prefix already applied.
	 */
	private HashMap<String, TreeSet<String>> extraKeyValueParams = new LinkedHashMap<String, TreeSet<String>>();

	private URLValidator urlValidator = new URLValidator();

	/**
	 * Set by subclasses to the number of keys already in the URL; counts against MAX_KEYS_PER_TAG.
	 */
	protected int defaultKeysCounter = 0;

	protected abstract GarvevoLogger getLogger();

	public abstract String buildURL();

	protected URLValidator getUrlValidator() {
		return urlValidator;
	}

	public HashMap<String, TreeSet<String>> getExtraKeyValueParams() {
		return extraKeyValueParams;
	}

	/**
	 * Values are URL-encoded before validation, so the validator sees the encoded form. "a b"
	 * becomes "a+b" and passes, but "é" becomes "%C3%A9", whose "%" fails the regex and is
	 * skipped. Keys are not encoded.
	 */
	protected void addExtraKeyValueParams(Map<String, List<String>> params) {

		for (Map.Entry<String, List<String>> entry : params.entrySet()) {
			for (String nextValue : entry.getValue()) {
				try {
					addExtraKeyValueParam(entry.getKey(),
							URLEncoder.encode(nextValue, DEFAULT_ENCODING));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported
				}
			}
		}
	}

	/**
	 * Validation uses the raw key, while storage uses the prefixed one.
	 */
	protected void addExtraKeyValueParam(String key, String value) {
		String actualKey = KEY_VALUE_PARAM_PREFIX + key;
		if (urlValidator.isValidKey(key) && urlValidator.isValidValue(value)) {
			TreeSet<String> valuesList = extraKeyValueParams.get(actualKey);
			if (null == valuesList) {
				valuesList = new TreeSet<String>();
				// Check key number.
				if (defaultKeysCounter
						+ extraKeyValueParams.keySet().size() >= URLValidator.MAX_KEYS_PER_TAG) {
					getLogger()
							.w("The maximum number of keys has been reached for this URL. Skipping key: "
									+ key + " and all its values.");
					return;
				} else {
					extraKeyValueParams.put(actualKey, valuesList);
				}
			}

			// At most 128 values per key. A repeated value is silently absorbed by the TreeSet.
			if (valuesList.size() < URLValidator.MAX_VALUES_PER_KEY) {
				valuesList.add(value);
			} else {
				getLogger()
						.w("The maximum number of values has been reached for key: "
								+ key + ". Skipping value: " + value);
			}
		} else {
			getLogger()
					.w("The key or value of the provided extra parameter contains invalid characters. Skipping parameter. Key: "
							+ key + " Value: " + value);
		}
	}

	protected String buildKeyValueParam(String customKey, String value) {
		return buildRegularParam(KEY_VALUE_PARAM_PREFIX + customKey, value);
	}

	/**
	 * Both name and value are UTF-8 URL-encoded, e.g. ("appguid", "a b") gives "appguid=a+b".
	 */
	protected String buildRegularParam(String param, String value) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(URLEncoder.encode(param, DEFAULT_ENCODING));
			sb.append(EQUALS);
			sb.append(URLEncoder.encode(value, DEFAULT_ENCODING));
		} catch (UnsupportedEncodingException e) {
			getLogger().w("UTF-8 not supported on this platform. ");
		}
		return sb.toString();
	}

	/**
	 * Only the name is encoded here, because values were encoded when added. Values are joined
	 * with ":" in sorted order, e.g. {"red", "blue"} under "kvcolor" gives "kvcolor=blue:red".
	 */
	protected String buildMultipleValueParam(String param, Set<String> values) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(URLEncoder.encode(param, DEFAULT_ENCODING));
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

	protected String hashUsingMD5(String subject) {

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] input = subject.getBytes("UTF-8");
			byte[] output = messageDigest.digest(input);
			// The positive BigInteger is printed in hex without leading zeros, so a digest
			// beginning with zero bytes yields fewer than 32 characters.
			BigInteger bigInt = new BigInteger(1, output);
			return bigInt.toString(16);

		} catch (NoSuchAlgorithmException e) {
			getLogger().w("MD5 not supported. Returning original String.");
		} catch (UnsupportedEncodingException e) {
			getLogger().w("UTF-8 not supported. Returning original String.");
		}
		// Reached only when hashing fails, in which case the unhashed input is sent.
		return subject;
	}

	/**
	 * A random UUID has 36 characters; removing its four hyphens leaves 32 hex digits.
	 */
	protected String generateRandomString() {
		UUID uuid = UUID.randomUUID();
		String myRandom = uuid.toString();

		// remove '-'
		return myRandom.replace("-", "");
	}

}
