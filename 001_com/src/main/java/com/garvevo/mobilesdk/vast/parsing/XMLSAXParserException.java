package com.garvevo.mobilesdk.vast.parsing;

/**
 * This exception will wrap any exception caught by this library during the parsing process of the XML Document.
 * 
 *
 */
public class XMLSAXParserException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible while the class fields are unchanged.
	 */
	private static final long serialVersionUID = -7285624981348101142L;

	public XMLSAXParserException(String message) {
		super(message);
	}

	public XMLSAXParserException(String message, Throwable cause) {
		super(message, cause);
	}

}
