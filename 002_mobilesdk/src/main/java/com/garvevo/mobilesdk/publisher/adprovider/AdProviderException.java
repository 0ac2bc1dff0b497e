/*
 * Error type the ad providers wrap failures in before handing them to OnAdCallback.onError; the
 * constructors pass message and cause straight on to BaseException.
 */
package com.garvevo.mobilesdk.publisher.adprovider;

import com.garvevo.mobilesdk.publisher.BaseException;

/**
 * Exceptions raised while providing ads.
 * 
 */
public class AdProviderException extends BaseException {

    private static final long serialVersionUID = 6857033584033210350L;

    public AdProviderException() {
    }

    public AdProviderException(String detailMessage, Throwable throwable) {
	super(detailMessage, throwable);
    }

    public AdProviderException(String detailMessage) {
	super(detailMessage);
    }

    public AdProviderException(Throwable throwable) {
	super(throwable);
    }

}
