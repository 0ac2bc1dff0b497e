package com.garvevo.mobilesdk.publisher.vast.request;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * <p>
 * This is an {@link Exception} to be used to indicate that there was an error
 * processing the VAST request.
 * 
 */
public class VastRequestException extends BaseException {

	/**
	 * Keep this value fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 2790995737962456071L;

	/**
	 * {@inheritDoc}
	 * 
	 * @param cause
	 */
	public VastRequestException(final ErrorCause cause) {
		// Each constructor passes its arguments unchanged to BaseException.
		super(cause);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param cause
	 * @param detailMessage
	 * @param throwable
	 */
	public VastRequestException(final ErrorCause cause, final String detailMessage,
			final Throwable throwable) {
		super(cause, detailMessage, throwable);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param cause
	 * @param detailMessage
	 */
	public VastRequestException(final ErrorCause cause, final String detailMessage) {
		super(cause, detailMessage);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param cause
	 * @param throwable
	 */
	public VastRequestException(final ErrorCause cause, final Throwable throwable) {
		super(cause, throwable);
	}

}
