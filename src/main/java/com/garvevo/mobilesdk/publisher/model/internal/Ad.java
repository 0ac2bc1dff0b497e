package com.garvevo.mobilesdk.publisher.model.internal;

import com.garvevo.mobilesdk.publisher.configuration.internal.RefreshIntervalValidator;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represent an Ad data returned by the Garvevo server
 */
public class Ad {

	/**
	 * Default expiration date for ad in cache;
	 */
	public static final long DEFAULT_EXPIRATION_INTERVAL = 1000 * 60 * 60 * 24 * 7;

	/**
	 * This holds the delivery ID that will be sent back for every event
	 * tracking.
	 */
	private String deliveryID;

	private String manifestUrl;

	/**
	 * Type of the ad: simple, rich, mediation, ormma or mraid
	 */
	private AdType adType;

	/**
	 * This holds the HTML5 pure code
	 */
	private String html5Content;

	/**
	 * Interval between two consecutive ad fetches
	 */
	private Integer refreshInterval;

	/**
	 * Each Ad owns its own validator, and only setRefreshInterval uses it.
	 */
	private RefreshIntervalValidator refreshIntervalValidator = new RefreshIntervalValidator();

	/**
	 * Defines the animation to be applied when ad is displayed
	 */
	private AdAnimation animation;

	/**
	 * Defines if ad should be cached
	 */
	private boolean cacheable;

	/**
	 * Holds the timestamp of this ad
	 */
	private long timeStamp;

	/**
	 * Holds the resource path
	 */
	private String resourcesPath;

	/**
	 * Holds the id of this ad
	 */
	private long id;

	/**
	 * ID that related to that ad in the cache
	 */
	private long cacheId;

	/**
	 * Holds the HTML URI of the ad.
	 */
	private String htmlURI;

	/**
	 * The list is created here, so addResourceForCaching never meets a null list and a fresh ad
	 * has no resources.
	 */
	private List<String> resourcesUrl = new ArrayList<String>();

	/**
	 * View event tracking
	 */
	private String viewEvent;

	/**
	 * Hold the current status of Ad.
	 */
	private AdStatus adStatus;

	/**
	 * Cache Size of ad
	 */
	private int cacheSize;

	/**
	 * Holds expiration date for ad.
	 */
	private long expirationDate;

	private boolean allowOfflineDisplay;

	/**
	 * Mediation partner Id.
	 */
	private MediationPartnerId mediationPartnerId;

	/**
	 * Hold the action that to be taken in response of PartnerId is failed.
	 */
	private MediationAction mediationAction;

	/**
	 * Holds list of failed mediation providers for current Request.
	 */
	private String failedMediationProvidersCSV;

	/**
	 * Holds flag on landing page click. If true landing page will open through
	 * default browser.
	 */
	private Boolean openLandingPageThroughBrowser;
	
	/**
	 * Holds the metadata (signals) of the ad.
	 */
	private AdMetadata adMetadata;
	
	private String appDebugValue;

	public AdMetadata getAdMetadata() {
		return adMetadata;
	}

	public void setAdMetadata(final AdMetadata adMetadata) {
		this.adMetadata = adMetadata;
	}

	public MediationAction getMediationAction() {
		return mediationAction;
	}

	public void setMediationAction(MediationAction mediationAction) {
		this.mediationAction = mediationAction;
	}

	public String getDeliveryID() {
		return deliveryID;
	}

	public void setDeliveryID(String deliveryID) {
		this.deliveryID = deliveryID;
	}

	public AdType getAdType() {
		return adType;
	}

	/**
	 * Null is accepted, which is what AdType.getTypeForResponseString returns for an unrecognised
	 * response.
	 */
	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	public String getHtml5Content() {
		return html5Content;
	}

	public void setHtml5Content(String html5Content) {
		this.html5Content = html5Content;
	}

	public Integer getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * The value is passed through refreshIntervalValidator, so getRefreshInterval may return
	 * something other than the argument. The field stays null until this is called.
	 */
	public void setRefreshInterval(Integer refreshInterval) {
		this.refreshInterval = refreshIntervalValidator
				.getRefreshIntervalFor(refreshInterval);
	}

	public AdAnimation getAnimation() {
		return animation;
	}

	public void setAnimation(AdAnimation animation) {
		this.animation = animation;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	/**
	 * Ads are not cacheable until this is set to true.
	 */
	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Set time stamp value of the Ad
	 * 
	 * @param timeStamp
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getResourcesPath() {
		return resourcesPath;
	}

	public void setResourcesPath(String resourcesPath) {
		this.resourcesPath = resourcesPath;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCacheId() {
		return cacheId;
	}

	public void setCacheId(long cacheId) {
		this.cacheId = cacheId;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	/**
	 * The value is stored as given and no default is applied. DEFAULT_EXPIRATION_INTERVAL is
	 * 1000*60*60*24*7 = 604,800,000 ms (seven days), computed in int arithmetic and within its
	 * range.
	 */
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public boolean isAllowOfflineDisplay() {
		return allowOfflineDisplay;
	}

	public void setAllowOfflineDisplay(boolean allowOfflineDisplay) {
		this.allowOfflineDisplay = allowOfflineDisplay;
	}

	/**
	 * This setter pairs with getHtmlURI despite its different spelling.
	 */
	public void setHmlURI(String htmlURI) {
		this.htmlURI = htmlURI;
	}

	public String getHtmlURI() {
		return htmlURI;
	}

	/**
	 * Adds the url of a resource to be cached.
	 * 
	 * @param resourceURL
	 */
	public void addResourceForCaching(String resourceURL) {
		// Nulls and duplicates are stored as given, and the order of addition is kept.
		resourcesUrl.add(resourceURL);
	}

	/**
	 * This returns the live list, not a copy, so changes made by a caller alter this ad's
	 * resources.
	 */
	public List<String> getResourcesURLS() {
		return resourcesUrl;
	}

	public String getViewEvent() {
		return viewEvent;
	}

	public void setViewEvent(String viewEvent) {
		this.viewEvent = viewEvent;
	}

	public AdStatus getAdStatus() {
		return adStatus;
	}

	/**
	 * Null is accepted, which is what AdStatus.getStatusForResponseString returns for an
	 * unrecognised response.
	 */
	public void setAdStatus(AdStatus adStatus) {
		this.adStatus = adStatus;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public String getManifestUrl() {
		return manifestUrl;
	}

	public void setManifestUrl(String manifestUrl) {
		this.manifestUrl = manifestUrl;
	}

	public MediationPartnerId getMediationPartnerId() {
		return mediationPartnerId;
	}

	public void setMediationPartnerId(MediationPartnerId mediationPartnerId) {
		this.mediationPartnerId = mediationPartnerId;
	}

	public String getFailedMediationProvidersCSV() {
		return failedMediationProvidersCSV;
	}

	public void setFailedMediationProvidersCSV(
			String failedMediationProvidersCSV) {
		this.failedMediationProvidersCSV = failedMediationProvidersCSV;
	}

	/**
	 * This returns the boxed Boolean, which is null until set. Unboxing it straight into a boolean
	 * would throw a NullPointerException.
	 */
	public Boolean isOpenLandingPageThroughBrowserEnabled() {
		return openLandingPageThroughBrowser;
	}

	public void setOpenLandingPageThroughBrowser(
			Boolean openLandingPageThroughBrowser) {
		this.openLandingPageThroughBrowser = openLandingPageThroughBrowser;
	}

	public String getAppDebugValue() {
		return appDebugValue;
	}

	public void setAppDebugValue(String appDebugValue) {
		this.appDebugValue = appDebugValue;
	}
	
}
