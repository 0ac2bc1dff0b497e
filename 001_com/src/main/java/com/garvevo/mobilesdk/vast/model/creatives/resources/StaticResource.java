package com.garvevo.mobilesdk.vast.model.creatives.resources;

/**
 * 
 * StaticResource object as defined in IAB's Digital Video Ad Serving Template (VAST).
 * 
 *
 */
public class StaticResource implements Resource {
	
	/**
	 * Both fields stay null until their setters run; neither value is checked for format.
	 */
	private String creativeType;
	private String uri;
	
	public String getCreativeType() {
		return creativeType;
	}
	public String getUri() {
		return uri;
	}

	public void setCreativeType(String creativeType) {
		this.creativeType = creativeType;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}

}
