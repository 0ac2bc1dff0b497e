/*
 * Brackets each VideoClicks element. The start puts a fresh VideoClicks into the context, and the
 * end attaches the click-tracking and custom-click lists that VideoClickHandler filled in between.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

public class VideoClicksHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public VideoClicksHandler(VastResponseContext context) {
        super("VideoClicks");
        this.context = context;
    }

    @Override
    public void startElement(ElementHandler source) throws Exception {
        context.setTemporaryVideoClicks(new VideoClicks());
    }

    @Override
    public void endElement(ElementHandler source, String result) throws Exception {
        // The accumulated lists are handed over as they are, with every click collected since the
        // last VideoClicks end.
        context.getTemporaryVideoClicks().setClickTrackings(context.getTemporaryClickTrackings());
        // New lists replace the handed-over ones instead of clearing them. The next VideoClicks
        // element then starts with empty buffers, and the handed-over lists keep their entries.
        context.setTemporaryClickTrackings(new ArrayList<VideoClicks.VideoClick>());
        context.getTemporaryVideoClicks().setCustomClicks(context.getTemporaryCustomClicks());
        context.setTemporaryCustomClicks(new ArrayList<VideoClicks.VideoClick>());
    }
}
