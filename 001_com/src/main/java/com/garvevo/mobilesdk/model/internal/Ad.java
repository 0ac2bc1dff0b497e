/*
 * Holds everything known about one delivered ad as mutable fields: its type and status, mediation
 * action and partner, HTML5 content or manifest URL, animation, refresh interval, local HTML and
 * resource paths, timing, and caching details. Setters store their argument directly, except
 * setRefreshInterval, which first passes it through a RefreshIntervalValidator that each instance
 * owns. Resource URLs to cache accumulate in a list through addResourceForCaching and are read
 * back through getResourcesURLS.
 */
package com.garvevo.mobilesdk.model.internal;

import com.garvevo.mobilesdk.configuration.internal.RefreshIntervalValidator;
import com.garvevo.mobilesdk.model.AdAnimation;

import java.util.ArrayList;
import java.util.List;

public class Ad {

	public static final long DEFAULT_EXPIRATION_INTERVAL = 604800000;

	private long id;
	private AdType adType;
	private String deliveryID;
	private AdStatus adStatus;
	private MediationAction mediationAction;
	private String html5Content;
	private MediationPartnerId mediationPartnerId;
	private String manifestUrl;
	private AdAnimation animation;
	/**
	 * Boxed, so it stays null until setRefreshInterval runs; after that it holds whatever the
	 * validator returned, not the raw argument.
	 */
	private Integer refreshInterval;
	/**
	 * Created with each Ad, so every instance validates through its own validator.
	 */
	private RefreshIntervalValidator refreshIntervalValidator = new RefreshIntervalValidator();
	private String htmlURI;
	private String resourcesPath;
	/**
	 * timeStamp and expirationDate are independent longs; nothing here derives one from the other
	 * or checks their order.
	 */
	private long timeStamp;
	private long expirationDate;
	private long cacheId;
	private boolean cacheable;
	private int cacheSize;
	/**
	 * Starts empty and has no setter, so it is never null; entries arrive only through
	 * addResourceForCaching, which keeps insertion order and duplicates.
	 */
	private List<String> resourcesUrl = new ArrayList<String>();
	private String viewEvent;
	private boolean allowOfflineDisplay;
	private String failedMediationProvidersCSV;

	public void addResourceForCaching(final String resourceToCache) {
		resourcesUrl.add(resourceToCache);
	}

	public AdStatus getAdStatus() {
		return adStatus;
	}

	public AdType getAdType() {
		return adType;
	}

	public AdAnimation getAnimation() {
		return animation;
	}

	public long getCacheId() {
		return cacheId;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public String getDeliveryID() {
		return deliveryID;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public String getFailedMediationProvidersCSV() {
		return failedMediationProvidersCSV;
	}

	public String getHtml5Content() {
		return html5Content;
	}

	public String getHtmlURI() {
		return htmlURI;
	}

	public long getId() {
		return id;
	}

	public String getManifestUrl() {
		return manifestUrl;
	}

	public MediationAction getMediationAction() {
		return mediationAction;
	}

	public MediationPartnerId getMediationPartnerId() {
		return mediationPartnerId;
	}

	public Integer getRefreshInterval() {
		return refreshInterval;
	}

	public String getResourcesPath() {
		return resourcesPath;
	}

	/**
	 * Returns the field itself, so changes a caller makes to this list are seen by the Ad.
	 */
	public List<String> getResourcesURLS() {
		return resourcesUrl;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getViewEvent() {
		return viewEvent;
	}

	public boolean isAllowOfflineDisplay() {
		return allowOfflineDisplay;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setAdStatus(final AdStatus adStatus) {
		this.adStatus = adStatus;
	}

	public void setAdType(final AdType adType) {
		this.adType = adType;
	}

	public void setAllowOfflineDisplay(final boolean allowOfflineDisplay) {
		this.allowOfflineDisplay = allowOfflineDisplay;
	}

	public void setAnimation(final AdAnimation animation) {
		this.animation = animation;
	}

	/**
	 * The argument, whatever its name says, is stored unchanged as cacheId.
	 */
	public void setCacheId(final long creationTimeStamp) {
		this.cacheId = creationTimeStamp;
	}

	public void setCacheSize(final int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public void setCacheable(final boolean cacheable) {
		this.cacheable = cacheable;
	}

	public void setDeliveryID(final String deliveryID) {
		this.deliveryID = deliveryID;
	}

	public void setExpirationDate(final long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setFailedMediationProvidersCSV(final String failedMediationProviders) {
		this.failedMediationProvidersCSV = failedMediationProviders;
	}

	/**
	 * Writes htmlURI, which getHtmlURI reads; callers must use the setter name exactly as it is
	 * spelled.
	 */
	public void setHmlURI(final String htmlLocalUri) {
		this.htmlURI = htmlLocalUri;
	}

	public void setHtml5Content(final String html5Content) {
		this.html5Content = html5Content;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public void setManifestUrl(final String manifestUrl) {
		this.manifestUrl = manifestUrl;
	}

	public void setMediationAction(final MediationAction mediationAction) {
		this.mediationAction = mediationAction;
	}

	public void setMediationPartnerId(final MediationPartnerId mediationPartnerId) {
		this.mediationPartnerId = mediationPartnerId;
	}

	/**
	 * The argument is replaced by the validator's result before storage, so getRefreshInterval can
	 * differ from the value passed in.
	 */
	public void setRefreshInterval(final Integer refreshInterval) {
		this.refreshInterval = refreshIntervalValidator.getRefreshIntervalFor(refreshInterval);
	}

	public void setResourcesPath(final String resourcesPath) {
		this.resourcesPath = resourcesPath;
	}

	public void setTimeStamp(final long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setViewEvent(final String viewEvent) {
		this.viewEvent = viewEvent;
	}
}
