/*
 * Parses a VAST XML stream into a VastResponse by wiring a fresh context to a set of element
 * handlers. Each call builds its own VastResponseContext and XMLSAXParser, registers every handler
 * around that one context, runs the parse, and returns the response held by the context. Handlers
 * exchange data through the shared context, which they fill as elements start and end.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller;

import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.parsing.XMLSAXParser;
import com.garvevo.mobilesdk.publisher.vast.parsing.XMLSAXParserException;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.AdContentHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.AdHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.AdParametersHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.AdSystemHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.GarvevoExtensionHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.CompanionAdsHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.CompanionContentHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.CompanionHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.CreativeHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.ErrorHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.HTMLResourceHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.IFrameResourceHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.IconContentHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.IconHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.ImpressionHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.InLineAndWrapperHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.LinearContentHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.LinearHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.MediaFileHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.NonLinearAdsHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.NonLinearContentHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.NonLinearHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.PricingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.StaticResourceHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.TrackingEventHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.VastHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.VideoClickHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.VideoClicksHandler;

import java.io.InputStream;

/**
 * Class that handles VAST XML parsing to our VastResponse Object model
 * 
 */
public class VastResponseUnmarshaller {
	/**
	 * Parse the VAST XML input stream to a VastResponse object
	 * 
	 * @param xmlInputStream
	 * @return A {@link VastResponse} object
	 * @throws XMLSAXParserException
	 */
	public VastResponse unmarshall(InputStream xmlInputStream) throws XMLSAXParserException {
		// A new context per call keeps state from an earlier parse out of this one, and the
		// unmarshaller itself holds no fields to carry between calls.
		VastResponseContext vastParsingContext = new VastResponseContext();

		// Each handler is registered with this parser and names its own element tags in its
		// constructor, as the shown handlers do through their super calls.
		XMLSAXParser parser = new XMLSAXParser();
		
		//Universal Ad Package handlers
		parser.registerHandler(new VastHandler(vastParsingContext));
		// Every handler gets the same context instance; one built with a different context would
		// write where neither the other handlers nor the returned response could see it.
		parser.registerHandler(new AdHandler(vastParsingContext));
		parser.registerHandler(new AdContentHandler(vastParsingContext));
		
		parser.registerHandler(new StaticResourceHandler(vastParsingContext));
		parser.registerHandler(new HTMLResourceHandler(vastParsingContext));
		parser.registerHandler(new IFrameResourceHandler(vastParsingContext));
		
		parser.registerHandler(new AdParametersHandler(vastParsingContext));
		
		//Ad types
		parser.registerHandler(new InLineAndWrapperHandler(vastParsingContext));
		
		//Native Ad type
		parser.registerHandler(new ErrorHandler(vastParsingContext));
		parser.registerHandler(new AdSystemHandler(vastParsingContext));
		parser.registerHandler(new ImpressionHandler(vastParsingContext));
		
		//Creative Ad types
		parser.registerHandler(new CreativeHandler(vastParsingContext));
		
		//Linear Ad type
		parser.registerHandler(new LinearHandler(vastParsingContext));
		parser.registerHandler(new LinearContentHandler(vastParsingContext));
		// Progress tracking events with a bad offset are dropped here without failing the parse.
		parser.registerHandler(new TrackingEventHandler(vastParsingContext));
		// VideoClicksHandler must stay registered alongside VideoClickHandler, because it creates
		// the VideoClicks object that ClickThrough entries are added to and moves the click lists
		// into it.
		parser.registerHandler(new VideoClicksHandler(vastParsingContext));
		parser.registerHandler(new VideoClickHandler(vastParsingContext));
		parser.registerHandler(new MediaFileHandler(vastParsingContext));
		
		//Garvevo Extension handler
		parser.registerHandler(new GarvevoExtensionHandler(vastParsingContext));
		
		//Other handlers
		parser.registerHandler(new NonLinearAdsHandler(vastParsingContext));
		parser.registerHandler(new NonLinearHandler(vastParsingContext));
		parser.registerHandler(new NonLinearContentHandler(vastParsingContext));
		parser.registerHandler(new CompanionAdsHandler(vastParsingContext));
		parser.registerHandler(new CompanionHandler(vastParsingContext));
		parser.registerHandler(new CompanionContentHandler(vastParsingContext));
		parser.registerHandler(new PricingHandler(vastParsingContext));
		
		// Icon and IconClickThrough
		parser.registerHandler(new IconHandler(vastParsingContext));
		parser.registerHandler(new IconContentHandler(vastParsingContext));
			
		// Reads the stream but does not close it, so the caller keeps ownership. The method
		// declares XMLSAXParserException, so a failed parse returns no response.
		parser.parse(xmlInputStream);
		// The ads list and version are set on this response only through VastHandler when the VAST
		// root element ends; input without that element yields a response without them.
		return vastParsingContext.getVastResponse();
	}
}
