/*
 * Builds the InLine or Wrapper object of an ad in the shared parse context. Opening either tag
 * puts a fresh object in the context. Closing it moves the creatives, impressions and ad system
 * that child handlers gathered in the meantime into that object, then resets those slots so the
 * next InLine or Wrapper starts empty.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

/**
 * Handler for the Wrapper and InLine node
 * 
 */
public class AdContentHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public AdContentHandler(VastResponseContext context) {
        super("InLine", "Wrapper");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        context.getTemporaryInlineOrWrapper().setCreatives(context.getTemporaryCreatives());
        // Fresh lists are installed instead of clearing the old ones, because the old lists were
        // just handed to the object's setters.
        context.setTemporaryCreatives(new ArrayList<>());
        context.getTemporaryInlineOrWrapper().setImpressions(context.getTemporaryImpressions());
        context.setTemporaryImpressions(new ArrayList<>());

        context.getTemporaryInlineOrWrapper().setAdSystem(context.getTemporaryAdSystem());
        context.setTemporaryAdSystem(null);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        InLine temp = null;
        // Any tag other than InLine gets a Wrapper; the local is typed InLine, which compiles only
        // because Wrapper is assignable to InLine.
        if (currentWorkingTag.equals("InLine")) {
            temp = new InLine();
        } else {
            temp = new Wrapper();
        }
        context.setTemporaryInlineOrWrapper(temp);
    }
}
