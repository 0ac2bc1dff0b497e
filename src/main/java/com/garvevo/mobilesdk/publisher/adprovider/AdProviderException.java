package com.garvevo.mobilesdk.publisher.adprovider;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * Exception used to notify the {@link AdProvider} callback of an error condition.
 * 
 */
public class AdProviderException extends BaseException {

    /**
     * Adds no state of its own. Every constructor passes the ErrorCause on to BaseException
     * unchanged.
     */
    private static final long serialVersionUID = 6857033584033210350L;

    /**
     * Creates a new instance of the {@link AdProviderException}.
     * 
     * @param cause
     *            the cause of the error.
     */
    public AdProviderException(final ErrorCause cause) {
        super(cause);

    }

    /**
     * Creates a new instance of the {@link AdProviderException}.
     * 
     * @param cause
     *            the cause of the error.
     * @param detailMessage
     *            details about the exception.
     * @param throwable
     *            the cause.
     */
    public AdProviderException(final ErrorCause cause, final String detailMessage, final Throwable throwable) {
        // The ErrorCause is the category callers read through getErrorCause(). The throwable is
        // kept as the standard cause for stack traces.
        super(cause, detailMessage, throwable);

    }

    /**
     * Creates a new instance of the {@link AdProviderException}.
     * 
     * @param cause
     *            the cause of the error.
     * @param detailMessage
     *            details about the exception.
     */
    public AdProviderException(final ErrorCause cause, final String detailMessage) {
        super(cause, detailMessage);
    }

    /**
     * Creates a new instance of the {@link AdProviderException}.
     * 
     * @param cause
     *            the cause of the error.
     * @param throwable
     *            throwable original exception.
     */
    public AdProviderException(final ErrorCause cause, final Throwable throwable) {
        super(cause, throwable);
    }
}
