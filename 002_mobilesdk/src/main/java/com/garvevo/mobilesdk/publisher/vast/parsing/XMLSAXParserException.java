package com.garvevo.mobilesdk.publisher.vast.parsing;

/**
 * A checked parse failure; the two-argument constructor keeps the underlying exception as its
 * cause.
 */
public class XMLSAXParserException extends Exception {

	private static final long serialVersionUID = -7285624981348101142L;

	public XMLSAXParserException(String argMessage) {
		super(argMessage);
	}

	public XMLSAXParserException(String argMessage, Throwable argCause) {
		super(argMessage, argCause);
	}

}
