/*
 * Raised by BaseGarvevoRequest.getNextAd for invalid URL parameters and, wrapping the cause, for
 * any failure while fetching or parsing an ad; each constructor passes its arguments to
 * BaseException.
 */
package com.garvevo.mobilesdk.adprovider.net.request;

import com.garvevo.mobilesdk.BaseException;

public class AdRequestException extends BaseException {

    private static final long serialVersionUID = -7300775841570354030L;

    public AdRequestException() {
        super();
    }

    public AdRequestException(String detailMessage) {
        super(detailMessage);
    }

    public AdRequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AdRequestException(Throwable throwable) {
        super(throwable);
    }

}
