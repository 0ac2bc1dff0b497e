package com.garvevo.mobilesdk.publisher.cache;

/**
 * Signals the errors that occurred while using the cache.
 * 
 */
public class CacheServiceException extends RuntimeException {

    
	private static final long serialVersionUID = -3076760512823522674L;

	/**
     * Constructs a new <code>CacheServiceException</code> with no detail message. The cause is
     * not initialized, and may subsequently be initialized by a call to {@link #initCause}.
     */
    public CacheServiceException() {
        super();
    }

    /**
     * Constructs a new <code>CacheServiceException</code> with the specified detail message and
     * cause.
     * <p>
     * Note that the detail message associated with <code>cause</code> is <i>not</i> automatically
     * incorporated into this exception's detail message.
     * 
     * @param message
     *            the detail message (which is saved for later retrieval by the {@link #getMessage()}
     *            method).
     * @param cause
     *            the cause (which is saved for later retrieval by the {@link #getCause()} method).
     *            (A <tt>null</tt> value is permitted, and indicates that the cause is nonexistent
     *            or unknown.)
     */
    public CacheServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new <code>CacheServiceException</code> with the specified detail message. The
     * cause is not initialized, and may subsequently be initialized by a call to {@link #initCause}
     * .
     * 
     * @param message
     *            the detail message (which is saved for later retrieval by the {@link #getMessage()}
     *            method).
     */
    public CacheServiceException(String message) {
        super(message);
    }

    /**
     * Constructs a new <code>CacheServiceException</code> with the specified cause and a detail
     * message of <tt>(cause==null ? null : cause.toString())</tt> (which typically contains the
     * class and detail message of <tt>cause</tt>). This constructor is useful for cache service
     * exceptions that are little more than wrappers for other throwables.
     * 
     * @param cause
     *            the cause (which is saved for later retrieval by the {@link #getCause()} method).
     *            (A <tt>null</tt> value is permitted, and indicates that the cause is nonexistent
     *            or unknown.)
     * 
     */
    public CacheServiceException(Throwable cause) {
        super(cause);
    }
}
