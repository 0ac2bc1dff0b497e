/*
 * Creates a NonLinear model at the start of each NonLinear element and makes it the context's
 * current NonLinear, so NonLinearContentHandler can fill in its children. When the element ends,
 * the object is appended to the context's NonLinear list. Attributes are copied in startElement.
 * Numeric and boolean attributes are parsed only when present, so an absent one leaves the model's
 * own default.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

public class NonLinearHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public NonLinearHandler(VastResponseContext context) {
        super("NonLinear");
        this.context = context;
    }

    @Override
    public void startElement(ElementHandler source) throws Exception {
        // The new object is set on the context before any attribute is read, so child handlers
        // never write into the previous NonLinear.
        NonLinear nonLinear = new NonLinear();
        context.setTemporaryNonLinear(nonLinear);

        if(attributes != null) {
            nonLinear.setId(attributes.getValue("id"));
            nonLinear.setApiFramework(attributes.getValue("apiFramework"));
            nonLinear.setMinSuggestedDuration(attributes.getValue("minSuggestedDuration"));

            // Integer.parseInt turns "300" into 300. A value such as "300px" throws
            // NumberFormatException, which leaves startElement, and the attributes after it are
            // not copied.
            String width = attributes.getValue("width");
            if(width != null) {
                nonLinear.setWidth(Integer.parseInt(width));
            }

            String height = attributes.getValue("height");
            if(height != null) {
                nonLinear.setHeight(Integer.parseInt(height));
            }

            String expandedWidth = attributes.getValue("expandedWidth");
            if(expandedWidth != null) {
                nonLinear.setExpandedWidth(Integer.parseInt(expandedWidth));
            }

            String expandedHeight = attributes.getValue("expandedHeight");
            if(expandedHeight != null) {
                nonLinear.setExpandedHeight(Integer.parseInt(expandedHeight));
            }

            // Boolean.parseBoolean gives true only for "true" in any letter case. "1" or "yes"
            // give false.
            String scalable = attributes.getValue("scalable");
            if(scalable != null) {
                nonLinear.setScalable(Boolean.parseBoolean(scalable));
            }

            String maintainAspectRatio = attributes.getValue("maintainAspectRatio");
            if(maintainAspectRatio != null) {
                nonLinear.setMaintainAspectRatio(Boolean.parseBoolean(maintainAspectRatio));
            }
        }
    }

    @Override
    public void endElement(ElementHandler source, String result) throws Exception {
        // Appends the context's current NonLinear, so the list grows by one entry for each
        // NonLinear element that ends.
        context.getTemporaryNonLinears().add(context.getTemporaryNonLinear());
    }
}
