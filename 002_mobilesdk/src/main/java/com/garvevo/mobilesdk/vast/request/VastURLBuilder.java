package com.garvevo.mobilesdk.vast.request;

import com.garvevo.mobilesdk.adprovider.net.URLValidator;
import com.garvevo.mobilesdk.log.GarvevoLogger;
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
 * Util class used for constructing VAST URLs.
 */
public class VastURLBuilder {

  /**
   * One logger for the class; its warnings report every parameter that build() or the extra-param
   * setup drops.
   */
  private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(VastURLBuilder.class);
  private static final String DEFAULT_ENCODING = "UTF-8";
  private URLValidator urlValidator = new URLValidator();

  private static final String VPARAM_SPOT_TYPE = "vidAS";
  private static final String VPARAM_DIMENSION = "vidDIM";
  private static final String VPARAM_LENGTH = "vidLEN";
  private static final String VPARAM_BITRATE = "vidBR";
  private static final String VPARAM_RESPONSE = "vidRT";
  private static final String VPARAM_RESPONSE_VERSION = "vidRTV";
  private static final String VPARAM_VIDEO_TYPE = "vidVT";
  private static final String DEFAULT_RESPONSE_TYPE = "VAST";
  private static final String DEFAULT_RESPONSE_TYPE_VERSION = "2.0.1";
  private static final String KEY_VALUE_PARAM_PREFIX = "kv";
  private static final String SEMICOLON = ";";
  private static final String EQUALS = "=";
  private static final String VALUE_SEPARATOR = ":";

  private static final String PLACEMENT_ID = "0";
  private static final String PAGE_ID = "0";
  private static final String SIZE_ID = "-1";
  private static final String SEPARATOR = "/";

  private static final String GARVEVO = "GARVEVO";

  private static final String TAG = "video";
  private static final String TAG_TYPE = "tagType";

  private static final String DEVICE_ID_PARAM = "appguid";
  private static final String ALIAS_PARAM = "alias";
  private static final String RANDOM_PARAM = "random";
  private static final String SDK_VERSION_NAME_PARAM = "mversion";
  private static final String APP_NAME_VERSION_PARAM = "appn";
  private static final String CARRIER_PARAM = "msdkcarrier";

  /**
   * "#0" keeps ids as plain digits. Without it MessageFormat may render 12345 as 12,345, with a
   * grouping separator.
   */
  private static final NumberFormat SIMPLE_NUMBER_FORMATER = new DecimalFormat("#0");
  private static final String URL_MASK = "http://{0}/adsdk/3.0/{1}.{2}";

  private StringBuilder builder;
  private AdSpotType adSpotType;
  private String dimension;
  private Integer length;
  private Integer bitrate;
  private String deviceId;
  private String carrier;
  private String alias;
  private String appName;
  /**
   * LinkedHashMap keeps keys in insertion order, so extra params reach the URL in the order they
   * were added. Each TreeSet drops duplicate values and keeps them sorted.
   */
  private HashMap<String, TreeSet<String>> extraKeyValueParams = new LinkedHashMap<String, TreeSet<String>>();
  /**
   * Only read in the key limit check; nothing here changes it from 0.
   */
  private int defaultKeysCounter = 0;
  private String videoType;

  /**
   * Constructs a {@link VastURLBuilder} instance.
   * 
   * @param adConfiguration
   *          The adConfiguration object which serves as a base for the generated URL.
   */
  public VastURLBuilder(GarvevoVideoConfiguration adConfiguration) {
    builder = new StringBuilder();
    // Gives the host followed by the network and subnetwork ids joined by a dot. build() appends
    // everything else to this same builder.
    builder.append(MessageFormat.format(URL_MASK, adConfiguration.getDomain(),
            SIMPLE_NUMBER_FORMATER.format(adConfiguration.getNetworkId()),
            SIMPLE_NUMBER_FORMATER.format(adConfiguration.getSubnetworkId())));
    // Extra params are collected here. The URL length cap is only applied later, in build().
    addExtraKeyValueParams(adConfiguration.getExtraKeyValueParams());
  }

  /**
   * Video type (like- mp4, 3gpp etc.)
   * 
   * @param videoType
   * @return {@link VastURLBuilder}
   */
  public VastURLBuilder setVideoType(String videoType) {
    this.videoType = videoType;
    return this;
  }

  /**
   * Set the video bitrate. See {@link GarvevoVideoConfiguration#getBitrate()}
   * 
   * @param bitrate
   *          video bitrate
   * @return {@link VastURLBuilder}
   */
  public VastURLBuilder setBitrate(int bitrate) {
    this.bitrate = bitrate;
    return this;
  }

  /**
   * Set the video length.
   * 
   * @param length
   *          video length
   * @return {@link VastURLBuilder}
   */
  public VastURLBuilder setLength(int length) {
    this.length = length;
    return this;
  }

  /**
   * Video dimension.
   * 
   * @param width
   *          The width of the video as an integer
   * @param height
   *          The height of the video as an integer
   * @return {@link VastURLBuilder}
   */
  public VastURLBuilder setDimension(int width, int height) {
    this.dimension = width + "x" + height;
    return this;
  }

