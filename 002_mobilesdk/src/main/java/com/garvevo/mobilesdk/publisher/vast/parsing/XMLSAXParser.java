/*
 * Wraps one namespace-aware JAXP SAX parser around a single ContentHandler. Handlers registered
 * here are passed on to that ContentHandler, and parse streams the XML through it, so
 * registrations persist across parses. Setup failures surface as IllegalStateException, and any
 * parse failure surfaces as XMLSAXParserException.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class XMLSAXParser implements Parser {

    private ContentHandler saxParserContentHandler;

    private SAXParserFactory saxParserFactory;

    private SAXParser saxParser;

    private XMLReader xmlReader;

    public XMLSAXParser() {
        try {
            saxParserContentHandler = new ContentHandler();
            saxParserFactory = SAXParserFactory.newInstance();
            // ContentHandler looks handlers up by local name, which SAX fills in only when the
            // parser is namespace-aware.
            saxParserFactory.setNamespaceAware(true);
            // Must run before newSAXParser, because the features are taken from the factory when
            // the parser is created.
            disableExternalEntities(saxParserFactory);
            saxParser = saxParserFactory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(saxParserContentHandler);
        } catch (Exception e) {
            throw new IllegalStateException("XMLSAXParser initialization error: ", e);
        }
    }

    /**
     * Turns off resolution of external entities where the parser supports it.
     */
    private static void disableExternalEntities(SAXParserFactory factory) {
        // Each feature is tried on its own, so a parser that rejects the first still gets the
        // second.
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {
            // Feature not supported by this parser.
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // Feature not supported by this parser.
        }
    }

    @Override
    public void registerHandler(ElementHandler elementHandler) {
        saxParserContentHandler.registerHandler(elementHandler);
    }

    @Override
    public void unRegisterHandler(ElementHandler elementHandler) {
        saxParserContentHandler.unRegisterHandler(elementHandler);
    }

    @Override
    public void parse(InputStream inputStream) throws XMLSAXParserException {
        try {
            // Checked SAX and IO exceptions, and runtime ones, are all wrapped with their cause
            // preserved.
            saxParser.parse(inputStream, saxParserContentHandler);
        } catch (Exception e) {
            throw new XMLSAXParserException("Parse error: ", e);
        }
    }
}
