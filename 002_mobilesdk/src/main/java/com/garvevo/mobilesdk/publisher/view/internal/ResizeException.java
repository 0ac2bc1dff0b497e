package com.garvevo.mobilesdk.publisher.view.internal;

/**
 * Exception thrown when attempt to perform WPL resize.
 */
public class ResizeException extends Exception {

    /**
     * Fixed so that serialized instances stay readable after the class changes, since Exception is
     * Serializable.
     */
    private static final long serialVersionUID = 376920800023694522L;

    /**
     * Default constructor for {@link ResizeException} class.
     */
    public ResizeException() {
        super();
    }

    /**
     * Parametrized constructor for {@link ResizeException} class.
     * 
     * @param msg
     *            the message.
     * @param cause
     *            the cause of the exception.
     */
    public ResizeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Parametrized constructor for {@link ResizeException} class.
     * 
     * @param msg
     *            the message.
     */
    public ResizeException(String msg) {
        super(msg);
    }

    /**
     * Parametrized constructor for {@link ResizeException} class.
     * 
     * @param cause
     *            the cause for the exception.
     */
    public ResizeException(Throwable cause) {
        super(cause);
    }

}
