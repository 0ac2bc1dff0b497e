package com.garvevo.mobilesdk.publisher.adprovider.net.request;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * Exception to be thrown everytime an ad request fails.
 *
 */
public class AdRequestException extends BaseException {

	/**
	 * Kept fixed so that instances serialized earlier can still be read after the class changes.
	 */
	private static final long serialVersionUID = -7300775841570354030L;

	/**
	 * @param cause
	 */
	public AdRequestException(ErrorCause cause) {
		super(cause);
	}

	/**
	 * @param cause
	 * @param message
	 * @param throwable
	 */
	public AdRequestException(ErrorCause cause, String message, Throwable throwable) {
		// Keeps the ErrorCause together with the wrapped throwable. BaseGarvevoRequest uses this
		// form so callers get both the cause and the stack.
		super(cause, message, throwable);
	}

	/**
	 * @param cause
	 * @param message
	 */
	public AdRequestException(ErrorCause cause, String message) {
		super(cause, message);
	}

	/**
	 * @param cause
	 * @param throwable
	 */
	public AdRequestException(ErrorCause cause, Throwable throwable) {
		super(cause, throwable);
	}

}
