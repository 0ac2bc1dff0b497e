/*
 * Holds the ad settings shared by concrete ad configurations: refresh interval, group id,
 * animation, placement type, banner resizing and optional per-partner mediation settings. Each
 * mediation setter also records that partner's id in a set. getSupportedMediationPartnersCSV joins
 * that set into a comma-separated string of enum names. The refresh interval goes through a
 * RefreshIntervalValidator before it is stored. The partner configurations and the validator are
 * transient, while the partner id set is not. equals and hashCode build on the superclass result
 * and cover every field except hideAfterRefreshInterval.
 */
package com.garvevo.mobilesdk.configuration;

import com.garvevo.mobilesdk.BaseConfiguration;
import com.garvevo.mobilesdk.configuration.internal.RefreshIntervalValidator;
import com.garvevo.mobilesdk.mediation.admob.AdmobConfiguration;
import com.garvevo.mobilesdk.mediation.greystripe.GreystripeConfiguration;
import com.garvevo.mobilesdk.mediation.millennial.MillennialConfiguration;
import com.garvevo.mobilesdk.mediation.vdopia.VdopiaConfiguration;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.PlacementType;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BaseAdConfiguration extends BaseConfiguration
{
    private static final long serialVersionUID = -8351629831969310426L;
    /**
     * Null until setRefreshInterval is called; after that it holds the validator's result, not the
     * raw argument.
     */
    private Integer refreshInterval;
    private Integer groupId;
    /**
     * Defaults to ANIMATION_NONE rather than null; equals compares it by reference.
     */
    private AdAnimation adAnimation = AdAnimation.ANIMATION_NONE;
    private boolean imageBannerResizeEnabled = false;
    private PlacementType placementType;
    /**
     * The four partner configurations are transient, so Java serialization does not write them,
     * while their ids in supportedMediationPartners are written and restored.
     */
    private transient AdmobConfiguration admobConfiguration;
    private transient GreystripeConfiguration greystripeConfiguration;
    private transient MillennialConfiguration millenialConfiguration;
    private transient VdopiaConfiguration vdopiaConfiguration;
    /**
     * Grows only through the four partner setters and is never cleared here, so an id stays listed
     * even if its configuration is later set to null. HashSet gives no fixed iteration order.
     */
    private Set<MediationPartnerId> supportedMediationPartners = new HashSet<MediationPartnerId>();
    /**
     * Stored and returned as given; nothing in this class parses or checks its format.
     */
    private String failedMediationPartnersCSV;
    /**
     * Transient, so it may be null on a restored instance; setRefreshInterval recreates it in that
     * case.
     */
    private transient RefreshIntervalValidator refreshIntervalValidator = new RefreshIntervalValidator();
    /**
     * Defaults to false and is left out of equals, hashCode and toString, so two configurations
     * that differ only here compare equal.
     */
    private boolean hideAfterRefreshInterval;

    public BaseAdConfiguration(String appName)
    {
        super(appName);
    }

    public PlacementType getPlacementType()
    {
        return placementType;
    }

    public void setPlacementType(PlacementType placementType)
    {
        this.placementType = placementType;
    }

    public boolean isImageBannerResizeEnabled()
    {
        return imageBannerResizeEnabled;
    }

    public void enableImageBannerResize(boolean enableResize)
    {
        this.imageBannerResizeEnabled = enableResize;
    }

    public GreystripeConfiguration getGreystripeConfiguration()
    {
        return greystripeConfiguration;
    }

    /**
     * The id is added even when the argument is null; calling the setter twice leaves the set
     * unchanged because it is a set.
     */
    public void setGreystripeConfiguration(GreystripeConfiguration greystripeConfiguration)
    {
        supportedMediationPartners.add(MediationPartnerId.GREYSTRIPE);
        this.greystripeConfiguration = greystripeConfiguration;
    }

    public String getFailedMediationPartnersCSV()
    {
        return failedMediationPartnersCSV;
    }

    public void setFailedMediationPartnersCSV(String failedMediationPartnersCSV)
    {
        this.failedMediationPartnersCSV = failedMediationPartnersCSV;
    }

    public VdopiaConfiguration getVdopiaConfiguration()
    {
        return vdopiaConfiguration;
    }

    /**
     * Same pattern as the other partner setters: marks VDOPIA as supported, then stores the
     * configuration, which may be null.
     */
    public void setVdopiaConfiguration(VdopiaConfiguration vdopiaConfiguration)
    {
        supportedMediationPartners.add(MediationPartnerId.VDOPIA);
        this.vdopiaConfiguration = vdopiaConfiguration;
    }

    public Integer getRefreshInterval()
    {
        return refreshInterval;
    }

    public void setRefreshInterval(Integer refreshInterval)
    {
        // Guards against the transient validator being null, as it can be when the field
        // initializer did not run on restore, so the call below never meets a null validator.
        if (refreshIntervalValidator == null)
        {
            refreshIntervalValidator = new RefreshIntervalValidator();
        }
        // The stored value is whatever the validator maps the input to, so getRefreshInterval may
        // return something other than what was passed.
        this.refreshInterval = refreshIntervalValidator.getRefreshIntervalFor(refreshInterval);
    }

    public Integer getGroupId()
    {
        return groupId;
    }

    public void setGroupId(Integer groupId)
    {
        this.groupId = groupId;
    }

    public AdAnimation getAdAnimation()
    {
        return adAnimation;
    }

    public void setAdAnimation(AdAnimation adAnimation)
    {
        this.adAnimation = adAnimation;
    }

    /**
     * Marks ADMOB as supported before storing, in the same way as the other three partner setters.
     */
    public void setAdmobConfiguration(AdmobConfiguration admobConfiguration)
    {
        supportedMediationPartners.add(MediationPartnerId.ADMOB);
        this.admobConfiguration = admobConfiguration;
    }

    public AdmobConfiguration getAdmobConfiguration()
    {
        return admobConfiguration;
    }

    public MillennialConfiguration getMillennialConfiguration()
    {
        return millenialConfiguration;
    }

    public void setMillennialConfiguration(MillennialConfiguration millenialConfiguration)
    {
        supportedMediationPartners.add(MediationPartnerId.MILLENNIAL);
        this.millenialConfiguration = millenialConfiguration;
    }

    /**
     * Becomes true as soon as any partner setter has been called, even with a null configuration,
     * and stays true.
     */
    public boolean hasMediationPartners()
    {
        return !supportedMediationPartners.isEmpty();
    }

    /**
     * Returns the live set, not a copy, so a caller's additions or removals change this object,
     * hasMediationPartners and the CSV output.
     */
    public Set<MediationPartnerId> getSupportedMediationPartners()
    {
        return supportedMediationPartners;
    }

    /**
     * Returns null, not an empty string, when no partner setter has been called.
     */
    public String getSupportedMediationPartnersCSV()
    {
        return getMediationPartnersCSV(supportedMediationPartners);
    }

    /**
     * Joins enum names with commas. For example, {ADMOB, VDOPIA} gives "ADMOB,VDOPIA" or
     * "VDOPIA,ADMOB", depending on HashSet order. {ADMOB} gives "ADMOB". An empty set gives null.
     */
    private String getMediationPartnersCSV(Set<MediationPartnerId> mediationPartnersSet)
    {
        if (mediationPartnersSet.isEmpty())
        {
            return null;
        }
        String separator = ",";
        StringBuilder builder = new StringBuilder();
        Iterator<MediationPartnerId> iterator = mediationPartnersSet.iterator();
        while (iterator.hasNext())
        {
            builder.append(iterator.next().name());
            // The separator is appended only when another element follows, so the result never
            // ends in a comma.
            if (iterator.hasNext())
            {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public boolean isHideAfterRefreshIntervalEnabled()
    {
        return hideAfterRefreshInterval;
    }

    public void setHideAfterRefreshInterval(boolean hideAfterRefreshInterval)
    {
        this.hideAfterRefreshInterval = hideAfterRefreshInterval;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Starts from the superclass hash, then folds in each field with the usual multiply-by-31
        // scheme. Null fields add 0.
        int result = super.hashCode();
        result = prime * result + ((adAnimation == null) ? 0 : adAnimation.hashCode());
        result = prime * result + ((admobConfiguration == null) ? 0 : admobConfiguration.hashCode());
        result = prime * result + ((failedMediationPartnersCSV == null) ? 0 : failedMediationPartnersCSV.hashCode());
        result = prime * result + ((greystripeConfiguration == null) ? 0 : greystripeConfiguration.hashCode());
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (imageBannerResizeEnabled ? 1231 : 1237);
        result = prime * result + ((millenialConfiguration == null) ? 0 : millenialConfiguration.hashCode());
        result = prime * result + ((placementType == null) ? 0 : placementType.hashCode());
        result = prime * result + ((refreshInterval == null) ? 0 : refreshInterval.hashCode());
        // Includes the transient validator and partner configurations, so the hash depends on how
        // those types define hashCode.
        result = prime * result + ((refreshIntervalValidator == null) ? 0 : refreshIntervalValidator.hashCode());
        result = prime * result + ((supportedMediationPartners == null) ? 0 : supportedMediationPartners.hashCode());
        result = prime * result + ((vdopiaConfiguration == null) ? 0 : vdopiaConfiguration.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // The superclass check runs first. The getClass call below relies on it having already
        // returned false for a null argument.
        if (!super.equals(obj))
        {
            return false;
        }
        // Requires the exact same runtime class, so instances of two different subclasses are
        // never equal even with identical fields.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        BaseAdConfiguration other = (BaseAdConfiguration) obj;
        // Compared by reference, as is placementType further down.
        if (adAnimation != other.adAnimation)
        {
            return false;
        }
        if (admobConfiguration == null)
        {
            if (other.admobConfiguration != null)
            {
                return false;
            }
        }
        else if (!admobConfiguration.equals(other.admobConfiguration))
        {
            return false;
        }
        if (failedMediationPartnersCSV == null)
        {
            if (other.failedMediationPartnersCSV != null)
            {
                return false;
            }
        }
        else if (!failedMediationPartnersCSV.equals(other.failedMediationPartnersCSV))
        {
            return false;
        }
        if (greystripeConfiguration == null)
        {
            if (other.greystripeConfiguration != null)
            {
                return false;
            }
        }
        else if (!greystripeConfiguration.equals(other.greystripeConfiguration))
        {
            return false;
        }
        if (groupId == null)
        {
            if (other.groupId != null)
            {
                return false;
            }
        }
        else if (!groupId.equals(other.groupId))
        {
            return false;
        }
        if (imageBannerResizeEnabled != other.imageBannerResizeEnabled)
        {
            return false;
        }
        if (millenialConfiguration == null)
        {
            if (other.millenialConfiguration != null)
            {
                return false;
            }
        }
        else if (!millenialConfiguration.equals(other.millenialConfiguration))
        {
            return false;
        }
        if (placementType != other.placementType)
        {
            return false;
        }
        if (refreshInterval == null)
        {
            if (other.refreshInterval != null)
            {
                return false;
            }
        }
        else if (!refreshInterval.equals(other.refreshInterval))
        {
            return false;
        }
        // Makes equality depend on the validator's own equals, so two configurations with equal
        // settings can still differ here.
        if (refreshIntervalValidator == null)
        {
            if (other.refreshIntervalValidator != null)
            {
                return false;
            }
        }
        else if (!refreshIntervalValidator.equals(other.refreshIntervalValidator))
        {
            return false;
        }
        // Set equality ignores order, so partners added in a different sequence still compare
        // equal.
        if (supportedMediationPartners == null)
        {
            if (other.supportedMediationPartners != null)
            {
                return false;
            }
        }
        else if (!supportedMediationPartners.equals(other.supportedMediationPartners))
        {
            return false;
        }
        if (vdopiaConfiguration == null)
        {
            if (other.vdopiaConfiguration != null)
            {
                return false;
            }
        }
        else if (!vdopiaConfiguration.equals(other.vdopiaConfiguration))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Prints partner configurations through their own toString, and omits
        // hideAfterRefreshInterval.
        return "GarvevoAdAconfiguration [refreshInterval=" + refreshInterval + ", groupId=" + groupId + ", adAnimation=" + adAnimation
                + ", imageBannerResizeEnabled=" + imageBannerResizeEnabled + ", placementType=" + placementType + ", admobConfiguration="
                + admobConfiguration + ", greystripeConfiguration=" + greystripeConfiguration + ", millenialConfiguration="
                + millenialConfiguration + ", vdopiaConfiguration=" + vdopiaConfiguration + ", supportedMediationPartners="
                + supportedMediationPartners + ", failedMediationPartnersCSV=" + failedMediationPartnersCSV + ", refreshIntervalValidator="
                + refreshIntervalValidator + "]";
    }
}
