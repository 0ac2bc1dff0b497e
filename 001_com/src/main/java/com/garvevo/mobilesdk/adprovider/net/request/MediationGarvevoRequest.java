/*
 * Sends the supported and the failed mediation partner CSVs as headers, each only when non-null.
 * The failed list goes under X-Failed-Mediation-SDK, the same header name BaseGarvevoRequest reads
 * back from the response.
 */
package com.garvevo.mobilesdk.adprovider.net.request;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class MediationGarvevoRequest extends BaseGarvevoRequest {        
    private static final LogUtil LOGGER = LogUtil.getInstance(MediationGarvevoRequest.class);
    
    private static final String SUPPORTED_MEDIATION_SDKS_HEADER = "X-Client-Mediation-SDK";
    /**
     * The same map is returned on every call, so entries put by earlier calls stay in it.
     */
    Map<String, String> headers = new HashMap<String, String>();      
    
    public MediationGarvevoRequest(String deliveryID) {
        super(deliveryID);
    }

	@Override
	protected Map<String, String> getHeaders(AdConfiguration adConfiguration) {
		String supportedMediationPartnersCSV = adConfiguration.getSupportedMediationPartnersCSV();
		
		if(supportedMediationPartnersCSV != null){
	    	headers.put(SUPPORTED_MEDIATION_SDKS_HEADER, supportedMediationPartnersCSV); 
	    	
	    	LOGGER.d(SUPPORTED_MEDIATION_SDKS_HEADER + supportedMediationPartnersCSV);
		}	
		
		String failedMediationPartnersCSV = adConfiguration.getFailedMediationPartnersCSV();
		if(failedMediationPartnersCSV != null){
			headers.put(FAILED_MEDIATION_SDKS_HEADER, failedMediationPartnersCSV);
			
			LOGGER.d(FAILED_MEDIATION_SDKS_HEADER + failedMediationPartnersCSV);

		}

		return headers;
	}

}
