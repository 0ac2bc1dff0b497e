/*
 * Holds per-request ad settings on top of the base configuration: animation, placement, size
 * limit, group, refresh interval, free-form key/value parameters and partner-specific mediation
 * settings. Each of the four partner setters also records its partner id in a shared set, and this
 * class never removes ids from that set. The refresh interval passes through a validator before it
 * is stored. The supported partners are exposed as a comma-separated string, and equals and
 * hashCode fold in the base class result plus the same list of fields, so a new field must be
 * added to both.
 */
package com.garvevo.mobilesdk.configuration;

import android.view.ViewGroup.LayoutParams;

import com.garvevo.mobilesdk.BaseGarvevoConfiguration;
import com.garvevo.mobilesdk.configuration.internal.RefreshIntervalValidator;
import com.garvevo.mobilesdk.mediation.admob.AdmobConfiguration;
import com.garvevo.mobilesdk.mediation.greystripe.GreystripeConfiguration;
import com.garvevo.mobilesdk.mediation.millennial.MillennialConfiguration;
import com.garvevo.mobilesdk.mediation.vdopia.VdopiaConfiguration;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.PlacementType;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdConfiguration extends BaseGarvevoConfiguration {

	public static final String GARVEVO_SDK_VERSION = "4";

	private AdAnimation adAnimation;

	private AdmobConfiguration admobConfiguration;

	/**
	 * Each key maps to the values added for it, in call order; duplicates are kept.
	 */
	private Map<String, List<String>> extraKeyValueParams = new HashMap<String, List<String>>();

	/**
	 * Set only from outside through its setter; it is never derived from
	 * supportedMediationPartners.
	 */
	private String failedMediationPartnersCSV;

	private GreystripeConfiguration greystripeConfiguration;

	private Integer groupId;

	private boolean imageBannerResizeEnabled;

	private MillennialConfiguration millenialConfiguration;

	private LayoutParams maxSize;

	private PlacementType placementType;

	private Integer refreshInterval;

	/**
	 * Each instance owns its validator, which also takes part in equals and hashCode.
	 */
	private RefreshIntervalValidator refreshIntervalValidator = new RefreshIntervalValidator();

	/**
	 * Filled only as a side effect of the partner setters; as a HashSet it keeps one entry per
	 * partner and has no defined iteration order.
	 */
	private Set<MediationPartnerId> supportedMediationPartners = new HashSet<MediationPartnerId>();

	private VdopiaConfiguration vdopiaConfiguration;

	public AdConfiguration(String baseURL) {
		super(baseURL);
		// Image banner resizing stays off until enableImageBannerResize(true) is called.
		imageBannerResizeEnabled = false;
	}

	/**
	 * Joins enum constant names with commas and no spaces, e.g. {ADMOB, VDOPIA} gives
	 * "ADMOB,VDOPIA" or "VDOPIA,ADMOB" depending on set order; an empty set gives null, not an
	 * empty string.
	 */
	private String getMediationPartnersCSV(Set<MediationPartnerId> set) {
		String mediationPartnersCSV;
		if (set.isEmpty()) {
			mediationPartnersCSV = null;
		} else {
			StringBuilder mediationPartners = new StringBuilder();
			Iterator<MediationPartnerId> iterator = set.iterator();

			while (iterator.hasNext()) {
				MediationPartnerId mediationProvider = iterator.next();
				mediationPartners.append(mediationProvider.name());

				// The separator is added only when another element follows, so there is no
				// trailing comma.
				if (iterator.hasNext()) {
					mediationPartners.append(",");
				}
			}

			mediationPartnersCSV = mediationPartners.toString();
		}

		return mediationPartnersCSV;
	}

	/**
	 * Appends to any existing list for the key, so repeated calls accumulate instead of replacing;
	 * a call with no values still registers the key with an empty list.
	 */
	public void addKeyValueParameter(String key, String ... values) {
		List<String> tempList = extraKeyValueParams.get(key);

		if (tempList == null) {
			tempList = new ArrayList<String>();
			extraKeyValueParams.put(key, tempList);
		}
		
		for (String string : values) {
			tempList.add(string);
		}
	}

	public void clearKeyValueParameters() {
		// A fresh map is swapped in instead of clearing the old one, so a map obtained earlier
		// from getExtraKeyValueParams keeps its entries.
		this.extraKeyValueParams = new HashMap<String, List<String>>();
	}

	/**
	 * Enable image banner resizing
	 * 
	 * @param enabled
	 */
	public void enableImageBannerResize(boolean enabled) {
		this.imageBannerResizeEnabled = enabled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Base fields are compared first; the exact getClass check that follows means a subclass
		// instance never equals a plain AdConfiguration.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdConfiguration other = (AdConfiguration) obj;
		// Each field below is compared null-safely: two nulls match, one null fails, otherwise the
		// field's own equals decides.
		if (adAnimation == null) {
			if (other.adAnimation != null)
				return false;
		} else if (!adAnimation.equals(other.adAnimation))
			return false;
		if (admobConfiguration == null) {
			if (other.admobConfiguration != null)
				return false;
		} else if (!admobConfiguration.equals(other.admobConfiguration))
			return false;
		// Map and list equality require the same values in the same order under each key.
		if (extraKeyValueParams == null) {
			if (other.extraKeyValueParams != null)
				return false;
		} else if (!extraKeyValueParams.equals(other.extraKeyValueParams))
			return false;
		if (failedMediationPartnersCSV == null) {
			if (other.failedMediationPartnersCSV != null)
				return false;
		} else if (!failedMediationPartnersCSV
				.equals(other.failedMediationPartnersCSV))
			return false;
		if (greystripeConfiguration == null) {
			if (other.greystripeConfiguration != null)
				return false;
		} else if (!greystripeConfiguration.equals(other.greystripeConfiguration))
			return false;
		if (groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!groupId.equals(other.groupId))
			return false;
		if (maxSize == null) {
			if (other.maxSize != null)
				return false;
		} else if (!maxSize.equals(other.maxSize))
			return false;
		if (millenialConfiguration == null) {
			if (other.millenialConfiguration != null)
				return false;
		} else if (!millenialConfiguration.equals(other.millenialConfiguration))
			return false;
		if (placementType == null) {
			if (other.placementType != null)
				return false;
		} else if (!placementType.equals(other.placementType))
			return false;
		if (refreshInterval == null) {
			if (other.refreshInterval != null)
				return false;
		} else if (!refreshInterval.equals(other.refreshInterval))
			return false;
		if (refreshIntervalValidator == null) {
			if (other.refreshIntervalValidator != null)
				return false;
		} else if (!refreshIntervalValidator.equals(other.refreshIntervalValidator))
			return false;
		// Set equality ignores order, so partners registered in different orders still compare
		// equal.
		if (supportedMediationPartners == null) {
			if (other.supportedMediationPartners != null)
				return false;
		} else if (!supportedMediationPartners
				.equals(other.supportedMediationPartners))
			return false;
		if (vdopiaConfiguration == null) {
			if (other.vdopiaConfiguration != null)
				return false;
		} else if (!vdopiaConfiguration.equals(other.vdopiaConfiguration))
			return false;
		return true;
	}

	public AdAnimation getAdAnimation() {
		return adAnimation;
	}

	public AdmobConfiguration getAdmobConfiguration() {
		return admobConfiguration;
	}

	/**
	 * Returns the live map, so changes made through it alter this configuration and its hash code.
	 */
	public Map<String, List<String>> getExtraKeyValueParams() {
		return this.extraKeyValueParams;
	}

	public String getFailedMediationPartnersCSV() {
		return this.failedMediationPartnersCSV;
	}

	public GreystripeConfiguration getGreystripeConfiguration() {
		return this.greystripeConfiguration;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public LayoutParams getMaxSize() {
		return maxSize;
	}

	public MillennialConfiguration getMillennialConfiguration() {
		return this.millenialConfiguration;
	}

	public PlacementType getPlacementType() {
		return this.placementType;
	}

	public Integer getRefreshInterval() {
		return this.refreshInterval;
	}

	/**
	 * Returns the live set; adding to it changes what the CSV getter and hasMediationPartners
	 * report.
	 */
	public Set<MediationPartnerId> getSupportedMediationPartners() {
		return supportedMediationPartners;
	}

	public String getSupportedMediationPartnersCSV() {
		return getMediationPartnersCSV(supportedMediationPartners);
	}
	
	public VdopiaConfiguration getVdopiaConfiguration() {
		return vdopiaConfiguration;
	}

	/**
	 * True as soon as any partner setter has run, even if it was given null.
	 */
	public boolean hasMediationPartners() {
		boolean returnValue;

		if (supportedMediationPartners.isEmpty()) {
			returnValue = false;
		} else {
			returnValue = true;
		}

		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Starts from the base hash and, for each field in turn, multiplies the running result by
		// 31 and adds the field's hash, with null counting as 0; e.g. running result 2 and groupId
		// 5 give 31*2+5 = 67.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((adAnimation == null) ? 0 : adAnimation.hashCode());
		result = prime
				* result
				+ ((admobConfiguration == null) ? 0 : admobConfiguration
						.hashCode());
		result = prime
				* result
				+ ((extraKeyValueParams == null) ? 0 : extraKeyValueParams
						.hashCode());
		result = prime
				* result
				+ ((failedMediationPartnersCSV == null) ? 0
						: failedMediationPartnersCSV.hashCode());
		result = prime
				* result
				+ ((greystripeConfiguration == null) ? 0
						: greystripeConfiguration.hashCode());
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		result = prime * result + ((maxSize == null) ? 0 : maxSize.hashCode());
		result = prime
				* result
				+ ((millenialConfiguration == null) ? 0
						: millenialConfiguration.hashCode());
		result = prime * result
				+ ((placementType == null) ? 0 : placementType.hashCode());
		result = prime
				* result
				+ ((refreshInterval == null) ? 0 : refreshInterval.hashCode());
		result = prime
				* result
				+ ((refreshIntervalValidator == null) ? 0
						: refreshIntervalValidator.hashCode());
		result = prime
				* result
				+ ((supportedMediationPartners == null) ? 0
						: supportedMediationPartners.hashCode());
		result = prime
				* result
				+ ((vdopiaConfiguration == null) ? 0
						: vdopiaConfiguration.hashCode());
		return result;
	}

	public boolean isImageBannerResizeEnabled() {
		return imageBannerResizeEnabled;
	}

	public void setAdAnimation(AdAnimation adAnimation) {
		this.adAnimation = adAnimation;
	}

	public void setAdmobConfiguration(AdmobConfiguration admobConfiguration) {
		// The partner id is added whatever the argument is, so passing null still marks ADMOB as
		// supported.
		this.supportedMediationPartners.add(MediationPartnerId.ADMOB);
		this.admobConfiguration = admobConfiguration;
	}

	public void setFailedMediationPartnersCSV(
			String failedMediationPartnersCSV) {
		this.failedMediationPartnersCSV = failedMediationPartnersCSV;
	}

	public void setGreystripeConfiguration(
			GreystripeConfiguration greystripeConfiguration) {
		// Same registration rule as setAdmobConfiguration, for GREYSTRIPE.
		this.supportedMediationPartners.add(MediationPartnerId.GREYSTRIPE);
		this.greystripeConfiguration = greystripeConfiguration;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public void setMaxSize(LayoutParams maxSize) {
		this.maxSize = maxSize;
	}

	public void setMillennialConfiguration(
			MillennialConfiguration millenialConfiguration) {
		// Same registration rule, for MILLENNIAL.
		this.supportedMediationPartners.add(MediationPartnerId.MILLENNIAL);
		this.millenialConfiguration = millenialConfiguration;
	}

	public void setPlacementType(PlacementType placementType) {
		this.placementType = placementType;
	}

	public void setRefreshInterval(Integer refreshInterval) {
		// The stored value is whatever the validator returns for the input, which need not be the
		// input itself.
		this.refreshInterval = this.refreshIntervalValidator
				.getRefreshIntervalFor(refreshInterval);
	}
	
	public void setVdopiaConfiguration(VdopiaConfiguration vdopiaConfiguration) {
		// Same registration rule, for VDOPIA.
		this.supportedMediationPartners.add(MediationPartnerId.VDOPIA);
		this.vdopiaConfiguration = vdopiaConfiguration;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The base class description follows the closing bracket after a literal " + " separator.
		return "AdConfiguration [adAnimation=" + adAnimation
				+ ", admobConfiguration=" + admobConfiguration
				+ ", extraKeyValueParams=" + extraKeyValueParams
				+ ", failedMediationPartnersCSV=" + failedMediationPartnersCSV
				+ ", greystripeConfiguration=" + greystripeConfiguration
				+ ", groupId=" + groupId + ", maxSize=" + maxSize
				+ ", millenialConfiguration=" + millenialConfiguration
				+ ", placementType=" + placementType + ", refreshInterval="
				+ refreshInterval + ", refreshIntervalValidator="
				+ refreshIntervalValidator + ", supportedMediationPartners="
				+ supportedMediationPartners + ", vdopiaConfiguration="
				+ vdopiaConfiguration + "] + " + super.toString();
	}
}
