/*
 * Sends one header, X-Client-Mediation-SDK, carrying the configuration's supported mediation
 * partner CSV, and only when that CSV is non-null.
 */
package com.garvevo.mobilesdk.adprovider.net.request;

import com.garvevo.mobilesdk.configuration.AdConfiguration;

import java.util.HashMap;
import java.util.Map;

public class GarvevoRequest extends BaseGarvevoRequest {        
    
    private static final String SUPPORTED_MEDIATION_SDKS_HEADER = "X-Client-Mediation-SDK";
    /**
     * The same map is returned on every call, so an entry put earlier stays in it.
     */
    Map<String, String> headers = new HashMap<String, String>();      
    
    public GarvevoRequest(String deliveryID) {
        super(deliveryID);
    }

	@Override
	protected Map<String, String> getHeaders(AdConfiguration adConfiguration) {
		String supportedMediationSDKS = adConfiguration.getSupportedMediationPartnersCSV();
		
		if(supportedMediationSDKS != null){
	    	headers.put(SUPPORTED_MEDIATION_SDKS_HEADER, supportedMediationSDKS);   
		}	

		return headers;
	}

}
