package com.garvevo.mobilesdk.vast.model.creatives;

/**
 * Base type of Linear and NonLinearAds. sequence is 0 when it was never set.
 */
public class Creative {
    private String adId;
    private String id;
    private int sequence;

    public String getAdId() {
        return adId;
    }

    public String getId() {
        return id;
    }

    public int getSequence() {
        return sequence;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
