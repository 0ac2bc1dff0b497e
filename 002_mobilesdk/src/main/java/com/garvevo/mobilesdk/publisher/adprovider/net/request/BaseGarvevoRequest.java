/*
 * Fetches one ad for a placement. It builds the request URL from the configuration, device
 * information, Flash version and location, then sends a GET through its HttpRequester with headers
 * the subclass supplies, and parses the JSON body into an Ad. Subclasses only decide the headers,
 * through getHeaders. The debug header is added here when the persisted debug flag is set. A
 * failed-mediation header in the response is copied onto the Ad, and any exception after setup is
 * wrapped in AdRequestException.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net.request;

import android.content.Context;

import com.garvevo.mobilesdk.commons.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.json.AdResponseParser;
import com.garvevo.mobilesdk.publisher.adprovider.net.AdRequestURLFactory;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.publisher.compatibility.DeviceCompatibilities;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 
 * This is the master class that is used by others to perform the actual request. 
 */
public abstract class BaseGarvevoRequest implements AdRequest {
	
	public static final String ANIMATION_TYPES_SEPARATOR = ",";
	private static final SDKLogger LOGGER = SDKLogger.getInstance(BaseGarvevoRequest.class);

	/**
	 * Read from the response at the end of getNextAd. It is protected so that a subclass sending
	 * it uses the same name.
	 */
	protected static final String FAILED_MEDIATION_SDKS_HEADER = "X-Failed-Mediation-SDK";
	private static final String DEBUG_MODE_SDK_HEADER_KEY = "X-SDKAPP-DEBUG";
	private static final String DEBUG_MODE_SDK_HEADER_VALUE = "1";
	/**
	 * EntityUtils uses this charset only when the response entity declares none.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * The no-argument constructor makes this requester use the process-wide shared HTTP client, so
	 * cookies and connections are shared by all such requests.
	 */
	private HttpRequester httpRequester;

	private String deliveryId;

	public BaseGarvevoRequest(String placementName) {
		// The placement name is passed into the ad URL as the delivery id.
		this.deliveryId = placementName;
		this.httpRequester = new HttpRequester();
	}
	
	/**
	 * Creates the Ad request based on the configuration and returns the Ad
	 * @param configuration
	 * @param context
	 * @param deviceMonitors
	 * @return The Ad object
	 * @throws AdRequestException
	 */
	@Override
	public Ad getNextAd(BaseAdConfiguration configuration, Context context,
			DeviceMonitors deviceMonitors) throws AdRequestException {
		// This is built before the try block, so a failure here propagates as is rather than as
		// AdRequestException.
		DeviceInformationProvider deviceInfo = new DeviceInformationProvider(
				context, deviceMonitors.getNetworkMonitor());
		String flashVersion = DeviceCompatibilities
				.getFlashPlayerVersion(context);

		try {
			AdRequestURLFactory adRequestURLFactory = new AdRequestURLFactory();

			String url = adRequestURLFactory.createAdURL(configuration, deviceInfo,
					flashVersion, deliveryId, deviceMonitors.getLocationMonitor());

			Map<String, String> headers = getHeaders(configuration);
			// This writes into the map that getHeaders returned, so subclasses must return a
			// mutable map.
			if (PersistenceClient.getFlagRepository().getDebugModeFlag()) {
				headers.put(DEBUG_MODE_SDK_HEADER_KEY,
						DEBUG_MODE_SDK_HEADER_VALUE);
			}

			if (headers != null)
				LOGGER.d("Request headers: " + headers.toString());
			else
				LOGGER.d("Request headers: no headers.");

			// performGet also copies the client's cookies into the WebView cookie store, even when
			// the request throws.
			HttpResponse response = httpRequester.performGet(context, url,
					headers);

			AdResponseParser adResponseParser = new AdResponseParser();
			// The whole body is read into memory as one string before parsing.
			String adAsJson = EntityUtils
					.toString(response.getEntity(), DEFAULT_ENCODING);

			LOGGER.v("[SERVER RESPONSE:] " + adAsJson);
			Ad ad = adResponseParser.parseAd(adAsJson);

			Header failedMediationSDKSHeader = response
					.getFirstHeader(FAILED_MEDIATION_SDKS_HEADER);

			LOGGER.d("Failed mediation SDKS header: "
					+ failedMediationSDKSHeader);

			// Stored as the raw comma-separated header value.
			if (failedMediationSDKSHeader != null)
				ad.setFailedMediationProvidersCSV(failedMediationSDKSHeader
						.getValue());
			
			LOGGER.d("Cache info: cacheSize=" + ad.getCacheSize() + 
					", cacheable=" + ad.isCacheable() + 
					", isOfflineEnabled=" + ad.isAllowOfflineDisplay());

			return ad;
		} catch (Exception e) {
			// URL, network, read and parse failures all end here with the cause attached,
			// including runtime ones such as a null entity.
			throw new AdRequestException("Request could not be completed.", e);
		}
	}
	
	/**
	 * Abstract method to create the headers to be added to the request
	 * @param configuration
	 * @return The map that contains the headers.
	 */
	protected abstract Map<String, String> getHeaders(BaseAdConfiguration configuration);
}