  /**
   * See {@link GarvevoVideoConfiguration#getAdSpotType()}
   * 
   * @param adSpotType
   * @return {@link VastURLBuilder}
   */
  public VastURLBuilder setAdSpotType(AdSpotType adSpotType) {
    this.adSpotType = adSpotType;
    return this;
  }

  /**
   * Setter for the alias string.
   * 
   * @param alias
   * @return {@link VastURLBuilder}
   */
  public VastURLBuilder setAlias(String alias) {
    this.alias = alias;
    return this;
  }

  /**
   * A unique device identifier. It is hashed with MD5 when the URL is built.
   * 
   * @param deviceId
   * @return {@link VastURLBuilder}
   */
  public VastURLBuilder setDeviceId(String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  /**
   * This is the application name that received the ad from the ad server
   * 
   * @param appName
   * @return {@link VastURLBuilder}
   */
  public VastURLBuilder setAppName(String appName) {
    this.appName = appName;
    return this;
  }

  /**
   * See: {@link GarvevoVideoConfiguration#getCarrier()}
   * 
   * @param carrier
   * @return {@link VastURLBuilder}
   */
  public VastURLBuilder setCarrier(String carrier) {
    this.carrier = carrier;
    return this;
  }

  /**
   * The constructed and encoded URL as string.
   * 
   * @return The fully defined URL string.
   * @throws InvalidVastURLException
   */
  public String build() throws InvalidVastURLException {

    // These fixed path segments come first, so their order is the URL order.
    builder.append(SEPARATOR + PLACEMENT_ID);
    builder.append(SEPARATOR + PAGE_ID);
    builder.append(SEPARATOR + SIZE_ID);
    builder.append(SEPARATOR + GARVEVO);

    // adSpotType, appName, alias and deviceId are required. A null one throws
    // InvalidVastURLException.
    if (adSpotType != null) {
      builder.append(SEMICOLON + buildRegularParam(VPARAM_SPOT_TYPE, adSpotType.name()));
    } else {
      throw new InvalidVastURLException("The provided adSpot type is null. Please provide a valid value.");
    }
    if (appName != null) {
      builder.append(SEMICOLON + buildRegularParam(APP_NAME_VERSION_PARAM, appName));
    } else {
      throw new InvalidVastURLException("The provided application name is null. Please provide a valid value.");
    }
    if (dimension != null) {
      builder.append(SEMICOLON + buildRegularParam(VPARAM_DIMENSION, dimension));
    }
    if (length != null) {
      builder.append(SEMICOLON + buildRegularParam(VPARAM_LENGTH, length + ""));
    }
    if (bitrate != null) {
      builder.append(SEMICOLON + buildRegularParam(VPARAM_BITRATE, bitrate + ""));
    }
    builder.append(SEMICOLON + buildRegularParam(VPARAM_RESPONSE, DEFAULT_RESPONSE_TYPE));
    builder.append(SEMICOLON + buildRegularParam(VPARAM_RESPONSE_VERSION, DEFAULT_RESPONSE_TYPE_VERSION));

    if (videoType != null) {
      builder.append(SEMICOLON + buildRegularParam(VPARAM_VIDEO_TYPE, videoType));
    }

    builder.append(SEMICOLON + buildRegularParam(TAG_TYPE, TAG));
    if (alias != null) {
      builder.append(SEMICOLON + buildRegularParam(ALIAS_PARAM, alias));
      // random is sent only together with alias: 32 hex characters taken from a UUID with the
      // dashes removed.
      builder.append(SEMICOLON + buildRegularParam(RANDOM_PARAM, generateRandomString()));
    } else {
      throw new InvalidVastURLException("The provided alias is null. Please provide a valid value.");
    }
    if (deviceId != null) {
      // The device id is sent as its MD5 hash. Only if MD5 or UTF-8 is unavailable does
      // hashUsingMD5 return it unchanged.
      builder.append(SEMICOLON + buildRegularParam(DEVICE_ID_PARAM, hashUsingMD5(deviceId)));
    } else {
      throw new InvalidVastURLException("The provided device id is null. Please provide a valid value.");
    }
    if (carrier != null) {
      builder.append(SEMICOLON + buildKeyValueParam(CARRIER_PARAM, carrier));
    }

    // Goes out as kvmversion=5 because of the kv prefix.
    builder.append(SEMICOLON + buildKeyValueParam(SDK_VERSION_NAME_PARAM, "5"));

    // Separator before the extra params. If none of them fit, it is trimmed at the end.
    builder.append(SEMICOLON);

    // Extra key-value params are appended only while the URL stays within 4096 characters
    StringBuilder kvStringBuilder = new StringBuilder();
    for (Map.Entry<String, TreeSet<String>> entry : extraKeyValueParams.entrySet()) {
      String keyValueParam = buildMultipleValueParam(entry.getKey(), entry.getValue());
      // The limit counts the separators added so far but not the one after this param. A param
      // that doesn't fit is skipped, yet a shorter later one can still be added.
      if ((builder.length() + kvStringBuilder.length() + keyValueParam.length()) <= 4096) {
        kvStringBuilder.append(keyValueParam).append(";");
      } else {
        LOGGER.w("URL maximum size has been reached. Ignoring parameter: " + keyValueParam);
      }
    }

    String url = builder.toString().concat(kvStringBuilder.toString());
    // Removes the last ';', left either by the separator before the extras or by the last extra
    // param.
    if (url.endsWith(";")) {
      url = url.substring(0, url.length() - 1);
    }

    return url;
  }

  /**
   * For example, msdkcarrier becomes the name kvmsdkcarrier.
   */
  private String buildKeyValueParam(String customKey, String value) {
    // Prefix all key values with the same prefix
    return buildRegularParam(KEY_VALUE_PARAM_PREFIX + customKey, value);
  }

  /**
   * @param param
   *          Parameter name
   * @param value
   *          Parameter value
   * @return String representation of an encoded name=value parameter.
   */
  private String buildRegularParam(String param, String value) {
    // On UnsupportedEncodingException, whatever was appended before the failure is returned.
    StringBuilder sb = new StringBuilder();
    try {
      sb.append(URLEncoder.encode(param, DEFAULT_ENCODING));
      sb.append(EQUALS);
      sb.append(URLEncoder.encode(value, DEFAULT_ENCODING));
    } catch (UnsupportedEncodingException e) {
      LOGGER.w("UTF-8 not supported on this platform. ");
    }
    return sb.toString();
  }

  private void addExtraKeyValueParams(Map<String, List<String>> params) {
    for (Map.Entry<String, List<String>> entry : params.entrySet()) {
      List<String> values = entry.getValue();
      for (String value : values) {
        try {
          // Values are URL-encoded before validation and storage. Keys stay raw here.
          addExtraKeyValueParam(entry.getKey(), URLEncoder.encode(value, DEFAULT_ENCODING));
        } catch (UnsupportedEncodingException e) {
          // Silently ignore the parameter pair
        }
      }
    }

  }

  private void addExtraKeyValueParam(String key, String value) {
    String actualKey = KEY_VALUE_PARAM_PREFIX + key;
    // The key is validated without the kv prefix, and the value in its encoded form.
    if (urlValidator.isValidKey(key) && urlValidator.isValidValue(value)) {
      TreeSet<String> paramsList = extraKeyValueParams.get(actualKey);

      if (null == paramsList) {
        paramsList = new TreeSet<String>();

        // Checked before the new key is inserted, so with the counter at 0 up to 33 keys are kept.
        // A later new key is dropped with all its values, while existing keys still accept values.
        if ((defaultKeysCounter + extraKeyValueParams.keySet().size()) > 32) {
          LOGGER.w("The maximum number of keys has been reached for this URL. Skipping key: " + key + " and all its values.");
          return;
        }

        extraKeyValueParams.put(actualKey, paramsList);
      }

      // At most 128 distinct values per key. Duplicates never count twice.
      if (paramsList.size() < 128) {
        paramsList.add(value);
      } else {
        LOGGER.w("The maximum number of values has been reached for key: " + key + ". Skipping value: " + value);
      }
    } else {
      LOGGER.w("The key or value of the provided extra parameter contains invalid characters. Skipping parameter. Key: " + key + " Value: " + value);
    }
  }

  /**
   * Builds a string representation of an encoded name=value1:value2...:valueN parameter.
   * 
   * @param param
   *          Parameter name
   * @param values
   *          Parameter values. Every value needs to be already encoded.
   * @return String representation of an encoded name=value:list parameter.
   */
  private String buildMultipleValueParam(String param, Set<String> values) {
    StringBuilder sb = new StringBuilder();
    try {
      sb.append(URLEncoder.encode(param, DEFAULT_ENCODING));
      sb.append(EQUALS);

      // From build() this is a TreeSet, so values are joined in sorted order: b then a gives a:b.
      Iterator<String> iterator = values.iterator();
      while (iterator.hasNext()) {
        sb.append(iterator.next());
        if (iterator.hasNext()) {
          sb.append(VALUE_SEPARATOR);
        }
      }
    } catch (UnsupportedEncodingException e) {
      LOGGER.w("UTF-8 not supported on this platform. ");
    }
    return sb.toString();
  }

  private String generateRandomString() {
    String uuid = UUID.randomUUID().toString();
    return uuid.replace("-", "");
  }

  private String hashUsingMD5(String subject) {
    MessageDigest messageDigest;
    try {
      messageDigest = MessageDigest.getInstance("MD5");
      byte[] input = subject.getBytes(DEFAULT_ENCODING);
      byte[] output = messageDigest.digest(input);
      // Signum 1 reads the digest as unsigned. toString(16) drops leading zeros, so the result can
      // be shorter than 32 hex digits.
      BigInteger bigInt = new BigInteger(1, output);
      return bigInt.toString(16);

    } catch (NoSuchAlgorithmException e) {
      LOGGER.w("MD5 not supported. Returning original String.");

    } catch (UnsupportedEncodingException e) {
      LOGGER.w("UTF-8 not supported. Returning original String.");
    }
    // Reached only when hashing fails; the unhashed input is returned instead.
    return subject;
  }
}
