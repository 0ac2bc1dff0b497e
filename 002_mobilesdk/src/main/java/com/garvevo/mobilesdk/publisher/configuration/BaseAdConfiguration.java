package com.garvevo.mobilesdk.publisher.configuration;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.admob.AdmobConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.greystripe.GreystripeConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.millennial.MillennialConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.rubicon.RubiconConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.vdopia.VdopiaConfiguration;
import com.garvevo.mobilesdk.publisher.model.PlacementType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Base class containing attributes and attribute manipulation methods for banner and interstitial 
 * ad configurations and mediation SDK configurations.
 *
 */
public abstract class BaseAdConfiguration extends BaseConfiguration {

	private static final long serialVersionUID = -8351629831969310426L;
	private boolean imageBannerResizeEnabled = false;
	/**
	 * The partner configurations are transient, so they are null after deserialization.
	 * supportedMediationPartners is not transient and keeps its entries, so the set and these
	 * fields can disagree.
	 */
	private transient AdmobConfiguration admobConfiguration;
    private transient GreystripeConfiguration greystripeConfiguration;
    private transient MillennialConfiguration millenialConfiguration;
    private transient VdopiaConfiguration vdopiaConfiguration;
    private transient RubiconConfiguration rubiconConfiguration;
    /**
     * This set always starts with CUSTOM. No setter removes it, so hasMediationPartners is true
     * unless a caller edits the set returned by getSupportedMediationPartners.
     */
    private Set<MediationPartnerId> supportedMediationPartners = new HashSet<MediationPartnerId>();
    private String failedMediationPartnersCSV;
    private boolean hideAfterRefreshInterval;
    /**
     * Device ID usage is on by default. Only subclasses can turn it off, through
     * toggleDeviceIDUsage.
     */
    private boolean enableDeviceID = true;
    private Integer groupId;
    private PlacementType placementType;
    /**
     * This is never null. It starts empty, and setCacheableMediaExtensions(null) resets it to
     * empty.
     */
    private String[] cacheableMediaExtensions = new String[0];
    
    public BaseAdConfiguration(String adPlacementName) {
        super(adPlacementName);
        supportedMediationPartners.add(MediationPartnerId.CUSTOM);
    }

    protected void toggleDeviceIDUsage(boolean enabled){
        enableDeviceID = enabled;
    }
    
    public boolean isDeviceIDEnabled(){
        return enableDeviceID;
    }
    
    public PlacementType getPlacementType() {
		return placementType;
	}

	public void setPlacementType(PlacementType placementType) {
		this.placementType = placementType;
	}

	public boolean isImageBannerResizeEnabled() {
		return imageBannerResizeEnabled;
	}

	public void enableImageBannerResize(boolean imageBannerResizeEnabled) {
		this.imageBannerResizeEnabled = imageBannerResizeEnabled;
	}
	
	/**
     * Get Greystripe configuration object
     *
     * @return Greystripe configuration object
     */
    public GreystripeConfiguration getGreystripeConfiguration() {
        return greystripeConfiguration;
    }

    /**
     * Sets Greystripe configuration object
     *
     * @param greystripeConfiguration Greystripe configuration object
     */
    public void setGreystripeConfiguration(
            GreystripeConfiguration greystripeConfiguration) {
        // A null configuration removes the partner from the supported set, and a non-null one adds
        // it. The set holds each partner once, so repeated calls never create duplicates. The
        // other partner setters follow the same rule.
        if (greystripeConfiguration == null){
            supportedMediationPartners.remove(MediationPartnerId.GREYSTRIPE);
        }
        else {
            supportedMediationPartners.add(MediationPartnerId.GREYSTRIPE);
        }
        this.greystripeConfiguration = greystripeConfiguration;
    }

    /**
     * Get Rubicon configuration object
     *
     * @return Rubicon configuration object
     */
    public RubiconConfiguration getRubiconConfiguration() {
        return rubiconConfiguration;
    }

    /**
     * Sets Rubicon configuration object
     *
     * @param rubiconConfiguration Rubicon configuration object
     */
    public void setRubiconConfiguration(
            RubiconConfiguration rubiconConfiguration) {
        if (rubiconConfiguration == null){
            supportedMediationPartners.remove(MediationPartnerId.RUBICON);
        }
        else {
            supportedMediationPartners.add(MediationPartnerId.RUBICON);
        }
        this.rubiconConfiguration = rubiconConfiguration;
    }
    
    /**
     * Get Comma Separated List of failed mediation partners
     * 
     * @return failedMediationPartnersCSV
     */
    public String getFailedMediationPartnersCSV() {
        return failedMediationPartnersCSV;
    }
    
    /**
     * Set Comma Separated List of failed mediation partners
     * 
     */
    public void setFailedMediationPartnersCSV(String failedMediationPartnersCSV) {
        this.failedMediationPartnersCSV = failedMediationPartnersCSV;
    }

    public VdopiaConfiguration getVdopiaConfiguration() {
		return vdopiaConfiguration;
	}

	public void setVdopiaConfiguration(VdopiaConfiguration vdopiaConfiguration) {
        if (vdopiaConfiguration == null){
            supportedMediationPartners.remove(MediationPartnerId.VDOPIA);
        }
        else {
            supportedMediationPartners.add(MediationPartnerId.VDOPIA);
        }
		this.vdopiaConfiguration = vdopiaConfiguration;
	}
	
