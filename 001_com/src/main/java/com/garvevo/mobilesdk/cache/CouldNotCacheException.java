/*
 * Exception type for caching failures; its four constructors pass the message and cause straight
 * to BaseException.
 */
package com.garvevo.mobilesdk.cache;

import com.garvevo.mobilesdk.BaseException;

public class CouldNotCacheException extends BaseException {

	private static final long serialVersionUID = -2769941074286797223L;

	public CouldNotCacheException() {
		super();
	}

	public CouldNotCacheException(String message) {
		super(message);
	}

	public CouldNotCacheException(String message, Throwable cause) {
		super(message, cause);
	}

	public CouldNotCacheException(Throwable cause) {
		super(cause);
	}
}
