/*
 * Assembles the ad request URL for VAST video ads as a base address, fixed path segments and a
 * semicolon-separated list of name=value parameters. The constructor seeds the shared builder with
 * the base address from the video configuration and stores the alias, the device ID and the
 * configuration's extra key-values. The fluent setters then fill the optional fields. build()
 * appends everything in a fixed order, checks the required fields, adds device, location and
 * time-zone data, and fits the extra key-values within 4096 characters. Because build() appends to
 * the builder the constructor seeded, call it once per instance and only after the setters.
 */
package com.garvevo.mobilesdk.publisher.vast.request;

import android.annotation.SuppressLint;
import android.location.Location;

import com.garvevo.mobilesdk.commons.API;
import com.garvevo.mobilesdk.commons.deviceinfo.DeviceID;
import com.garvevo.mobilesdk.commons.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.LocationMonitor;
import com.garvevo.mobilesdk.commons.utils.SDKVersionProvider;
import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.LocationReportingMode;
import com.garvevo.mobilesdk.publisher.adprovider.net.URLValidator;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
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

public class VastURLBuilder {

    /**
     * One day in milliseconds (1000 * 60 * 60 * 24 = 86,400,000); build() drops any location whose
     * fix time is older than this.
     */
    public static final long OLDEST_LOCATION_AGE = 1000 * 60 * 60 * 24;
    /**
     * Passing this as either the width or the height to addCompanionRequestParameters leaves the
     * size out of that companion entry.
     */
    public static final int NO_SIZE = 0;
    private static final String DIMENSIONS_SEPARATOR = "x";
    private static final SDKLogger LOGGER = SDKLogger.getInstance(VastURLBuilder.class);
    private static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * Checks each extra key and its already URL-encoded value before addExtraKeyValueParam stores
     * them.
     */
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
    private static final String DEFAULT_RESPONSE_TYPE_VERSION = "2.0.1";
    /**
     * Prepended to custom keys, so "appn" is sent as "kvappn" and each extra key "k" is stored as
     * "kvk".
     */
    private static final String KEY_VALUE_PARAM_PREFIX = "kv";
    private static final String SEMICOLON = ";";
    private static final String EQUALS = "=";
    private static final String VALUE_SEPARATOR = ":";
    /**
     * This and the next three constants form the fixed path tail "/0/0/-1/GARVEVO" that build()
     * appends before the first parameter.
     */
    private static final String PLACEMENT_ID = "0";
    private static final String PAGE_ID = "0";
    private static final String SIZE_ID = "-1";
    private static final String SEPARATOR = "/";
    private static final String GARVEVO = "GARVEVO";
    private static final String TAG = "video";
    private static final String TAG_TYPE = "tagType";
    //The following parameters are related to device ID provisioning.
    private static final String DEVICE_ID_PARAM = "appguid";
    protected static final String DEVICE_ID_LIMIT_AD_TRACKING = "limitadtracking";
    private static final String DEVICE_ID_SOURCE = "appguidsource";
    private static final String ALIAS_PARAM = "alias";
    private static final String RANDOM_PARAM = "random";
    private static final String SDK_VERSION_NAME_PARAM = "mversion";
    private static final String APP_NAME_VERSION_PARAM = "appn";
    private static final String FLASH_PARAM = "mflash";
    private static final String FLASH_VERSION = "flashver";
    private static final String LOCATION_LATITUDE = "lat";
    private static final String LOCATION_LONGITUDE = "long";
    private static final String LIVE_TEST_FLAG = "mlivetest";
    private static final String CARRIER_PARAM = "msdkcarrier";
    protected static final String CONNECTION_TYPE = "connectiontype";
    protected static final String SCREEN_WIDTH = "screenwidth";
    protected static final String SCREEN_HEIGHT = "screenheight";
    protected static final String SCREEN_DENSITY = "screendensity";
    protected static final String DEVICE_MANUFACTURER = "devicemanufacturer";
    protected static final String DEVICE_MODEL = "devicemodel";
    protected static final String DEVICE_OS = "deviceos";
    private static final String SDK_VERSION = "sdkversion";
    private static final String URL_UTC_OFFSET = "aduho";

