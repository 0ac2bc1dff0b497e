/*
 * Carries the MBS ad request that RubiconAdView sends on every load, and a flag that makes
 * RubiconAdView report a received ad as a failed load.
 */
package com.garvevo.mobilesdk.publisher.mediation.rubicon;

import com.mobsmith.sdk.MBSAdRequest;

/**
 * The RubiconConfiguration object contains parameters needed during the mediation flow.
 *
 */
public class RubiconConfiguration {

	private MBSAdRequest request;
	private boolean failLoad = false;
	
	public RubiconConfiguration(MBSAdRequest request) {
		this.request = request;
	}

	public MBSAdRequest getMBSAdRequest() {
		return this.request;
	}

	public boolean isFailLoad() {
		return failLoad;
	}

	public void setFailLoad(boolean failLoad) {
		this.failLoad = failLoad;
	}
	
}
