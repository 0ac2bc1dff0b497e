package com.garvevo.mobilesdk.publisher.adprovider.net;

import android.location.Location;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.LocationReportingMode;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceID;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.LocationMonitor;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.utils.SDKVersionProvider;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the Garvevo ad request URL in two stages. The constructor writes the fixed path and the
 * standard parameters; buildURL appends the configuration's extra key/value parameters. Every
 * parameter is terminated by ';'.
 */
public class GarvevoURLBuilder extends BaseURLBuilder {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoURLBuilder.class);

    // Basic part of the URL used to request an ad from
    // Garvevo server (the http or https part is added before it).
    private static final String BASE_URL_TEMPLATE = "{0}://{1}/adsdk/";

    private static final String TAG_VERSION = "3.0";
    private static final String NETWORK_SUBNETWORK_TEMPLATE = "{0}.{1}";
    private static final String DYNAMIC_PLACEMENT_SELECTION = "0";
    private static final String PAGE_ID = "0";
    private static final String SIZE_ID = "-1";
    private static final String GARVEVO = "GARVEVO";

    // Other parameters names which may be added to the request URL.
    private static final String TAG_TYPE = "tagType";

    private static final String TAG = "banner";
    private static final String ALIAS_PARAM = "alias";

    private GarvevoAdConfiguration adConfiguration;

    // StringBuilder object used to build the request URL.
    private StringBuilder urlStringBuilder = new StringBuilder();

    /**
     * GarvevoURLBuilder constructor.
     *
     * @param adConfiguration         Ad configuration.
     * @param deviceInformationProvider Device information provider.
     * @param flashVersion            Flash version (can be null).
     * @param locationMonitor         Location monitor.
     * @throws AdRequestURLException if the ad configuration holds invalid or missing values.
     */
    public GarvevoURLBuilder(GarvevoAdConfiguration adConfiguration,
            DeviceInformationProvider deviceInformationProvider, String flashVersion, String deliveryId,
            LocationMonitor locationMonitor) throws AdRequestURLException {
        // Stored before building because buildURL reads the extra key/value parameters from this
        // configuration later.
        this.adConfiguration = adConfiguration;
        this.buildAdUrl(adConfiguration, deviceInformationProvider, flashVersion, deliveryId, locationMonitor);
    }

    /**
     * Method which build the GarveVo ad request URL from an GarvevoAdConfiguration object.
     *
     * @param adConfiguration         Ad configuration.
     * @param deviceInformationProvider Device information provider.
     * @param flashVersion            Flash version (can be null).
     * @param locationMonitor         Location monitor.
     * @throws AdRequestURLException AdRequestURLException.
     */
    private void buildAdUrl(GarvevoAdConfiguration adConfiguration,
            DeviceInformationProvider deviceInformationProvider, String flashVersion, String deliveryId,
            LocationMonitor locationMonitor) throws AdRequestURLException {
        String schema = adConfiguration.getSchema();
        String domainURL = adConfiguration.getDomain();
        int port = adConfiguration.getPort();
        Integer networkId = adConfiguration.getNetworkId();
        Integer subnetworkId = adConfiguration.getSubnetworkId();
        String appName = adConfiguration.getAppName();
        String alias = adConfiguration.getAlias();
        Integer groupId = adConfiguration.getGroupId();

        ///////////////////////
        // Building base URL //
        ///////////////////////

        if (domainURL != null) {
            // A port of 0 means no port in the host part. The result is
            // "{schema}://{domain}/adsdk/" or "{schema}://{domain}:{port}/adsdk/".
            urlStringBuilder.append(MessageFormat.format(BASE_URL_TEMPLATE, schema, port == 0 ? domainURL : domainURL + ":" + port));
        } else {
            LOGGER.w("The provided domain URL is null. Please provide a valid one.");
            // Every required-field failure in this method logs a warning and throws
            // ErrorCause.UNDEFINED. The cause alone does not tell which field was missing.
            throw new AdRequestURLException(ErrorCause.UNDEFINED);
        }

        ///////////////////////////////////////////
        // Adding the network id and subnetwork. //
        ///////////////////////////////////////////

        //Adding TAG_VERSION to formatted string.
        urlStringBuilder.append(TAG_VERSION).append("/");

        // Network and subnetwork ids are both required and form one "{network}.{subnetwork}" path
        // segment.
        if ((networkId != null) && (subnetworkId != null)) {
            urlStringBuilder.append(
                    MessageFormat.format(NETWORK_SUBNETWORK_TEMPLATE,
                            SIMPLE_NUMBER_FORMATER.format(networkId),
                            SIMPLE_NUMBER_FORMATER.format(subnetworkId))
            ).append("/");
        } else {
            LOGGER.w("The provided network id / subnetwork id are not valid. " +
                    "Network id:" + networkId + ". Subnetwork id: " + subnetworkId + ".");
            throw new AdRequestURLException(ErrorCause.UNDEFINED);
        }

        // Adding other required "default" parameters.
        urlStringBuilder.append(DYNAMIC_PLACEMENT_SELECTION).append("/");

        urlStringBuilder.append(PAGE_ID).append("/");

        urlStringBuilder.append(SIZE_ID).append("/");

        // The path is now "3.0/{network}.{subnetwork}/0/0/-1/GARVEVO;". The ';' after GARVEVO opens
        // the parameter list, and each later parameter adds its own trailing ';'.
        urlStringBuilder.append(GARVEVO).append(";");

        ///////////////////////////
        // Adding required alias //
        ///////////////////////////

        if ((alias != null) && (this.getUrlValidator().isValidAlias(alias))) {
            // The alias is required: a null alias, or one the validator rejects, aborts the build.
            urlStringBuilder.append(buildRegularParam(ALIAS_PARAM, alias)).append(";");
        } else {
            LOGGER.w("The provided ad alias is not valid: " + alias + ".");
            throw new AdRequestURLException(ErrorCause.UNDEFINED);
        }

        //////////////////////////////
        // Adding required app name //
        //////////////////////////////

        if (appName != null) {
            // The application name is required. The app bundle below is optional.
            urlStringBuilder.append(buildKeyValueParam("appn", appName)).append(";");
        } else {
            LOGGER.w("The provided application name is null. Please provide a valid value.");
            throw new AdRequestURLException(ErrorCause.UNDEFINED);
        }

        ///////////////////////////////
        // Adding optional app bundle //
        ///////////////////////////////

        if (deviceInformationProvider.getApplicationId() != null) {
            urlStringBuilder.append(buildRegularParam("appbundle",
                    deviceInformationProvider.getApplicationId())).append(";");
        }

        //////////////////////////
        // Adding optional GUID //
        //////////////////////////

        if (adConfiguration.isDeviceIDEnabled()) {
            // The device id is sent only when enabled in the configuration. A device id whose
            // source is NONE adds nothing. limitadtracking is added only for an ADVERTISING_ID
            // source.
            DeviceID deviceID = deviceInformationProvider.getDeviceId();

            if (!deviceID.getSource().equals(DeviceID.Source.NONE)) {

                // Adding device id.
                urlStringBuilder.append(buildRegularParam("appguid", deviceID.getId())).append(";");

                // Adding if user enable the limiting of ad tracking.
                if (DeviceID.Source.ADVERTISING_ID.equals(deviceID.getSource())) {
                    // Building and adding "limitadtracking" parameter.
                    urlStringBuilder.append(buildRegularParam("limitadtracking",
                            Boolean.toString(deviceID.isLimitAdTrackingEnabled()))).append(";");
                }
            }
        }

        //////////////////////////////////
        // Adding the mversion parameter //
        //////////////////////////////////

        urlStringBuilder.append(buildKeyValueParam("mversion", "5")).append(";");

        ////////////////////////////////////
        // Adding the current SDK version //
        ////////////////////////////////////

        urlStringBuilder.append(buildRegularParam("sdkversion", SDKVersionProvider.getSDKVersionWithUnderscores())).append(";");

        /////////////////////////////
        // Adding the device OS tag //
        /////////////////////////////

        urlStringBuilder.append(buildRegularParam("deviceos", deviceInformationProvider.getDeviceOS())).append(";");

        ///////////////////////////////
        // Adding the screen width   //
        ///////////////////////////////

        urlStringBuilder.append(buildRegularParam("screenwidth",
                deviceInformationProvider.getScreenWidth() + "")).append(";");

        ////////////////////////////////
        // Adding the screen height   //
        ////////////////////////////////

        urlStringBuilder.append(buildRegularParam("screenheight",
                deviceInformationProvider.getScreenHeight() + "")).append(";");

        ////////////////////////////////////
        // Adding the screen density      //
        ////////////////////////////////////

        urlStringBuilder.append(buildRegularParam("screendensity",
                DECIMAL_FORMATTER.format(deviceInformationProvider.getScreenDensity()))).append(";");

        ////////////////////////
        // Adding Flash flag //
        ////////////////////////

        // Adding the specific "mflash" true/false flag.
        urlStringBuilder.append(buildKeyValueParam("mflash", String.valueOf(flashVersion != null))).append(";");

        // Adding flash version tag.
        if (flashVersion != null) {
            // mflash is always sent as true or false. flashver follows only when a version is
            // given.
            urlStringBuilder.append(buildRegularParam("flashver", String.valueOf(flashVersion))).append(";");
        }

        /////////////////////////
        // Geolocation support //
        /////////////////////////

        // Check if location data is provided to controller.
        if (isLocationProvisioningEnabled()) {

            // In APPLICATION mode with a stored location, that location is used and the monitor is
            // stopped. Otherwise, including APPLICATION mode with nothing stored, the monitor is
            // started on every build and its last known location is used.
            Location lastKnownLocation = null;

            // Check if LOCATION_REPORTING_MODE is set to APPLICATION.
            if (BaseConfiguration.getLocationReportingMode().equals(LocationReportingMode.APPLICATION)
                    && (BaseConfiguration.getLastUpdatedLocation() != null)) {
                lastKnownLocation = BaseConfiguration.getLastUpdatedLocation();
                locationMonitor.stopMonitor();
            } else {
                // Otherwise the location monitor is started and its last known location is used.
                locationMonitor.startMonitor();

                lastKnownLocation = locationMonitor.getLastKnownLocation();
            }

            // With no location available, lat, long and geosrc are all left out.
            if (lastKnownLocation != null) {

                // Check if the fixed position is not older than one day...
                if ((lastKnownLocation.getTime() + 86400000L) < System.currentTimeMillis()) {
                    // 86400000 ms = 24 x 60 x 60 x 1000, one day. The comparison is strict, so a
                    // fix exactly one day old is still sent.
                    LOGGER.d("Location ignored since it's too old.");
                } else {
                    // Adding the latitude.
                    urlStringBuilder.append(buildRegularParam("lat",
                            LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation.getLatitude()))).append(";");

                    // Adding the longitude.
                    urlStringBuilder.append(buildRegularParam("long",
                            LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation.getLongitude()))).append(";");

                    // Adding the geo source.
                    urlStringBuilder.append(buildRegularParam("geosrc", this.getLocationReportingMode())).append(";");
                }
            }
        }

        ///////////////////////////////////////
        // Adding device timezone information //
        ///////////////////////////////////////

        // Adding devutcoffset field: the device UTC offset in minutes (encoded).
        urlStringBuilder.append("devutcoffset").append("=").append(getOffsetInMinutesAsEncodedStringForTimeZone(TimeZone.getDefault())).append(";");

        // Optionally adding the "usrutcoffset" field. This represents the timezone of the user.
        if (adConfiguration.getUserTimeZone() != null) {
            // Adding usrutcoffset field (encoded).
            urlStringBuilder.append("usrutcoffset").append("=").append(getOffsetInMinutesAsEncodedStringForTimeZone(adConfiguration.getUserTimeZone())).append(";");
        }

        //////////////////////////////////
        // Adding the "randomized" field //
        //////////////////////////////////

        urlStringBuilder.append(buildRegularParam("random", generateRandomString())).append(";");

        ///////////////////////////////////
        // Adding the optional group id //
        ///////////////////////////////////

        if (groupId != null) {
            // The group id is optional and sent only when set.
            urlStringBuilder.append(buildRegularParam("grp", SIMPLE_NUMBER_FORMATER.format(groupId))).append(";");
        }
        ///////////////////////////////
        ///Adding the delivery id ////
        //////////////////////////////
        if (deliveryId != null) {
            // The delivery id is optional and sent only when non-null.
            urlStringBuilder.append(buildRegularParam("deliveryID", deliveryId)).append(";");
        }


        //////////////////////////
        // Adding the TAG TYPE //
        /////////////////////////
        urlStringBuilder.append(buildRegularParam(TAG_TYPE, TAG)).append(";");

        ///////////////////////////////////////////////////////////////////
        // Adding a flag which signals that the ad request is a live test //
        ///////////////////////////////////////////////////////////////////

        if (PersistenceClient.getFlagRepository().getLiveTestFlag()) {
            // mlivetest is added only while the persisted live-test flag is set.
            urlStringBuilder.append(buildKeyValueParam("mlivetest", "1")).append(";");
        }
    }

    /**
     * Builds the final request URL, including the extra key/value parameters.
     *
     * @return The request URL.
     */
    @Override
    public String buildURL() {
        // Adding extra key/value parameters.
        this.addExtraKeyValueParams(adConfiguration.getExtraKeyValueParams());

        // StringBuilder object used to generate the string containing all the "extra" key value params.
        StringBuilder kvStringBuilder = new StringBuilder();

        // Parsing all the extra key value params which may be added to the request URL
        // (params which were provided to the configuration object).
        for (Map.Entry<String, LinkedHashSet<String>> entry : this.getExtraKeyValueParams().entrySet()) {

            // Building string which contains the current key-value parameter.
            String keyValueParam = buildMultipleValueParam(entry.getKey(), entry.getValue());

            // Each extra key becomes one parameter holding all of its values, terminated by ';'
            // like the fixed parameters.
            kvStringBuilder.append(keyValueParam).append(";");
        }

        // Generate the final URL by combining the base URL with the key/value pair params.
        String url = this.urlStringBuilder.toString().concat(kvStringBuilder.toString());

        // Removing last ; from the generated string.
        if (url.endsWith(";")) {
            // Drops the single trailing ';' that every parameter leaves, so a URL ending "...;a;"
            // becomes "...;a".
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

    @Override
    protected SDKLogger getLogger() {
        return LOGGER;
    }
}
