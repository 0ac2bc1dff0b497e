/*
 * Copies the text of AdTitle, Description, Survey, Error and VASTAdTagURI elements onto the InLine
 * or Wrapper currently held in the context. Dispatch uses the inherited currentWorkingTag, with
 * one branch per tag, and each branch returns after its match. Error values accumulate in a list,
 * while the other tags overwrite a single field.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handlers for common tags of Wrapper and InLine nodes
 * 
 */
public class InLineAndWrapperHandler extends AbstractParsingHandler {
    private static final String TAG_VASTA_AD_TAG_URI = "VASTAdTagURI";
    private static final String TAG_AD_TITLE = "AdTitle";
    private static final String TAG_DESCRIPTION = "Description";
    private static final String TAG_SURVEY = "Survey";
    private VastResponseContext context;
    private static final String TAG_ERROR = "Error";

    public InLineAndWrapperHandler(VastResponseContext context) {
        super(TAG_AD_TITLE, TAG_DESCRIPTION, TAG_SURVEY, TAG_ERROR, TAG_VASTA_AD_TAG_URI);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        if (currentWorkingTag.equals(TAG_AD_TITLE)) {
            context.getTemporaryInlineOrWrapper().setAdTitle(content);
            return;
        }
        if (currentWorkingTag.equals(TAG_DESCRIPTION)) {
            context.getTemporaryInlineOrWrapper().setDescription(content);
            return;
        }
        if (currentWorkingTag.equals(TAG_SURVEY)) {
            context.getTemporaryInlineOrWrapper().setSurvey(content);
            return;
        }
        if (currentWorkingTag.equals(TAG_ERROR)) {
            // Trimmed and appended, so several Error elements in one ad are all kept; an Error
            // text made only of spaces becomes an empty string.
            context.getTemporaryInlineOrWrapper().getErrors().add(content.trim());
            return;
        }
        // Trimmed, so leading and trailing whitespace and newlines around the URI are dropped; the
        // held object must be a Wrapper for the cast to succeed.
        if (currentWorkingTag.equals(TAG_VASTA_AD_TAG_URI)) {
            ((Wrapper) context.getTemporaryInlineOrWrapper()).setVastAdTagURI(content.trim());
            return;
        }
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
    }
}
