/*
 * Checked exception carrying an ErrorCause for a failure to store an ad. CacheService throws it
 * when storage is missing or persisting fails, and each constructor passes its arguments straight
 * to BaseException.
 */
package com.garvevo.mobilesdk.publisher.cache;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

public class CouldNotCacheException extends BaseException {

    private static final long serialVersionUID = -2769941074286797223L;

    public CouldNotCacheException(ErrorCause cause) {
        super(cause);
    }

    public CouldNotCacheException(ErrorCause cause, String detailMessage, Throwable throwable) {
        super(cause, detailMessage, throwable);
    }

    public CouldNotCacheException(ErrorCause cause, String detailMessage) {
        super(cause, detailMessage);
    }

    public CouldNotCacheException(ErrorCause cause, Throwable throwable) {
        super(cause, throwable);
    }

}
