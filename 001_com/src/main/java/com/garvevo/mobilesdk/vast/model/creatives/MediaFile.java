package com.garvevo.mobilesdk.vast.model.creatives;

/**
 * One media rendition. Numbers default to 0 and booleans to false, so a 0 width, height or bitrate
 * cannot be told apart from an unset one.
 */
public class MediaFile {

    /**
     * Delivery stays null until setDelivery is called.
     */
    public static enum Delivery {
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

}
