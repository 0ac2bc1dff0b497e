package com.garvevo.mobilesdk.publisher.vast.parsing;

import com.garvevo.mobilesdk.publisher.ErrorCause;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XMLSAXParser handling the SAX xml parsing.
 */

public class XMLSAXParser implements Parser {

	/**
	 * Handler for parsing the xml.
	 */

	private ContentHandler saxParserContentHandler;

	/**
	 * Factory for creating the SAXParser.
	 */

	private SAXParserFactory saxParserFactory;

	/**
	 * Parser used.
	 */

	private SAXParser saxParser;

	/**
	 * XML reader.
	 */

	private XMLReader xmlReader;

	/**
	 * Constructor.
	 */

	public XMLSAXParser() {
		try {
			this.saxParserContentHandler = new ContentHandler();
			this.saxParserFactory = SAXParserFactory.newInstance();
			// ContentHandler finds handlers by local element name, which a parser fills in only when
			// it is namespace aware (otherwise the local name is empty and nothing is parsed).
			this.saxParserFactory.setNamespaceAware(true);
			this.saxParser = this.saxParserFactory.newSAXParser();
			this.xmlReader = this.saxParser.getXMLReader();
			try {
				// Turns off resolution of external general and parameter entities, so a document
				// cannot make the reader load outside resources through entity declarations.
				this.xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				this.xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// The parser does not support these features; keep its defaults.
			}
			// Any failure while building the factory, parser or reader surfaces as
			// IllegalStateException from the constructor.
			this.xmlReader.setContentHandler(this.saxParserContentHandler);
		} catch (Exception e) {
			throw new IllegalStateException("XMLSAXParser initialization error: ", e);
		}
	}

	@Override
	public void registerHandler(ElementHandler handler) {
		this.saxParserContentHandler.registerHandler(handler);
	}

	@Override
	public void unRegisterHandler(ElementHandler handler) {
		this.saxParserContentHandler.unRegisterHandler(handler);
	}

	@Override
	public void parse(InputStream is) throws XMLSAXParserException {
		try {
			// Every failure, including I/O and malformed XML, is wrapped in XMLSAXParserException
			// with ErrorCause.UNDEFINED.
			this.saxParser.parse(is, saxParserContentHandler);
		} catch (Exception e) {
			throw new XMLSAXParserException(ErrorCause.UNDEFINED, "Parse error: ", e);
		}
	}
}
