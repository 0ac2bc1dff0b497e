/*
 * Builds a NonLinear from a NonLinear element. startElement creates it with its attributes and
 * parks it in the context. Nested handlers such as NonLinearContentHandler fill in click data
 * through that temporary slot. endElement attaches the collected resources and ad parameters and
 * appends the result to the temporary NonLinear list, which NonLinearAdsHandler.endElement moves
 * into its NonLinearAds.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class NonLinearHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public NonLinearHandler(VastResponseContext context) {
        super("NonLinear");

        this.context = context;
    }

    /**
     * Called when end of element is reached
     *
     * @param parent parent handler
     * @param value  data of this element
     * @throws Exception in case of something errorneous
     */
    @Override
    public void endElement(ElementHandler parent, String value) throws Exception {
        // Resources and ad parameters are read before being reset or nulled, so this NonLinear
        // keeps what its child elements collected, and ad parameters do not carry over to the next
        // NonLinear.
        context.getTemporaryNonLinear().setResources(context.getTemporaryResources());
        context.resetTemporaryResources();

        context.getTemporaryNonLinear().setAdParameters(context.getTemporaryAdParameters());
        context.setTemporaryAdParameters(null);

        // Each NonLinear is appended once, in document order, and the slot is then cleared so
        // later child handlers cannot write into a finished NonLinear.
        context.getTemporaryNonLinears().add(context.getTemporaryNonLinear());
        context.setTemporaryNonLinear(null);
    }

    /**
     * Called when start of element is reached
     *
     * @param parent parent handler
     * @throws Exception in case of something errorneous
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {
        NonLinear nonLinear = new NonLinear();
        // Stored in the context right away so child element handlers can reach it through
        // getTemporaryNonLinear until endElement clears the slot.
        context.setTemporaryNonLinear(nonLinear);

        if(attributes != null) {
            nonLinear.setId(attributes.getValue("id"));
            nonLinear.setApiFramework(attributes.getValue("apiFramework"));

            String minSuggestedDurationAsString = attributes.getValue("minSuggestedDuration");
            if (minSuggestedDurationAsString != null) {
                // -1 is passed as the fallback value to parseTimeWithoutValidation, and an absent
                // attribute is not parsed at all, leaving the NonLinear's default.
                nonLinear.setMinSuggestedDuration(parseTimeWithoutValidation(minSuggestedDurationAsString, -1));
            }

            String widthStr = attributes.getValue("width");
            if (widthStr != null) {
                // Sizes go straight to Integer.parseInt, so a present but non-numeric value such
                // as "auto" throws NumberFormatException out of startElement. This applies to
                // width, height, expandedWidth and expandedHeight.
                nonLinear.setWidth(Integer.parseInt(widthStr));
            }

            String heightStr = attributes.getValue("height");
            if (heightStr != null) {
                nonLinear.setHeight(Integer.parseInt(heightStr));
            }

            String expandedWidth = attributes.getValue("expandedWidth");
            if (expandedWidth != null) {
                nonLinear.setExpandedWidth(Integer.parseInt(expandedWidth));
            }

            String expandedHeight = attributes.getValue("expandedHeight");
            if (expandedHeight != null) {
                nonLinear.setExpandedHeight(Integer.parseInt(expandedHeight));
            }

            String scalable = attributes.getValue("scalable");
            if (scalable != null) {
                nonLinear.setScalable(Boolean.parseBoolean(scalable));
            }

            String maintainAspectRatio = attributes.getValue("maintainAspectRatio");
            if (maintainAspectRatio != null) {
                nonLinear.setMaintainAspectRatio(Boolean.parseBoolean(maintainAspectRatio));
            }
        }
    }
}