    private static final NumberFormat SIMPLE_NUMBER_FORMATER;
    private static final DecimalFormatSymbols DECIMAL_FORMAT_SYMBOLS;
    private static final DecimalFormat DECIMAL_FORMATTER;

    static {
        //Number format that prints numbers with no decimal places needed, and strips separators from the number text.
        SIMPLE_NUMBER_FORMATER = new DecimalFormat("#0");
        // US symbols force '.' as the decimal separator whatever the device locale is, so a
        // density is written as "1.5" and never "1,5".
        DECIMAL_FORMAT_SYMBOLS = new DecimalFormatSymbols(Locale.US);
        // Writes at least one and at most two decimals: 3 becomes "3.0", 1.5 stays "1.5" and 1.333
        // becomes "1.33".
        DECIMAL_FORMATTER = new DecimalFormat("#0.0#", DECIMAL_FORMAT_SYMBOLS);
    }

    //To avoid losing too much precision in the location parameters
    public static final DecimalFormat LOCATION_DECIMAL_FORMATTER = new DecimalFormat("##.########", VastURLBuilder.DECIMAL_FORMAT_SYMBOLS);
    private static final String URL_MASK = "http://{0}/adsdk/3.0/{1}.{2}";

    /**
     * Created by the constructor holding only the base address; build() appends the path and every
     * parameter to it.
     */
    private StringBuilder builder;

    private AdSpotType adSpotType;
    private String dimension;
    private Integer length;
    private Integer bitrate;
    private DeviceID deviceId;
    private String carrier;
    private String alias;
    private String appName;

    /**
     * Keyed by placement, so a second call for the same AdType replaces the earlier entry. Being a
     * HashMap, it joins entries into vidREG in hash order, not call order.
     */
    private HashMap<AdType, String> companionRequestParams = new HashMap<AdType, String>();
    // These are the publisher configuration's extra params.
    private HashMap<String, TreeSet<String>> extraKeyValueParams = new LinkedHashMap<String, TreeSet<String>>();
    /**
     * Added to the current number of extra keys when addExtraKeyValueParam checks the 32-key
     * limit.
     */
    private int defaultKeysCounter = 0;
    private DeviceInformationProvider deviceInformationProvider;
    private String videoType;
    private String flashVersion;
    private LocationMonitor locationMonitor;

    /**
     * The IDs are formatted to strings before MessageFormat sees them, because MessageFormat would
     * format a raw number with grouping (1234 as "1,234") and corrupt the path.
     */
    public VastURLBuilder(GarvevoVideoConfiguration adConfiguration, DeviceInformationProvider deviceInformationProvider, String flashVersion, LocationMonitor locationMonitor) {

        this.deviceInformationProvider = deviceInformationProvider;
        this.flashVersion = flashVersion;
        this.locationMonitor = locationMonitor;

        this.builder = new StringBuilder();
        this.builder.append(MessageFormat.format(URL_MASK, adConfiguration.getDomain(),
                SIMPLE_NUMBER_FORMATER.format(adConfiguration.getNetworkId()),
                SIMPLE_NUMBER_FORMATER.format(adConfiguration.getSubnetworkId())));
        this.setAlias(adConfiguration.getAlias());
        // Takes the device ID from the provider; setDeviceId can replace it before build().
        this.setDeviceId(deviceInformationProvider.getDeviceId());

        // Extra parameters are encoded, validated and capped here, at construction, so later
        // changes to the configuration's map do not reach this builder.
        this.addExtraKeyValueParams(adConfiguration.getExtraKeyValueParams());
    }

    /**
     * Builds one companion entry of the form "placement:WxH:adiframe" from the lower-cased enum
     * name, for example "<name>:300x250:adiframe". An entry with no size keeps both colons, as in
     * "<name>::adiframe".
     */
    @SuppressLint("DefaultLocale")
    public VastURLBuilder addCompanionRequestParameters(AdType placement, int width, int height) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(placement.name().toLowerCase());
        stringBuilder.append(VALUE_SEPARATOR);

