/*
 * Exception type for failures while providing an ad. The four constructors only forward a message,
 * a cause or both to BaseException, and BaseAdProvider hands it to callers through onError.
 */
package com.garvevo.mobilesdk.adprovider;

import com.garvevo.mobilesdk.BaseException;

/**
 * The exception represents an error that occurred during ad serving.
 */
public class AdProviderException extends BaseException {

	private static final long serialVersionUID = 6857033584033210350L;

	public AdProviderException() {
		super();
	}

	public AdProviderException(String message) {
		super(message);
	}

	public AdProviderException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AdProviderException(Throwable throwable) {
		super(throwable);
	}
}
