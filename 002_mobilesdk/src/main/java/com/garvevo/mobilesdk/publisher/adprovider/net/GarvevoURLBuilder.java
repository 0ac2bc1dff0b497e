package com.garvevo.mobilesdk.publisher.adprovider.net;

import android.location.Location;

import com.garvevo.mobilesdk.commons.API;
import com.garvevo.mobilesdk.commons.deviceinfo.DeviceID;
import com.garvevo.mobilesdk.commons.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.LocationMonitor;
import com.garvevo.mobilesdk.commons.utils.SDKVersionProvider;
import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.LocationReportingMode;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * GarvevoURLBuilder class is responsible for creating the String representation of requests to to the garvevo platform 
 * urls based on a series of parameters.
 * 
 */
public class GarvevoURLBuilder extends BaseURLBuilder {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoURLBuilder.class);
    
    /** The template used when building the URL for the given domain, port and schema. */
    private static final String BASE_URL_TEMPLATE = "{0}://{1}/adsdk/";
    
    /** The TAG version supported by this implementation. */
    private static final String TAG_VERSION = "3.0";
    
    /** The template used for the network id and subnetwork id. */
    private static final String NETWORK_SUBNETWORK_TEMPLATE = "{0}.{1}";
    
    /** The constant that defines whether dynamic placement selection should be used. */
    private static final String DYNAMIC_PLACEMENT_SELECTION = "0";
    
    private static final String PAGE_ID = "0";
    
    private static final String SIZE_ID = "-1";
    
    private static final String GARVEVO = "GARVEVO";
    
    private static final String TAG_TYPE = "tagType";
    
    private static final String TAG = "banner";
    
    /** The string representation of the parameter used to provide the campaign alias. */
    private static final String ALIAS_PARAM = "alias";
    
    /** The string builder used to create the base URL used for making requests. */
    private StringBuilder urlStringBuilder = new StringBuilder();
    
    /** An object containing parameters used for creating the base URL. */
    private GarvevoAdConfiguration adConfiguration;
    
    /** A boolean value representing whether the initial URL has all the required fields and it is potentially valid. */
    private boolean validURL = true;
    
    /**
     * Constructs an GarvevoURLBuilder object and initializes instance variables and parameters.
     * @param adConfiguration the ad configuration object containing the custom targeting parameters
     * @param deviceInformationProvider used to retrieve information regarding the device
     * @param flashVersion the current flash version installed in the device
     * @param deliveryId a string representing the delivery id of the ad request
     * @param locationMonitor used for retrieving the current location of the device
     */
    public GarvevoURLBuilder(GarvevoAdConfiguration adConfiguration, DeviceInformationProvider deviceInformationProvider, 
            String flashVersion, String deliveryId, LocationMonitor locationMonitor) {
        
        // The configuration is kept because buildURL() reads its extra key-value params later. The
        // base URL is fully built during construction.
        this.adConfiguration = adConfiguration;
        buildAdUrl(adConfiguration, deviceInformationProvider, flashVersion, deliveryId, locationMonitor);
    }
    
    /**
     * Builds the initial part of the request URL passed as string.
     * @param deviceInformationProvider used to retrieve information regarding the device
     * @param flashVersion the current flash version installed in the device
     * @param deliveryId a string representing the delivery id of the ad request
     * @param locationMonitor used for retrieving the current location of the device
     */
    private void buildAdUrl(GarvevoAdConfiguration adConfiguration, DeviceInformationProvider deviceInformationProvider, 
            String flashVersion, String deliveryId, LocationMonitor locationMonitor) {
        
        // Segments are appended in a fixed order: base, tag version, network.subnetwork,
        // placement, page id, size id, seller, then ';'-separated params. A missing required value
        // does not stop the build. It only clears validURL, so the string can be partial and
        // callers must check isValidURL() first.
        String schema = adConfiguration.getSchema();
        String domainURL = adConfiguration.getDomain();
        int port = adConfiguration.getPort();
        Integer networkId = adConfiguration.getNetworkId();
        Integer subnetworkId = adConfiguration.getSubnetworkId();
        String appName = adConfiguration.getAppName();
        String alias = adConfiguration.getAlias();
        Integer groupId = adConfiguration.getGroupId();
        
        /* Base URL of the ad server */
        if (domainURL != null) {
            urlStringBuilder.append(MessageFormat.format(BASE_URL_TEMPLATE, schema, port==0 ? domainURL : domainURL + ":" + port));
        } else {
            LOGGER.w("The provided domain URL is null. Please provide a valid one.");
            validURL = false;
        }
        
        /* TAG api version */
        urlStringBuilder.append(TAG_VERSION).append("/");
        
        /* Network ID and Subnetwork ID of the ad server. */
        if (null != networkId && null != subnetworkId) {
            // Both ids are required. If either is null, this whole segment is left out and the URL
            // is marked invalid.
            urlStringBuilder.append(MessageFormat.format(NETWORK_SUBNETWORK_TEMPLATE, 
                SIMPLE_NUMBER_FORMATER.format(networkId), SIMPLE_NUMBER_FORMATER.format(subnetworkId))).append("/");
        } else {
            LOGGER.w("The provided network id / subnetwork id are not valid. Network id:" + networkId 
                + ". Subnetwork id: " + subnetworkId + ".");
            validURL = false;
        }
        
        /* Dynamic Placement Selection. */
        urlStringBuilder.append(DYNAMIC_PLACEMENT_SELECTION).append("/");
        
        /* Page ID: default constant 0. */
        urlStringBuilder.append(PAGE_ID).append("/");
        
        /* Size ID: default constant -1. */
        urlStringBuilder.append(SIZE_ID).append("/");
        
        /* Seller name. */
        urlStringBuilder.append(GARVEVO).append(";");
        
        /* Alias. */
        if (null != alias && getUrlValidator().isValidAlias(alias)) {
            // Every key appended from here on should also bump defaultKeysCounter, so keep the two
            // in step when adding or removing params.
            urlStringBuilder.append(buildRegularParam(ALIAS_PARAM, alias)).append(";");
            defaultKeysCounter++;
        } else {
            LOGGER.w("The provided ad alias is not valid: " + alias + ".");
            validURL = false;
        }
        
        /* Application name. */
        if (null != appName) {
            urlStringBuilder.append(buildKeyValueParam("appn", appName)).append(";");
            defaultKeysCounter++;
        } else {
            LOGGER.w("The provided application name is null. Please provide a valid value.");
            validURL = false;
        }
        
        // The device id is looked up only when the configuration enables it.
        if (adConfiguration.isDeviceIDEnabled()) {
            DeviceID deviceID = deviceInformationProvider.getDeviceId();
            
            // A NONE source sends no device id keys at all. When an id is sent, appguidsource is
            // always "os".
            if (!deviceID.getSource().equals(DeviceID.Source.NONE)) {            
                // The limit ad tracking setting is only sent for the advertising id.
                urlStringBuilder.append(buildRegularParam("appguid", deviceID.getId())).append(";");
                defaultKeysCounter++;
                
                if (DeviceID.Source.ADVERTISING_ID.equals(deviceID.getSource())) {
                    urlStringBuilder.append(buildRegularParam("limitadtracking", Boolean.toString(deviceID.isLimitAdTrackingEnabled()))).append(";");
                    defaultKeysCounter++;
                }
                
                urlStringBuilder.append(buildRegularParam("appguidsource", "os")).append(";");
                defaultKeysCounter++;
            }
        }

        /* MSDK version. */
        urlStringBuilder.append(buildKeyValueParam("mversion", "5")).append(";");
        
        /* Advanced parameters */
        urlStringBuilder.append(buildRegularParam("sdkversion", SDKVersionProvider.getSDKVersionWithUnderscores(API.PUBLISHER))).append(";");
        urlStringBuilder.append(buildRegularParam("connectiontype", deviceInformationProvider.getNetworkType())).append(";");
        urlStringBuilder.append(buildRegularParam("devicemanufacturer", deviceInformationProvider.getDeviceManufacturer())).append(";");
        urlStringBuilder.append(buildRegularParam("devicemodel", deviceInformationProvider.getDeviceModel())).append(";");        
        urlStringBuilder.append(buildRegularParam("deviceos", deviceInformationProvider.getDeviceOS())).append(";");
        urlStringBuilder.append(buildRegularParam("screenwidth", deviceInformationProvider.getScreenWidth() + "")).append(";" );
        urlStringBuilder.append(buildRegularParam("screenheight", deviceInformationProvider.getScreenHeight() + "")).append(";");
        urlStringBuilder.append(buildRegularParam("screendensity", DECIMAL_FORMATTER.format(deviceInformationProvider.getScreenDensity()))).append(";");
        // The 9 covers mversion plus the eight device params above.
        defaultKeysCounter +=9;
        
        /* Flash parameters */
        urlStringBuilder.append(buildKeyValueParam("mflash", String.valueOf(flashVersion != null))).append(";");
        // mflash is always sent, as "true" or "false" depending on whether a flash version was
        // given. flashver follows only when one was.
        defaultKeysCounter++;
        
        if (flashVersion != null) {
            urlStringBuilder.append(buildRegularParam("flashver", String.valueOf(flashVersion))).append(";");
            defaultKeysCounter++;
        }
        
        /* Location parameters. */
        if (isLocationProvisioningEnabled()) {
            Location lastKnownLocation = null;
            // The application-supplied location wins only in APPLICATION mode and only once one
            // has been set. In that case the device monitor is stopped. Otherwise the monitor is
            // started and its last fix is used. If there is no fix yet, no lat/long is sent.
            if (BaseConfiguration.getLocationReportingMode().equals(LocationReportingMode.APPLICATION) && BaseConfiguration.getLastUpdatedLocation() != null) {
                lastKnownLocation = BaseConfiguration.getLastUpdatedLocation();
                locationMonitor.stopMonitor();
            } else {
                locationMonitor.startMonitor();
                lastKnownLocation = locationMonitor.getLastKnownLocation();
            }
            
            if (lastKnownLocation != null) {
                // Locations older than one day are not sent.
                if (lastKnownLocation.getTime() + 86400000L < System.currentTimeMillis()) {
                    LOGGER.d("Location ignored since it's too old.");   
                } else {
                    urlStringBuilder.append(buildRegularParam("lat", LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation.getLatitude()))).append(";");
                    urlStringBuilder.append(buildRegularParam("long", LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation.getLongitude()))).append(";");
                    defaultKeysCounter +=2;
                }
            }
        }
        
        /* Carrier. */
        String carrier = deviceInformationProvider.getCarrier();
        if (carrier != null) {
            urlStringBuilder.append(buildKeyValueParam("msdkcarrier", carrier)).append(";");
            defaultKeysCounter++;
        }
        
        /* Time offset */
        urlStringBuilder.append("aduho").append("=").append(getOffsetInMinutesAsEncodedString()).append(";");
        
        /* The random string */
        urlStringBuilder.append(buildRegularParam("random", generateRandomString())).append(";");
        defaultKeysCounter++;
        
        if (groupId != null) {
            urlStringBuilder.append(buildRegularParam("grp", SIMPLE_NUMBER_FORMATER.format(groupId))).append(";");  
            defaultKeysCounter++;
        }
        
        if (deliveryId != null) {
            urlStringBuilder.append(buildRegularParam("deliveryID", deliveryId)).append(";");  
            defaultKeysCounter++;
        }
        
        urlStringBuilder.append(buildRegularParam(TAG_TYPE, TAG)).append(";");  
        defaultKeysCounter++;
        
        /* Test flag */
        if (PersistenceClient.getFlagRepository().getLiveTestFlag()) {
            // Sent only while the persisted live-test flag is on.
            urlStringBuilder.append(buildKeyValueParam("mlivetest", "1")).append(";");
            defaultKeysCounter++;
        }
    }
    
    @Override
    public String buildURL() {
        // Extra params come after the base. Each whole key is either kept or dropped, so the URL
        // stays within 4096 characters. The check runs per entry, so a shorter entry can still fit
        // after a longer one was skipped.
        addExtraKeyValueParams(adConfiguration.getExtraKeyValueParams());
       
        StringBuilder kvStringBuilder = new StringBuilder();
        for (Map.Entry<String, LinkedHashSet<String>> entry : getExtraKeyValueParams().entrySet()) { 
            String keyValueParam = buildMultipleValueParam(entry.getKey(), entry.getValue());
            // The current entry's own ';' is not counted. When it ends up last, that ';' is
            // stripped below, so the limit still holds.
            if ((urlStringBuilder.length() + kvStringBuilder.length() + keyValueParam.length()) <= 4096) {
                kvStringBuilder.append(keyValueParam).append(";");
            } else {
                LOGGER.w("URL maximum size has been reached. Ignoring parameter: " + keyValueParam);
            }
        }
        String url = urlStringBuilder.toString().concat(kvStringBuilder.toString());
        // The base always ends with ';', so there is always a trailing separator to strip, even
        // with no extra params.
        if (url.endsWith(";")) {
            url = url.substring(0, url.length() - 1);
        }
        
        return url;
    }

    /**
     * This is false if the domain, network/subnetwork ids, alias or app name were missing. It is
     * only set during construction.
     */
    public boolean isValidURL() {
        return validURL;
    }

    @Override
    protected SDKLogger getLogger() {
        return LOGGER;
    }
}
