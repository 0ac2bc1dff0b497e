package com.garvevo.mobilesdk.publisher.adprovider.net.request;

import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.HashMap;
import java.util.Map;

/** Class which takes care of the garvevo mediation request.
 * It also sets the header X-Client-Mediation-SDK to indicate which are the supported
 * third party mediation providers and the X-Failed-Mediation-SDK to indicate which where
 * the failed providers.
 */
public class MediationGarvevoRequest extends BaseGarvevoRequest {
	
	private static final String SUPPORTED_MEDIATION_SDKS_HEADER = "X-Client-Mediation-SDK";
	private static final SDKLogger LOGGER = SDKLogger.getInstance(MediationGarvevoRequest.class);
	/**
	 * There is one map per instance, reused on every call. It is cleared at the start of each call,
	 * so a key set by an earlier call does not carry over.
	 */
	Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Constructor
	 * @param deliveryId delivery id
	 */
	public MediationGarvevoRequest(String deliveryId) {
		super(deliveryId);
	}

	@Override
	protected Map<String, String> getHeaders(BaseAdConfiguration adConfiguration) {
		// A null CSV leaves the header out. An empty CSV is
		// still sent.
		headers.clear();
		String supportedSDKs = adConfiguration.getSupportedMediationPartnersCSV();
		if(supportedSDKs != null){
			headers.put(SUPPORTED_MEDIATION_SDKS_HEADER, supportedSDKs);
			LOGGER.d(SUPPORTED_MEDIATION_SDKS_HEADER + supportedSDKs);
		}
		String failedSDKs = adConfiguration.getFailedMediationPartnersCSV();
		if(failedSDKs != null){
			headers.put(FAILED_MEDIATION_SDKS_HEADER, failedSDKs);
			LOGGER.d(FAILED_MEDIATION_SDKS_HEADER + failedSDKs);
		}	
		return headers;
	}

}
