package com.garvevo.mobilesdk.vast.request;

import com.garvevo.mobilesdk.adprovider.net.URLValidator;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.vast.GarvevoVideoConfiguration;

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

/**
 * A builder of video ad URLs.
 * 	
 */
public class VastURLBuilder {

    private static final LogUtil LOGGER = LogUtil.getInstance(VastURLBuilder.class);

    private static final String SEPARATOR = "/";
    /**
     * The base address takes the domain, then the network and subnetwork ids. For example, network
     * 123 and subnetwork 4 give the path /adsdk/3.0/123.4.
     */
    private static final String URL_MASK = "http://{0}/adsdk/3.0/{1}.{2}";

    /**
     * MAX_KEYS bounds the distinct extra keys, MAX_VALUES bounds the values per key, and
     * MAX_URL_SIZE bounds the length once extra parameters are added.
     */
    private static final int MAX_KEYS = 32;
    private static final int MAX_VALUES = 128;
    private static final int MAX_URL_SIZE = 4096;

    private StringBuilder builder;

    private URLValidator urlValidator = new URLValidator();
    private String alias;
    private String dimension;
    private Integer length;
    private Integer bitrate;
    private String videoType;
    private String appName;
    private String deviceId;
    private String carrier;
    private AdSpotType adSpotType;

    // Extra key-value params, each key with a limited number of values.
    private HashMap<String, TreeSet<String>> extraKeyValueParams = new LinkedHashMap<String, TreeSet<String>>();
    /**
     * This is counted together with the keys of extraKeyValueParams against MAX_KEYS.
     */
    private int defaultKeysCounter = 0;

    private static final String KEY_VALUE_PARAM_PREFIX = "kv";
    /**
     * Pattern #0 prints numbers without grouping, so 12345 stays "12345". MessageFormat given the
     * raw number would write "12,345" in many locales.
     */
    private static final NumberFormat SIMPLE_NUMBER_FORMATER = new DecimalFormat("#0");

    /**
     * build appends these fixed path segments after the ids, as /0/0/-1/GARVEVO.
     */
    private static final String PAGE_ID = "0";
    private static final String PLACEMENT_ID = "0";
    private static final String SIZE_ID = "-1";
    private static final String GARVEVO = "GARVEVO";

    private static final String EQUALS = "=";
    private static final String SEMICOLON = ";";
    private static final String VALUE_SEPARATOR = ":";

    private static final String ALIAS_PARAM = "alias";
    private static final String RANDOM_PARAM = "random";
    private static final String DEVICE_ID_PARAM = "appguid";
    private static final String SDK_VERSION_NAME_PARAM = "mversion";
    private static final String CARRIER_PARAM = "msdkcarrier";
    private static final String APP_NAME_VERSION_PARAM = "appn";
    private static final String VPARAM_SPOT_TYPE = "vidAS";
    private static final String VPARAM_DIMENSION = "vidDIM";
    private static final String VPARAM_LENGTH = "vidLEN";
    private static final String VPARAM_BITRATE = "vidBR";
    private static final String VPARAM_VIDEO_TYPE = "vidVT";
    private static final String VPARAM_RESPONSE = "vidRT";
    private static final String VPARAM_RESPONSE_VERSION = "vidRTV";
    private static final String TAG = "video";
    private static final String TAG_TYPE = "tagType";

    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String DEFAULT_RESPONSE_TYPE = "VAST";
    private static final String DEFAULT_RESPONSE_TYPE_VERSION = "2.0.1";

    /**
     * configuration.getExtraKeyValueParams() must not be null, and each of its lists must not be
     * null either.
     */
    public VastURLBuilder(GarvevoVideoConfiguration configuration) {

        this.builder = new StringBuilder();
        builder.append(MessageFormat.format(URL_MASK, configuration.getDomain(),
                                            SIMPLE_NUMBER_FORMATER.format(configuration.getNetworkId()),
                                            SIMPLE_NUMBER_FORMATER.format(configuration.getSubnetworkId())));

        addExtraKeyValueParams(configuration.getExtraKeyValueParams());
    }

    /**
     * The key is checked raw but stored with the kv prefix. A new key is admitted while
     * defaultKeysCounter plus the existing keys is below MAX_KEYS. Once a key is refused, its
     * later values are refused too, since the count only grows.
     */
    private void addExtraKeyValueParam(String key, String value) {

        String mappedKey = KEY_VALUE_PARAM_PREFIX + key;

        if (urlValidator.isValidKey(key) && urlValidator.isValidValue(value)) {

            TreeSet<String> values = this.extraKeyValueParams.get(mappedKey);

            if (values == null) {

                values = new TreeSet<String>();

                if ((this.defaultKeysCounter + this.extraKeyValueParams.keySet().size()) < MAX_KEYS) {
                    this.extraKeyValueParams.put(mappedKey, values);
                } else {
                    LOGGER
                            .w("The maximum number of keys has been reached for this URL. Skipping key: " + key
                                    + " and all its values.");
                    return;
                }
            }

            // The TreeSet keeps values sorted and unique, so a repeated value does not use up the
            // 128. Once the set is full, even a repeat is logged as skipped.
            if (values.size() < MAX_VALUES) {

                values.add(value);

            } else {
                LOGGER.w("The maximum number of values has been reached for key: " + key + ". Skipping value: "
                        + value);
            }

        } else {
            LOGGER.w("The key or value of the provided extra parameter contains invalid characters. "
                    + "Skipping parameter. Key: " + key + " Value: " + value);
        }
    }

