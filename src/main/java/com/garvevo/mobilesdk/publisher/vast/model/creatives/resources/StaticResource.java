package com.garvevo.mobilesdk.publisher.vast.model.creatives.resources;

/**
 * 
 * StaticResource object as defined in IAB's Digital Video Ad Serving Template (VAST).
 * 
 *
 */
public class StaticResource implements Resource {

	private static final long serialVersionUID = 1L;

	/**
	 * Weights of the resource kinds: where a creative offers several, the lowest weight is shown,
	 * so a plain image goes before HTML and an iframe.
	 */
	private static final int WEIGHT = 1;
	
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

	@Override
	public int getWeight() {
		return WEIGHT;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		StaticResource that = (StaticResource) o;

		if (creativeType != null ? !creativeType.equals(that.creativeType) : that.creativeType != null) return false;
		return uri != null ? uri.equals(that.uri) : that.uri == null;
	}

	@Override
	public int hashCode() {
		int result = creativeType != null ? creativeType.hashCode() : 0;
		result = 31 * result + (uri != null ? uri.hashCode() : 0);
		return result;
	}
}
