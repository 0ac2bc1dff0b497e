/*
 * Holds one ad: a random UUID fixed at creation, an optional id and sequence number, and an InLine
 * node, a Wrapper node, or both. The copy constructor gives the copy a fresh UUID and copies the
 * nodes through their own copy constructors. getLinear and getCompanionAds search only the InLine
 * node and return its first matching creative, or null. Because equals and hashCode include the
 * UUID, a copy is not equal to its source even when all other fields match.
 */
package com.garvevo.mobilesdk.publisher.vast.model;

import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedLinear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * Root node of the Ad, it can hold wrapper or inline ad.
 * 
 */
public class Ad implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned once in the constructors; as a serializable field it is kept when an ad is
     * serialized and read back.
     */
    private final UUID uuid;

    private String id;

    /**
     * Boxed so that null can mean no sequence was given; equals and hashCode handle the null case
     * explicitly.
     */
    private Integer sequence = null;

    private InLine inLine;
    private Wrapper wrapper;

    public Ad() {
        uuid = UUID.randomUUID();
    }

    public Ad(Ad adToCopy) {
        // this() runs first, so the copy gets its own new UUID rather than the source's.
        this();

        // copy possible nodes if not null
        id = adToCopy.id;
        sequence = adToCopy.sequence;
        // Each node becomes a new object built by its copy constructor. The id String and sequence
        // Integer are shared, which is harmless because both types are immutable.
        inLine = adToCopy.inLine != null ? new InLine(adToCopy.inLine) : null;
        wrapper = adToCopy.wrapper != null ? new Wrapper(adToCopy.wrapper) : null;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public InLine getInLine() {
        return inLine;
    }

    public void setInLine(InLine inLine) {
        this.inLine = inLine;
    }

    /**
     * 
     * @return Wrapper if present, null otherwise
     */
    public Wrapper getWrapper() {
        return wrapper;
    }

    public void setWrapper(Wrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * True whenever a Wrapper is set, even if an InLine is set as well.
     */
    public boolean isWrapper() {
        return wrapper != null;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public CompanionAds getCompanionAds() {
        CompanionAds result = null;
        // Only the InLine is searched; an ad with no InLine, or with no CompanionAds creatives,
        // yields null.
        if (inLine != null) {
            final List<CompanionAds> companionAdsList = inLine.getCreativesOfType(CompanionAds.class);
            if (companionAdsList.size() > 0) {
                // Always take first child
                result = companionAdsList.get(0);
            }
        }

        return result;
    }

    public Linear getLinear() {
        Linear result = null;
        if (inLine != null) {
            final List<Linear> linearList = inLine.getCreativesOfType(Linear.class);
            if (linearList.size() > 0) {
                // Always take first child
                result = linearList.get(0);
            } else {
                // take cached linear
                final List<CachedLinear> cachedLinearList = inLine.getCreativesOfType(CachedLinear.class);
                if (cachedLinearList.size() > 0) {
                    // Always take first child
                    result = cachedLinearList.get(0);
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "Ad [uuid=" + uuid + ", id=" + id + ", sequence=" + sequence + ", inLine=" + inLine + ", wrapper="
                + wrapper + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Ad ad = (Ad) o;

        // Comparing UUIDs first means two ads built separately differ even when their content is
        // identical.
        if (uuid != null ? !uuid.equals(ad.uuid) : ad.uuid != null)
            return false;
        if (id != null ? !id.equals(ad.id) : ad.id != null)
            return false;
        if (sequence != null ? !sequence.equals(ad.sequence) : ad.sequence != null)
            return false;
        if (inLine != null ? !inLine.equals(ad.inLine) : ad.inLine != null)
            return false;
        return wrapper != null ? wrapper.equals(ad.wrapper) : ad.wrapper == null;

    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so ads that are equal always produce the same hash.
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (sequence != null ? sequence.hashCode() : 0);
        result = 31 * result + (inLine != null ? inLine.hashCode() : 0);
        result = 31 * result + (wrapper != null ? wrapper.hashCode() : 0);
        return result;
    }
}
