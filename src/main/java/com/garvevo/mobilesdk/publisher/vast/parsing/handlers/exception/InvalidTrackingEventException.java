package com.garvevo.mobilesdk.publisher.vast.parsing.handlers.exception;

/**
 * Exception to be thrown when an error occurred on the creation of a TrackingEvent
 *
 */
public class InvalidTrackingEventException extends Exception {
}
