/*
 * Signals that an ad view could not be built; AdViewFactoryPlugin.build turns it into an
 * AdProviderException for the callback. The constructors only forward message and cause.
 */
package com.garvevo.mobilesdk.publisher.adprovider.factory;

import com.garvevo.mobilesdk.publisher.BaseException;

public class AdViewFactoryException extends BaseException {

    private static final long serialVersionUID = 1722160529707754244L;

    public AdViewFactoryException() {
    }

    public AdViewFactoryException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AdViewFactoryException(String detailMessage) {
        super(detailMessage);
    }

    public AdViewFactoryException(Throwable throwable) {
        super(throwable);
    }

}
