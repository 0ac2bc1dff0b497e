/*
 * Builds the URL for a VAST video ad request from a video configuration, device information,
 * location data and values given through chained setters. The constructor writes the scheme, host,
 * network id and subnetwork id into a StringBuilder field, and stores the alias, the device id and
 * the configured custom key-values. build() then appends the fixed path segments and the
 * semicolon-separated parameters to that same builder and returns the text. Call setAppName and
 * setAdSpotType before build(), because the constructor sets neither; build() throws
 * InvalidVastURLException when the alias, application name, device id or ad spot type is null.
 * Whether a location is sent, and where it comes from, depends on the global location reporting
 * mode.
 */
package com.garvevo.mobilesdk.publisher.vast.request;

import android.annotation.SuppressLint;
import android.location.Location;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.LocationReportingMode;
import com.garvevo.mobilesdk.publisher.adprovider.net.GarvevoURLEncoder;
import com.garvevo.mobilesdk.publisher.adprovider.net.URLValidator;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceID;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.LocationMonitor;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.utils.SDKVersionProvider;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Class that is responsible for building the URL for the VAST request to the ad server. The URL has the form
 * {schema}://{host}[:port]/adsdk/3.0/{networkId}.{subnetworkId}/0/0/-1/GARVEVO followed by semicolon separated parameters
 * (alias, application, device, location, video and custom key-value parameters).
 */
public class VastURLBuilder {
    /**
     * When width or height equals this in addCompanionRequestParameters, the size part of the
     * region value is left empty.
     */
    public static final int NO_SIZE = 0;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. build() skips any location whose timestamp is older
     * than the current time minus this value.
     */
    public final static long OLDEST_LOCATION_AGE = 1000 * 60 * 60 * 24;    // 24 hours
    private static final String DIMENSIONS_SEPARATOR = "x";
    private static final SDKLogger LOGGER = SDKLogger.getInstance(VastURLBuilder.class);
    private static final String DEFAULT_ENCODING = "UTF-8";
    private URLValidator urlValidator = new URLValidator();

    private static final String VPARAM_SPOT_TYPE = "vidAS";
    private static final String VPARAM_DIMENSION = "vidDIM";
    private static final String VPARAM_LENGTH = "vidLEN";
    private static final String VPARAM_BITRATE = "vidBR";
    private static final String VPARAM_RESPONSE = "vidRT";
    private static final String VPARAM_RESPONSE_VERSION = "vidRTV";
    private static final String VPARAM_VIDEO_TYPE = "vidVT";
    private static final String VPARAM_DISPLAY_REGION = "vidREG";

    private static final String DEFAULT_DISPLAY_REGION_REQUEST_TYPE = "adiframe";
    private static final String DEFAULT_RESPONSE_TYPE = "VAST";
    private static final String DEFAULT_RESPONSE_TYPE_VERSION = "3.0";

    private final static String KEY_VALUE_PARAM_PREFIX = "kv";

    private final static String SEMICOLON = ";";
    private final static String EQUALS = "=";
    private final static String VALUE_SEPARATOR = ":";

    private static final String PLACEMENT_ID = "0";
    private static final String PAGE_ID = "0";
    private static final String SIZE_ID = "-1";

    private static final String SEPARATOR = "/";
    private static final String GARVEVO = "GARVEVO";
    private static final String TAG = "video";
    private static final String TAG_TYPE = "tagType";
    private static final String URL_ENCODING_FOR_SPACE = "+";
    private static final String CORRECTLY_ENCODED_SPACE = "%20";

    private static final String DEVICE_ID_PARAM = "appguid";

    protected static final String DEVICE_ID_LIMIT_AD_TRACKING = "limitadtracking";

    private static final String ALIAS_PARAM = "alias";
    private static final String RANDOM_PARAM = "random";
    private static final String SDK_VERSION_NAME_PARAM = "mversion";
    private static final String APP_NAME_VERSION_PARAM = "appn";

