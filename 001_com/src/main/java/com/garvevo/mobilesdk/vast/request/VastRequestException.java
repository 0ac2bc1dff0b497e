package com.garvevo.mobilesdk.vast.request;

/**
 * An exception thrown when there's an error retrieving a Vast response from a Vast URL.
 * 
 */
public class VastRequestException extends Exception {

    private static final long serialVersionUID = 2790995737962456071L;

    public VastRequestException() {
    }

    public VastRequestException(String detailMessage) {
        super(detailMessage);
    }

    public VastRequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * VastRequester wraps any failure in this type, so the real cause, even another
     * VastRequestException, is found in getCause().
     */
    public VastRequestException(Throwable throwable) {
        super(throwable);
    }
}
