package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Implementation for values present in both Inline and Wrapper element
 */
public class InLineAndWrapperHandler extends AbstractParsingHandler {
    private static final String TAG_SURVEY = "Survey";
    private static final String TAG_DESCRIPTION = "Description";
    private static final String TAG_AD_TITLE = "AdTitle";
    private static final String TAG_VASTA_AD_TAG_URI = "VASTAdTagURI";
    private static final String TAG_ADVERTISER = "Advertiser";

    /**
     * One handler serves five tags, and currentWorkingTag says which one just ended.
     */
    private VastResponseContext context;

    /**
     * Create handler for AdTitle, Description, Survey, VastAdTagUri, Advertiser
     * @param context context holding temporary and final data of the document
     */
    public InLineAndWrapperHandler(VastResponseContext context) {
        super(TAG_AD_TITLE, TAG_DESCRIPTION, TAG_SURVEY, TAG_VASTA_AD_TAG_URI, TAG_ADVERTISER);

        this.context = context;
    }


    /**
     * Called when start of element is reached
     *
     * @param parent parent handler
     * @throws Exception in case of something errorneous
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {

    }

    /**
     * Called when own end of element is reached
     *
     * @param parent section parent handler
     * @param value  data passed to handler (don't hold references to this parameter longer than needed!
     * @throws Exception in case of something errorneous
     */
    @Override
    public void endElement(ElementHandler parent, String value) throws Exception {
        // All five values are text content, so everything is taken at the end and startElement has
        // nothing to do. Each branch returns, so only one setter runs per element.
        if(currentWorkingTag.equals(TAG_AD_TITLE)) {
            context.getTemporaryInlineOrWrapper().setAdTitle(value.trim());
            return;
        }

        if(currentWorkingTag.equals(TAG_DESCRIPTION)) {
            context.getTemporaryInlineOrWrapper().setDescription(value.trim());
            return;
        }

        if(currentWorkingTag.equals(TAG_SURVEY)) {
            context.getTemporaryInlineOrWrapper().setSurvey(value.trim());
            return;
        }

        if(currentWorkingTag.equals(TAG_ADVERTISER)) {
            context.getTemporaryInlineOrWrapper().setAdvertiser(value.trim());
            return;
        }

        // The cast requires the current container to be a Wrapper. A VASTAdTagURI inside an InLine
        // would throw ClassCastException here.
        if(currentWorkingTag.equals(TAG_VASTA_AD_TAG_URI)) {
            ((Wrapper) context.getTemporaryInlineOrWrapper()).setVastAdTagURI(value.trim());
            return;
        }
    }
}
