/*
 * Holds mutable settings for displaying ads: maximum size, refresh interval, group, animation,
 * placement type, image-banner resizing, multi-valued key/value parameters and per-partner
 * mediation configurations. The refresh interval is stored only after passing through a validator.
 * Each partner setter also records that partner's id in a set, which drives hasMediationPartners
 * and the comma-separated partner list. hashCode, equals and toString each name fields one by one
 * and start from the superclass result, so a new field has to be added to all three by hand to
 * take part in them.
 */
package com.garvevo.mobilesdk.configuration;

import android.view.ViewGroup;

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

/**
 * Configure display of advertising
 */
public class AdConfiguration extends BaseGarvevoConfiguration {
	private static final long serialVersionUID = -756260512184770350L;

	/**
	 * Version of the Garvevo SDK
	 */
	public final static String GARVEVO_SDK_VERSION = "5";

	/**
	 * The maximum width and height for the ad, kept as layout parameters.
	 */
	private ViewGroup.LayoutParams maxSize;
	private Integer refreshInterval;
	private Integer groupId;
	private AdAnimation adAnimation;
	/**
	 * Maps each key to its values in the order they were added; duplicate values are kept.
	 */
	private Map<String, List<String>> extraKeyValueParams = new HashMap<String, List<String>>();
	/**
	 * Kept as a field, so it also takes part in equals and hashCode.
	 */
	private RefreshIntervalValidator refreshIntervalValidator = new RefreshIntervalValidator();
	private PlacementType placementType;
	private AdmobConfiguration admobConfiguration;
	private GreystripeConfiguration greystripeConfiguration;
	private MillennialConfiguration millenialConfiguration;
	private VdopiaConfiguration vdopiaConfiguration;
	/**
	 * A HashSet, so re-setting a partner adds no duplicate, and iteration order follows hashing
	 * rather than the order the setters were called.
	 */
	private Set<MediationPartnerId> supportedMediationPartners = new HashSet<MediationPartnerId>();
	/**
	 * Stored exactly as given; nothing here parses or checks it.
	 */
	private String failedMediationPartnersCSV;
	private boolean imageBannerResizeEnabled = false;

	/**
	 * @param appName
	 *            identify the app that is using the SDK
	 */
	public AdConfiguration(String appName) {
		super(appName);
	}

	/**
	 * The type to be displayed in the placement
	 */
	public PlacementType getPlacementType() {
		return placementType;
	}

	public void setPlacementType(PlacementType placementType) {
		this.placementType = placementType;
	}

	public boolean isImageBannerResizeEnabled() {
		return imageBannerResizeEnabled;
	}

	/**
	 * Enables the resize of image banners
	 * 
	 * @param enableResize
	 */
	public void enableImageBannerResize(boolean enableResize) {
		this.imageBannerResizeEnabled = enableResize;
	}

	public GreystripeConfiguration getGreystripeConfiguration() {
		return greystripeConfiguration;
	}

	public void setGreystripeConfiguration(GreystripeConfiguration greystripeConfiguration) {
		// The partner is recorded even when the argument is null. No shown code removes ids from
		// the set.
		this.supportedMediationPartners.add(MediationPartnerId.GREYSTRIPE);
		this.greystripeConfiguration = greystripeConfiguration;
	}

	public String getFailedMediationPartnersCSV() {
		return failedMediationPartnersCSV;
	}

	public void setFailedMediationPartnersCSV(String failedMediationPartnersCSV) {
		this.failedMediationPartnersCSV = failedMediationPartnersCSV;
	}

	public VdopiaConfiguration getVdopiaConfiguration() {
		return vdopiaConfiguration;
	}

	public void setVdopiaConfiguration(VdopiaConfiguration vdopiaConfiguration) {
		this.supportedMediationPartners.add(MediationPartnerId.VDOPIA);
		this.vdopiaConfiguration = vdopiaConfiguration;
	}

	/**
	 * Defines maximum dimensions for ad
	 */
	public ViewGroup.LayoutParams getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(ViewGroup.LayoutParams maxSize) {
		this.maxSize = maxSize;
	}

	public Integer getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * Defines refresh interval for ads
	 * 
	 * @param refreshInterval
	 */
	public void setRefreshInterval(Integer refreshInterval) {
		// The stored value is whatever the validator returns for the argument, so
		// getRefreshInterval may not return the value that was passed in.
		this.refreshInterval = refreshIntervalValidator.getRefreshIntervalFor(refreshInterval);
	}

	public Integer getGroupId() {
		return groupId;
	}

	/**
	 * Defines the group id
	 * 
	 * @param groupId
	 */
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public AdAnimation getAdAnimation() {
		return adAnimation;
	}

	/**
	 * Defines animation to be used for ads
	 * 
	 * @param adAnimation
	 */
	public void setAdAnimation(AdAnimation adAnimation) {
		this.adAnimation = adAnimation;
	}

	/**
	 * Adds values for the given key to the extra key value parameters
	 * 
	 * @param key
	 * @param values
	 */
	public void addKeyValueParameter(String key, String... values) {
		// Appends to any existing list. For example, ("k", "a", "b") followed by ("k", "c") leaves
		// k mapped to [a, b, c]. A call with no values still registers an empty list for the key.
		List<String> paramsList = extraKeyValueParams.get(key);
		if (null == paramsList) {
			paramsList = new ArrayList<String>();
			extraKeyValueParams.put(key, paramsList);
		}

		for (String value : values) {
			paramsList.add(value);
		}
	}

	/**
	 * Clears all key values
	 */
	public void clearKeyValueParameters() {
		// Replaces the map instead of emptying it, so a map obtained earlier from
		// getExtraKeyValueParams keeps its old entries.
		this.extraKeyValueParams = new HashMap<String, List<String>>();
	}