    protected static final String APP_BUNDLE_PARAM = "appbundle";

    private static final String FLASH_PARAM = "mflash";
    private static final String FLASH_VERSION = "flashver";
    private static final String LOCATION_LATITUDE = "lat";
    private static final String LOCATION_LONGITUDE = "long";
    private static final String LOCATION_SOURCE = "geosrc";
    private static final String LIVE_TEST_FLAG = "mlivetest";
    protected static final String SCREEN_WIDTH = "screenwidth";
    protected static final String SCREEN_HEIGHT = "screenheight";
    protected static final String SCREEN_DENSITY = "screendensity";
    private static final String DEVICE_OS = "deviceos";
    private static final String SDK_VERSION = "sdkversion";
    
    protected static final String DEVICE_UTC_OFFSET = "devutcoffset";
    protected static final String USER_UTC_OFFSET = "usrutcoffset";

    private static final String LOCATION_SOURCE_SDK = "1";
    private static final String LOCATION_SOURCE_APPLICATION = "3";

    private static final NumberFormat SIMPLE_NUMBER_FORMATER = new DecimalFormat("#0");
    /**
     * US symbols keep '.' as the decimal point whatever the device locale is. The "#0.0#" pattern
     * writes one or two fraction digits, so a density of 3 becomes "3.0" and 1.5 stays "1.5".
     */
    private static final DecimalFormatSymbols DECIMAL_FORMAT_SYMBOLS = new DecimalFormatSymbols(Locale.US);
    private static final DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("#0.0#", DECIMAL_FORMAT_SYMBOLS);
    /**
     * Writes up to eight fraction digits with no trailing zeros, so a latitude of 12.5 is written
     * as "12.5" and longer values are rounded to eight digits.
     */
    public static final DecimalFormat LOCATION_DECIMAL_FORMATTER = new DecimalFormat("##.########", DECIMAL_FORMAT_SYMBOLS);

    /**
     * {0} is the scheme, {1} the host with an optional port, and {2} and {3} the network and
     * subnetwork ids, which arrive already formatted as strings.
     */
    private static final String URL_MASK = "{0}://{1}/adsdk/3.0/{2}.{3}";
    /**
     * Starts with the prefix written by the constructor. build() appends to this builder in place
     * and returns its text.
     */
    private StringBuilder builder;

    private AdSpotType adSpotType;
    private String dimension;
    /**
     * Boxed, so null means the value was never set. In that case build() omits vidLEN; a null
     * bitrate likewise omits vidBR.
     */
    private Integer length;
    private Integer bitrate;
    private DeviceID deviceId;
    private String alias;
    private String appName;
    /**
     * Keyed by placement, so a second addCompanionRequestParameters call for the same placement
     * replaces the first value. build() joins the values in HashMap iteration order.
     */
    private HashMap<AdType, String> companionRequestParams = new HashMap<AdType, String>();
    /**
     * Keys are stored with the "kv" prefix. The LinkedHashMap keeps keys in the order they were
     * first added, and each TreeSet sorts its values and drops duplicates.
     */
    private HashMap<String, TreeSet<String>> extraKeyValueParams = new LinkedHashMap<String, TreeSet<String>>();
    private GarvevoVideoConfiguration videoConfiguration;

    private DeviceInformationProvider deviceInformationProvider;
    private String videoType;
    private String flashVersion;
    private LocationMonitor locationMonitor;

