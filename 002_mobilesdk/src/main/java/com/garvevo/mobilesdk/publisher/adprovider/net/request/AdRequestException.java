/*
 * Signals that an ad could not be fetched. The constructors only pass the message and cause to
 * BaseException.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net.request;

import com.garvevo.mobilesdk.publisher.BaseException;

/**
 * Represents server exceptions for Ad request
 *
 */
public class AdRequestException extends BaseException {

	public AdRequestException() {
	}
	
	/**
	 * 
	 * @param detailMessage
	 * @param throwable
	 */
	public AdRequestException(String detailMessage, Throwable throwable) {
        // BaseGarvevoRequest uses this form to wrap the underlying failure as the cause, so the
        // original error stays attached.
        super(detailMessage, throwable);
    }

	/**
	 * 
	 * @param detailMessage
	 */
    public AdRequestException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * 
     * @param throwable
     */
    public AdRequestException(Throwable throwable) {
        super(throwable);
    }
    
	private static final long serialVersionUID = -7300775841570354030L;

}
