/*
 * Builds a NonLinearAds creative for each NonLinearAds element. When it ends, it copies id,
 * sequence and AdID from the enclosing Creative and moves the tracking events and NonLinear items
 * collected by child handlers onto it. It then appends the creative to the context's creative
 * list.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

/**
 * ElementHandler implementation for handling NonLinearAds elements.
 * 
 *
 */
public class NonLinearAdsHandler extends AbstractParsingHandler {

	private VastResponseContext context;
	
	public NonLinearAdsHandler(final VastResponseContext context) {
		super("NonLinearAds");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		NonLinearAds nonLinearAds = this.context.getTemporaryNonLinearAds();
		// Inside a Creative element the holder is still set here, because CreativeHandler clears
		// it only at the Creative end tag, which comes after this one.
		Creative creative = this.context.getTemporaryCreative();
		nonLinearAds.setAdId(creative.getAdId());
		nonLinearAds.setId(creative.getId());
		nonLinearAds.setSequence(creative.getSequence());
		this.context.getTemporaryNonLinearAds().setTrackingEvents(this.context.getTemporaryTrackingEvents());
		// The tracking-event slot is shared with LinearHandler, so giving it a new list keeps the
		// next creative's events separate.
		this.context.setTemporaryTrackingEvents(new ArrayList<>());
		this.context.getTemporaryNonLinearAds().setNonLinears(this.context.getTemporaryNonLinears());
		this.context.setTemporaryNonLinears(new ArrayList<>());
		this.context.getTemporaryCreatives().add(this.context.getTemporaryNonLinearAds());
		this.context.setTemporaryNonLinearAds(null);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		NonLinearAds creative = new NonLinearAds();
		this.context.setTemporaryNonLinearAds(creative);
	}
}
