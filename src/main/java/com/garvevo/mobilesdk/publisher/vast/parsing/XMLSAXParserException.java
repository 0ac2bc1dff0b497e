package com.garvevo.mobilesdk.publisher.vast.parsing;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * Exception thrown in case of problems with the SAX XML parser.
 */

public class XMLSAXParserException extends BaseException {

	/**
	 * Default UID.
	 */

	private static final long serialVersionUID = -7285624981348101142L;

	/**
	 * Constructor.
	 * 
	 * @param errorCause
	 */

	public XMLSAXParserException(ErrorCause errorCause) {
		// Thrown by XMLSAXParser.parse, always with ErrorCause.UNDEFINED and the original
		// exception as cause. Constructors forward unchanged to BaseException.
		super(errorCause);
	}

	/**
	 * Constructor.
	 * 
	 * @param errorCause
	 * @param detailMessage
	 * @param throwable
	 */

	public XMLSAXParserException(ErrorCause errorCause, String detailMessage, Throwable throwable) {
		super(errorCause, detailMessage, throwable);
	}

	/**
	 * Constructor.
	 * 
	 * @param errorCause
	 * @param detailMessage
	 */

	public XMLSAXParserException(ErrorCause errorCause, String detailMessage) {
		super(errorCause, detailMessage);
	}

	/**
	 * Constructor.
	 * 
	 * @param errorCause
	 * @param throwable
	 */

	public XMLSAXParserException(ErrorCause errorCause, Throwable throwable) {
		super(errorCause, throwable);
	}

}
