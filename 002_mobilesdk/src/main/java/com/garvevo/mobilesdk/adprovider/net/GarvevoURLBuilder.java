package com.garvevo.mobilesdk.adprovider.net;

import com.garvevo.mobilesdk.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.log.GarvevoLogger;

import java.text.MessageFormat;
import java.util.Map;
import java.util.TreeSet;

public class GarvevoURLBuilder extends BaseURLBuilder {

	private static final GarvevoLogger LOGGER = GarvevoLogger
			.getInstance(GarvevoURLBuilder.class);

	private static final String BASE_URL_TEMPLATE = "{0}://{1}/adsdk/";
	private static final String TAG_VERSION = "3.0";
	private static final String NETWORK_SUBNETWORK_TEMPLATE = "{0}.{1}";
	private static final String DYNAMIC_PLACEMENT_SELECTION = "0";
	private static final String PAGE_ID = "0";
	private static final String SIZE_ID = "-1";
	private static final String GARVEVO = "GARVEVO";
	private static final String TAG_TYPE = "tagType";
	private static final String TAG = "banner";

	private static final String ALIAS_PARAM = "alias";

	/**
	 * Holds the fixed part written by the constructor. buildURL reads it but never changes it.
	 */
	private StringBuilder urlStringBuilder = new StringBuilder();
	private GarvevoAdConfiguration adConfiguration;
	/**
	 * Cleared by any missing required field. Building continues anyway, so every problem gets
	 * logged.
	 */
	private boolean validURL = true;

	/**
	 * Builds a url for the Garvevo server. It contains parameters about:
	 * network id, subnetwork id, application name, device id, ad alias,
	 * random number, specific kv parameters for the SDK (mversion) and
	 * optional parameters (group, carrier, flash, delivery id).
	 */
	public GarvevoURLBuilder(GarvevoAdConfiguration configuration,
			String deviceId, String carrier, Boolean mraidEnabled, String deliveryId) {
		this.adConfiguration = configuration;
		// All building happens here. The configuration is kept only for its extra parameters in
		// buildURL. mraidEnabled is passed as flashEnabled, so it is sent under the mflash key.
		buildAdUrl(configuration.getSchema(), configuration.getDomain(),
				configuration.getPort(), configuration.getNetworkId(),
				configuration.getSubnetworkId(), configuration.getAppName(),
				deviceId, configuration.getAlias(), configuration.getGroupId(),
				carrier, mraidEnabled, deliveryId);

	}

