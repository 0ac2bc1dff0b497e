/*
 * Signals that a resource could not be cached; each constructor passes its message and cause
 * unchanged to BaseException.
 */
package com.garvevo.mobilesdk.publisher.cache;

import com.garvevo.mobilesdk.publisher.BaseException;

public class CouldNotCacheException extends BaseException {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible while the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = -2769941074286797223L;

	public CouldNotCacheException() {
        super();
    }

    public CouldNotCacheException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CouldNotCacheException(String detailMessage) {
        super(detailMessage);
    }

    public CouldNotCacheException(Throwable throwable) {
        super(throwable);
    }
}
