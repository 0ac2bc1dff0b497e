/*
 * Fetches and parses one ad per getNextAd call. It gathers the device id, carrier and Flash
 * support, builds the URL with URLBuilder, and sends a GET with headers from the subclass's
 * getHeaders. The UTF-8 response body is then parsed into an Ad by AdResponseParser, and any
 * X-Failed-Mediation-SDK response header is copied onto that ad. Every failure, from an invalid
 * URL to a network or parse error, reaches the caller as an AdRequestException.
 */
package com.garvevo.mobilesdk.adprovider.net.request;

import android.content.Context;

import com.garvevo.mobilesdk.adprovider.json.AdResponseParser;
import com.garvevo.mobilesdk.adprovider.net.URLBuilder;
import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.compatibility.DeviceCompatibilities;
import com.garvevo.mobilesdk.compatibility.DeviceInformationProvider;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdType;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;

import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public abstract class BaseGarvevoRequest implements AdRequest {

    public static final String ANIMATION_TYPES_SEPARATOR = ",";
    private static final String DEFAULT_ENCODING = "UTF-8";
    protected static final String FAILED_MEDIATION_SDKS_HEADER = "X-Failed-Mediation-SDK";
    private static final LogUtil LOGGER = LogUtil.getInstance(BaseGarvevoRequest.class);
    
    private HttpRequester httpRequester;
    private Random random = new Random();
    private String deliveryId;
    private static int count = 0;

    /**
     * The delivery id given here goes into every URL this instance builds.
     */
    public BaseGarvevoRequest(String deliveryID) {
    	this.deliveryId = deliveryID;
        this.httpRequester = new HttpRequester();
    }
    
    private void enableMediation(Ad ad){
    	ad.setDeliveryID(System.currentTimeMillis()+"");
    	
    	switch (count++ % 5) {
		case 0:
			ad.setAdType(AdType.MEDIATION);
			ad.setMediationPartnerId(MediationPartnerId.MILLENNIAL);
			break;
		case 1:
			ad.setAdType(AdType.MEDIATION);
			ad.setMediationPartnerId(MediationPartnerId.ADMOB);
			break;
		case 2:
			ad.setAdType(AdType.MEDIATION);
			ad.setMediationPartnerId(MediationPartnerId.GREYSTRIPE);
			break;
		case 3:
			ad.setAdType(AdType.MEDIATION);
			ad.setMediationPartnerId(MediationPartnerId.VDOPIA);
			break;
		default:
			break;
		}	
     			
     }

    
	/**
	 * Subclasses supply the extra HTTP headers, fetched anew before every GET.
	 */
	protected abstract Map<String, String> getHeaders(AdConfiguration adConfiguration); 


    @Override
    public Ad getNextAd(AdConfiguration adConfiguration, Context context) throws AdRequestException {

        DeviceInformationProvider deviceInformationProvider = new DeviceInformationProvider();
        Boolean useFlashPlayer = DeviceCompatibilities.hasFeature(context, 
                DeviceCompatibilities.Features.IS_ADOBE_FLASHPLAYER_READY);
                
        URLBuilder urlBuilder = new URLBuilder(adConfiguration,
                deviceInformationProvider.getDeviceId(context),
                deviceInformationProvider.getCarrier(context),
                useFlashPlayer, deliveryId);
        // A request is sent only when every required URL part passed its check.
        if (urlBuilder.isValidURL()) {
            String requestUrl = urlBuilder.toString();
            try {
            	Map<String, String> headers = getHeaders(adConfiguration);
                HttpResponse httpResponse = httpRequester.performGet(context, requestUrl, headers);
                AdResponseParser adResponseParser = new AdResponseParser();
                String adResponse = EntityUtils.toString(
                        httpResponse.getEntity(), DEFAULT_ENCODING);
                LOGGER.v("[SERVER RESPONSE:] " + adResponse);
                Ad ad = adResponseParser.parseAd(adResponse);
                
                // Only the first header with this name is read, and its raw CSV value is stored on
                // the ad as-is.
                Header failedMediationSdksHeader = httpResponse.getFirstHeader(FAILED_MEDIATION_SDKS_HEADER);
                LOGGER.d("Failed mediation SDKS header: " + failedMediationSdksHeader);
                if(failedMediationSdksHeader != null){
                	ad.setFailedMediationProvidersCSV(failedMediationSdksHeader.getValue());
                }
                LOGGER.d("Cache info: cacheSize=" + ad.getCacheSize() + ", cacheable=" +
                		ad.isCacheable() + ", isOfflineEnabled=" + ad.isAllowOfflineDisplay());
                return ad;
            } catch (Exception e) {
                throw new AdRequestException("Request could not be completed.",
                        e);
            }
        } else {
            // The message calls urlBuilder.toString(), so the extra parameters are merged into the
            // reported URL as well.
            throw new AdRequestException(
                    "One or more of the parameters of the URL is not valid. URL:"
                            + urlBuilder.toString());
        }
    }
}
