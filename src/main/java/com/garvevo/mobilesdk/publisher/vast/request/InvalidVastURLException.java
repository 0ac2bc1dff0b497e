package com.garvevo.mobilesdk.publisher.vast.request;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * <p>
 * This is an {@link Exception} to be used to indicate that a VAST URL
 * declaration contains errors or is otherwise invalid.
 * 
 */
public class InvalidVastURLException extends BaseException {

	/**
	 * Keep this value fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 5261656192623640742L;

	/**
	 * {@inheritDoc}
	 * 
	 * @param cause
	 */
	public InvalidVastURLException(final ErrorCause cause) {
		super(cause);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param cause
	 * @param detailMessage
	 * @param throwable
	 */
	public InvalidVastURLException(final ErrorCause cause, final String detailMessage,
			final Throwable throwable) {
		super(cause, detailMessage, throwable);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param cause
	 * @param detailMessage
	 */
	public InvalidVastURLException(final ErrorCause cause, final String detailMessage) {
		// AdapTvUrlBuilder uses this with ErrorCause.UNDEFINED when the campaign URL is null or
		// empty.
		super(cause, detailMessage);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param cause
	 * @param throwable
	 */
	public InvalidVastURLException(final ErrorCause cause, final Throwable throwable) {
		super(cause, throwable);
	}

}
