package com.garvevo.mobilesdk.publisher.adprovider.net;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * AdRequestURLException.
 */
public class AdRequestURLException extends BaseException {

    /**
     * Fixed serialization id; changing it makes previously serialized instances of this exception
     * fail to deserialize.
     */
    private static final long serialVersionUID = -3937770688929279391L;

    /**
     * AdRequestURLException construction method.
     *
     * @param cause Error cause.
     */
    public AdRequestURLException(ErrorCause cause) {
        // Carries only the error cause; the other constructors add a detail message, the
        // underlying throwable, or both.
        super(cause);
    }

    /**
     * AdRequestURLException construction method.
     *
     * @param cause         Error cause.
     * @param detailMessage Detail message.
     * @param throwable     Throwable object.
     */
    public AdRequestURLException(ErrorCause cause, String detailMessage, Throwable throwable) {
        super(cause, detailMessage, throwable);
    }

    /**
     * AdRequestURLException construction method.
     *
     * @param cause         Error cause.
     * @param detailMessage Detail message.
     */
    public AdRequestURLException(ErrorCause cause, String detailMessage) {
        super(cause, detailMessage);
    }

    /**
     * AdRequestURLException construction method.
     *
     * @param cause     Error cause.
     * @param throwable Throwable object.
     */
    public AdRequestURLException(ErrorCause cause, Throwable throwable) {
        super(cause, throwable);
    }
}
