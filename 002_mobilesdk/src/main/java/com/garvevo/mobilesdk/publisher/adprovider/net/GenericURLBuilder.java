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
import com.garvevo.mobilesdk.publisher.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;

public class GenericURLBuilder extends BaseURLBuilder {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(GenericURLBuilder.class);

	private static final String BASE_URL_TEMPLATE = "{0}://{1}/adcall?";

	private static final String MP_ID_PARAM = "mpid";

	/**
	 * Holds the fixed part of the URL, written once by the constructor; buildURL reads it without
	 * changing it.
	 */
	private StringBuilder urlStringBuilder = new StringBuilder();

	private GenericAdConfiguration adConfiguration;

	private boolean validURL = true;

	public GenericURLBuilder(GenericAdConfiguration adConfiguration, DeviceInformationProvider deviceInformationProvider,
			String flashVersion, String deliveryId, LocationMonitor locationMonitor) {
		this.adConfiguration = adConfiguration;
		// Static configuration, persisted flags and the location monitor are read here, so the
		// fixed part reflects their state at construction time.
		buildAdUrl(adConfiguration, deviceInformationProvider, flashVersion, deliveryId, locationMonitor);
	}

	private void buildAdUrl(GenericAdConfiguration adConfiguration, DeviceInformationProvider deviceInformationProvider,
			String flashVersion, String deliveryId, LocationMonitor locationMonitor) {

		String schema = adConfiguration.getSchema();
		String domain = adConfiguration.getDomain();
		int port = adConfiguration.getPort();
		String appName = adConfiguration.getAppName();
		Integer groupId = adConfiguration.getGroupId();
		String mpID = adConfiguration.getMpID();

		if (domain != null) {
			String formattedURLBase = MessageFormat.format(BASE_URL_TEMPLATE, schema, port == 0 ? domain : domain + ":"
					+ port);
			urlStringBuilder.append(formattedURLBase);
		} else {
			LOGGER.w("The provided domain URL is null. Please provide a valid one.");
			validURL = false;
		}

		if (mpID != null) {
			String formattedMpID = buildRegularParam(MP_ID_PARAM, mpID);
			urlStringBuilder.append(formattedMpID).append(SEMICOLON);
			defaultKeysCounter++;
		} else {
			LOGGER.w("Please provide an mpid (placement id).");
			validURL = false;
		}

		if (adConfiguration.isDeviceIDEnabled()) {
			DeviceID deviceID = deviceInformationProvider.getDeviceId();
			// The ID is written only when its source is not NONE. The limit-ad-tracking flag is
			// added only for an advertising ID, and the source parameter is then always "os".
			if (!deviceID.getSource().equals(DeviceID.Source.NONE)) {
				String deviceIDParamFormatted = buildRegularParam(DEVICE_ID_PARAM, deviceID.getId());
				urlStringBuilder.append(deviceIDParamFormatted).append(SEMICOLON);
				defaultKeysCounter++;
				if (DeviceID.Source.ADVERTISING_ID.equals(deviceID.getSource())) {
					String limitAdTrackingParamFormatted = buildRegularParam(DEVICE_ID_LIMIT_AD_TRACKING,
							Boolean.toString(deviceID.isLimitAdTrackingEnabled()));
					urlStringBuilder.append(limitAdTrackingParamFormatted).append(SEMICOLON);
					defaultKeysCounter++;
				}
				String deviceIDSourceParamFormatted = buildRegularParam(DEVICE_ID_SOURCE, "os");
				urlStringBuilder.append(deviceIDSourceParamFormatted).append(SEMICOLON);
				defaultKeysCounter++;
			}
		}

		if (appName != null) {
			String encodedAppName = buildKeyValueParam(APP_NAME_VERSION_PARAM, appName);
			urlStringBuilder.append(encodedAppName).append(SEMICOLON);
			defaultKeysCounter++;
		} else {
			LOGGER.w("The provided application name is null. Please provide a valid value.");
			validURL = false;
		}

		// Source is always "sdk"
		urlStringBuilder.append(buildRegularParam("source", "sdk")).append(SEMICOLON);

		// Connection type
		urlStringBuilder.append(buildRegularParam(CONNECTION_TYPE, deviceInformationProvider.getNetworkType()))
				.append(SEMICOLON);

		// Device manufacturer,model and OS
		urlStringBuilder.append(buildRegularParam(DEVICE_MANUFACTURER, deviceInformationProvider.getDeviceManufacturer()))
				.append(SEMICOLON);
		// Each device value goes through buildRegularParam, so spaces and symbols in it are
		// URL-encoded.
		urlStringBuilder.append(buildRegularParam(DEVICE_MODEL, deviceInformationProvider.getDeviceModel()))
				.append(SEMICOLON);
		urlStringBuilder.append(buildRegularParam(DEVICE_OS, deviceInformationProvider.getDeviceOS()))
				.append(SEMICOLON);

		// screen resolution
		urlStringBuilder.append(buildRegularParam(SCREEN_WIDTH, deviceInformationProvider.getScreenWidth() + ""))
				.append(SEMICOLON);
		urlStringBuilder.append(buildRegularParam(SCREEN_HEIGHT, deviceInformationProvider.getScreenHeight() + ""))
				.append(SEMICOLON);
		// Density uses the US-symbol "#0.0#" formatter, so 2.625 becomes "2.63".
		urlStringBuilder.append(
				buildRegularParam(SCREEN_DENSITY, DECIMAL_FORMATTER.format(deviceInformationProvider.getScreenDensity())))
				.append(SEMICOLON);

		// The 8 counts source, connection type, manufacturer, model, OS, width, height and
		// density, which are all written above unconditionally.
		defaultKeysCounter += 8; // new parameters added

		if (isLocationProvisioningEnabled()) {
			Location lastKnownLocation = null;
			// In APPLICATION mode with an app-supplied location, that location is used and the
			// monitor is stopped. Otherwise the monitor is started and its last known location is
			// used, which may be null.
			if (BaseConfiguration.getLocationReportingMode().equals(LocationReportingMode.APPLICATION)
					&& BaseConfiguration.getLastUpdatedLocation() != null) {
				lastKnownLocation = BaseConfiguration.getLastUpdatedLocation();
				locationMonitor.stopMonitor();
			} else {
				locationMonitor.startMonitor();
				lastKnownLocation = locationMonitor.getLastKnownLocation();
			}
			if (lastKnownLocation != null) {
				// A location timestamped more than 86,400,000 ms before now is older than a day
				// and is skipped.
				if (lastKnownLocation.getTime() + OLDEST_LOCATION_AGE < System.currentTimeMillis()) {
					LOGGER.d("Location ignored since it's too old.");
				} else {
					urlStringBuilder.append(
							buildRegularParam(LOCATION_LATITUDE,
									LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation.getLatitude()))).append(
							SEMICOLON);
					urlStringBuilder.append(
							buildRegularParam(LOCATION_LONGITUDE,
									LOCATION_DECIMAL_FORMATTER.format(lastKnownLocation.getLongitude()))).append(
							SEMICOLON);
					defaultKeysCounter += 2; // new parameters added
				}
			}
		}

