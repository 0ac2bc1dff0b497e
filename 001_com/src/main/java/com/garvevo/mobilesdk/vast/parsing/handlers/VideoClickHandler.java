/*
 * Builds a VideoClick from the trimmed text and id attribute of each ClickTracking, ClickThrough
 * or CustomClick element. The click is then filed in the shared context according to its tag.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

public class VideoClickHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public VideoClickHandler(VastResponseContext context) {
        super("ClickTracking", "ClickThrough", "CustomClick");
        this.context = context;
    }

    @Override
    public void startElement(ElementHandler source) throws Exception {
    }

    @Override
    public void endElement(ElementHandler source, String result) throws Exception {
        VideoClicks.VideoClick videoClick = new VideoClicks.VideoClick();
        // Text such as "  click.html  " is stored as "click.html".
        videoClick.setUri(result.trim());
        if(attributes != null) {
            videoClick.setId(attributes.getValue("id"));
        }

        // ClickTracking and CustomClick entries go into buffer lists that VideoClicksHandler later
        // moves into the VideoClicks object. ClickThrough goes straight into the current
        // VideoClicks, so VideoClicksHandler.startElement must have set that object first. A tag
        // matching none of the three leaves the click unfiled.
        if(currentWorkingTag.equals("ClickTracking")) {
            context.getTemporaryClickTrackings().add(videoClick);
        } else if(currentWorkingTag.equals("ClickThrough")) {
            context.getTemporaryVideoClicks().getClickThroughs().add(videoClick);
        } else if(currentWorkingTag.equals("CustomClick")) {
            context.getTemporaryCustomClicks().add(videoClick);
        }
    }
}