	private void buildAdUrl(String schema, String domainURL, int port,
			Integer networkId, Integer subnetworkId, String appName,
			String deviceId, String alias, Integer groupId,
			String carrier, Boolean flashEnabled, String deliveryId) {

		if (domainURL != null) {
			urlStringBuilder.append(MessageFormat.format(BASE_URL_TEMPLATE,
					schema, port == 0 ? domainURL : domainURL + ":" + port));
		} else {
			LOGGER.w("The provided domain URL is null. Please provide a valid one.");
			validURL = false;
		}

		// Appended even when the domain is null, so the rest of the URL is still built and
		// checked.
		urlStringBuilder.append(TAG_VERSION).append(SEPARATOR);

		// network and sub network id
		if (null != networkId && null != subnetworkId) {
			// The ids are pre-formatted as plain digits so MessageFormat does not apply its own
			// number formatting. For example, 1234 and 5 give "1234.5/".
			urlStringBuilder
					.append(
							MessageFormat.format(NETWORK_SUBNETWORK_TEMPLATE,
									SIMPLE_NUMBER_FORMATER.format(networkId),
									SIMPLE_NUMBER_FORMATER.format(subnetworkId)))
					.append(SEPARATOR);
		} else {
			LOGGER.w("The provided network id / subnetwork id are not valid. Network id:"
					+ networkId + ". Subnetwork id: " + subnetworkId + ".");
			validURL = false;
		}

		// Together these yield "0/0/-1/GARVEVO;" after the version and network segments.
		urlStringBuilder.append(DYNAMIC_PLACEMENT_SELECTION).append(SEPARATOR);
		urlStringBuilder.append(PAGE_ID).append(SEPARATOR);
		urlStringBuilder.append(SIZE_ID).append(SEPARATOR);
		urlStringBuilder.append(GARVEVO).append(SEMICOLON);

		// custom KV params for the ad
		if (null != appName) {
			urlStringBuilder.append(buildKeyValueParam(APP_NAME_VERSION_PARAM,
					appName)).append(SEMICOLON);
		} else {
			LOGGER.w("The provided application name is null. Please provide a valid value.");
			validURL = false;
		}

		// Always written, with no null check. The device id is hashed with MD5 before encoding.
		urlStringBuilder.append(
				buildRegularParam(DEVICE_ID_PARAM, hashUsingMD5(deviceId)))
				.append(SEMICOLON);

		// The alias is required and must be non-empty; otherwise the URL is marked invalid.
		if (null != alias && getUrlValidator().isValidAlias(alias)) {
			urlStringBuilder.append(buildRegularParam(ALIAS_PARAM, alias))
					.append(SEMICOLON);
		} else {
			LOGGER.w("The provided ad alias is not valid: " + alias + ".");

			validURL = false;
		}

		// Gives each builder instance a fresh 32-hex-digit token.
		urlStringBuilder.append(
				buildRegularParam(RANDOM_PARAM, generateRandomString()))
				.append(SEMICOLON);

		// This is the fifth fixed key, after appn, appguid, alias and random, which is why the
		// counter below starts at 5.
		urlStringBuilder.append(
				buildKeyValueParam(SDK_VERSION_NAME_PARAM, "5"))
				.append(SEMICOLON);
		// Count the mandatory keys in the url, used to limit the number of key
		// value pairs added at run time.
		defaultKeysCounter = 5;

		// Each optional parameter present raises the counter, leaving fewer slots for extra keys.
		if (groupId != null) {
			urlStringBuilder.append(
					buildRegularParam(GROUP_PARAM,
							SIMPLE_NUMBER_FORMATER.format(groupId))).append(
					SEMICOLON);
			defaultKeysCounter++;
		}

		if (null != carrier) {
			urlStringBuilder.append(
					buildKeyValueParam(CARRIER_PARAM, carrier)).append(
					SEMICOLON);
			defaultKeysCounter++;
		}

		if (null != flashEnabled) {
			urlStringBuilder.append(buildKeyValueParam(FLASH_PARAM, String.valueOf(flashEnabled)))
					.append(SEMICOLON);
			defaultKeysCounter++;
		}

		if (null != deliveryId) {
			urlStringBuilder.append(buildRegularParam(DELIVERY_ID, deliveryId))
					.append(SEMICOLON);
			defaultKeysCounter++;
		}

		// tag type
		urlStringBuilder.append(buildRegularParam(TAG_TYPE, TAG)).append(
				SEMICOLON);
		// tagType is always counted, so defaults range from 6 to 10 keys, which leaves 26 down to
		// 22 extra keys.
		defaultKeysCounter++;
	}

	/**
	 * Appends any optional kv parameter which has been added dynamically to the
	 * internal url (up to a maximum of 4096 characters).
	 */
	@Override
	public String buildURL() {
		// Extras come from the configuration and pass through the base class's encoding,
		// validation and count limits.
		addExtraKeyValueParams(adConfiguration.getExtraKeyValueParams());
		StringBuilder kvStringBuilder = new StringBuilder();
		for (Map.Entry<String, TreeSet<String>> keyValuesPair : getExtraKeyValueParams()
				.entrySet()) {
			String keyValueParam = buildMultipleValueParam(
					keyValuesPair.getKey(), keyValuesPair.getValue());
			// A parameter that would push the total past 4096 characters is skipped, and a later,
			// shorter one may still fit.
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
		// Every segment ends with ";", so the last one is trimmed.
		if (url.endsWith(SEMICOLON)) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Reflects only the required-field checks made in the constructor, not the URL's length.
	 */
	public boolean isValidURL() {
		return validURL;
	}

	@Override
	protected GarvevoLogger getLogger() {
		return LOGGER;
	}

}
