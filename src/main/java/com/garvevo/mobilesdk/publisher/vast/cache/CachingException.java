/*
 * Exception for caching failures that always carries an ErrorCause; each constructor hands its
 * cause, optional message and optional throwable unchanged to BaseException.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

public class CachingException extends BaseException {
    public CachingException(ErrorCause cause) {
        super(cause);
    }

    public CachingException(ErrorCause cause, String detailMessage) {
        super(cause, detailMessage);
    }

    public CachingException(ErrorCause cause, Throwable throwable) {
        super(cause, throwable);
    }

    public CachingException(ErrorCause cause, String detailMessage, Throwable throwable) {
        super(cause, detailMessage, throwable);
    }
}
