package com.garvevo.mobilesdk.adprovider.net;

import com.garvevo.mobilesdk.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.log.GarvevoLogger;

import java.text.MessageFormat;
import java.util.Map;
import java.util.TreeSet;

/**
 * Builds the query-style request: a base ending in "?" followed by ';'-separated parameters, with
 * no path segments and no tagType.
 */
public class GenericURLBuilder extends BaseURLBuilder {

	private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(GenericURLBuilder.class);

	private static final String BASE_URL_TEMPLATE = "{0}://{1}/adcall?";
	private static final String MP_ID_PARAM = "mpid";

	private StringBuilder urlStringBuilder = new StringBuilder();
	private GenericAdConfiguration adConfiguration;
	private boolean validURL = true;

	public GenericURLBuilder(GenericAdConfiguration configuration, String deviceId, String carrier, Boolean mraidEnabled, String deliveryId) {
		this.adConfiguration = configuration;
		buildAdUrl(configuration.getSchema(),
				configuration.getDomain(),
				configuration.getPort(),
				configuration.getMpID(),
				configuration.getAppName(),
				deviceId,
				configuration.getGroupId(), 
				carrier,
				mraidEnabled, deliveryId);
	}

	private void buildAdUrl(String schema, String domainURL, int port, String mpId,
			String appName, String deviceId, Integer groupId, String carrier, Boolean flashEnabled, String deliveryId) {

		if (domainURL != null) {
			// Port 0 means no explicit port, as in GarvevoURLBuilder. A null domain still lets the
			// parameters be appended, so every missing field is logged.
			urlStringBuilder.append(MessageFormat.format(BASE_URL_TEMPLATE, schema, port == 0 ? domainURL : domainURL + ":" + port));
		} else {
			LOGGER.w("The provided domain URL is null. Please provide a valid one.");
			validURL = false;
		}

		// custom KV params for the ad
		if (null != appName) {
			urlStringBuilder.append(buildKeyValueParam(APP_NAME_VERSION_PARAM, appName)).append(SEMICOLON);
		} else {
			LOGGER.w("The provided application name is null. Please provide a valid value.");
			validURL = false;
		}

		urlStringBuilder.append(
				buildRegularParam(DEVICE_ID_PARAM, hashUsingMD5(deviceId)))
				.append(SEMICOLON);

		// mp id
		if (null != mpId) {
			urlStringBuilder.append(buildRegularParam(MP_ID_PARAM, mpId)).append(SEMICOLON);
		} else {
			LOGGER.w("Please provide an mpid (placement id).");
			validURL = false;
		}

		// rettype and source are fixed and always present.
		urlStringBuilder.append(buildRegularParam("rettype", "json")).append(SEMICOLON);
		urlStringBuilder.append(buildRegularParam("source", "sdk")).append(SEMICOLON);
		urlStringBuilder.append(buildRegularParam(RANDOM_PARAM, generateRandomString())).append(SEMICOLON);

		urlStringBuilder.append(
				buildKeyValueParam(SDK_VERSION_NAME_PARAM, "5"))
				.append(SEMICOLON);
		// Count the mandatory keys in the url, used to limit the number of key
		// value pairs added at run time.
		defaultKeysCounter = 7;

		// group id (optional param)
		if (null != groupId) {
			urlStringBuilder.append(buildRegularParam(GROUP_PARAM, SIMPLE_NUMBER_FORMATER.format(groupId))).append(SEMICOLON);
			defaultKeysCounter++;
		}

		if (null != carrier) {
			urlStringBuilder.append(
					buildKeyValueParam(CARRIER_PARAM, carrier)).append(
					SEMICOLON);
			defaultKeysCounter++;
		}

		if (null != flashEnabled) {
			urlStringBuilder.append(buildKeyValueParam(FLASH_PARAM, String.valueOf(flashEnabled))).append(
					SEMICOLON);
			defaultKeysCounter++;
		}

		// Unlike GarvevoURLBuilder, an empty deliveryId is left out here as well as a null one.
		if (null != deliveryId && deliveryId.length() > 0) {
			urlStringBuilder.append(
					buildRegularParam(DELIVERY_ID, deliveryId)).append(
					SEMICOLON);
			defaultKeysCounter++;
		}
	}

	@Override
	protected GarvevoLogger getLogger() {
		return LOGGER;
	}

	@Override
	public String buildURL() {
		// Same merge and 4096-character cut-off as GarvevoURLBuilder: an oversized parameter is
		// skipped, and later shorter ones may still fit.
		addExtraKeyValueParams(adConfiguration.getExtraKeyValueParams());
		StringBuilder kvStringBuilder = new StringBuilder();
		for (Map.Entry<String, TreeSet<String>> keyValuesPair : getExtraKeyValueParams()
				.entrySet()) {
			String keyValueParam = buildMultipleValueParam(
					keyValuesPair.getKey(), keyValuesPair.getValue());
			if (urlStringBuilder.length() + kvStringBuilder.length()
					+ keyValueParam.length() <= URLValidator.MAX_LENGTH_URL) {
				kvStringBuilder.append(keyValueParam).append(SEMICOLON);
			} else {
				LOGGER.w("URL maximum size has been reached. Ignoring parameter: "
						+ keyValueParam);
			}

		}

		String url = urlStringBuilder.toString().concat(
				kvStringBuilder.toString());
		// Strips the ';' after the last parameter.
		if (url.endsWith(SEMICOLON)) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public boolean isValidURL() {
		return validURL;
	}
}
