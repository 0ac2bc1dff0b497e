package com.garvevo.mobilesdk.adprovider;

import com.garvevo.mobilesdk.BaseException;

/**
 * The exception represents an error occurred during the creation of ad views.
 */
public class AdViewFactoryException extends BaseException {

	private static final long serialVersionUID = 1722160529707754244L;

	/**
	 * Thrown when an ad view cannot be built. The cause form wraps any failure raised by a view
	 * constructor.
	 */
	public AdViewFactoryException() {
		super();
	}

	public AdViewFactoryException(String message) {
		super(message);
	}

	public AdViewFactoryException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AdViewFactoryException(Throwable throwable) {
		super(throwable);
	}
}