	/**
     * Get Group Id
     * 
     * @return group Id
     */
    public Integer getGroupId() {
        return groupId;
    }

    /**
     * Set Group Id
     * 
     */
    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }
    
    /**
     * Set Admob configuration object
     * 
     * @param admobConfiguration Admob configuration object
     */
    public void setAdmobConfiguration(AdmobConfiguration admobConfiguration) {
        if (admobConfiguration == null){
            supportedMediationPartners.remove(MediationPartnerId.ADMOB);
        }
        else {
            supportedMediationPartners.add(MediationPartnerId.ADMOB);
        }
        this.admobConfiguration = admobConfiguration;
    }

    /**
     * Get Admob configuration object
     * 
     * @return admobConfiguration Admob configuration object
     */
    public AdmobConfiguration getAdmobConfiguration() {
        return admobConfiguration;
    }
    
    /**
     * Get Millennial configuration object
     * 
     * @return millennialConfiguration Millennial configuration object
     */
    public MillennialConfiguration getMillennialConfiguration() {
        return millenialConfiguration;
    }
    
    /**
     * Set Millennial configuration object
     * 
     */
    public void setMillennialConfiguration(MillennialConfiguration millenialConfiguration) {
        if (millenialConfiguration == null){
            supportedMediationPartners.remove(MediationPartnerId.MILLENNIAL);
        }
        else {
            supportedMediationPartners.add(MediationPartnerId.MILLENNIAL);
        }
        this.millenialConfiguration = millenialConfiguration;
    }

    /**
     * Set an array of string representing extensions which should be cached. 
     * @param extensions Array representing file extensions that should be cached. e.g: new String[]{"png","gif"}, set extensions to null for no caching.
     */
    public void setCacheableMediaExtensions(String[] extensions) {
        if (extensions != null) this.cacheableMediaExtensions = extensions.clone(); // defensive copy
        else this.cacheableMediaExtensions = new String[0];
        
        // Entries are trimmed and lowercased with Locale.ENGLISH, so the result does not depend on
        // the device locale. For example, " PNG " becomes "png". Null entries are left as null.
        for (int i = 0; i < this.cacheableMediaExtensions.length; i++) {
			if (this.cacheableMediaExtensions[i]!= null) {
				this.cacheableMediaExtensions[i]=this.cacheableMediaExtensions[i].trim().toLowerCase(Locale.ENGLISH);
			}
		}
    }
    
    /**
     * @See {@link #setCacheableMediaExtensions(String[])} 
     * 
     * @return The value of the cache-able media extensions
     */
    public String[] getCacheableMediaExtensions() {
        // This returns the internal array, so a caller that writes into it changes this
        // configuration.
        return cacheableMediaExtensions;
    }
    
    /**
     * Returns whether there are any mediation partners that are in play 
     * 
     * @return boolean specifying if there are any mediation partners in this configuration  
     */
    public boolean hasMediationPartners() {
        return !supportedMediationPartners.isEmpty(); 
    }

    /**
     * Returns a Set of Supported Mediation partners
     */
    public Set<MediationPartnerId> getSupportedMediationPartners() {
        // This returns the live set. Caller changes affect hasMediationPartners and
        // getSupportedMediationPartnersCSV.
        return supportedMediationPartners;
    }
    
    /**
     * Returns Supported mediation partners as Comma Separated List 
     * or Null if list is empty
     */
    public String getSupportedMediationPartnersCSV() {
        return getMediationPartnersCSV(supportedMediationPartners);
    }
    
    private String getMediationPartnersCSV(Set<MediationPartnerId> mediationPartnersSet) {
        // An empty set yields null, not an empty string.
        if (mediationPartnersSet.isEmpty()) {
            return null;
        }
        String separator = ",";
        StringBuilder stringCSV = new StringBuilder();
        // A separator is written only between items, so {A, B} gives "A,B" with no trailing comma.
        // The order follows HashSet iteration and is not fixed.
        Iterator<MediationPartnerId> iterator = mediationPartnersSet.iterator();
        while (iterator.hasNext()) {
            MediationPartnerId partner = iterator.next();
            stringCSV.append(partner.getPartnerName());
            if (iterator.hasNext()) {
                stringCSV.append(separator);
            }
        }
        return stringCSV.toString();
    }

    public boolean isHideAfterRefreshIntervalEnabled() {
        return hideAfterRefreshInterval;
    }

    public void setHideAfterRefreshInterval(boolean hideAfterRefreshInterval) {
        this.hideAfterRefreshInterval = hideAfterRefreshInterval;
    }
    
	@Override
	public int hashCode() {
		// Only groupId, imageBannerResizeEnabled and placementType are added to the superclass
		// state. equals compares the same three fields, which keeps the two methods consistent.
		// Partner configurations, cacheable extensions, the device ID flag and
		// hideAfterRefreshInterval do not affect equality.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (imageBannerResizeEnabled ? 1231 : 1237);
		result = prime * result
				+ ((placementType == null) ? 0 : placementType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (!super.equals(obj)) {
			return false;
		}
		
		// The classes must match exactly, so instances of different subclasses are never equal,
		// even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		
		BaseAdConfiguration other = (BaseAdConfiguration) obj;
		if (groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!groupId.equals(other.groupId))
			return false;
		if (imageBannerResizeEnabled != other.imageBannerResizeEnabled)
			return false;
		if (placementType != other.placementType)
			return false;
		return true;
	}
}