    /**
     * The URL prefix is fixed here from schema, domain, port, network and subnetwork. Alias and device id are
     * seeded from the configuration and provider and can be replaced by the setters before
     * build(). Custom params from the configuration go through the same validation and limits as
     * addExtraKeyValueParam.
     */
    public VastURLBuilder(GarvevoVideoConfiguration adConfiguration, 
                          DeviceInformationProvider deviceInformationProvider, 
                          String flashVersion, 
                          LocationMonitor locationMonitor) {
        this.videoConfiguration = adConfiguration;
        this.deviceInformationProvider = deviceInformationProvider;
        this.flashVersion = flashVersion;
        this.locationMonitor = locationMonitor;
        this.builder = new StringBuilder();
        // The ids are turned into strings before MessageFormat sees them, so it does not apply
        // locale grouping to numbers (1234 would become "1,234"). The "#0" pattern also rounds the
        // ids to whole numbers.
        // A port of 0 means no port in the host part, as in GarvevoURLBuilder.
        this.builder.append(MessageFormat.format(URL_MASK, adConfiguration.getSchema(),
                adConfiguration.getPort() == 0 ? adConfiguration.getDomain() : adConfiguration.getDomain() + ":" + adConfiguration.getPort(),
                SIMPLE_NUMBER_FORMATER.format(adConfiguration.getNetworkId()),
                SIMPLE_NUMBER_FORMATER.format(adConfiguration.getSubnetworkId())));
        // The configuration alias may be null; build() rejects a null alias unless setAlias
        // supplies one first.
        setAlias(adConfiguration.getAlias());
        // Seeds the device id from the provider. setDeviceId replaces it, and build() writes
        // whichever value the field holds.
        setDeviceId(deviceInformationProvider.getDeviceId());
        addExtraKeyValueParams(adConfiguration.getExtraKeyValueParams());
    }

    /**
     * This method adds the display region parameter for the companion request of the given placement.
     */
    @SuppressLint("DefaultLocale")
    public VastURLBuilder addCompanionRequestParameters(AdType placement, int width, int height) {
        StringBuilder stringBuilder = new StringBuilder();

        // Example: a placement named ABC with a size of 300 by 250 gives "abc:300x250:adiframe".
        // If either size is 0, it gives "abc::adiframe", with both colons kept.
        stringBuilder.append(placement.name().toLowerCase());
        stringBuilder.append(VALUE_SEPARATOR);
        // Both sizes must be non-zero; if only one is zero, the whole pair is dropped.
        if (width != NO_SIZE && height != NO_SIZE) {
            stringBuilder.append(width);
            stringBuilder.append(DIMENSIONS_SEPARATOR);
            stringBuilder.append(height);
        }
        stringBuilder.append(VALUE_SEPARATOR);
        stringBuilder.append(VastURLBuilder.DEFAULT_DISPLAY_REGION_REQUEST_TYPE);

        companionRequestParams.put(placement, stringBuilder.toString());
        return this;
    }

    public VastURLBuilder setVideoType(String videoType) {
        this.videoType = videoType;
        return this;
    }

    public VastURLBuilder setBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public VastURLBuilder setLength(int length) {
        this.length = length;
        return this;
    }

    public VastURLBuilder setDimension(int width, int height) {
        // For example, 640 and 360 give "640x360". build() writes it as vidDIM only when an ad
        // spot type is set.
        this.dimension = width + DIMENSIONS_SEPARATOR + height;
        return this;
    }

    public VastURLBuilder setAdSpotType(AdSpotType value) {
        this.adSpotType = value;
        return this;
    }

