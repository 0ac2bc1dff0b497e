/*
 * Builds an ad request URL from the configuration, device information, Flash player version,
 * delivery id and location monitor, then sends it as a GET that follows redirects and stores
 * returned cookies. The headers come from the subclass's getHeaders, plus a debug header when the
 * stored debug flag is on. The response body is decoded to text, parsed into an Ad, and the first
 * failed-mediation response header value is copied onto that Ad. Each failure becomes an
 * AdRequestException: HTTP and URL failures keep their own ErrorCause, and any other exception is
 * reported as NETWORK_CONNECTION.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net.request;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.json.AdResponseParser;
import com.garvevo.mobilesdk.publisher.adprovider.net.AdRequestURLException;
import com.garvevo.mobilesdk.publisher.adprovider.net.AdRequestURLFactory;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.compatibility.DeviceCompatibilities;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.util.List;
import java.util.Map;

/**
 * Base class for all Garvevo requests. It created an ad url, gets the ad and returns an
 * {@link Ad}.
 *
 */
public abstract class BaseGarvevoRequest implements AdRequest {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(BaseGarvevoRequest.class);
	public static final String ANIMATION_TYPES_SEPARATOR = ",";
	/**
	 * The same header name is sent by MediationGarvevoRequest and read back from the response
	 * below.
	 */
	protected static final String FAILED_MEDIATION_SDKS_HEADER = "X-Failed-Mediation-SDK";

	/**
	 * Sent with value "1" only when the persisted debug mode flag is set at the time of the call.
	 */
	private static final String DEBUG_MODE_SDK_HEADER_KEY = "X-SDKAPP-DEBUG";
	private static final String DEBUG_MODE_SDK_HEADER_VALUE = "1";

	/**
	 * Fixed at construction and passed to the URL factory on every getNextAd call, so one instance
	 * always requests for the same delivery.
	 */
	private String deliveryId;

	/**
	 * @param deliveryId the ad delivery Id
	 */
	public BaseGarvevoRequest(String deliveryId) {
		this.deliveryId = deliveryId;
	}

	/**
	 * Each call builds a new URL factory, HTTP requester and parser, so no request state carries
	 * between calls apart from deliveryId and whatever the subclass keeps in its header map.
	 */
	@Override
	public Ad getNextAd(BaseAdConfiguration adConfiguration, Context context,
			DeviceMonitors monitors) throws AdRequestException {

		DeviceInformationProvider deviceInformationProvider = new DeviceInformationProvider(context);
		String flashVersion = DeviceCompatibilities.getFlashPlayerVersion(context.getPackageManager());
		HttpResponse httpResponse;
		Ad ad = null;

		try {
			AdRequestURLFactory urlFactory = new AdRequestURLFactory();
			String url = urlFactory.createAdURL(adConfiguration, deviceInformationProvider,
					flashVersion, deliveryId, monitors.getLocationMonitor());

			FollowRedirectHttpRequest httpRequester = new FollowRedirectHttpRequest(url);
			Map<String, String> headers = getHeaders(adConfiguration);

			// The flag is read on every call, so changing it affects the next request without
			// recreating this object.
			if(PersistenceClient.getFlagRepository().getDebugModeFlag()){
				headers.put(DEBUG_MODE_SDK_HEADER_KEY, DEBUG_MODE_SDK_HEADER_VALUE);
			}

			if (headers != null) {
				LOGGER.d("Request headers: " + headers.toString());
			} else {
				LOGGER.d("Request headers: no headers.");
			}
			// Besides returning the response, this stores any Set-Cookie values in the WebView
			// cookie store, so cookies from the ad server are kept for later requests.
			httpResponse = httpRequester.performGetWithCookieSync(context, headers);
			AdResponseParser adResponseParser = new AdResponseParser();
			String adContent = httpResponse.getResponseInputStreamAsString();
			LOGGER.v("[SERVER RESPONSE:] " + adContent);
			ad = adResponseParser.parseAd(adContent);
			// Only the first value of the header is used; an absent or empty list leaves the Ad's
			// failed-provider CSV as the parser set it.
			List<String> failedMediationSDKSHeaderList = httpResponse.getResponseHeaders().get(FAILED_MEDIATION_SDKS_HEADER);

			if (failedMediationSDKSHeaderList != null && !failedMediationSDKSHeaderList.isEmpty()) {
				String failedMediationSDKSHeader = failedMediationSDKSHeaderList.get(0);
				LOGGER.d("Failed mediation SDKS header: " + failedMediationSDKSHeader);
				if (failedMediationSDKSHeader != null) {
					ad.setFailedMediationProvidersCSV(failedMediationSDKSHeader);
				}
			}

			LOGGER.d("Cache info: cacheSize=" + ad.getCacheSize() + ", cacheable="
					+ ad.isCacheable() + ", isOfflineEnabled=" + ad.isAllowOfflineDisplay());

		} catch (HttpRequesterException e) {
			// The specific catches must come before the generic one; otherwise their ErrorCause
			// would be replaced by NETWORK_CONNECTION.
			throw new AdRequestException(e.getErrorCause(), "Request could not be completed.", e);
		} catch (AdRequestURLException e) {
			throw new AdRequestException(e.getErrorCause(), "Request could not be completed.", e);
		} catch (Exception e) {
			throw new AdRequestException(ErrorCause.NETWORK_CONNECTION,
					"Request could not be completed.", e);
		}

		return ad;
	}

	/**
	 * The returned map gets the debug header put into it, so it has to be mutable.
	 */
	protected abstract Map<String, String> getHeaders(BaseAdConfiguration adConfiguration);
}
