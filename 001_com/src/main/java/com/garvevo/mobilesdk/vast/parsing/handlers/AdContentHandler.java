/*
 * Builds an InLine or Wrapper for each such element. When it closes, it moves in the creatives,
 * impressions and AdSystem that child handlers collected in the shared VastResponseContext, then
 * resets those slots so the next ad starts empty. The object stays in the context for AdHandler to
 * attach to its Ad.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.InLine;
import com.garvevo.mobilesdk.vast.model.Wrapper;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

/**
 * ElementHandler implementation for handling content inside the Ad Tag (Inline or Wrapper).
 * 
 *
 */
public class AdContentHandler extends AbstractParsingHandler {

	private VastResponseContext context;
	
	public AdContentHandler(final VastResponseContext context) {
		super("InLine", "Wrapper");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		this.context.getTemporaryInlineOrWrapper().setCreatives(this.context.getTemporaryCreatives());
		this.context.setTemporaryCreatives(new ArrayList<>());
		this.context.getTemporaryInlineOrWrapper().setImpressions(this.context.getTemporaryImpressions());
		this.context.setTemporaryImpressions(new ArrayList<>());
		this.context.getTemporaryInlineOrWrapper().setAdSystem(this.context.getTemporaryAdSystem());
		this.context.setTemporaryAdSystem(null);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		InLine inlineOrWrapper;
		// Any tag other than "InLine", which here can only be "Wrapper", yields a Wrapper; Wrapper
		// is a subtype of InLine, so both fit one context slot.
		if (this.currentWorkingTag.equals("InLine"))
			inlineOrWrapper = new InLine();
		else
			inlineOrWrapper = new Wrapper();
		this.context.setTemporaryInlineOrWrapper(inlineOrWrapper);
	}
}
