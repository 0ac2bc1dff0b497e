/*
 * Validates extra key-value strings against an allowed character set and length limits, and holds
 * the URL limits that the builders share. It also parses URLs to extract the host or protocol and
 * to tell absolute or special-scheme links apart. The class keeps no state, so one instance can
 * serve any number of checks.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net;

import com.garvevo.mobilesdk.publisher.view.internal.SpecialLinkType;

import java.net.MalformedURLException;
import java.net.URL;

public class URLValidator {

	/**
	 * String.matches requires the whole string to match. Word characters, the listed punctuation
	 * and space are allowed, and an empty string also matches.
	 */
	private static final String KV_VALID_REGEX = "[\\w\\d\\.\\$\\+\\*\\)\\(\\,\\/\\-\\?|:!'=;@\\% \\/]*";

	public static final String DEFAULT_SCHEME = "http";

	private static final int MAX_LENGTH_KEY = 16;

	private static final int MAX_LENGTH_VALUE = 48;

	public static final int MAX_LENGTH_URL = 4096;

	public static final int MAX_VALUES_PER_KEY = 128;

	/**
	 * BaseURLBuilder compares this cap with the fixed-parameter count plus the number of extra
	 * keys.
	 */
	public static final int MAX_KEYS_PER_TAG = 32;

	private boolean isValidString(String subject) {
		return subject != null && subject.matches(KV_VALID_REGEX);
	}

	public boolean isValidAlias(String alias) {
		return alias != null && !alias.equals("");
	}

	public boolean isValidKey(String key) {
		return isValidString(key) && key.length() <= MAX_LENGTH_KEY;
	}

	public boolean isValidValue(String value) {
		return isValidString(value) && value.length() <= MAX_LENGTH_VALUE;
	}

	public boolean isValidURL(String url) {
		return url != null && url.length() <= MAX_LENGTH_URL;
	}
	
	public String extractHost(String url){
		// An unparseable URL leaves this empty string as the result.
		String host = new String();
		try{
			URL _url = new URL(url);
			host = _url.getHost();
		}catch(MalformedURLException e){
			// Unparseable URL: an empty host is returned.
		}
		return host;
	}
	
	public String extractProtocol(String url){
		String protocol = DEFAULT_SCHEME;
		try{
			URL _url = new URL(url);
			protocol = _url.getProtocol();
		}catch(MalformedURLException e){
			// Unparseable URL: the default scheme is returned.
		}
		return protocol;
	}

	public boolean isURLAbsolute(String url)
	{
		// Special-link prefixes are accepted before parsing, because java.net.URL throws for
		// protocols it has no handler for.
		if(isSpecialLink(url)){
			return true;
		}
		
		try{
			@SuppressWarnings("unused")
			URL rectifiedURL = new URL(url);
		}catch(MalformedURLException e){
			return false;
		}
		
		return true;
	}
	
	public boolean isSpecialLink(String url){
		return url.startsWith(SpecialLinkType.TEL.getPrefix()) || url.startsWith(SpecialLinkType.MAILTO.getPrefix())
				|| url.startsWith(SpecialLinkType.SMS.getPrefix()) || url.startsWith(SpecialLinkType.CALLTO.getPrefix())
				|| url.startsWith(SpecialLinkType.MARKET.getPrefix()) || url.startsWith(SpecialLinkType.GEO.getPrefix())
				|| url.startsWith(SpecialLinkType.STREETVIEW.getPrefix());
	}
}
