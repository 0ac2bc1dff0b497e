/*
 * Exception for when AdViewFactory can't produce an AdView for an Ad, carrying an ErrorCause plus
 * an optional message and cause; each constructor hands its arguments unchanged to the matching
 * BaseException constructor.
 */
package com.garvevo.mobilesdk.publisher.adprovider.factory;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * Exception indicating that the {@link AdViewFactory} could not create an AdView for the provided Ad.
 * 
 */
public class AdViewFactoryException extends BaseException {

    /**
     * Fixed serial version used when this exception is serialized.
     */
    private static final long serialVersionUID = 1722160529707754244L;

    public AdViewFactoryException(ErrorCause errorCause) {
        super(errorCause);
    }

    public AdViewFactoryException(ErrorCause errorCause, String detailMessage, Throwable throwable) {
        super(errorCause, detailMessage, throwable);
    }

    public AdViewFactoryException(ErrorCause errorCause, String detailMessage) {
        super(errorCause, detailMessage);
    }

    public AdViewFactoryException(ErrorCause errorCause, Throwable throwable) {
        super(errorCause, throwable);
    }

}
