/*
 * Turns a VAST XML stream into a VastResponse. Each call creates one VastResponseContext, builds
 * handlers around it and registers them with an XMLSAXParser. After parse returns, the call
 * returns the response held by the context. Core, Garvevo extension and non-linear handlers all
 * read and write that same context, so separate calls never share partial state.
 */
package com.garvevo.mobilesdk.vast.parsing.unmarshaller;

import com.garvevo.mobilesdk.vast.model.VastResponse;
import com.garvevo.mobilesdk.vast.parsing.XMLSAXParser;
import com.garvevo.mobilesdk.vast.parsing.XMLSAXParserException;
import com.garvevo.mobilesdk.vast.parsing.handlers.AdContentHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.AdHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.AdSystemHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.GarvevoExtensionHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.CreativeHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.ImpressionHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.InLineAndWrapperHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.LinearContentHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.LinearHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.MediaFileHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.NonLinearAdsHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.NonLinearContentHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.NonLinearHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.TrackingEventHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.VastHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.VideoClickHandler;
import com.garvevo.mobilesdk.vast.parsing.handlers.VideoClicksHandler;

import java.io.InputStream;

public class VastResponseUnmarshaller {

    public VastResponse unmarshall(InputStream inputStream) throws XMLSAXParserException {
        // A fresh context per call keeps lists and current objects from a previous stream out of
        // this result.
        VastResponseContext context = new VastResponseContext();

        XMLSAXParser parser = new XMLSAXParser();

        // core vast
        parser.registerHandler(new VastHandler(context));
        // Every handler gets the same context. A handler built with a different context would
        // write where neither the other handlers nor the returned response look.
        parser.registerHandler(new AdHandler(context));
        parser.registerHandler(new AdContentHandler(context));
        parser.registerHandler(new InLineAndWrapperHandler(context));
        parser.registerHandler(new AdSystemHandler(context));
        parser.registerHandler(new ImpressionHandler(context));
        parser.registerHandler(new CreativeHandler(context));
        parser.registerHandler(new LinearHandler(context));
        parser.registerHandler(new LinearContentHandler(context));
        // The tracking and click handlers only append to context lists, which their enclosing
        // handlers then pick up.
        parser.registerHandler(new TrackingEventHandler(context));
        parser.registerHandler(new VideoClicksHandler(context));
        parser.registerHandler(new VideoClickHandler(context));
        parser.registerHandler(new MediaFileHandler(context));

        // garveVo Extensions
        parser.registerHandler(new GarvevoExtensionHandler(context));

        // non-linear
        parser.registerHandler(new NonLinearAdsHandler(context));
        // NonLinearContentHandler fills the NonLinear that NonLinearHandler puts in the context,
        // so both need this shared context.
        parser.registerHandler(new NonLinearHandler(context));
        parser.registerHandler(new NonLinearContentHandler(context));

        // The handlers run during this call. An XMLSAXParserException from parsing is not caught
        // here and reaches the caller.
        parser.parse(inputStream);
        // If no VAST element ends during parsing, VastHandler never runs, and the response is
        // returned without a version or ads set by it.
        VastResponse result = context.getVastResponse();

        return result;
    }

}