    public VastURLBuilder setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public VastURLBuilder setDeviceId(DeviceID deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public VastURLBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String build() throws InvalidVastURLException {
        // Appends "/0/0/-1/GARVEVO" after the network part that the constructor wrote.
        builder.append(SEPARATOR).append(PLACEMENT_ID);
        builder.append(SEPARATOR).append(PAGE_ID);
        builder.append(SEPARATOR).append(SIZE_ID);
        builder.append(SEPARATOR).append(GARVEVO);

        if (alias != null) {
            builder.append(SEMICOLON).append(buildRegularParam(ALIAS_PARAM, alias));
        } else {
            throw new InvalidVastURLException(ErrorCause.UNDEFINED, "The provided alias is null. Please provide a valid value.");
        }

        if (appName != null) {
            // appn goes through the "kv" prefix, giving "kvappn=...", while alias does not.
            builder.append(SEMICOLON).append(buildKeyValueParam(APP_NAME_VERSION_PARAM, appName));
        } else {
            throw new InvalidVastURLException(ErrorCause.UNDEFINED, "The provided application name is null. Please provide a valid value.");
        }

        // appbundle is optional and is left out when the provider returns no application id.
        if (deviceInformationProvider.getApplicationId() != null) {
            builder.append(SEMICOLON).append(buildRegularParam(APP_BUNDLE_PARAM, deviceInformationProvider.getApplicationId()));
        }
        // The id that gets written is the one held in the field, as set by setDeviceId.
        // With source NONE no appguid is sent. limitadtracking is sent
        // only for an advertising id.
        if (deviceId != null) {
            DeviceID deviceID = deviceId;
            if (!deviceID.getSource().equals(DeviceID.Source.NONE)) {
                builder.append(SEMICOLON).append(buildRegularParam(DEVICE_ID_PARAM, deviceID.getId()));
                if (DeviceID.Source.ADVERTISING_ID.equals(deviceID.getSource())) {
                    builder.append(SEMICOLON).append(buildRegularParam(DEVICE_ID_LIMIT_AD_TRACKING, Boolean.toString(deviceID.isLimitAdTrackingEnabled())));
                }
            }
        } else {
            throw new InvalidVastURLException(ErrorCause.UNDEFINED, "The provided device id is null. Please provide a valid value.");
        }

        // Each of these appends ends with a semicolon for the next parameter. screendensity does
        // not, so the flash parameter below adds its own leading semicolon.
        builder.append(SEMICOLON).append(buildKeyValueParam(SDK_VERSION_NAME_PARAM, "5")).append(SEMICOLON);
        builder.append(buildRegularParam(VastURLBuilder.SDK_VERSION, SDKVersionProvider.getSDKVersionWithUnderscores())).append(SEMICOLON);
        
        builder.append(buildRegularParam(DEVICE_OS, deviceInformationProvider.getDeviceOS())).append(SEMICOLON);
        builder.append(buildRegularParam(SCREEN_WIDTH, String.valueOf(deviceInformationProvider.getScreenWidth()))).append(SEMICOLON);
        builder.append(buildRegularParam(SCREEN_HEIGHT, String.valueOf(deviceInformationProvider.getScreenHeight()))).append(SEMICOLON);
        builder.append(buildRegularParam(SCREEN_DENSITY, DECIMAL_FORMATTER.format(deviceInformationProvider.getScreenDensity())));

        // kvmflash is always sent. It is "true" only when the constructor received a flash
        // version, and flashver follows only in that case.
        builder.append(SEMICOLON).append(buildKeyValueParam(FLASH_PARAM, String.valueOf(flashVersion != null)));
        if (flashVersion != null) {
            builder.append(SEMICOLON).append(buildRegularParam(FLASH_VERSION, String.valueOf(flashVersion)));
        }
        
        // In APPLICATION mode with a stored location, that location is used and the monitor is
        // stopped. Otherwise, in SDK mode or in APPLICATION mode with nothing stored, the monitor
        // is started and its last fix is used. That fix may be null, and then no lat, long or
        // geosrc is sent.
        if (isLocationProvisioningEnabled()) {
            Location lastKnownLocation = null;
            if (BaseConfiguration.getLocationReportingMode().equals(LocationReportingMode.APPLICATION) && BaseConfiguration.getLastUpdatedLocation() != null) {
                lastKnownLocation = BaseConfiguration.getLastUpdatedLocation();
                locationMonitor.stopMonitor();
            } else {
                locationMonitor.startMonitor();
                lastKnownLocation = locationMonitor.getLastKnownLocation();
            }
            if (lastKnownLocation != null) {
                // Example: a fix taken 25 hours ago has a time plus 86,400,000 below now, so it is
                // logged and skipped. A fix taken 23 hours ago is sent.
                if (lastKnownLocation.getTime() + OLDEST_LOCATION_AGE < System.currentTimeMillis()) {
                    LOGGER.d("Location ignored since it's too old.");
                } else {
                    builder.append(SEMICOLON).append(
                            buildRegularParam(LOCATION_LATITUDE, LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation.getLatitude())));
                    builder.append(SEMICOLON).append(
                            buildRegularParam(LOCATION_LONGITUDE, LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation.getLongitude())));
                    // geosrc is "3" in APPLICATION mode and "1" otherwise, as chosen by
                    // getLocationReportingMode.
                    builder.append(SEMICOLON).append(buildRegularParam(LOCATION_SOURCE, getLocationReportingMode()));
                }
            }
        }
        // A new 32-character hex value on every build, so no two requests carry the same random
        // parameter.
        builder.append(SEMICOLON).append(buildRegularParam(RANDOM_PARAM, generateRandomString()));
        builder.append(SEMICOLON).append(buildRegularParam(TAG_TYPE, TAG));
        builder.append(SEMICOLON).append(buildRegularParam("cc", "2"));
        