		// carrier name
		String carrier = deviceInformationProvider.getCarrier();
		// The carrier is sent only when one is known, under the "kv" prefix.
		if (carrier != null) {
			String encodedCarrier = buildKeyValueParam(CARRIER_PARAM, carrier);
			urlStringBuilder.append(encodedCarrier).append(SEMICOLON);
			defaultKeysCounter++;
		}
		// time zone
		urlStringBuilder.append(URL_UTC_OFFSET).append(EQUALS).append(getOffsetInMinutesAsEncodedString()).append(SEMICOLON);

		// protocol version
		urlStringBuilder.append(buildKeyValueParam(PROTOCOL_VERSION_NAME_PARAM, "5")).append(SEMICOLON);
		// The SDK version is taken from SDKVersionProvider with underscores.
		urlStringBuilder.append(buildRegularParam(SDK_VERSION, SDKVersionProvider.getSDKVersionWithUnderscores(API.PUBLISHER))).append(SEMICOLON);
		defaultKeysCounter += 2; // new parameters added

		// flash
		urlStringBuilder.append(buildKeyValueParam(FLASH_PARAM, String.valueOf(flashVersion != null))).append(SEMICOLON);
		defaultKeysCounter += 1;

		// "mflash" above is always sent as "true" or "false"; "flashver" is added only when a
		// version was given.
		if (flashVersion != null) {
			urlStringBuilder.append(buildRegularParam(FLASH_VERSION, String.valueOf(flashVersion)))
					.append(SEMICOLON);
			defaultKeysCounter += 1;
		}

