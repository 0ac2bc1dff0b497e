/*
 * Brackets a VideoClicks element. startElement creates an empty VideoClicks in the context for the
 * child click handlers to fill, and endElement hands it the click tracking and custom click lists
 * gathered in between.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

/**
 * VAST XML SAX parsing handler for <VideoClicks>
 * element. 
 * 
 */
public class VideoClicksHandler extends AbstractParsingHandler {

	private VastResponseContext context;

	/**
	 * Constructor, needs the context
	 * 
	 * @param context
	 */
	public VideoClicksHandler(VastResponseContext context) {
		super("VideoClicks");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		context.getTemporaryVideoClicks().setClickTrackings(context.getTemporaryClickTrackings());
		// Fresh lists replace the ones just handed over, so clicks from a later VideoClicks
		// element are not added to this object's lists.
		context.setTemporaryClickTrackings(new ArrayList<VideoClicks.VideoClick>());
		context.getTemporaryVideoClicks().setCustomClicks(context.getTemporaryCustomClicks());
		context.setTemporaryCustomClicks(new ArrayList<VideoClicks.VideoClick>());
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		context.setTemporaryVideoClicks(new VideoClicks());
	}
}
