/*
 * Assembles the ad-request URL. The constructor writes the fixed path and the default
 * semicolon-separated parameters into a StringBuilder right away, and sets validURL to false if
 * the domain, network or subnetwork ids, app name or alias can't be used. toString later appends
 * the configuration's extra key/value parameters. Extra parameters are held to URLValidator's
 * limits on characters, key and value counts and total length, and every key and value is
 * URL-encoded as UTF-8. Callers check isValidURL before sending, because a failed check still
 * leaves a partial URL behind.
 */
package com.garvevo.mobilesdk.adprovider.net;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class URLBuilder {

    private final static String BASE_URL_TEMPLATE = "http://{0}/adsdk/";
    private static final String NETWORK_SUBNETWORK_TEMPLATE = "{0}.{1}";
    
    private static final String SEPARATOR = "/";
    private static final String VALUE_SEPARATOR = ":";
    private static final String SEMICOLON = ";";
    private static final String EQUALS = "=";

    
    private static final String TAG_VERSION = "3.0";
    private static final String GARVEVO = "GARVEVO";
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String PAGE_ID = "0";
    private static final String SIZE_ID = "-1";
    private static final String DYNAMIC_PLACEMENT_SELECTION = "0";
    
    private static final String APP_NAME_VERSION_PARAM = "appn";
    private static final String DEVICE_ID_PARAM = "appguid";
    private static final String ALIAS_PARAM = "alias";
    private static final String RANDOM_PARAM = "random";
    private static final String SDK_VERSION_NAME_PARAM = "mversion";
    
    private static final String KEY_VALUE_PARAM_PREFIX = "kv";
    
    private static final String GROUP_PARAM = "grp";
    private static final String CARRIER_PARAM = "msdkcarrier";
    private static final String FLASH_PARAM = "mflash";
    private static final String DELIVERY_ID = "deliveryID";
    private static final String TAG_TYPE = "tagType";
    private static final String TAG = "banner";
    
    /**
     * The "#0" pattern renders ids without grouping separators, so 12345 stays "12345"; passing
     * the Integer straight to MessageFormat would format it with the locale's grouping, as in
     * "12,345".
     */
    private static final NumberFormat SIMPLE_NUMBER_FORMATER = new DecimalFormat("#0");
    
    private StringBuilder urlStringBuilder = new StringBuilder();
    /**
     * Number of keys already written by buildAdUrl, counted against URLValidator.MAX_KEYS_PER_TAG
     * when extra keys are added: 6 with no optional defaults and 10 with all four.
     */
    private int defaultKeysCounter;
    
    private boolean validURL = true;
    
    private AdConfiguration adConfiguration;
    
    /**
     * Maps each kv-prefixed extra key to its values. The LinkedHashMap keeps keys in
     * first-insertion order in the URL, and each TreeSet sorts its key's values and drops
     * duplicates.
     */
    private HashMap<String, TreeSet<String>> extraKeyValueParams = new LinkedHashMap<String, TreeSet<String>>();
    
    private URLValidator urlValidator = new URLValidator();
    
    private static final LogUtil LOGGER = LogUtil.getInstance(URLBuilder.class);
        
    public URLBuilder(AdConfiguration adConfiguration, String deviceId,
            String carrier, Boolean useFlash, String deliveryId) {
        this.adConfiguration = adConfiguration;
        buildAdUrl(adConfiguration.getDomain(), adConfiguration.getNetworkId(), adConfiguration.getSubnetworkId(),
                adConfiguration.getAppName(), deviceId, adConfiguration.getAlias(), adConfiguration.getGroupId(), 
                carrier, useFlash, deliveryId);
    }

    /**
     * The unprefixed key is validated, so the 16-character key limit ignores the "kv" prefix. A
     * new key is refused once default plus extra keys reach 32, so with counter 10 at most 22
     * extra keys fit. A key whose first value is rejected is never created. Values past 128 for
     * one key are dropped with a warning.
     */
    private void addExtraKeyValueParam(String key, String value) {
        String prefixedKey = KEY_VALUE_PARAM_PREFIX.concat(key);
        if (!urlValidator.isValidKey(key) || !urlValidator.isValidValue(value)) {
            LOGGER.w("The key or value of the provided extra parameter contains invalid characters. " +
                "Skipping parameter. Key: " + key + " Value: " + value);
            return;
        }
        TreeSet<String> extraValues = extraKeyValueParams.get(prefixedKey);
        if (extraValues == null) {
            extraValues = new TreeSet<String>();
            if (defaultKeysCounter + extraKeyValueParams.keySet().size() >= URLValidator.MAX_KEYS_PER_TAG) {
                LOGGER.w("The maximum number of keys has been reached for this URL. " +
                        "Skipping key: " + key + " and all its values.");
                return;
            }
            extraKeyValueParams.put(prefixedKey, extraValues);
        }
        if (extraValues.size() < URLValidator.MAX_VALUES_PER_KEY) {
            extraValues.add(value);
        } else {
            LOGGER.w("The maximum number of values has been reached for key: " + key + ". Skipping value: " + value);
        }
    }
    
    private void addExtraKeyValueParams(Map<String, List<String>> extraKeyValueParams) {
        for (Map.Entry<String, List<String>> extraKeyValueParam : extraKeyValueParams.entrySet()) {
            List<String> vector = extraKeyValueParam.getValue();
            for (String value : vector) {
                addExtraKeyValueParam(extraKeyValueParam.getKey(), value);
            }
        }
    }
    
    /**
     * Writes the protocol and domain, then version, "network.subnetwork", fixed page, placement
     * and size segments, and the GARVEVO marker; networkId 12 with subNetworkId 3 gives the
     * segment "12.3/". Each unusable required input is logged, left out and clears validURL, while
     * the following parts are still appended.
     */
    private void buildAdUrl(String domain, Integer networkId, Integer subNetworkId, String appName,
            String deviceId, String alias, Integer groupId, String carrier, Boolean useFlash, String deliveryId) {
        if (domain != null) {
            urlStringBuilder.append(MessageFormat.format(BASE_URL_TEMPLATE, domain));
        } else {
            LOGGER.w("The provided domain URL is null. Please provide a valid one.");
            validURL = false;
        }
        urlStringBuilder.append(TAG_VERSION).append(SEPARATOR);
        if (networkId != null && subNetworkId != null) {
            urlStringBuilder.append(MessageFormat.format(NETWORK_SUBNETWORK_TEMPLATE, 
                    SIMPLE_NUMBER_FORMATER.format(networkId), SIMPLE_NUMBER_FORMATER.format(subNetworkId)))
                    .append(SEPARATOR);
        } else {
            LOGGER.w("The provided network id / subnetwork id are not valid. " +
                    "Network id:" + networkId + ". Subnetwork id: " + subNetworkId + ".");
            validURL = false;
        }
        urlStringBuilder.append(PAGE_ID).append(SEPARATOR);
        urlStringBuilder.append(DYNAMIC_PLACEMENT_SELECTION).append(SEPARATOR);
        urlStringBuilder.append(SIZE_ID).append(SEPARATOR);
        urlStringBuilder.append(GARVEVO).append(SEMICOLON);
        
        if (appName != null) {
            urlStringBuilder.append(buildKeyValueParam(APP_NAME_VERSION_PARAM, appName)).append(SEMICOLON);
        } else {
            LOGGER.w("The provided application name is null. Please provide a valid value.");
            validURL = false;
        }
        // The device id is sent as its MD5 hex digest; hashUsingMD5 describes when the plain input
        // is sent instead.
        urlStringBuilder.append(buildRegularParam(DEVICE_ID_PARAM, hashUsingMD5(deviceId))).append(SEMICOLON);
        if (alias != null && urlValidator.isValidAlias(alias)) {
            urlStringBuilder.append(buildRegularParam(ALIAS_PARAM, alias)).append(SEMICOLON);
        } else {
            LOGGER.w("The provided ad alias is not valid: " + alias + ".");
            validURL = false;
        }
        urlStringBuilder.append(buildRegularParam(RANDOM_PARAM, generateRandomString())).append(SEMICOLON);
        urlStringBuilder.append(buildKeyValueParam(SDK_VERSION_NAME_PARAM, "4")).append(SEMICOLON);
        // The five keys counted here are appn, appguid, alias, random and mversion, and all five
        // are counted even when appn or alias was left out above.
        defaultKeysCounter = 5;
        
        if (groupId != null) {
            urlStringBuilder.append(buildRegularParam(GROUP_PARAM, SIMPLE_NUMBER_FORMATER.format(groupId)))
                    .append(SEMICOLON);
            defaultKeysCounter++;
        }
        if (carrier != null) {
            urlStringBuilder.append(buildKeyValueParam(CARRIER_PARAM, carrier)).append(SEMICOLON);
            defaultKeysCounter++;
        }
        if (useFlash != null) {
            urlStringBuilder.append(buildKeyValueParam(FLASH_PARAM, String.valueOf(useFlash)))
                    .append(SEMICOLON);
            defaultKeysCounter++;
        }
        if (deliveryId != null) {
            urlStringBuilder.append(buildRegularParam(DELIVERY_ID, deliveryId)).append(SEMICOLON);
            defaultKeysCounter++;
        }
        // tagType is always written, so the counter ends at 6 or more.
        urlStringBuilder.append(buildRegularParam(TAG_TYPE, TAG)).append(SEMICOLON);
        defaultKeysCounter++;
    }

    /**
     * Adds the "kv" prefix before encoding, so "appn" is sent as "kvappn".
     */
    private String buildKeyValueParam(String key, String value) {
        key = KEY_VALUE_PARAM_PREFIX.concat(key);
        return buildRegularParam(key, value);
    }
    
    /**
     * Writes the encoded key once, then the encoded values separated by ':'. For key "kvcolor"
     * with values {red, blue}, the TreeSet iterates in sorted order and gives "kvcolor=blue:red".
     * An empty set gives "kvcolor=".
     */
    private String buildMultipleValueParam(String key, Set<String> values) {
        StringBuilder valueParam = new StringBuilder();
        try {
            valueParam.append(URLEncoder.encode(key, DEFAULT_ENCODING));
            valueParam.append(EQUALS);
            Iterator<String> iterator = values.iterator();
            while (iterator.hasNext()) {
                valueParam.append(URLEncoder.encode(iterator.next(), DEFAULT_ENCODING));
                if (iterator.hasNext()) {
                    valueParam.append(VALUE_SEPARATOR);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Whatever was appended before the exception is still returned.
            LOGGER.w("UTF-8 not supported on this platform. ");
        }
        return valueParam.toString();
    }
    
    private String buildRegularParam(String key, String value) {
        StringBuilder valueParam = new StringBuilder();
        try {
            valueParam.append(URLEncoder.encode(key, DEFAULT_ENCODING));
            valueParam.append(EQUALS);
            valueParam.append(URLEncoder.encode(value, DEFAULT_ENCODING));
        } catch (UnsupportedEncodingException e) {
            // Whatever was appended before the exception is still returned.
            LOGGER.w("UTF-8 not supported on this platform. ");
        }
        return valueParam.toString();
    }
    
    /**
     * A random UUID with its hyphens removed gives 32 hex characters, a different value in each
     * built URL.
     */
    private String generateRandomString() {
        UUID uuid = UUID.randomUUID();
        String myRandom = uuid.toString();
        return myRandom.replace("-", "");
    }
    
    /**
     * Digests the UTF-8 bytes and prints the 128-bit result as unsigned hexadecimal. BigInteger
     * drops leading zeros, so the result can be shorter than 32 digits. If MD5 or UTF-8 is
     * unavailable, the input is returned unhashed.
     */
    private String hashUsingMD5(String stringToHash) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            byte[] inBytes = stringToHash.getBytes(DEFAULT_ENCODING);
            BigInteger bi = new BigInteger(1, md.digest(inBytes));
            return bi.toString(16);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.w("MD5 not supported. Returning original String.");
            return stringToHash;
        } catch (UnsupportedEncodingException e) {
            LOGGER.w("UTF-8 not supported. Returning original String.");
            return stringToHash;
        }
    }
    
    public boolean isValidURL() {
        return validURL;
    }

    /**
     * Each call first merges the configuration's extra parameters. Existing keys are reused and
     * values are kept in sets, so repeating the call with an unchanged configuration adds nothing.
     * A key that would push the base plus the already accepted extras past 4096 characters is
     * skipped, and a later, shorter key can still fit.
     */
    @Override
    public String toString() {
        addExtraKeyValueParams(adConfiguration.getExtraKeyValueParams());
        StringBuilder afterQuestionMarkParams = new StringBuilder();
        for (Map.Entry<String, TreeSet<String>> keyValueParam : extraKeyValueParams.entrySet()) {
            String param = buildMultipleValueParam(keyValueParam.getKey(), keyValueParam.getValue());
            if (urlStringBuilder.length() + afterQuestionMarkParams.length() + param.length() > 
                        URLValidator.MAX_LENGTH_URL) {
                LOGGER.w("URL maximum size has been reached. Ignoring parameter: " + param);
            } else {
                afterQuestionMarkParams.append(param).append(SEMICOLON);
            }
        }
        String toReturn = urlStringBuilder.toString().concat(afterQuestionMarkParams.toString());
        // Every parameter is written with a trailing ';', so the final one is trimmed.
        if(toReturn.endsWith(SEMICOLON)) {
            toReturn = toReturn.substring(0, toReturn.length() - 1);
        }
        return toReturn;
    }
    
}
