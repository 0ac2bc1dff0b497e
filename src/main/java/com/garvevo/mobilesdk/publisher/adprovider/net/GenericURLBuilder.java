/*
 * Builds the ad-call request URL in two stages. The constructor runs buildAdUrl, which requires a
 * domain, an mpid and an application name, throwing AdRequestURLException otherwise. It then
 * appends the fixed parameters into urlStringBuilder, each followed by SEMICOLON. buildURL later
 * pushes the configuration's extra key-value pairs through the inherited store, appends them after
 * the fixed part and drops the last semicolon. The fixed part is built once per instance and
 * reused by every buildURL call.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net;

import android.location.Location;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.LocationReportingMode;
import com.garvevo.mobilesdk.publisher.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceID;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.LocationMonitor;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.utils.SDKVersionProvider;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is responsible with building the URL we send to the server to receive AD information.
 */
public class GenericURLBuilder extends BaseURLBuilder {
    /**
     * Also returned by getLogger, so warnings raised in BaseURLBuilder are logged under this
     * class.
     */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(GenericURLBuilder.class);

    private static final String BASE_URL_TEMPLATE = "{0}://{1}/adcall?";
    private static final String MP_ID_PARAM = "mpid";
    private static final String SOURCE_PARAM = "source";

    /**
     * Written only during construction; buildURL reads it without changing it.
     */
    private StringBuilder urlStringBuilder = new StringBuilder();
    private GenericAdConfiguration adConfiguration;

    /**
     * Construction either completes the fixed part or throws, so no instance exists without a
     * domain, an mpid and an application name.
     */
    public GenericURLBuilder(GenericAdConfiguration adConfiguration,
            DeviceInformationProvider deviceInformationProvider, String flashVersion, String deliveryId,
            LocationMonitor locationMonitor) throws AdRequestURLException {
        this.adConfiguration = adConfiguration;
        buildAdUrl(adConfiguration, deviceInformationProvider, flashVersion, deliveryId, locationMonitor);
    }

