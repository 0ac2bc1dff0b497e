package com.garvevo.mobilesdk.publisher.adprovider.net.request;

import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the request to an Garvevo server
 *
 */
public class GarvevoRequest extends BaseGarvevoRequest {
	
	/**
	 * Header key that will be used to send the mediation sdks
	 */
	private static final String SUPPORTED_MEDIATION_SDKS_HEADER = "X-Client-Mediation-SDK";
	
	/**
	 * The same map is returned on every call. It is cleared at the start of each call, so a header
	 * put earlier, including the debug header the caller adds, does not carry over.
	 */
	Map<String, String> headers = new HashMap<String, String>();

	/**
	 * 
	 * @param deliveryId
	 */
	public GarvevoRequest(String deliveryId) {
		super(deliveryId);
	}
	
	/**
	 * Creates and returns the headers to be added to the Ad Request
	 * @param configuration
	 * @return The map that contains the headers.
	 */
	@Override
	protected Map<String, String> getHeaders(BaseAdConfiguration configuration) {
		headers.clear();
		String supportedSDKs = configuration.getSupportedMediationPartnersCSV();

		// When the configuration gives no list, the header is left out rather than sent empty.
		if (supportedSDKs != null) {
			headers.put(
					SUPPORTED_MEDIATION_SDKS_HEADER,
					supportedSDKs);
		}
		return headers;
	}

}