        // Both sides must be non-zero; a width of 300 with a height of 0 drops the size entirely.
        if (width != VastURLBuilder.NO_SIZE && height != VastURLBuilder.NO_SIZE) {
            stringBuilder.append(width).append(DIMENSIONS_SEPARATOR).append(height);
        }

        stringBuilder.append(VALUE_SEPARATOR);
        stringBuilder.append(DEFAULT_DISPLAY_REGION_REQUEST_TYPE);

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

    /**
     * Stored as "WxH", for example 640 and 480 give "640x480"; the value is sent only when this
     * setter was called.
     */
    public VastURLBuilder setDimension(int width, int height) {
        this.dimension = width + DIMENSIONS_SEPARATOR + height;
        return this;
    }

    public VastURLBuilder setAdSpotType(AdSpotType adSpotType) {
        this.adSpotType = adSpotType;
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

    public VastURLBuilder setCarrier(String carrier) {
        this.carrier = carrier;
        return this;
    }

    /**
     * Throws InvalidVastURLException when alias, appName, deviceId or adSpotType is null. Each
     * check runs at its own point in the sequence, so the parameters before it have already been
     * appended to the builder.
     */
    public String build() throws InvalidVastURLException {
        builder.append(SEPARATOR).append(PLACEMENT_ID);
        builder.append(SEPARATOR).append(PAGE_ID);
        builder.append(SEPARATOR).append(SIZE_ID);
        builder.append(SEPARATOR).append(GARVEVO);

        if (alias == null) throw new InvalidVastURLException("The provided alias is null. Please provide a valid value.");
        // buildRegularParam URL-encodes both the name and the value in UTF-8, so a space in the
        // alias is sent as '+'.
        builder.append(SEMICOLON).append(buildRegularParam(ALIAS_PARAM, this.alias));

        if (appName == null) throw new InvalidVastURLException("The provided application name is null. Please provide a valid value.");
        // Sent as a key-value parameter, so it appears as "kvappn".
        builder.append(SEMICOLON).append(buildKeyValueParam(APP_NAME_VERSION_PARAM, this.appName));

        if (deviceId == null) throw new InvalidVastURLException("The provided device id is null. Please provide a valid value.");
        DeviceID deviceID = this.deviceId;
        //Append the device ID only when it has a source.
        if (!deviceID.getSource().equals(DeviceID.Source.NONE)) {
            // A device ID whose source is NONE sends none of the three device parameters.
            builder.append(SEMICOLON).append(buildRegularParam(DEVICE_ID_PARAM, deviceID.getId()));
            //Add the "Is limit ad tracking enabled" parameter.
            if (DeviceID.Source.ADVERTISING_ID.equals(deviceID.getSource())) {
                // The limit-ad-tracking flag is sent as "true" or "false" only when the ID comes
                // from the advertising ID source.
                builder.append(SEMICOLON).append(buildRegularParam(DEVICE_ID_LIMIT_AD_TRACKING, Boolean.toString(deviceID.isLimitAdTrackingEnabled())));
            }
            // The source value is always "os" whenever an ID is sent.
            builder.append(SEMICOLON).append(buildRegularParam(DEVICE_ID_SOURCE, "os"));
        }
        //SDK Version Name parameter.
        builder.append(SEMICOLON).append(buildKeyValueParam(SDK_VERSION_NAME_PARAM, "5"));
        //SDK Version Number parameter.
        builder.append(SEMICOLON).append(buildRegularParam(SDK_VERSION, SDKVersionProvider.getSDKVersionWithUnderscores(API.PUBLISHER)));

        builder.append(SEMICOLON).append(buildRegularParam(CONNECTION_TYPE, deviceInformationProvider.getNetworkType()));
        builder.append(SEMICOLON).append(buildRegularParam(DEVICE_MANUFACTURER, deviceInformationProvider.getDeviceManufacturer()));
        builder.append(SEMICOLON).append(buildRegularParam(DEVICE_MODEL, deviceInformationProvider.getDeviceModel()));
        builder.append(SEMICOLON).append(buildRegularParam(DEVICE_OS, deviceInformationProvider.getDeviceOS()));
        builder.append(SEMICOLON).append(buildRegularParam(SCREEN_WIDTH, String.valueOf(deviceInformationProvider.getScreenWidth())));
        builder.append(SEMICOLON).append(buildRegularParam(SCREEN_HEIGHT, String.valueOf(deviceInformationProvider.getScreenHeight())));
        // Density goes through the US-symbol formatter, so for example 2.0 is written as "2.0".
        builder.append(SEMICOLON).append(buildRegularParam(SCREEN_DENSITY, DECIMAL_FORMATTER.format(deviceInformationProvider.getScreenDensity())));

        // Flash params
        builder.append(SEMICOLON).append(buildKeyValueParam(FLASH_PARAM, String.valueOf(flashVersion != null)));
        // kvmflash is always sent as "true" or "false"; flashver follows only when a version
        // string was given.
        if (flashVersion != null) { //If flash is detected
            builder.append(SEMICOLON).append(buildRegularParam(FLASH_VERSION, String.valueOf(flashVersion)));
        }

        // Location is considered only when the reporting mode is SDK or APPLICATION and the remote
        // location flag is on.
        if (isLocationProvisioningEnabled()) {
            Location lastKnownLocation = null;
            // In APPLICATION mode with a location supplied by the application, that location is
            // used and the SDK monitor is stopped. Otherwise the monitor is started and its last
            // known location is read, which may still be null.
            if (BaseConfiguration.getLocationReportingMode().equals(LocationReportingMode.APPLICATION)
                    && BaseConfiguration.getLastUpdatedLocation() != null) {
                lastKnownLocation = BaseConfiguration.getLastUpdatedLocation();
                locationMonitor.stopMonitor();
            } else {
                locationMonitor.startMonitor();
                lastKnownLocation = locationMonitor.getLastKnownLocation();
            }
            if (lastKnownLocation != null) {
                //Only append the location if it's recent enough!
                if (lastKnownLocation.getTime() + OLDEST_LOCATION_AGE < System.currentTimeMillis()) {
                    // Example: a fix taken 25 hours ago gives fix + 24h < now, so it is logged and
                    // skipped; a fix taken 23 hours ago is sent.
                    LOGGER.d("Location ignored since it's too old.");
                } else {
                    // Coordinates keep up to eight decimals with a '.' separator, so 40.123456789
                    // is written as "40.12345679".
                    builder.append(SEMICOLON).append(buildRegularParam(LOCATION_LATITUDE, VastURLBuilder.LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation.getLatitude())));
                    builder.append(SEMICOLON).append(buildRegularParam(LOCATION_LONGITUDE, VastURLBuilder.LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation.getLongitude())));
                }
            }
        }

