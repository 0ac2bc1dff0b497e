package com.garvevo.mobilesdk.adprovider.net.request.http;

import com.garvevo.mobilesdk.BaseException;

public class HttpRequesterException extends BaseException {

	private static final long serialVersionUID = 7485670736977734336L;

    /**
     * Instantiates a new HTTP requester exception.
     */
    public HttpRequesterException() {
        super();
    }

    /**
     * Instantiates a new HTTP requester exception.
     *
     * @param detailMessage the detail message
     */
    public HttpRequesterException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Instantiates a new HTTP requester exception.
     *
     * @param detailMessage the detail message
     * @param throwable     the throwable exception
     */
    public HttpRequesterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Instantiates a new HTTP requester exception.
     *
     * @param throwable the throwable exception
     */
    public HttpRequesterException(Throwable throwable) {
        super(throwable);
    }

}
