/*
 * Unchecked exception the cache service uses to wrap DAO and caching failures, keeping the
 * underlying cause whenever one is supplied.
 */
package com.garvevo.mobilesdk.cache;

/**
 * 
 * Exceptions related to the caching implementation or the data layer.
 * 
 *
 */
public class CacheServiceException extends RuntimeException {

	private static final long serialVersionUID = -3076760512823522674L;

	public CacheServiceException() {
		super();
	}

	public CacheServiceException(String detailMessage) {
		super(detailMessage);
	}

	public CacheServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CacheServiceException(Throwable throwable) {
		super(throwable);
	}

}
