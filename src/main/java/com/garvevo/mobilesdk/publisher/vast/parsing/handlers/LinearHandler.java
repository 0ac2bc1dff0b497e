package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.VASTTimeFormat;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

/**
 * Implementation for Linear element
 */
public class LinearHandler extends AbstractParsingHandler {
    private static final String ATTR_SKIPOFFSET = "skipoffset";

    private VastResponseContext context;

    /**
     * Create handler for Linear element
     *
     * @param context context holding temporary and final data of the document
     */
    public LinearHandler(VastResponseContext context) {
        super("Linear");

        this.context = context;
    }

    /**
     * Called when end of element is reached
     *
     * @param parent parent handler
     * @param value  data of this element
     * @throws Exception in case of something errorneous
     */
    @Override
    public void endElement(ElementHandler parent, String value) throws Exception {
        // The Creative element is still open, so the Linear copies its adId, id and sequence.
        Linear linear = context.getTemporaryLinearCreative();
        Creative creative = context.getTemporaryCreative();

        linear.setAdId(creative.getAdId());
        linear.setId(creative.getId());
        linear.setSequence(creative.getSequence());


        // Each collection is handed over before it is replaced. Tracking events and media files
        // are replaced with new empty lists, because later handlers add to them. Video clicks and
        // ad parameters are set to null.
        context.getTemporaryLinearCreative().setTrackingEvents(context.getTemporaryTrackingEvents());
        context.setTemporaryTrackingEvents(new ArrayList<>());

        context.getTemporaryLinearCreative().setMediaFiles(context.getTemporaryMediaFiles());
        context.setTemporaryMediaFiles(new ArrayList<>());

        context.getTemporaryLinearCreative().setVideoClicks(context.getTemporaryVideoClicks());
        context.setTemporaryVideoClicks(null);

        context.getTemporaryLinearCreative().setAdParamaters(context.getTemporaryAdParameters());
        context.setTemporaryAdParameters(null);

        // Once the Linear is complete it joins the creatives, and clearing it stops later Duration
        // or Icon elements from writing into it.
        context.getTemporaryCreatives().add(context.getTemporaryLinearCreative());
        context.setTemporaryLinearCreative(null);
    }

    /**
     * Called when start of element is reached
     *
     * @param parent parent handler
     * @throws Exception in case of something errorneous
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {
        Linear linear = new Linear();

        if (attributes != null) {
            // A missing skipoffset passes null to the parser. Any exception from parsing leaves
            // the skip offset unset instead of failing the Linear.
            String skipoffset = attributes.getValue(ATTR_SKIPOFFSET);
            try {
                VASTTimeFormat parsedTime = VASTTimeFormat.parse(skipoffset);
                linear.setSkipOffset(parsedTime);
            } catch (Exception e) {
                // Missing or invalid skipoffset is ignored
            }
        }

        // Children of this element, such as Duration, Icon and MediaFile, write into this
        // temporary Linear until endElement.
        context.setTemporaryLinearCreative(linear);
    }
}
