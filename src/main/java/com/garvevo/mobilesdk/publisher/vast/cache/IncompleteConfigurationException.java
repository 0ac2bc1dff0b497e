package com.garvevo.mobilesdk.publisher.vast.cache;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * Thrown by VideoAdsCache when the app lacks what video caching requires (the caching key, the
 * caching service declaration or the storage permissions in its manifest).
 */
public class IncompleteConfigurationException extends BaseException {

    private static final long serialVersionUID = 1L;

    public IncompleteConfigurationException(ErrorCause cause, String detailMessage) {
        super(cause, detailMessage);
    }
}