        if (carrier != null) {
            builder.append(SEMICOLON).append(buildKeyValueParam(CARRIER_PARAM, carrier));
        }

        // A 32-character hex string from a random UUID with its four hyphens removed, so each
        // built URL differs.
        builder.append(SEMICOLON).append(buildRegularParam(RANDOM_PARAM, generateRandomString()));
        builder.append(SEMICOLON).append(buildRegularParam(TAG_TYPE, TAG));
        builder.append(SEMICOLON).append(buildRegularParam("cc", "2"));

        // The spot type is required, and its enum name is sent as the value of vidAS.
        if (adSpotType == null) throw new InvalidVastURLException("The provided adSpot type is null. Please provide a valid value.");
        builder.append(SEMICOLON).append(buildRegularParam(VPARAM_SPOT_TYPE, adSpotType.name()));
        if (dimension != null) {
            builder.append(SEMICOLON).append(buildRegularParam(VPARAM_DIMENSION, dimension));
        }
        if (length != null) {
            builder.append(SEMICOLON).append(buildRegularParam(VPARAM_LENGTH, String.valueOf(length)));
        }
        if (bitrate != null) {
            builder.append(SEMICOLON).append(buildRegularParam(VPARAM_BITRATE, String.valueOf(bitrate)));
        }
        builder.append(SEMICOLON).append(buildRegularParam(VPARAM_RESPONSE_VERSION, DEFAULT_RESPONSE_TYPE_VERSION));
        builder.append(SEMICOLON).append(buildRegularParam(VPARAM_RESPONSE, DEFAULT_RESPONSE_TYPE));