        // All video parameters, UTC offsets, the live test flag and the custom key-values are
        // written only in this branch. A null ad spot type skips them and reaches the exception at
        // the end, after the location monitor may already have been started.
        if (adSpotType != null) {
            builder.append(SEMICOLON).append(buildRegularParam(VPARAM_SPOT_TYPE, adSpotType.name()));
            if (this.dimension != null) {
                builder.append(SEMICOLON).append(buildRegularParam(VPARAM_DIMENSION, this.dimension));
            }

            if (length != null) {
                builder.append(SEMICOLON).append(buildRegularParam(VPARAM_LENGTH, String.valueOf(length)));
            }

            if (bitrate != null) {
                builder.append(SEMICOLON).append(buildRegularParam(VPARAM_BITRATE, String.valueOf(bitrate)));
            }

            builder.append(SEMICOLON).append(buildRegularParam(VPARAM_RESPONSE_VERSION, DEFAULT_RESPONSE_TYPE_VERSION));
            builder.append(SEMICOLON).append(buildRegularParam(VPARAM_RESPONSE, DEFAULT_RESPONSE_TYPE));
            // Gives "vidREG=a,b", with the values joined by commas. The companion strings are
            // appended as built and are not passed through buildRegularParam, so their colons stay
            // unencoded.
            if (!companionRequestParams.isEmpty()) {
                builder.append(SEMICOLON).append(VPARAM_DISPLAY_REGION).append(EQUALS);

                // The isEmpty check above ensures the first next() finds an element.
                Iterator<String> companionParamsIterator = companionRequestParams.values().iterator();
                builder.append(companionParamsIterator.next());
                while (companionParamsIterator.hasNext()) {
                    builder.append(",").append(companionParamsIterator.next());
                }
            }

            if (videoType != null) {
                builder.append(SEMICOLON).append(buildRegularParam(VPARAM_VIDEO_TYPE, videoType));
            }
            
            // Uses the offset of the device's default time zone at the current instant, so
            // daylight saving time is included. usrutcoffset is added only when the configuration
            // gives a user time zone.
            builder.append(SEMICOLON).append(DEVICE_UTC_OFFSET).append(EQUALS).append(getOffsetInMinutesAsEncodedStringForTimeZone(TimeZone.getDefault()));
            if (videoConfiguration.getUserTimeZone() != null) {
                builder.append(SEMICOLON).append(USER_UTC_OFFSET).append(EQUALS).append(getOffsetInMinutesAsEncodedStringForTimeZone(videoConfiguration.getUserTimeZone()));
            }
            
            // Closes the last video parameter, so the live test flag and the custom key-values can
            // follow without a leading separator.
            builder.append(SEMICOLON);
            // Custom key-values are collected here but joined after the live test flag, each one
            // followed by a semicolon.
            StringBuilder kvStringBuilder = new StringBuilder();
            for (Map.Entry<String, TreeSet<String>> entry : extraKeyValueParams.entrySet()) {
                // Example: the key "kvcolor" holding {blue, red} yields "kvcolor=blue:red".
                String keyValueParam = buildMultipleValueParam(entry.getKey(), entry.getValue());
                kvStringBuilder.append(keyValueParam).append(SEMICOLON);
            }
            
            // Adds "kvmlivetest=1;" only when the stored flag is true.
            boolean liveTestFlag = getLiveTestFlag();
            if (liveTestFlag) {
            	builder.append(buildKeyValueParam(LIVE_TEST_FLAG, "1")).append(SEMICOLON);
            }

            // The joined text ends with a semicolon in every case: from the closing separator
            // above, from the live test flag, or from the last key-value. This strip removes that
            // single trailing separator.
            String url = builder.toString().concat(kvStringBuilder.toString());
            if (url.endsWith(SEMICOLON)) {
                url = url.substring(0, url.length() - 1);
            }

            return url;
        }

