package com.garvevo.mobilesdk.publisher.model.internal;

import java.io.Serializable;

/**
 * Immutable value naming a mediation partner, paired with a keepEnabled flag. Equality and hashing
 * use both fields. Because of that, two ids with the same name but different flags are not equal
 * and do not collide as map keys. It is Serializable with a fixed serialVersionUID.
 */
public class MediationPartnerId implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Its flag is false, so create("CUSTOM") returns a distinct object that still equals this
     * constant.
     */
    public static final MediationPartnerId CUSTOM = new MediationPartnerId("CUSTOM", false);

    private String partnerName;
    private boolean keepEnabled;

    /**
     * The enabled argument is stored as keepEnabled.
     */
    public MediationPartnerId(String partnerName, boolean enabled)
    {
        this.keepEnabled = enabled;
        this.partnerName = partnerName;
    }

    public boolean isKeepEnabled()
    {
        return this.keepEnabled;
    }

    public String getPartnerName()
    {
        return this.partnerName;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. Example: with a
        // null name and a false flag, the hash is 31 * (31 + 1237) + 0 = 39308.
        result = prime * result + (keepEnabled ? 1231 : 1237);
        result = prime * result + ((partnerName == null) ? 0 : partnerName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain
        // MediationPartnerId.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        MediationPartnerId other = (MediationPartnerId) obj;
        if (keepEnabled != other.keepEnabled)
        {
            return false;
        }
        // Two ids with null names are equal as long as their flags match.
        if (partnerName == null)
        {
            if (other.partnerName != null)
            {
                return false;
            }
        }
        else if (!partnerName.equals(other.partnerName))
        {
            return false;
        }
        return true;
    }

    public static MediationPartnerId create(String mediationPartnerId)
    {
        // Always sets keepEnabled to false; use the constructor for a partner that needs the flag
        // set.
        return new MediationPartnerId(mediationPartnerId, false);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("MediationPartnerId [partnerName=");
        builder.append(partnerName);
        builder.append(", keepEnabled=");
        builder.append(keepEnabled);
        builder.append("]");
        return builder.toString();
    }
}