	public Map<String, List<String>> getExtraKeyValueParams() {
		// Returns the live map, so changes made by the caller change this configuration.
		return extraKeyValueParams;
	}

	/**
	 * Defines the AdMob configuration
	 * 
	 * @param admobConfiguration
	 */
	public void setAdmobConfiguration(AdmobConfiguration admobConfiguration) {
		this.supportedMediationPartners.add(MediationPartnerId.ADMOB);
		this.admobConfiguration = admobConfiguration;
	}

	public AdmobConfiguration getAdmobConfiguration() {
		return admobConfiguration;
	}

	public MillennialConfiguration getMillennialConfiguration() {
		return millenialConfiguration;
	}

	public void setMillennialConfiguration(MillennialConfiguration millenialConfiguration) {
		this.supportedMediationPartners.add(MediationPartnerId.MILLENNIAL);
		this.millenialConfiguration = millenialConfiguration;
	}

	public boolean hasMediationPartners() {
		// True once any of the partner setters has been called.
		return (!supportedMediationPartners.isEmpty());
	}

	public Set<MediationPartnerId> getSupportedMediationPartners() {
		// Returns the live set, not a copy.
		return supportedMediationPartners;
	}

	public String getSupportedMediationPartnersCSV() {
		return getMediationPartnersCSV(supportedMediationPartners);
	}

	/**
	 * Returns null rather than an empty string when no partner is set. For {ADMOB, VDOPIA} it
	 * yields "ADMOB,VDOPIA" or "VDOPIA,ADMOB" depending on set order. The hasNext check puts a
	 * comma only between names, never after the last one.
	 */
	private String getMediationPartnersCSV(Set<MediationPartnerId> mediationPartnersSet) {
		if (mediationPartnersSet.isEmpty()) {
			return null;
		}

		String separator = ",";
		StringBuilder mediationPartners = new StringBuilder();
		for (Iterator<MediationPartnerId> iter = mediationPartnersSet.iterator(); iter.hasNext();) {
			mediationPartners.append(iter.next().name());
			if (iter.hasNext()) {
				mediationPartners.append(separator);
			}
		}
		return mediationPartners.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the superclass hash so inherited fields count. Each field is then folded in
		// as 31 * result plus its hash, with null counting as 0.
		int result = super.hashCode();
		result = prime * result + ((adAnimation == null) ? 0 : adAnimation.hashCode());
		result = prime * result + ((admobConfiguration == null) ? 0 : admobConfiguration.hashCode());
		result = prime * result + ((extraKeyValueParams == null) ? 0 : extraKeyValueParams.hashCode());
		result = prime * result + ((failedMediationPartnersCSV == null) ? 0 : failedMediationPartnersCSV.hashCode());
		result = prime * result + ((greystripeConfiguration == null) ? 0 : greystripeConfiguration.hashCode());
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		result = prime * result + ((maxSize == null) ? 0 : maxSize.hashCode());
		result = prime * result + ((millenialConfiguration == null) ? 0 : millenialConfiguration.hashCode());
		result = prime * result + ((placementType == null) ? 0 : placementType.hashCode());
		result = prime * result + ((refreshInterval == null) ? 0 : refreshInterval.hashCode());
		result = prime * result + ((refreshIntervalValidator == null) ? 0 : refreshIntervalValidator.hashCode());
		result = prime * result + ((supportedMediationPartners == null) ? 0 : supportedMediationPartners.hashCode());
		result = prime * result + ((vdopiaConfiguration == null) ? 0 : vdopiaConfiguration.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass comparison runs first, so inherited fields must match before any field
		// here is checked.
		if (!super.equals(obj))
			return false;
		// Requires the exact same runtime class, so an instance of a subclass never equals a plain
		// AdConfiguration.
		if (getClass() != obj.getClass())
			return false;
		AdConfiguration other = (AdConfiguration) obj;
		// Each field pair is equal when both are null or when equals holds; the first mismatch
		// returns false.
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
		if (extraKeyValueParams == null) {
			if (other.extraKeyValueParams != null)
				return false;
		} else if (!extraKeyValueParams.equals(other.extraKeyValueParams))
			return false;
		if (failedMediationPartnersCSV == null) {
			if (other.failedMediationPartnersCSV != null)
				return false;
		} else if (!failedMediationPartnersCSV.equals(other.failedMediationPartnersCSV))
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
		if (supportedMediationPartners == null) {
			if (other.supportedMediationPartners != null)
				return false;
		} else if (!supportedMediationPartners.equals(other.supportedMediationPartners))
			return false;
		if (vdopiaConfiguration == null) {
			if (other.vdopiaConfiguration != null)
				return false;
		} else if (!vdopiaConfiguration.equals(other.vdopiaConfiguration))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists this class's fields inside brackets, then appends the superclass text after "] +
		// ".
		return "AdConfiguration [adAnimation=" + adAnimation + ", admobConfiguration=" + admobConfiguration + ", extraKeyValueParams="
				+ extraKeyValueParams + ", failedMediationPartnersCSV=" + failedMediationPartnersCSV + ", greystripeConfiguration="
				+ greystripeConfiguration + ", groupId=" + groupId + ", maxSize=" + maxSize + ", millenialConfiguration=" + millenialConfiguration
				+ ", placementType=" + placementType + ", refreshInterval=" + refreshInterval + ", refreshIntervalValidator=" + refreshIntervalValidator
				+ ", supportedMediationPartners=" + supportedMediationPartners + ", vdopiaConfiguration=" + vdopiaConfiguration + "] + " + super.toString();
	}
}
