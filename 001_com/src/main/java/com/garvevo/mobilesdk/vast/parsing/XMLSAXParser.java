/*
 * Wraps a JDK SAX parser around one ContentHandler. Handlers registered here go straight to that
 * content handler, and parse streams the whole document through it, so registrations and the
 * handler stack carry over between calls to parse. Setup errors surface as IllegalStateException,
 * and any parse failure, including one thrown by an element handler, surfaces as
 * XMLSAXParserException.
 */
package com.garvevo.mobilesdk.vast.parsing;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * This is the implementation of the Parser interface used by this library to parse the XML Document using SAX Parsing.
 * 
 *
 */

public class XMLSAXParser implements Parser {
	
	private ContentHandler saxParserContentHandler;
	private SAXParser saxParser;
	private SAXParserFactory saxParserFactory;
	private XMLReader xmlReader;

	public XMLSAXParser() {
		try {
			this.saxParserContentHandler = new ContentHandler();
			this.saxParserFactory = SAXParserFactory.newInstance();
			try {
				// Turning off external entities stops the parser from fetching or inlining content
				// that the document refers to. If the first feature is rejected, the second is not
				// attempted, and the parser keeps its defaults instead of failing construction.
				this.saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				this.saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// The parser does not support these features; keep its defaults.
			}
			this.saxParser = this.saxParserFactory.newSAXParser();
			this.xmlReader = this.saxParser.getXMLReader();
			this.xmlReader.setContentHandler(this.saxParserContentHandler);
		} catch (Exception ex) {
			throw new IllegalStateException("XMLSAXParser initialization error: ", ex);
		}
	}
	
	@Override
	public void parse(InputStream stream) throws XMLSAXParserException {
		try {
			this.saxParser.parse(stream, this.saxParserContentHandler);
		} catch (Exception ex) {
			throw new XMLSAXParserException("Parse error: ", ex);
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

}
