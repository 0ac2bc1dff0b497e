package com.garvevo.mobilesdk.publisher.vast.request;

/**
 * This exception is thrown when something unexpected happens while doing a Vast request.
 *
 */
public class VastRequestException extends Exception {
	

	/**
	 * Fixed serialization version; changing it stops previously serialized instances from being
	 * read back.
	 */
	private static final long serialVersionUID = 2790995737962456071L;
	
	public VastRequestException() {
        super();
    }

    public VastRequestException(String detailMessage) {
        super(detailMessage);
    }

    public VastRequestException(Throwable throwable) {
        super(throwable);
    }

    public VastRequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
