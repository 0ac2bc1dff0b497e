package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import java.io.Serializable;

/**
 * Ad Parameters data object inside Vast.
 */
public class AdParameters implements Serializable{

	/**
	 * Serial version UID (for serialization reasons).
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * VAST parameters string.
	 */
	private String adParameters;
	
	/**
	 * boolean - is the string xml encoded or not.
	 */
	private boolean xmlEncoded;

	/**
	 * Returns the AdParameters String.
	 * @return	adParameters
	 */
	public String getAdParameters() {
		return adParameters;
	}

	/**
	 * Sets the AdParameters String.
	 * @param adParameters
	 */
	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}

	/**
	 * Returns whether the string is xml encoded or not.
	 * @return	xmlEncoded
	 */
	public boolean isXmlEncoded() {
		return xmlEncoded;
	}

	/**
	 * Sets whether the string is xml encoded or not.
	 * @param xmlEncoded
	 */
	public void setXmlEncoded(boolean xmlEncoded) {
		this.xmlEncoded = xmlEncoded;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal objects hash alike. 1231 and 1237 are the
		// values Boolean.hashCode gives for true and false. With a null string and false, the
		// result is 31 * (31 * 1 + 0) + 1237 = 2198.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((adParameters == null) ? 0 : adParameters.hashCode());
		result = prime * result + (xmlEncoded ? 1231 : 1237);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is compared rather than instanceof, so an instance of a subclass never equals a
		// plain AdParameters.
		if (getClass() != obj.getClass())
			return false;
		AdParameters other = (AdParameters) obj;
		// A null string equals only another null string.
		if (adParameters == null) {
			if (other.adParameters != null)
				return false;
		} else if (!adParameters.equals(other.adParameters))
			return false;
		if (xmlEncoded != other.xmlEncoded)
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AdParameters [adParameters=" + adParameters + ", xmlEncoded="
				+ xmlEncoded + "]";
	}

}
