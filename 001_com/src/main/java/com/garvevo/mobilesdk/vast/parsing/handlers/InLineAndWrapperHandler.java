/*
 * Copies the text fields shared by InLine and Wrapper (title, description, survey, error URLs and
 * the wrapper's tag URI) into the InLine or Wrapper currently held in the context. The field is
 * chosen by the tag that last started. Nothing happens on start; all work is done at the end tag,
 * once the text is complete.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.Wrapper;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

/**
 * ElementHandler implementation for handling tags that are used on both InLine and Wrapper elements.
 * 
 *
 */
public class InLineAndWrapperHandler extends AbstractParsingHandler {

	private static final String TAG_VASTA_AD_TAG_URI = "VASTAdTagURI";
	private static final String TAG_ERROR = "Error";
	private static final String TAG_SURVEY = "Survey";
	private static final String TAG_DESCRIPTION = "Description";
	private static final String TAG_AD_TITLE = "AdTitle";
	private VastResponseContext context;
	
	public InLineAndWrapperHandler(final VastResponseContext context) {
		super(TAG_AD_TITLE, TAG_DESCRIPTION, TAG_SURVEY, TAG_ERROR, TAG_VASTA_AD_TAG_URI);
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		// These elements hold only text, so no other element routed to this handler starts in
		// between, and currentWorkingTag still names the element that is ending.
		if (this.currentWorkingTag.equals(TAG_AD_TITLE)) {
			this.context.getTemporaryInlineOrWrapper().setAdTitle(content);
		} else if (this.currentWorkingTag.equals(TAG_DESCRIPTION)) {
			this.context.getTemporaryInlineOrWrapper().setDescription(content);
		} else if (this.currentWorkingTag.equals(TAG_SURVEY)) {
			this.context.getTemporaryInlineOrWrapper().setSurvey(content);
		} else if (this.currentWorkingTag.equals(TAG_ERROR)) {
			// Errors accumulate, one trimmed entry per Error element, while title, description and
			// survey keep only the last value, untrimmed. VASTAdTagURI is cast to Wrapper, so it
			// requires the current object to be one.
			this.context.getTemporaryInlineOrWrapper().getErrors().add(content.trim());
		} else if (this.currentWorkingTag.equals(TAG_VASTA_AD_TAG_URI)) {
			((Wrapper) this.context.getTemporaryInlineOrWrapper()).setVastAdTagURI(content.trim());
		}
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		
	}
	
}
