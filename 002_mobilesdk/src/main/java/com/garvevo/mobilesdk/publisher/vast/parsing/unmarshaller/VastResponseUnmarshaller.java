/*
 * Turns a VAST XML stream into a VastResponse by running a SAX parser with a set of element
 * handlers. Each call builds a new VastResponseContext and a new XMLSAXParser, so separate calls
 * share no parsing state. Every handler is built with the same context object. That shared context
 * is how their separate pieces of work end up in the single response, which is read from the
 * context after parse returns.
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
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.HTMLResourceHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.IFrameResourceHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.ImpressionHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.InLineAndWrapperHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.LinearContentHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.LinearHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.MediaFileHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.NonLinearAdsHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.NonLinearContentHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.NonLinearHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.StaticResourceHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.TrackingEventHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.VastHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.VideoClickHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.VideoClicksHandler;

import java.io.InputStream;

public class VastResponseUnmarshaller {

	
	/**
	 * Any failure in parse leaves this method as an XMLSAXParserException. The caller therefore
	 * gets either a response or the exception, and never a result from a parse that stopped
	 * partway.
	 */
	public VastResponse unmarshall(InputStream xmlInputStream) throws XMLSAXParserException{

		// The context is the only link between the handlers and the returned value, and it lives
		// only for this call.
		VastResponseContext ctx = new VastResponseContext();
		XMLSAXParser parser = new XMLSAXParser();
		
		// Handlers are grouped as document structure, resource types, ad-level elements, then
		// linear, non-linear and companion creatives. Each one is given ctx so that all of them
		// work against the same state.
		parser.registerHandler(new VastHandler(ctx));
		parser.registerHandler(new AdHandler(ctx));
		parser.registerHandler(new AdContentHandler(ctx));
	
		parser.registerHandler(new StaticResourceHandler(ctx));
		parser.registerHandler(new HTMLResourceHandler(ctx));
		parser.registerHandler(new IFrameResourceHandler(ctx));

		parser.registerHandler(new AdParametersHandler(ctx));
		parser.registerHandler(new InLineAndWrapperHandler(ctx));
		parser.registerHandler(new AdSystemHandler(ctx));
		parser.registerHandler(new ImpressionHandler(ctx)); 
		parser.registerHandler(new CreativeHandler(ctx));

		//linear handlers
		parser.registerHandler(new LinearHandler(ctx));
		parser.registerHandler(new LinearContentHandler(ctx));
		parser.registerHandler(new TrackingEventHandler(ctx));
		parser.registerHandler(new VideoClicksHandler(ctx));
		parser.registerHandler(new VideoClickHandler(ctx));
		parser.registerHandler(new MediaFileHandler(ctx));
		parser.registerHandler(new GarvevoExtensionHandler(ctx));

		//non linear handlers
		parser.registerHandler(new NonLinearAdsHandler(ctx));
		parser.registerHandler(new NonLinearHandler(ctx));
		parser.registerHandler(new NonLinearContentHandler(ctx));

		//companion handlers
		parser.registerHandler(new CompanionAdsHandler(ctx));
		parser.registerHandler(new CompanionHandler(ctx));
		parser.registerHandler(new CompanionContentHandler(ctx));

		// The response is read only after parse has run with every handler in place, so it
		// reflects every element the handlers processed.
		parser.parse(xmlInputStream);

		return ctx.getVastResponse();
	}
}
