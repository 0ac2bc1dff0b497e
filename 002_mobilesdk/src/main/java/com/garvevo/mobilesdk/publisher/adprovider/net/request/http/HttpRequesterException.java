/*
 * Thrown by HttpRequester when a request cannot be sent after retries or a download fails. The
 * constructors only forward the message and cause.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import com.garvevo.mobilesdk.publisher.BaseException;

/**
 * 
 * Server exceptions message when making an Http Request
 */
public class HttpRequesterException extends BaseException {
	
	public HttpRequesterException() {
	}
	
	public HttpRequesterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    public HttpRequesterException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * downloadFile uses this form for unexpected errors, with no message of its own.
     */
    public HttpRequesterException(Throwable throwable) {
        super(throwable);
    }

	private static final long serialVersionUID = 7485670736977734336L;

}