		// random parameter
		String random = generateRandomString();
		// A fresh 32-character value is generated per builder, so URLs from separate builders
		// differ.
		String encodedRandom = buildRegularParam(RANDOM_PARAM, random);
		urlStringBuilder.append(encodedRandom).append(SEMICOLON);

		// rendering type
		String renderingType = "json";
		String encodedRenderingType = buildRegularParam("rettype", renderingType);
		urlStringBuilder.append(encodedRenderingType).append(SEMICOLON);
		defaultKeysCounter += 2;

		// group ID
		if (groupId != null) {
			// The "#0" pattern writes the group as a plain integer, for example 42 as "42".
			String formattedGroupID = buildRegularParam(GROUP_PARAM, SIMPLE_NUMBER_FORMATER.format(groupId));
			urlStringBuilder.append(formattedGroupID).append(SEMICOLON);
			defaultKeysCounter++;
		}

		// delivery ID
		if (deliveryId != null && deliveryId.length() > 0) {
			// An empty delivery ID is skipped just like a null one.
			String formattedDeliveryId = buildRegularParam(DELIVERY_ID, deliveryId);
			urlStringBuilder.append(formattedDeliveryId).append(SEMICOLON);
			defaultKeysCounter++;
		}

		// The live-test flag is read from persistence when the builder is constructed.
		if (PersistenceClient.getFlagRepository().getLiveTestFlag()) {
			urlStringBuilder.append(buildKeyValueParam(LIVE_TEST_FLAG, String.valueOf(1))).append(SEMICOLON);
			defaultKeysCounter++;
		}
	}

	@Override
	protected SDKLogger getLogger() {
		return LOGGER;
	}

	@Override
	public String buildURL() {
		// Each call feeds the configuration's extras into the shared map again. Because values are
		// encoded the same way and stored in sets, repeated calls add no duplicates.
		addExtraKeyValueParams(adConfiguration.getExtraKeyValueParams());
		StringBuilder kvStringBuilder = new StringBuilder();
		for (Map.Entry<String, LinkedHashSet<String>> e : getExtraKeyValueParams().entrySet()) {
			String keyValueParam = buildMultipleValueParam(e.getKey(), e.getValue());
			// For example, a 4000-character base with 80 characters of key-values so far leaves no
			// room for a 20-character parameter (4100 > 4096). That parameter is skipped, but a
			// later, shorter one can still fit.
			if(urlStringBuilder.length() + kvStringBuilder.length() + keyValueParam.length() <= URLValidator.MAX_LENGTH_URL){
				kvStringBuilder.append(keyValueParam).append(SEMICOLON);
			}else{
				LOGGER.w("URL maximum size has been reached. Ignoring parameter: " + keyValueParam);
			}
		}
		String url = urlStringBuilder.toString().concat(kvStringBuilder.toString());
		// Every parameter is followed by ";", so the last separator is removed here, whether it
		// came from the fixed part or from the key-values.
		if (url.endsWith(SEMICOLON)) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public boolean isValidURL() {
		return validURL;
	}

}
