/*
 * Builds a Linear creative. The start tag puts a new Linear in the context, and nested handlers
 * meanwhile set its duration and fill shared slots with tracking events, media files, video clicks
 * and ad parameters. The end tag moves those slot contents into the Linear and copies id, AdID and
 * sequence from the enclosing Creative. Finally the Linear is appended to the creatives list and
 * the slot is cleared.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

/**
 * Handler for the Linear element
 * 
 */
public class LinearHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public LinearHandler(VastResponseContext context) {
        super("Linear");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        Linear temp = context.getTemporaryLinearCreative();
        Creative creative = context.getTemporaryCreative();
        temp.setAdId(creative.getAdId());
        temp.setId(creative.getId());
        temp.setSequence(creative.getSequence());

        context.getTemporaryLinearCreative().setTrackingEvents(context.getTemporaryTrackingEvents());
        // Each gathered collection is replaced by a new list, or by null, right after being handed
        // over, so the next Linear or Companion starts with empty slots.
        context.setTemporaryTrackingEvents(new ArrayList<>());
        context.getTemporaryLinearCreative().setMediaFiles(context.getTemporaryMediaFiles());
        context.setTemporaryMediaFiles(new ArrayList<>());
        context.getTemporaryLinearCreative().setVideoClicks(context.getTemporaryVideoClicks());
        context.setTemporaryVideoClicks(null);
        context.getTemporaryLinearCreative().setAdParamaters(context.getTemporaryAdParameters());
        context.setTemporaryAdParameters(null);

        context.getTemporaryCreatives().add(context.getTemporaryLinearCreative());
        context.setTemporaryLinearCreative(null);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        Linear temp = new Linear();
        context.setTemporaryLinearCreative(temp);        
    }
}
