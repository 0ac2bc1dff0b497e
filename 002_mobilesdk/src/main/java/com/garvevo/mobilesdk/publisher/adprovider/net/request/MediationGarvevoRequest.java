package com.garvevo.mobilesdk.publisher.adprovider.net.request;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Performs the actual request to the network in case of mediation partners.
 */
public class MediationGarvevoRequest extends BaseGarvevoRequest {

	private static final String SUPPORTED_MEDIATION_SDKS_HEADER = "X-Client-Mediation-SDK";
	private final static SDKLogger LOGGER = SDKLogger.getInstance(MediationGarvevoRequest.class);

	/**
	 * Reused across calls; a supported or failed list is removed from the map when a later
	 * configuration returns null.
	 */
	Map<String, String> headers = new HashMap<String, String>();

	public MediationGarvevoRequest(String placementName) {
		super(placementName);
	}

	/**
	 * Creates and returns the headers to be added to the Ad Request
	 * @param configuration
	 * @return The map that contains the headers.
	 */
	@Override
	protected Map<String, String> getHeaders(BaseAdConfiguration configuration) {
		// Sends both what this client can mediate and which partners already failed, each only
		// when the configuration has a value.
		String supportedSDKs = configuration
				.getSupportedMediationPartnersCSV();
		if (supportedSDKs != null) {
			headers.put(SUPPORTED_MEDIATION_SDKS_HEADER, supportedSDKs);
			LOGGER.d(SUPPORTED_MEDIATION_SDKS_HEADER + supportedSDKs);
		} else {
			headers.remove(SUPPORTED_MEDIATION_SDKS_HEADER);
		}

		String failedSDKs = configuration.getFailedMediationPartnersCSV();
		if (failedSDKs != null) {
			headers.put(FAILED_MEDIATION_SDKS_HEADER, failedSDKs);
			LOGGER.d(FAILED_MEDIATION_SDKS_HEADER + failedSDKs);
		} else {
			headers.remove(FAILED_MEDIATION_SDKS_HEADER);
		}

		return headers;
	}

}
