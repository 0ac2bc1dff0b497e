package com.garvevo.mobilesdk.publisher.vast.model.creatives.resources;

/**
 * HTMLResource: an HTML snippet (the element's text, usually CDATA) shown in a web view.
 */
public class HTMLResource implements Resource {

	private static final long serialVersionUID = 1L;

	/**
	 * Shown after a StaticResource and before an IFrameResource (see StaticResource).
	 */
	private static final int WEIGHT = 2;

	private String cdata;

	/**
	 * True when the snippet is XML-encoded; false unless the attribute says "true".
	 */
	private boolean xmlEncoded;

	public String getCdata() {
		return cdata;
	}

	public void setCdata(String cdata) {
		this.cdata = cdata;
	}

	public void setXmlEncoded(boolean xmlEncoded) {
		this.xmlEncoded = xmlEncoded;
	}

	@Override
	public int getWeight() {
		return WEIGHT;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HTMLResource that = (HTMLResource) o;

		if (xmlEncoded != that.xmlEncoded) return false;
		return cdata != null ? cdata.equals(that.cdata) : that.cdata == null;
	}

	@Override
	public int hashCode() {
		int result = cdata != null ? cdata.hashCode() : 0;
		result = 31 * result + (xmlEncoded ? 1 : 0);
		return result;
	}
}
