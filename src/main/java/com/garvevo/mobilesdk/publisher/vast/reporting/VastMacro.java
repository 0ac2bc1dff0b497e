/*
 * Expands four bracketed macros in tracking and error URLs before they are requested. applyMacros
 * computes every replacement value first and then replaces each macro in turn. Any value that is
 * not supplied becomes an empty string, while the cache-busting digits are generated fresh on
 * every call.
 */
package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.vast.parsing.VASTTimeFormat;
import com.garvevo.mobilesdk.publisher.vast.request.RandomGenerator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class VastMacro {

    private static final String ERROR_CODE_MACRO = "[ERRORCODE]";
    private static final String CONTENT_PLAY_HEAD_MACRO = "[CONTENTPLAYHEAD]";
    private static final String CACHE_BUSTING_MACRO = "[CACHEBUSTING]";
    private static final String ASSET_URI_MACRO = "[ASSETURI]";

    private static final String DEFAULT_VALUE = "";

    private static final int CACHE_BUSTING_DIGITS = 8;

    private VastMacro() {}

    /**
     * The url must not be null. For example, a template ending in "code=[ERRORCODE]" yields
     * "code=402" when errorCode is 402, and "code=" when errorCode is null.
     */
    public static String applyMacros(String url, Integer errorCode, Integer progress, String assetUri) {
        String errorCodeValue = errorCode != null ? errorCode.toString() : DEFAULT_VALUE;
        String progressValue = progress != null ? VASTTimeFormat.parse(progress.intValue()).getFormattedTime() : DEFAULT_VALUE;
        String cacheBustingValue = RandomGenerator.generateDigits(CACHE_BUSTING_DIGITS);
        String assetUriValue = assetUri != null ? encode(assetUri) : DEFAULT_VALUE;

        String result = applyMacro(url, ERROR_CODE_MACRO, errorCodeValue);
        result = applyMacro(result, CONTENT_PLAY_HEAD_MACRO, progressValue);
        result = applyMacro(result, CACHE_BUSTING_MACRO, cacheBustingValue);
        result = applyMacro(result, ASSET_URI_MACRO, assetUriValue);
        return result;
    }

    private static String applyMacro(String url, String macro, String value) {
        // String.replace swaps every literal occurrence, so the brackets need no escaping, and a
        // macro that is absent leaves the URL unchanged.
        return url.replace(macro, value);
    }

    private static String encode(String value) {
        try {
            // URLEncoder turns spaces into "+" and a literal "+" into "%2B", so the second replace
            // only rewrites spaces. For example, "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

}
