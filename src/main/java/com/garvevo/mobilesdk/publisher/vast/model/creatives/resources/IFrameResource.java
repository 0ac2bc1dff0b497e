package com.garvevo.mobilesdk.publisher.vast.model.creatives.resources;

/**
 * IFrameResource: the URI of a page that is loaded as the creative.
 */
public class IFrameResource implements Resource {

	private static final long serialVersionUID = 1L;

	/**
	 * Shown only when neither a StaticResource nor an HTMLResource is offered.
	 */
	private static final int WEIGHT = 3;

	private String uri;

	public String getUri() {
		return uri;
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

		IFrameResource that = (IFrameResource) o;

		return uri != null ? uri.equals(that.uri) : that.uri == null;
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}
}
