package com.garvevo.mobilesdk.publisher.vast.request;

/**
*This exception is thrown when the Vast request could not be performed due to invalid vast url or other network error.
* 
*
*/
public class InvalidVastURLException extends Exception {

	/**
	 * Fixed serialization version; changing it stops previously serialized instances from being
	 * read back.
	 */
	private static final long serialVersionUID = 5261656192623640742L;
	
	public InvalidVastURLException() {
        super();
    }

    public InvalidVastURLException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidVastURLException(Throwable throwable) {
        super(throwable);
    }

    public InvalidVastURLException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
