/*
 * Builds a Linear creative for each Linear element. When it ends, it completes the Linear from the
 * context: id, sequence and AdID come from the enclosing Creative, and the tracking events, media
 * files and video clicks gathered by child handlers are moved onto it. The Linear is then appended
 * to the creative list that AdContentHandler gives to the InLine or Wrapper.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

/**
 * ElementHandler implementation for handling Linear elements.
 * 
 *
 */
public class LinearHandler extends AbstractParsingHandler {

	private VastResponseContext context;
	
	public LinearHandler(final VastResponseContext context) {
		super("Linear");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		Linear linear = this.context.getTemporaryLinearCreative();
		Creative creative = this.context.getTemporaryCreative();
		linear.setAdId(creative.getAdId());
		linear.setId(creative.getId());
		linear.setSequence(creative.getSequence());
		this.context.getTemporaryLinearCreative().setTrackingEvents(this.context.getTemporaryTrackingEvents());
		// NonLinearAdsHandler uses the same tracking-event slot, so each list slot gets a new
		// list; later elements then cannot add to the one just handed over. Video clicks reset to
		// null instead.
		this.context.setTemporaryTrackingEvents(new ArrayList<>());
		this.context.getTemporaryLinearCreative().setMediaFiles(this.context.getTemporaryMediaFiles());
		this.context.setTemporaryMediaFiles(new ArrayList<>());
		this.context.getTemporaryLinearCreative().setVideoClicks(this.context.getTemporaryVideoClicks());
		this.context.setTemporaryVideoClicks(null);
		this.context.getTemporaryCreatives().add(this.context.getTemporaryLinearCreative());
		this.context.setTemporaryLinearCreative(null);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		Linear creative = new Linear();
		this.context.setTemporaryLinearCreative(creative);
	}

}
