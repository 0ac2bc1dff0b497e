package com.garvevo.mobilesdk.publisher.vast.parsing;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * Represents a exception that is thrown if a problem related to formatting
 * occurs.
 */

public class UnsupportedFormattingException extends BaseException {

	/**
	 * Default UID.
	 */

	private static final long serialVersionUID = 30839252963108268L;

	/**
	 * Constructor.
	 * 
	 * @param errorCause
	 */

	public UnsupportedFormattingException(ErrorCause errorCause) {
		// Thrown by VASTTimeFormat.parse with ErrorCause.UNDEFINED when a string is neither a
		// clock time nor a percentage. Every constructor forwards unchanged to BaseException.
		super(errorCause);
	}

	/**
	 * Constructor.
	 * 
	 * @param errorCause
	 * @param detailMessage
	 * @param throwable
	 */

	public UnsupportedFormattingException(ErrorCause errorCause, String detailMessage, Throwable throwable) {
		super(errorCause, detailMessage, throwable);
	}

	/**
	 * Constructor.
	 * 
	 * @param errorCause
	 * @param detailMessage
	 */

	public UnsupportedFormattingException(ErrorCause errorCause, String detailMessage) {
		super(errorCause, detailMessage);
	}

	/**
	 * Constructor.
	 * 
	 * @param errorCause
	 * @param throwable
	 */

	public UnsupportedFormattingException(ErrorCause errorCause, Throwable throwable) {
		super(errorCause, throwable);
	}

}