        throw new InvalidVastURLException(ErrorCause.UNDEFINED, "The provided adSpot type is null. Please provide a valid value.");
    }

    /**
     * Any exception while reading the flag repository leaves the flag false, so a persistence
     * failure does not stop build().
     */
    private boolean getLiveTestFlag() {
        boolean liveTestFlag = false;
		try {
			liveTestFlag = PersistenceClient.getFlagRepository().getLiveTestFlag();
		} catch (Exception ignore) {
		}
        
        return liveTestFlag;
    }

	/**
	 * Example: UTC-5 gives getOffset = -18,000,000 ms, which is -300 minutes and produces
	 * "%2D300". UTC+5:30 gives "%2B330", and UTC itself gives "%2B0". %2D and %2B are the
	 * percent-encoded '-' and '+'. Integer division truncates toward zero, so any seconds are
	 * dropped.
	 */
	protected String getOffsetInMinutesAsEncodedStringForTimeZone(TimeZone timeZone) {
		String signEncoded;
		int offset = timeZone.getOffset(System.currentTimeMillis());
		int offsetInMinutes = offset / 60 / 1000;
		if (offsetInMinutes < 0) {
			signEncoded = "%2D";
		} else {
			signEncoded = "%2B";
		}
		
		return signEncoded + Math.abs(offsetInMinutes);
	}

    private String buildKeyValueParam(String customKey, String value) {
        // Adds the "kv" prefix before encoding, so buildKeyValueParam("appn", "x") gives
        // "kvappn=x".
        return buildRegularParam(KEY_VALUE_PARAM_PREFIX + customKey, value);
    }

    /**
     * The key is encoded with URLEncoder and the value with GarvevoURLEncoder. If UTF-8 is
     * unsupported, this returns whatever was appended before the failure, possibly an empty
     * string.
     */
    private String buildRegularParam(String param, String value) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(URLEncoder.encode(param, DEFAULT_ENCODING)).append(EQUALS);
            sb.append(GarvevoURLEncoder.encode(value, DEFAULT_ENCODING));
        } catch (UnsupportedEncodingException e) {
            LOGGER.w("UTF-8 not supported on this platform. ");
        }
        return sb.toString();
    }

    /**
     * Each value is URL-encoded as UTF-8 before it is validated and stored, so URLEncoder turns a
     * space into "+". A value whose encoding fails is skipped.
     */
    private void addExtraKeyValueParams(Map<String, List<String>> params) {
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            for (String value : entry.getValue()) {
                try {
                    addExtraKeyValueParam(entry.getKey(), URLEncoder.encode(value, DEFAULT_ENCODING));
                } catch (UnsupportedEncodingException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * The key is checked in raw form, and the value in the already-encoded form. No new key is
     * stored once 192 keys exist, and no value is added once 4092 values are stored across all
     * keys, counted before the add. Example: with 4091 values stored, one more is accepted and the
     * next is refused. A duplicate value leaves the TreeSet and the count unchanged.
     */
    private void addExtraKeyValueParam(String key, String value) {
        String actualKey = KEY_VALUE_PARAM_PREFIX + key;
        if (urlValidator.isValidKey(key) && urlValidator.isValidValue(value)) {
            TreeSet<String> paramsList = extraKeyValueParams.get(actualKey);
            if (null == paramsList) {
                paramsList = new TreeSet<String>();
                // The size check comes before the put, so at most 192 keys are kept. Later values
                // of a skipped key find no entry either and take this branch again.
                if (extraKeyValueParams.keySet().size() >= 192) {
                    LOGGER.w("The maximum number of keys has been reached for this URL. Skipping key: " + key + " and all its values.");
                    return;
                } else {
                    extraKeyValueParams.put(actualKey, paramsList);
                }
            }
            
            if (getTotalNumberOfCustomValues() < 4092) {
                paramsList.add(value);
            } else {
                LOGGER.w("The maximum number of values has been reached for key: " + key + ". Skipping value: " + value);
            }
        } else {
            LOGGER.w("The key or value of the provided extra parameter contains invalid characters. "
                    + "Skipping parameter. Key: " + key + " Value: " + value);
        }
    }

    /**
     * Sums the set sizes over all keys. It runs for every value added, so its cost grows with the
     * number of stored keys.
     */
    private int getTotalNumberOfCustomValues() {
        int numberOfValues = 0;
        for (String key : extraKeyValueParams.keySet()) {
            numberOfValues += extraKeyValueParams.get(key).size();
        }
        return numberOfValues;
    }
    
    /**
     * Builds "kvkey=v1:v2" with the values in the set's order, separated by colons. Each value was
     * already URL-encoded when it was stored.
     */
    private String buildMultipleValueParam(String param, Set<String> values) {
        StringBuilder sb = new StringBuilder();
        try {
            // Only the key is encoded here; the values are appended as stored, because
            // addExtraKeyValueParams encoded them before storing.
            sb.append(URLEncoder.encode(param, DEFAULT_ENCODING)).append(EQUALS);
            Iterator<String> iterator = values.iterator();
            while (iterator.hasNext()) {
                sb.append(iterator.next());
                if (iterator.hasNext()) {
                    // another value follows, append separator
                    sb.append(VALUE_SEPARATOR);
                }
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.w("UTF-8 not supported on this platform. ");
        }
        return sb.toString();
    }

    private String generateRandomString() {
        // The UUID string has 36 characters, including four hyphens. Removing the hyphens leaves
        // 32 hex characters.
        String uuid = UUID.randomUUID().toString();
        return uuid.replace("-", "");
    }

    protected boolean isLocationProvisioningEnabled() {
        // True only in SDK or APPLICATION reporting mode and when the remote location flag is set.
        // Unlike getLiveTestFlag, this does not catch an exception from the flag repository, so
        // one propagates out of build().
        return (BaseConfiguration.getLocationReportingMode().equals(LocationReportingMode.SDK) || BaseConfiguration.getLocationReportingMode()
                .equals(LocationReportingMode.APPLICATION))
                && PersistenceClient.getFlagRepository().getRemoteLocationFlag();
    }

    protected String getLocationReportingMode() {
        // Any mode other than APPLICATION, including SDK, maps to "1".
        LocationReportingMode locationMode = BaseConfiguration.getLocationReportingMode();
        if (LocationReportingMode.APPLICATION.equals(locationMode)) {
            return LOCATION_SOURCE_APPLICATION;
        }
        return LOCATION_SOURCE_SDK;
    }
}
