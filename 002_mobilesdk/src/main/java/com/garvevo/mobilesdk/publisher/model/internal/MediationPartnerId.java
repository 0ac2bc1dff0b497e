/*
 * Identifies a mediation partner by a name plus a keepEnabled flag, with shared constants for the
 * known partners. create maps a name string to one of those constants, or builds a new instance
 * when no constant matches, so known names resolve to a shared object. Instances compare by value:
 * equals and hashCode both use the name and the flag, so two ids with the same name but different
 * flags are different keys.
 */
package com.garvevo.mobilesdk.publisher.model.internal;

import java.io.Serializable;

/**
 * Represents an entity ID for a supported Mediation Partner.
 */
public class MediationPartnerId implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final MediationPartnerId ADMOB = new MediationPartnerId(
			"ADMOB", true);

	public static final MediationPartnerId MILLENNIAL = new MediationPartnerId(
			"MILLENNIAL", true);

	public static final MediationPartnerId VDOPIA = new MediationPartnerId(
			"VDOPIA", false);

	public static final MediationPartnerId GREYSTRIPE = new MediationPartnerId(
			"GREYSTRIPE", false);

	public static final MediationPartnerId CUSTOM = new MediationPartnerId(
			"CUSTOM", false);

	public static final MediationPartnerId RUBICON = new MediationPartnerId(
			"RUBICON", false);

	private String partnerName;

	/**
	 * True for ADMOB and MILLENNIAL among the constants, while instances that create builds for
	 * unmatched names get false.
	 */
	private boolean keepEnabled;

	public MediationPartnerId(String partnerName, boolean keepEnabled) {
		this.keepEnabled = keepEnabled;
		this.partnerName = partnerName;
	}

	/**
	 * keepEnabled shows whether the PartnerName should marked as DISABLE or ENABLE
	 * in MediationStore
	 */
	public boolean isKeepEnabled() {
		return keepEnabled;
	}

	public String getPartnerName() {
		return partnerName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the hash values Boolean uses for true and false, so the flag changes
		// the hash just as it changes equality.
		result = prime * result + (keepEnabled ? 1231 : 1237);
		result = prime * result
				+ ((partnerName == null) ? 0 : partnerName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MediationPartnerId other = (MediationPartnerId) obj;
		if (keepEnabled != other.keepEnabled)
			return false;
		if (partnerName == null) {
			if (other.partnerName != null)
				return false;
		} else if (!partnerName.equals(other.partnerName))
			return false;
		return true;
	}

	/**
	 * Creates an Appropriate MediationPartnerId
	 * 
	 * @param mediationPartnerId
	 * @return
	 */
	public static MediationPartnerId create(String mediationPartnerId) {
		// The argument is dereferenced first, so a null name throws NullPointerException. Matching
		// is exact and case-sensitive, so "admob" falls through to a new instance.
		if (mediationPartnerId.equals(MediationPartnerId.ADMOB.partnerName)) {
			return MediationPartnerId.ADMOB;
		} else if (mediationPartnerId
				.equals(MediationPartnerId.MILLENNIAL.partnerName)) {
			return MediationPartnerId.MILLENNIAL;
		} else if (mediationPartnerId
				.equals(MediationPartnerId.VDOPIA.partnerName)) {
			return MediationPartnerId.VDOPIA;
		} else if (mediationPartnerId
				.equals(MediationPartnerId.GREYSTRIPE.partnerName)) {
			return MediationPartnerId.GREYSTRIPE;
		} else if (mediationPartnerId
				.equals(MediationPartnerId.RUBICON.partnerName)) {
			return MediationPartnerId.RUBICON;
		} else {
			// CUSTOM is not checked above, yet create("CUSTOM") still equals CUSTOM because the
			// new object has the same name and a false flag; it is not the same reference.
			return new MediationPartnerId(mediationPartnerId, false);

		}
	}

	@Override
	public String toString() {
		return "MediationPartnerId [partnerName=" + partnerName
				+ ", keepEnabled=" + keepEnabled + "]";
	}

}
