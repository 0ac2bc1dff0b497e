package com.garvevo.mobilesdk.publisher.mediation.admob;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class AdmobConfiguration {

	private AdSize adSize;
	private AdRequest adRequest;
	private String adUnitId;

	/**
	 * When set, both Admob views report a load failure instead of a loaded ad.
	 */
	private boolean failLoad = false;

	/**
	 * @return the failLoad
	 */
	public boolean isFailLoad() {
		return failLoad;
	}

	/**
	 * @param failLoad the failLoad to set
	 */
	public void setFailLoad(boolean failLoad) {
		this.failLoad = failLoad;
	}

	/**
	 * Builds a default request so getAdRequest never returns null from the start.
	 */
	public AdmobConfiguration() {
		adRequest = new AdRequest.Builder().build();
	}

	/**
	 * @return the adSize
	 */
	public AdSize getAdSize() {
		return adSize;
	}

	/**
	 * @param adSize the adSize to set
	 */
	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	/**
	 * @return the adRequest
	 */
	public AdRequest getAdRequest() {
		return adRequest;
	}

	/**
	 * @param adRequest the adRequest to set
	 */
	public void setAdRequest(AdRequest adRequest) {
		// Null is ignored, so the previous request stays in place.
		if (adRequest != null) {
			this.adRequest = adRequest;
		}
	}

	/**
	 * @return the adUnitId
	 */
	public String getAdUnitId() {
		return adUnitId;
	}

	/**
	 * @param adUnitId the adUnitId to set
	 */
	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

}
