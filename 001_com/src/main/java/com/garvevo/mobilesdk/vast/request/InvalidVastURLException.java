/*
 * Checked exception that VastURLBuilder.build throws when the ad spot type, application name,
 * alias or device id is null; each constructor only passes its message and cause on to Exception.
 */
package com.garvevo.mobilesdk.vast.request;

/**
 * Exception thrown when a Vast URL is considered invalid.
 * 
 */
public class InvalidVastURLException extends Exception {

    private static final long serialVersionUID = 5261656192623640742L;

    public InvalidVastURLException() {
    }

    public InvalidVastURLException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidVastURLException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InvalidVastURLException(Throwable throwable) {
        super(throwable);
    }
}
