/*
 * Holds the attributes of one media rendition as plain fields. The setters store values unchanged,
 * with no range or consistency checks. equals and hashCode both cover all fourteen instance
 * fields, so any difference makes two renditions distinct, including originalUrl, codec or the
 * bitrate bounds.
 */
package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One media rendition. Numbers default to 0 and booleans to false, so a 0 width, height or bitrate
 * cannot be told apart from an unset one.
 */
public class MediaFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Delivery stays null until setDelivery is called.
     */
    public static enum Delivery {
        /**
         * equals compares delivery with ==, which holds because each constant is a single instance
         * and null == null is true.
         */
        STREAMING, PROGRESSIVE
    }

    private String apiFramework;
    private int bitrate;
    private String id;
    private int width;
    private int height;
    private String mimeType;
    private Delivery delivery;
    private boolean maintainAspectRatio;
    private boolean scalable;
    /**
     * Stored as given; no format check is made here.
     */
    private String uri;
    /**
     * The URI as parsed; it stays when uri is later pointed at a local copy, so reports name the
     * asset as served.
     */
    private String originalUrl;
    private String codec;
    /**
     * minBitrate and maxBitrate are stored independently; nothing here checks that min is at most
     * max or that bitrate lies between them.
     */
    private int minBitrate;
    private int maxBitrate;

    public String getOriginalUrl() {
        return originalUrl;
    }

    /**
     * Setting originalUrl leaves uri as it is, and setUri leaves originalUrl as it is, so each one
     * is set on its own.
     */
    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setMinBitrate(int minBitrate) {
        this.minBitrate = minBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public int getBitrate() {
        return bitrate;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public int getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public boolean isMaintainAspectRatio() {
        return maintainAspectRatio;
    }

    public boolean isScalable() {
        return scalable;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Passing null returns delivery to its unset state, which equals treats as matching only
     * another null.
     */
    public void setDelivery(Delivery delivery) {
        this.delivery = delivery;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaintainAspectRatio(boolean maintainAspectRatio) {
        this.maintainAspectRatio = maintainAspectRatio;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MediaFile that = (MediaFile) o;

        // Primitives and the enum are compared first. The six strings then go through
        // Arrays.equals, which compares them element by element and lets two nulls match.
        return bitrate == that.bitrate && width == that.width && height == that.height
                && maintainAspectRatio == that.maintainAspectRatio && scalable == that.scalable
                && minBitrate == that.minBitrate && maxBitrate == that.maxBitrate && delivery == that.delivery
                && Arrays.equals(new Object[] {apiFramework, id, mimeType, uri, originalUrl, codec},
                        new Object[] {that.apiFramework, that.id, that.mimeType, that.uri, that.originalUrl, that.codec});
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode boxes each primitive. An int hashes to its own value, but a false
        // boolean adds 1237 rather than 0, so default fields still add nonzero terms.
        return Arrays.hashCode(new Object[] {apiFramework, bitrate, id, width, height, mimeType, delivery,
                maintainAspectRatio, scalable, uri, originalUrl, codec, minBitrate, maxBitrate});
    }
}
