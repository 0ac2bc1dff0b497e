package com.garvevo.mobilesdk.publisher;

/**
 * BaseException class. All other exceptions should extend this. Has a reference
 * to the cause that triggered the exception.
 * 
 */
public abstract class BaseException extends Exception {

    private static final long serialVersionUID = -2322326312259076965L;
    /**
     * Separate from Throwable's own cause. getCause() returns the wrapped throwable, while
     * getErrorCause() returns this category.
     */
    private final ErrorCause cause;

    /**
     * Constructs a new {@link BaseException}.
     * 
     * @param cause
     *            The error cause.
     */
    public BaseException(final ErrorCause cause) {
        super();
        this.cause = cause;
    }

    /**
     * Constructs a new {@link BaseException}.
     * 
     * @param cause
     *            The error cause.
     * @param detailMessage
     *            Detailed message describing the exception.
     */
    public BaseException(final ErrorCause cause, final String detailMessage) {
        super(detailMessage);
        this.cause = cause;
    }

    /**
     * Constructs a new {@link BaseException}.
     * 
     * @param cause
     *            The error cause.
     * @param throwable
     *            The throwable.
     */
    public BaseException(final ErrorCause cause, final Throwable throwable) {
        // The throwable becomes the standard Throwable cause. The ErrorCause is kept alongside it,
        // not in place of it.
        super(throwable);
        this.cause = cause;
    }

    /**
     * Constructs a new {@link BaseException}.
     * 
     * @param cause
     *            The error cause.
     * @param detailMessage
     *            Detailed message describing the exception.
     * @param throwable
     *            The throwable.
     */
    public BaseException(final ErrorCause cause, final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
        this.cause = cause;
    }

    /**
     * Gets the error cause that triggered the exception.
     * 
     * @return The {@link ErrorCause}.
     */
    public ErrorCause getErrorCause() {
        return cause;
    }

}