        // Builds "vidREG=a,b,..." from the stored companion entries without URL-encoding them,
        // keeping the ':' separators literal; the first entry is taken before the loop so commas
        // go only between entries.
        if (!companionRequestParams.isEmpty()) {
            builder.append(SEMICOLON).append(VPARAM_DISPLAY_REGION).append(EQUALS);
            Iterator<String> companionParamsIterator = companionRequestParams.values().iterator();
            builder.append(companionParamsIterator.next());

            while (companionParamsIterator.hasNext()) {
                builder.append(",").append(companionParamsIterator.next());
            }
        }
        if (videoType != null) {
            builder.append(SEMICOLON).append(buildRegularParam(VPARAM_VIDEO_TYPE, videoType));
        }

        // Appended raw and not through buildRegularParam, because the sign is already
        // percent-encoded and encoding it again would turn "%2B" into "%252B".
        builder.append(SEMICOLON).append(URL_UTC_OFFSET).append(EQUALS).append(getOffsetInMinutesAsEncodedString());
        // This trailing separator lets the live test flag and the extra key-values follow without
        // a leading semicolon; any semicolon left at the very end is trimmed later.
        builder.append(SEMICOLON);

        // Reading the live test flag shouldn't impact the normal use of the API.
        // If something goes wrong, as a fail safe approach we simply disable the flag.
        boolean liveTestFlag = getLiveTestFlag();
        // The flag entry carries its own trailing semicolon for the same reason.
        if (liveTestFlag) {
            builder.append(buildKeyValueParam(LIVE_TEST_FLAG, "1")).append(SEMICOLON);
        }

        // Each extra parameter is checked against the 4096-character limit, counting the builder,
        // the extras kept so far and the candidate. One that does not fit is skipped, but a later,
        // shorter one can still be added. For example, with 4000 characters used, a 90-character
        // parameter fits and a further 20-character one does not.
        StringBuilder kvStringBuilder = new StringBuilder();
        for (Map.Entry<String, TreeSet<String>> entry: extraKeyValueParams.entrySet()) {
            String keyValueParam = buildMultipleValueParam(entry.getKey(), entry.getValue());
            if (builder.length() + kvStringBuilder.length() + keyValueParam.length() <= 4096) {
                kvStringBuilder.append(keyValueParam).append(SEMICOLON);
            } else {
                LOGGER.w("URL maximum size has been reached. Ignoring parameter: " + keyValueParam);
            }
        }

