/*
 * Records each Impression element as an Impression with its optional id attribute and its trimmed
 * text as the URL. It appends it to the context's impression list, which AdContentHandler hands to
 * the enclosing InLine or Wrapper.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.Impression;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

/**
 * ElementHandler implementation for handling the Impression tags.
 * 
 *
 */
public class ImpressionHandler extends AbstractParsingHandler {

	private VastResponseContext context;
	
	/**
	 * Lives from the start to the end of one element and is nulled after being added, so the next
	 * Impression starts fresh.
	 */
	private Impression impression;
	
	public ImpressionHandler(final VastResponseContext context) {
		super("Impression");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		this.impression.setUrl(content.trim());
		this.context.getTemporaryImpressions().add(this.impression);
		impression = null;
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		this.impression = new Impression();
		if (this.attributes != null) {
			String idAttribute = this.attributes.getValue("id");
			if (idAttribute != null)
				impression.setId(idAttribute);
		}
	}

}
