package com.garvevo.mobilesdk.publisher.adprovider.net;

/**
 * AdRequestURLException class represents the exceptions thrown when workin with ad request urls.
 * 
 */
public class AdRequestURLException extends Exception {

    /**
     * Unique serial version id for AdRequestURLException class.
     */
    private static final long serialVersionUID = -3937770688929279391L;

    public AdRequestURLException() {
        super();
    }

    public AdRequestURLException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AdRequestURLException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Used by the factory to wrap any exception thrown while building a VAST request URL, keeping
     * it as the cause.
     */
    public AdRequestURLException(Throwable throwable) {
        super(throwable);
    }
}
