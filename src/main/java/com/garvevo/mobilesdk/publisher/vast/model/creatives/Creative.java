/*
 * Holds the id, ad id and sequence number shared by creative kinds. The fields are protected, so
 * subclasses can read and set them directly. Equality and hashing are built from these three
 * fields alone.
 */
package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import java.io.Serializable;

/**
 * Base type of Linear and NonLinearAds. sequence is 0 when it was never set.
 */
public class Creative implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String adId;
    protected String id;
    protected int sequence;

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

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing exact classes means a subclass instance never equals a plain Creative, even
        // when the three fields match.
        if (o == null || getClass() != o.getClass())
            return false;

        Creative creative = (Creative) o;

        if (sequence != creative.sequence)
            return false;
        if (adId != null ? !adId.equals(creative.adId) : creative.adId != null)
            return false;
        return id != null ? id.equals(creative.id) : creative.id == null;
    }

    @Override
    public int hashCode() {
        int result = adId != null ? adId.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        // Example: with adId and id null and sequence 2, the hash is 31 * (31 * 0 + 0) + 2 = 2.
        result = 31 * result + sequence;
        return result;
    }
}
