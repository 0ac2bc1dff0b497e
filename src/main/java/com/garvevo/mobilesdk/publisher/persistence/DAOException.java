/*
 * Exception that the DAO interfaces declare when stored data cannot be reached. Every constructor
 * passes an ErrorCause, plus an optional detail message and wrapped throwable, straight to the
 * matching BaseException constructor.
 */
package com.garvevo.mobilesdk.publisher.persistence;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * Thrown when application cannot access repository.
 * 
 */
public class DAOException extends BaseException {

	private static final long serialVersionUID = -1733493188741481436L;

	public DAOException(ErrorCause cause) {
		super(cause);
	}

	public DAOException(ErrorCause cause, String detailMessage, Throwable throwable) {
		super(cause, detailMessage, throwable);
	}

	public DAOException(ErrorCause cause, String detailMessage) {
		super(cause, detailMessage);
	}

	public DAOException(ErrorCause cause, Throwable throwable) {
		super(cause, throwable);
	}
}
