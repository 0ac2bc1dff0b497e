package com.garvevo.mobilesdk.publisher.model.internal;

/**
 * Resource class that represent a cached resource
 */
public class Resource {

	/**
	 * Related ad id, used for reference
	 */
	private long adId;
	/**
	 * Original URL
	 */
	private String orginalUrl;

	/**
	 * Local path of file
	 */
	private String localPath;

	/**
	 * All fields are fixed here and there are no setters. adId links the resource to the ad it
	 * belongs to.
	 */
	public Resource(long adId, String orginalUrl, String localPath) {
		super();
		this.adId = adId;
		this.orginalUrl = orginalUrl;
		this.localPath = localPath;
	}

	public long getAdId() {
		return adId;
	}

	public String getOrginalUrl() {
		return orginalUrl;
	}

	public String getLocalPath() {
		return localPath;
	}

}
