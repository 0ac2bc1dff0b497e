package com.garvevo.mobilesdk.publisher.adprovider.net;

import com.garvevo.mobilesdk.publisher.view.internal.SpecialLinkType;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Convenience class that is used throughout the entire SDK to perform different validations
 * regarding URLs and their parts.
 *
 */
public class URLValidator {
    /**
     * Allows ASCII letters, digits, underscore, space, "%", "+" and the listed punctuation. "%"
     * and "+" must pass because values are checked after URL encoding. The "*" lets an empty
     * string match.
     */
    private static final String KV_VALID_REGEX = "[\\w\\d\\.\\$\\+\\*\\)\\(\\,\\/\\-\\?|:!'=;@\\% \\/]*";

    public static final String DEFAULT_SCHEME = "http";

    private static final int MAX_LENGTH_KEY = 16;
    private static final int MAX_LENGTH_VALUE = 48;
    private static final int MAX_KV_KEYS_PER_URL = 196;
	private static final int MAX_KV_VALUES_PER_URL = 4096;
	private static final int PREDEFINED_KV_KEYS = 4;
	private static final int PREDEFINED_KV_VALUES = 4;

	/**
	 * The four reserved keys and values match the four kv parameters GenericURLBuilder adds
	 * itself: kvappn, kvmversion, kvmflash and kvmlivetest. That leaves 192 keys and 4092 values
	 * for callers.
	 */
	public static final int MAX_USER_DEFINED_KV_KEYS_PER_URL = MAX_KV_KEYS_PER_URL - PREDEFINED_KV_KEYS;
	public static final int MAX_USER_DEFINED_KV_VALUES_PER_URL = MAX_KV_VALUES_PER_URL - PREDEFINED_KV_VALUES;

    /**
     * Checks if the given String respects the following rules:
     * </br>- it's not null and 
     * </br>- it doesn't contain any unsupported characters 
     *
     * @param subject
     *            The string that needs to be checked.
     * @return The boolean value of the previous verification.
     */
    private boolean isValidString(String subject) {
        // matches() must cover the whole string, so a single disallowed character rejects it.
        return (subject != null && subject.matches(KV_VALID_REGEX));
    }

    /**
     * Checks that the given alias is neither null nor empty.
     *
     * @param alias
     *            The alias to check.
     * @return True if the given alias is neither null nor empty.
     */
    public boolean isValidAlias(String alias) {
        return (alias != null && !alias.equals(""));
    }
    
    /**
     * Checks validity of a URL key.
     *
     * @param key
     *            The key that needs to be checked.
     * @return True if the given parameter is a valid value for a URL key.
     */
    public boolean isValidKey(String key) {
        // The 16-character limit applies to the key before the "kv" prefix is added.
        return isValidString(key) && (key.length() <= MAX_LENGTH_KEY);
    }

    /**
     * Checks validity of a URL value.
     *
     * @param value
     *            The value that needs to be checked.
     * @return True if the given parameter is a valid value for a URL value.
     */
    public boolean isValidValue(String value) {
        return isValidString(value) && (value.length() <= MAX_LENGTH_VALUE);
    }

    /**
     * Convenience method for extracting the host from the give URL.
     *
     * @param fullURL
     *            The URL from which the host needs to be extracted.
     * @return The host contained within the given URL, or an empty string if the URL is malformed.
     */
    public String extractHost(String fullURL) {
        try {
            URL url = new URL(fullURL);
            return url.getHost();
        } catch (MalformedURLException e) {
        }
        // A malformed URL yields an empty host, whereas extractProtocol falls back to "http".
        return new String();
    }

    /**
     * Convenience method for extracting the protocol used for the given URL.
     *
     * @param fullURL
     *            The URL from which the protocol needs to be extracted.
     * @return the protocol used, or the default scheme if the URL is malformed.
     */
    public String extractProtocol(String fullURL) {
        try {
            URL url = new URL(fullURL);
            return url.getProtocol();
        } catch (MalformedURLException e) {
        }
        return DEFAULT_SCHEME;
    }

    /**
     * Determines if the given URL is absolute or relative.
     * 
     * @param url
     *            The URL for which we search an answer.
     * @return TRUE if the URL is absolute, or FALSE otherwise.
     */
    public boolean isURLAbsolute(String url) {
        if (isSpecialLink(url)) {
            return true;
        }
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Checks if the current URL corresponds to a special link.
     * 
     * @param url
     *            The URL to be tested.
     * @return The result of the verification.
     */
    public boolean isSpecialLink(String url) {
        // A null URL throws NullPointerException here, and therefore also in isURLAbsolute.
        return (url.startsWith(SpecialLinkType.TEL.getPrefix())
                || url.startsWith(SpecialLinkType.MAILTO.getPrefix())
                || url.startsWith(SpecialLinkType.SMS.getPrefix())
                || url.startsWith(SpecialLinkType.CALLTO.getPrefix())
                || url.startsWith(SpecialLinkType.MARKET.getPrefix())
                || url.startsWith(SpecialLinkType.GEO.getPrefix())
                || url.startsWith(SpecialLinkType.STREETVIEW.getPrefix()) || urlHasCustomSchema(url));
    }

    private boolean urlHasCustomSchema(String url) {
        if (url.contains("://")) {
            if (!url.startsWith("http") && !url.startsWith("https")) {
                return true;
            }
        }
        return false;
    }
}
