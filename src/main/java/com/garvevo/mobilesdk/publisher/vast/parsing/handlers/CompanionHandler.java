/*
 * Builds one Companion of a CompanionAds creative. Start creates it in the shared context and
 * reads its id, size and apiFramework attributes, and child handlers then fill it through the
 * context. End moves the collected resources and ad parameters into it and appends it to the
 * context's companion list, which CompanionAdsHandler collects. After end, the current-companion
 * slot is null again.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class CompanionHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public CompanionHandler(VastResponseContext context) {
        super(XML_TAG);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String body) throws Exception {
        context.getTemporaryCompanion().setResources(context.getTemporaryResources());
        // Reset so that the next Companion does not reuse these resources.
        context.resetTemporaryResources();

        context.getTemporaryCompanion().setAdParameters(context.getTemporaryAdParameters());
        // Nulled so that a later Companion without AdParameters gets null, not this one's.
        context.setTemporaryAdParameters(null);

        context.getTemporaryCompanions().add(context.getTemporaryCompanion());
        context.setTemporaryCompanion(null);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {

        Companion companion = new Companion();
        context.setTemporaryCompanion(companion);

        if (attributes != null) {
            // id and apiFramework are set even when absent, in which case the value is null.
            companion.setId(attributes.getValue(ATTR_ID));

            String width = attributes.getValue(ATTR_WIDTH);
            if (width != null) {
                // Integer.parseInt accepts only plain integers. "300" gives 300, while "300px" or
                // "300.0" throws NumberFormatException, which leaves startElement.
                companion.setWidth(Integer.parseInt(width));
            }

            String height = attributes.getValue(ATTR_HEIGHT);
            if (height != null) {
                companion.setHeight(Integer.parseInt(height));
            }

            String expandedWidth = attributes.getValue(ATTR_EXPANDED_WIDTH);
            if (expandedWidth != null) {
                // The same parsing rule applies to both expanded sizes; an absent attribute leaves
                // the default.
                companion.setExpandedWidth(Integer.parseInt(expandedWidth));
            }

            String expandedHeight = attributes.getValue(ATTR_EXPANDED_HEIGHT);
            if (expandedHeight != null) {
                companion.setExpandedHeight(Integer.parseInt(expandedHeight));
            }

            companion.setApiFramework(attributes.getValue(ATTR_API_FRAMEWORK));
        }
    }

    private static final String XML_TAG = "Companion";

    private static final String ATTR_ID = "id";

    private static final String ATTR_WIDTH = "width";

    private static final String ATTR_HEIGHT = "height";

    private static final String ATTR_EXPANDED_WIDTH = "expandedWidth";

    private static final String ATTR_EXPANDED_HEIGHT = "expandedHeight";

    private static final String ATTR_API_FRAMEWORK = "apiFramework";

}
