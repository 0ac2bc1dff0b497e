/*
 * Exception for asset controller failures that extends BaseException, so every instance carries an
 * ErrorCause; the constructors pass that cause on with an optional detail message, an optional
 * underlying throwable, or both.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

public class AssetControllerException extends BaseException {

    private static final long serialVersionUID = -7560139099326060859L;

    public AssetControllerException(ErrorCause cause) {
        super(cause);
    }

    public AssetControllerException(ErrorCause cause, String detailMessage, Throwable throwable) {
        super(cause, detailMessage, throwable);
    }

    public AssetControllerException(ErrorCause cause, String detailMessage) {
        super(cause, detailMessage);
    }

    public AssetControllerException(ErrorCause cause, Throwable throwable) {
        super(cause, throwable);
    }
}
