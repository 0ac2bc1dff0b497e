/*
 * Creates an Ad for each Ad element and takes its id attribute. On close it attaches the InLine or
 * Wrapper that AdContentHandler built meanwhile, appends the Ad to the context's ad list and
 * clears the temporary slots.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.Ad;
import com.garvevo.mobilesdk.vast.model.InLine;
import com.garvevo.mobilesdk.vast.model.Wrapper;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

/**
 * ElementHandler implementation for handling the Ad Tag.
 * 
 *
 */
public class AdHandler extends AbstractParsingHandler {

	private VastResponseContext context;
	
	public AdHandler(final VastResponseContext context) {
		super("Ad");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		InLine inlineOrWrapper = this.context.getTemporaryInlineOrWrapper();
		// Clearing the slot before the check means an Ad with neither child gets nothing, rather
		// than a previous ad's InLine or Wrapper.
		this.context.setTemporaryInlineOrWrapper(null);
		if (inlineOrWrapper != null) {
			// Wrapper is tested first because a Wrapper is also an InLine.
			if (inlineOrWrapper instanceof Wrapper)
				this.context.getTemporaryAd().setWrapper((Wrapper) inlineOrWrapper);
			else
				this.context.getTemporaryAd().setInLine(inlineOrWrapper);
		}
		this.context.getTemporaryAds().add(this.context.getTemporaryAd());
		this.context.setTemporaryAd(null);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		Ad ad = new Ad();
		this.context.setTemporaryAd(ad);
		if (this.attributes != null) {
			String adIdAttribute = this.attributes.getValue("id");
			if (adIdAttribute != null)
				this.context.getTemporaryAd().setId(adIdAttribute);
		}
	}

}