    private void buildAdUrl(GenericAdConfiguration adConfiguration,
            DeviceInformationProvider deviceInformationProvider, String flashVersion, String deliveryId,
            LocationMonitor locationMonitor) throws AdRequestURLException {
        String schema = adConfiguration.getSchema();
        String domain = adConfiguration.getDomain();
        int port = adConfiguration.getPort();
        String appName = adConfiguration.getAppName();
        Integer groupId = adConfiguration.getGroupId();
        String mpID = adConfiguration.getMpID();

        // Checks run in the order domain, mpid, application name; each failure logs and throws
        // with ErrorCause.UNDEFINED from its matching else branch below.
        if (domain != null) {
            urlStringBuilder.append(MessageFormat.format(BASE_URL_TEMPLATE, schema, (port == 0) ? domain
                    : domain + ":" + port));
            if (mpID != null) {
                urlStringBuilder.append(buildRegularParam(MP_ID_PARAM, mpID)).append(SEMICOLON);
                // The device id is sent only when the configuration enables it and its source is
                // not NONE; limitadtracking is added only for an advertising-id source.
                if (adConfiguration.isDeviceIDEnabled()) {
                    DeviceID deviceID = deviceInformationProvider.getDeviceId();
                    if (!deviceID.getSource().equals(DeviceID.Source.NONE)) {
                        urlStringBuilder.append(buildRegularParam(DEVICE_ID_PARAM, deviceID.getId()))
                                .append(SEMICOLON);
                        if (DeviceID.Source.ADVERTISING_ID.equals(deviceID.getSource())) {
                            urlStringBuilder.append(
                                    buildRegularParam(DEVICE_ID_LIMIT_AD_TRACKING,
                                            Boolean.toString(deviceID.isLimitAdTrackingEnabled())))
                                    .append(SEMICOLON);
                        }
                    }
                }
                if (appName != null) {
                    // The application name is sent as the key-value parameter "kvappn"; the bundle
                    // id follows only when the provider reports one.
                    urlStringBuilder.append(buildKeyValueParam(APP_NAME_VERSION_PARAM, appName)).append(
                            SEMICOLON);
                    if (deviceInformationProvider.getApplicationId() != null) {
                        urlStringBuilder.append(
                                buildRegularParam(APP_BUNDLE_PARAM,
                                        deviceInformationProvider.getApplicationId())).append(SEMICOLON);
                    }
                    urlStringBuilder.append(buildRegularParam(SOURCE_PARAM, "sdk")).append(SEMICOLON);

                    // Width and height go out as plain integers; density goes through
                    // DECIMAL_FORMATTER, so 3.0 is sent as "3.0".
                    urlStringBuilder.append(
                            buildRegularParam(SCREEN_WIDTH, deviceInformationProvider.getScreenWidth() + ""))
                            .append(SEMICOLON).append(
                                    buildRegularParam(SCREEN_HEIGHT,
                                            deviceInformationProvider.getScreenHeight() + "")).append(SEMICOLON)
                            .append(
                                    buildRegularParam(SCREEN_DENSITY,
                                            DECIMAL_FORMATTER
                                                    .format(deviceInformationProvider.getScreenDensity())))
                            .append(SEMICOLON)
                            .append(buildRegularParam(DEVICE_OS, deviceInformationProvider.getDeviceOS())).append(SEMICOLON);

                    // In APPLICATION mode with a location stored by the app, that location is used
                    // and the monitor is stopped. Otherwise, including APPLICATION mode with
                    // nothing stored, the monitor is started and its last known fix is read. That
                    // fix may be null, in which case no location is added.
                    if (isLocationProvisioningEnabled()) {
                        Location lastKnownLocation = null;
                        if (BaseConfiguration.getLocationReportingMode().equals(
                                LocationReportingMode.APPLICATION)
                                && BaseConfiguration.getLastUpdatedLocation() != null) {
                            lastKnownLocation = BaseConfiguration.getLastUpdatedLocation();
                            locationMonitor.stopMonitor();
                        } else {
                            locationMonitor.startMonitor();
                            lastKnownLocation = locationMonitor.getLastKnownLocation();
                        }
                        if (lastKnownLocation != null) {
                            // A fix taken at time T is still sent at exactly T plus 86,400,000 ms
                            // and is ignored one millisecond later.
                            if (lastKnownLocation.getTime() + OLDEST_LOCATION_AGE < System
                                    .currentTimeMillis()) {
                                LOGGER.d("Location ignored since it's too old.");
                            } else {
                                // Latitude, longitude and geosrc are added together or not at all.
                                urlStringBuilder.append(
                                        buildRegularParam(LOCATION_LATITUDE,
                                                LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation
                                                        .getLatitude()))).append(SEMICOLON);
                                urlStringBuilder.append(
                                        buildRegularParam(LOCATION_LONGITUDE,
                                                LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation
                                                        .getLongitude()))).append(SEMICOLON);
                                urlStringBuilder.append(
                                        buildRegularParam(LOCATION_SOURCE, getLocationReportingMode()))
                                        .append(SEMICOLON);
                            }
                        }
                    }

                    // Appended without buildRegularParam because the offset is already
                    // percent-encoded; at UTC+1 this adds "devutcoffset=%2B60;".
                    urlStringBuilder.append(DEVICE_UTC_OFFSET).append(EQUALS).append(
                            getOffsetInMinutesAsEncodedStringForTimeZone(TimeZone.getDefault())).append(
                            SEMICOLON);

                    // Sent only when the configuration sets a user time zone.
                    if (adConfiguration.getUserTimeZone() != null) {
                        urlStringBuilder.append(USER_UTC_OFFSET).append(EQUALS)
                                .append(
                                        getOffsetInMinutesAsEncodedStringForTimeZone(adConfiguration
                                                .getUserTimeZone())).append(SEMICOLON);
                    }

                    // Sent as "kvmversion=5".
                    urlStringBuilder.append(
                            buildKeyValueParam(PROTOCOL_VERSION_NAME_PARAM, Long.toString(5))).append(
                            SEMICOLON);
                    urlStringBuilder.append(
                            buildRegularParam(SDK_VERSION, SDKVersionProvider.getSDKVersionWithUnderscores())).append(SEMICOLON);

                    // kvmflash is always sent, as "true" or "false" depending on whether a flash
                    // version was given; flashver follows only in the true case.
                    urlStringBuilder.append(
                            buildKeyValueParam(FLASH_PARAM, String.valueOf(flashVersion != null))).append(
                            SEMICOLON);
                    if (flashVersion != null) {
                        urlStringBuilder.append(buildRegularParam(FLASH_VERSION, String.valueOf(flashVersion)))
                                .append(SEMICOLON);
                    }

                    // Because this runs in the constructor, every buildURL call on one instance
                    // carries the same random value.
                    urlStringBuilder.append(
                            buildRegularParam(RANDOM_PARAM, generateRandomString()))
                            .append(SEMICOLON);

                    urlStringBuilder.append(buildRegularParam("rettype", "json")).append(SEMICOLON);

                    // Formatted with "#0", so group 42 is sent as "42".
                    if (groupId != null) {
                        urlStringBuilder.append(
                                buildRegularParam(GROUP_PARAM, SIMPLE_NUMBER_FORMATER.format(groupId)))
                                .append(SEMICOLON);
                    }

                    // An empty delivery id is treated like a missing one and skipped.
                    if ((deliveryId != null) && (deliveryId.length() > 0)) {
                        urlStringBuilder.append(buildRegularParam(DELIVERY_ID, deliveryId)).append(SEMICOLON);
                    }
                    // Added as "kvmlivetest=1" only while the persisted live-test flag is set.
                    if (PersistenceClient.getFlagRepository().getLiveTestFlag()) {
                        urlStringBuilder.append(buildKeyValueParam(LIVE_TEST_FLAG, "1")).append(SEMICOLON);
                    }
                } else {
                    LOGGER.w("The provided application name is null. Please provide a valid value.");
                    throw new AdRequestURLException(ErrorCause.UNDEFINED);
                }
            } else {
                LOGGER.w("Please provide an mpid (placement id).");
                throw new AdRequestURLException(ErrorCause.UNDEFINED);
            }
        } else {
            LOGGER.w("The provided domain URL is null. Please provide a valid one.");
            throw new AdRequestURLException(ErrorCause.UNDEFINED);
        }
    }

    @Override
    protected SDKLogger getLogger() {
        return LOGGER;
    }

    @Override
    public String buildURL() {
        // Encodes and validates the configuration's extra pairs into the inherited map, skipping
        // invalid or over-limit ones with a warning. A repeat call re-adds the same encoded
        // values, and the sets absorb them as duplicates.
        addExtraKeyValueParams(adConfiguration.getExtraKeyValueParams());

        StringBuilder kvStringBuilder = new StringBuilder();
        Iterator<Map.Entry<String, LinkedHashSet<String>>> iterator = getExtraKeyValueParams().entrySet()
                .iterator();
        // Each stored key becomes one "kvkey=v1:v2;" segment, in insertion order.
        while (iterator.hasNext()) {
            Map.Entry<String, LinkedHashSet<String>> entry = iterator.next();
            String keyValueParam = buildMultipleValueParam(entry.getKey(), entry.getValue());
            kvStringBuilder.append(keyValueParam).append(SEMICOLON);
        }

        String url = urlStringBuilder.toString().concat(kvStringBuilder.toString());
        // Every segment ends in SEMICOLON, so only the final one is cut:
        // "...rettype=json;kvcolor=red:blue;" becomes "...rettype=json;kvcolor=red:blue".
        if (url.endsWith(SEMICOLON)) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
