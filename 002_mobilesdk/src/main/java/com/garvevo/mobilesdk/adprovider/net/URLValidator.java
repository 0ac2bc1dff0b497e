/*
 * Holds the limits the URL builders enforce. Extra keys and values must be non-null, made only of
 * the regex's characters, and at most 16 and 48 characters long. An alias only has to be
 * non-empty.
 */
package com.garvevo.mobilesdk.adprovider.net;

public class URLValidator {

	/**
	 * String.matches checks the whole string, and the "+" makes an empty string fail.
	 */
	private static final String KV_VALID_REGEX = "[\\d)('*!\\+\\._\\-\\$\\,)a-zA-Z]+";

	private static final int MAX_LENGTH_KEY = 16;

	private static final int MAX_LENGTH_VALUE = 48;

	public static final int MAX_LENGTH_URL = 4096;

	public static final int MAX_VALUES_PER_KEY = 128;

	public static final int MAX_KEYS_PER_TAG = 32;

	private boolean isValidString(String subject) {
		return null != subject && subject.matches(KV_VALID_REGEX);
	}

	public boolean isValidAlias(String alias) {
		return null != alias && !alias.equals("");
	}

	public boolean isValidKey(String key) {
		return isValidString(key) && key.length() <= MAX_LENGTH_KEY;
	}

	public boolean isValidValue(String value) {
		return isValidString(value) && value.length() <= MAX_LENGTH_VALUE;
	}

	public boolean isValidURL(String url) {
		return null != url && url.length() <= MAX_LENGTH_URL;
	}

}
