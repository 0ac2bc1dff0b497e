package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * Exception thrown if http request related exceptions happen.
 *
 */
public class HttpRequesterException extends BaseException {

	/**
	 * Kept fixed so that instances serialized earlier can still be read after the class changes.
	 */
	private static final long serialVersionUID = 7485670736977734336L;

	/**
	 * @param cause {@link ErrorCause}
	 */
	public HttpRequesterException(ErrorCause cause) {
		// The ErrorCause is what callers such as BaseGarvevoRequest pass on, so every constructor
		// requires one.
		super(cause);
	}

	/**
	 * @param cause {@link ErrorCause}
	 * @param message
	 * @param throwable
	 */
	public HttpRequesterException(ErrorCause cause, String message, Throwable throwable) {
		super(cause, message, throwable);
	}

	/**
	 * @param cause
	 * @param message
	 */
	public HttpRequesterException(ErrorCause cause, String message) {
		super(cause, message);
	}

	/**
	 * @param cause
	 * @param throwable
	 */
	public HttpRequesterException(ErrorCause cause, Throwable throwable) {
		super(cause, throwable);
	}

}
