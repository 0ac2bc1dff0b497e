/*
 * Immutable link between an ad id, a resource's source URL and its local path; the constructor
 * fixes all three and no setters exist.
 */
package com.garvevo.mobilesdk.model.internal;

public class Resource {

	private long adId;
	private String localPath;
	private String orginalUrl;

	public Resource(long adId, String orginalUrl, String localPath) {
		this.adId = adId;
		this.orginalUrl = orginalUrl;
		this.localPath = localPath;
	}

	public long getAdId() {
		return adId;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getOrginalUrl() {
		return orginalUrl;
	}
}