        // The extra key-value parameters are joined after everything else, so they come after the
        // live test flag.
        String url = builder.toString().concat(kvStringBuilder.toString());
        // Trim last semicolon if present.
        if (url.endsWith(SEMICOLON)) {
            // With no extra parameters and no live test flag, the URL ends with the separator
            // after the UTC offset, which is removed here.
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Reads the live test flag from the flag repository. If any exception surfaces,
     * the flag is treated as false.
     *
     * @return whether the live test flag is enabled
     */
    private boolean getLiveTestFlag() {
        try {
            // Any exception, including one from getting the repository itself, reads as false, so
            // build() never fails over this flag.
            return PersistenceClient.getFlagRepository().getLiveTestFlag();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the current offset from UTC in minutes, daylight saving included, with the sign
     * percent-encoded ("%2B" for '+', "%2D" for '-'). Example: UTC-3 gives -10,800,000 ms, -180
     * minutes and "%2D180"; UTC+5:30 gives "%2B330"; UTC itself gives "%2B0".
     */
    protected String getOffsetInMinutesAsEncodedString() {
        TimeZone currentTimeZone = TimeZone.getDefault();
        int offset = currentTimeZone.getOffset(System.currentTimeMillis());

        int offsetInMinutes = (offset / 60) /1000;
        String signEncoded = offsetInMinutes < 0 ? "%2D" : "%2B";
        return signEncoded + Math.abs(offsetInMinutes);
    }

    /**
     * Adds the "kv" prefix and then encodes, so "mflash" becomes "kvmflash=...".
     */
    private String buildKeyValueParam(String customKey, String value) {
        return buildRegularParam(KEY_VALUE_PARAM_PREFIX + customKey, value);
    }

    /**
     * If UTF-8 encoding fails, the warning is logged and an empty string is returned, so that
     * parameter contributes only its separating semicolon.
     */
    private String buildRegularParam(String param, String value) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(URLEncoder.encode(param, DEFAULT_ENCODING))
                    .append(EQUALS)
                    .append(URLEncoder.encode(value, DEFAULT_ENCODING));
        } catch (UnsupportedEncodingException e) {
            LOGGER.w("UTF-8 not supported on this platform. ");
        }
        return sb.toString();
    }

    /**
     * Each value is URL-encoded before validation, so the validator and the stored set hold the
     * encoded form; keys are passed unencoded. A value that cannot be encoded is dropped silently
     * while the key's other values are still processed.
     */
    private void addExtraKeyValueParams(Map<String, List<String>> params) {
        for (Map.Entry<String, List<String>> entry: params.entrySet()) {
            for (String value: entry.getValue()) {
                try {
                    addExtraKeyValueParam(entry.getKey(), URLEncoder.encode(value, DEFAULT_ENCODING));
                } catch (UnsupportedEncodingException e) {
                    // Values that cannot be encoded are skipped.
                }
            }
        }
    }

    /**
     * Validates the raw key and the encoded value, and stores the value under the "kv"-prefixed
     * key. Values for one key sit in a TreeSet, so duplicates collapse to one entry and the values
     * come out sorted.
     */
    private void addExtraKeyValueParam(String key, String value) {
        String actualKey = KEY_VALUE_PARAM_PREFIX + key;
        if (urlValidator.isValidKey(key) && urlValidator.isValidValue(value)) {
            TreeSet<String> paramsList = this.extraKeyValueParams.get(actualKey);

            // A new key is refused once defaultKeysCounter plus the keys already stored exceeds
            // 32. With the counter at 0 and 32 keys stored, 32 > 32 is false, so one more is
            // added; with 33 stored, every further new key and all its values are skipped.
            // Existing keys still accept values.
            if (null == paramsList) {
                paramsList = new TreeSet<String>();
                // For each non existing key we check if the number of keys has been reached so as not to overflow the URL
                if (defaultKeysCounter + this.extraKeyValueParams.keySet().size() > 32) {
                    LOGGER.w("The maximum number of keys has been reached for this URL. Skipping key: " + key + " and all its values.");
                    return;
                }
                this.extraKeyValueParams.put(actualKey, paramsList);
            }
            // Each key holds at most 128 distinct values; further ones are logged and skipped.
            if (paramsList.size() < 128) {
                paramsList.add(value);
            } else {
                LOGGER.w("The maximum number of values has been reached for key: " + key + ". Skipping value: " + value);
            }
        } else {
            LOGGER.w("The key or value of the provided extra parameter contains invalid characters. Skipping parameter. Key: "
                    + key + " Value: " + value);
        }
    }

    /**
     * Encodes the already-prefixed key and joins the already-encoded values with ':' in sorted
     * order, so key kvtopic with values {b, a} gives "kvtopic=a:b".
     */
    private String buildMultipleValueParam(String param, Set<String> values) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(URLEncoder.encode(param, DEFAULT_ENCODING)).append(EQUALS);
            for (Iterator<String> iterator = values.iterator(); iterator.hasNext(); ) {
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

    /**
     * Both the reporting mode and the remote location flag are read on each call, so changes made
     * between builds take effect on the next build().
     */
    protected boolean isLocationProvisioningEnabled() {
        return (BaseConfiguration.getLocationReportingMode().equals(LocationReportingMode.SDK)
                || BaseConfiguration.getLocationReportingMode().equals(LocationReportingMode.APPLICATION))
                && PersistenceClient.getFlagRepository().getRemoteLocationFlag();
    }
}