    /**
     * Each value is added on its own, so one key with values a and b becomes one kv key holding
     * both.
     */
    private void addExtraKeyValueParams(Map<String, List<String>> params) {

        for (Map.Entry<String, List<String>> entry : params.entrySet()) {

            for (String value : entry.getValue()) {

                addExtraKeyValueParam(entry.getKey(), value);
            }
        }
    }

    private String buildKeyValueParam(String key, String value) {
        return buildRegularParam(KEY_VALUE_PARAM_PREFIX + key, value);
    }

    /**
     * Each value is encoded before joining with ':', so a ':' inside a value goes out as %3A and
     * is never read as the separator. For example, key kvcolor with {red, blue} gives
     * kvcolor=blue:red, in TreeSet order.
     */
    private String buildMultipleValueParam(String key, Set<String> values) {

        StringBuilder builder = new StringBuilder();

        try {
            builder.append(URLEncoder.encode(key, DEFAULT_ENCODING));
            builder.append(EQUALS);

            Iterator<String> iterator = values.iterator();

            while (iterator.hasNext()) {

                builder.append(URLEncoder.encode(iterator.next(), DEFAULT_ENCODING));

                if (iterator.hasNext()) {
                    builder.append(VALUE_SEPARATOR);
                }
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.w(DEFAULT_ENCODING + " not supported on this platform. ");
        }

        return builder.toString();
    }

    /**
     * Encodes as form data: a space becomes '+', and '=' and ';' become %3D and %3B, so a value
     * cannot split the ';'-separated list.
     */
    private String buildRegularParam(String key, String value) {

        StringBuilder builder = new StringBuilder();

        try {
            builder.append(URLEncoder.encode(key, DEFAULT_ENCODING));
            builder.append(EQUALS);
            builder.append(URLEncoder.encode(value, DEFAULT_ENCODING));
        } catch (UnsupportedEncodingException e) {
            LOGGER.w(DEFAULT_ENCODING + " not supported on this platform. ");
        }

        return builder.toString();
    }

    private String generateRandomString() {
        // A UUID string has 36 characters, and dropping its four dashes leaves 32 hex digits. A
        // new one is made on every call.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, or the input itself if MD5 or UTF-8 is not
     * available.
     */
    private String hashUsingMD5(String input) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Signum 1 reads the digest as a positive number, so the hex never starts with a minus
            // sign.
            return new BigInteger(1, md5.digest((input.getBytes(DEFAULT_ENCODING)))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.w("MD5 not supported. Returning original String.");
            return input;
        } catch (UnsupportedEncodingException e) {
            LOGGER.w("UTF-8 not supported. Returning original String.");
            return input;
        }
    }

    /**
     * Builds the end-point URL for this {@link VastURLBuilder} object.
     *
     * @return the end-point URL.
     * @throws InvalidVastURLException if there as an error building the URL.
     */
    public String build() throws InvalidVastURLException {

        builder.append(SEPARATOR).append(PAGE_ID);
        builder.append(SEPARATOR).append(PLACEMENT_ID);
        builder.append(SEPARATOR).append(SIZE_ID);
        builder.append(SEPARATOR).append(GARVEVO);

        String result = null;

        if (adSpotType != null) {
            builder.append(SEMICOLON + buildRegularParam(VPARAM_SPOT_TYPE, adSpotType.name()));

            if (appName != null) {
                builder.append(SEMICOLON + buildRegularParam(APP_NAME_VERSION_PARAM, appName));

                if (dimension != null)
                    builder.append(SEMICOLON + buildRegularParam(VPARAM_DIMENSION, dimension));

                if (length != null)
                    builder.append(SEMICOLON + buildRegularParam(VPARAM_LENGTH, "" + length));

                if (bitrate != null)
                    builder.append(SEMICOLON + buildRegularParam(VPARAM_BITRATE, "" + bitrate));

                // Response type and version are always sent, as VAST and 2.0.1.
                builder.append(SEMICOLON + buildRegularParam(VPARAM_RESPONSE, DEFAULT_RESPONSE_TYPE));
                builder.append(SEMICOLON
                        + buildRegularParam(VPARAM_RESPONSE_VERSION, DEFAULT_RESPONSE_TYPE_VERSION));

                if (videoType != null)
                    builder.append(SEMICOLON + buildRegularParam(VPARAM_VIDEO_TYPE, videoType));

                builder.append(SEMICOLON + buildRegularParam(TAG_TYPE, TAG));

                if (alias != null) {
                    builder.append(SEMICOLON + buildRegularParam(ALIAS_PARAM, alias));
                    // A fresh random value goes with every URL that has an alias.
                    builder.append(SEMICOLON + buildRegularParam(RANDOM_PARAM, generateRandomString()));

                    if (deviceId != null)
                        builder.append(SEMICOLON + buildRegularParam(DEVICE_ID_PARAM, hashUsingMD5(deviceId)));
                    else
                        throw new InvalidVastURLException(
                                                          "The provided device id is null. Please provide a valid value.");

                    if (carrier != null)
                        builder.append(SEMICOLON + buildKeyValueParam(CARRIER_PARAM, carrier));

                    // Carrier and SDK version go through buildKeyValueParam, so they are sent as
                    // kvmsdkcarrier and kvmversion=4.
                    builder.append(SEMICOLON + buildKeyValueParam(SDK_VERSION_NAME_PARAM, "4"));
                } else {
                    throw new InvalidVastURLException(
                                                      "The provided alias is null. Please provide a valid value.");
                }

                // This ';' is always added, so the string ends in ';' whether or not any extra key
                // follows. The trim below removes it.
                builder.append(SEMICOLON);
                StringBuilder keyValuesSB = new StringBuilder();
                for (Map.Entry<String, TreeSet<String>> entry : extraKeyValueParams.entrySet()) {

                    String currentKeyValue = buildMultipleValueParam(entry.getKey(), entry.getValue());

                    // Only extra parameters are limited. A whole key that would take the length
                    // past 4096 is dropped, yet later shorter keys may still fit. The ';' appended
                    // after each key is not part of this sum.
                    if ((builder.length() + keyValuesSB.length() + currentKeyValue.length()) <= MAX_URL_SIZE) {
                        keyValuesSB.append(currentKeyValue).append(SEMICOLON);
                    } else {
                        LOGGER.w("URL maximum size has been reached. Ignoring parameter: " + currentKeyValue);
                    }
                }

                result = builder.toString().concat(keyValuesSB.toString());

                // This strips the single trailing ';' left by the loop, or by the separator above
                // when there are no extras.
                if (result.endsWith(SEMICOLON))
                    result = result.substring(0, result.length() - 1);
            } else {
                throw new InvalidVastURLException(
                                                  "The provided application name is null. Please provide a valid value.");
            }
        } else {
            throw new InvalidVastURLException(
                                              "The provided adSpot type is null. Please provide a valid value.");
        }

        return result;
    }

    /**
     * Sets the ad spot type. The ad spot type is a required parameter.
     *
     * @param adSpotType the ad spot type.
     * @return this VastURLBuilder object.
     */
    public VastURLBuilder setAdSpotType(AdSpotType adSpotType) {
        this.adSpotType = adSpotType;
        return this;
    }

    /**
     * Sets the alias. The alias is a required parameter.
     *
     * @param alias the alias.
     * @return this VastURLBuilder object.
     */
    public VastURLBuilder setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    /**
     * Sets the application name/id. The application name/id is a required parameter.
     *
     * @param appName the application name/id.
     * @return this VastURLBuilder object.
     */
    public VastURLBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    /**
     * Sets the bitrate. The bitrate is an optional parameter.
     *
     * @param bitrate the bitrate.
     * @return this VastURLBuilder object.
     */
    public VastURLBuilder setBitrate(int bitrate) {
        // The field is an Integer, so null, the default, leaves vidBR out of the URL.
        this.bitrate = bitrate;
        return this;
    }

    /**
     * Sets the carrier. The carrier is an optional parameter.
     *
     * @param carrier the carrier.
     * @return this VastURLBuilder object.
     */
    public VastURLBuilder setCarrier(String carrier) {
        this.carrier = carrier;
        return this;
    }

    /**
     * Sets the device's id. The device id is a required parameter.
     *
     * @param deviceId the device's id.
     * @return this VastURLBuilder object.
     */
    public VastURLBuilder setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    /**
     * Sets the dimension, width by height. The dimension is an optional parameter.
     *
     * @param width the width.
     * @param height the height.
     * @return this VastURLBuilder object.
     */
    public VastURLBuilder setDimension(int width, int height) {
        // For example, 320 and 480 give "320x480".
        this.dimension = width + "x" + height;
        return this;
    }

    /**
     * Sets the video ad's length. The length is an optional parameter.
     *
     * @param length the length.
     * @return this VastURLBuilder object.
     */
    public VastURLBuilder setLength(int length) {
        // Left unset, length stays null and vidLEN is not sent.
        this.length = length;
        return this;
    }

    /**
     * Sets the video type. The video type is an optional parameter.
     *
     * @param videoType the video type.
     * @return this VastURLBuilder object.
     */
    public VastURLBuilder setVideoType(String videoType) {
        this.videoType = videoType;
        return this;
    }
}
