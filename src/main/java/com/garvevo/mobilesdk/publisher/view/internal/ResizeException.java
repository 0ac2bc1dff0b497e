/*
 * Signals a rejected resize, such as an area below the minimum, bounds larger than the screen or a
 * close button outside it. Each constructor passes its ErrorCause and any message or throwable
 * straight to BaseException.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * This exception is thrown if a resize option fails for some reason.
 *
 */
public class ResizeException extends BaseException {

	private static final long serialVersionUID = 376920800023694522L;

	public ResizeException(ErrorCause cause) {
		super(cause);
	}

	public ResizeException(ErrorCause cause, String detailMessage, Throwable throwable) {
		super(cause, detailMessage, throwable);
	}

	public ResizeException(ErrorCause cause, String detailMessage) {
		super(cause, detailMessage);
	}

	public ResizeException(ErrorCause cause, Throwable throwable) {
		super(cause, throwable);
	}
	

}
