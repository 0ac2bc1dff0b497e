package com.garvevo.mobilesdk.publisher.vast.model;

import java.util.List;

public class AdGroup {

    /**
     * This marks a group built without an id.
     */
    private static final long NO_ID = -1;

    private final long id;
    private final List<Ad> sequenceAds;
    private final List<Ad> buffetAds;

    /**
     * Creates an AdGroup with no specified id (NO_ID value is used)
     * 
     * @param sequenceAds
     * @param buffetAds
     */
    public AdGroup(List<Ad> sequenceAds, List<Ad> buffetAds) {
        id = NO_ID;

        // The lists are stored as given, not copied, so later changes by the caller show through
        // the getters.
        this.sequenceAds = sequenceAds;
        this.buffetAds = buffetAds;
    }

    /**
     * 
     * @param id
     * @param sequenceAds
     * @param buffetAds
     */
    public AdGroup(long id, List<Ad> sequenceAds, List<Ad> buffetAds) {
        this.id = id;
        this.sequenceAds = sequenceAds;
        this.buffetAds = buffetAds;
    }

    public long getId() {
        return id;
    }

    public List<Ad> getSequenceAds() {
        return sequenceAds;
    }

    public List<Ad> getBuffetAds() {
        return buffetAds;
    }
}
