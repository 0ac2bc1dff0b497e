/*
 * Fills in the NonLinear that NonLinearHandler placed in the shared VastResponseContext, using the
 * text of its StaticResource, AdParameters and NonLinearClickThrough children. For a
 * StaticResource tag, startElement creates the resource and endElement completes it. The two calls
 * share the staticResource field, so they must come in that order.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

public class NonLinearContentHandler extends AbstractParsingHandler {

    private static final String TAG_NON_LINEAR_CLICK_THROUGH = "NonLinearClickThrough";
    private static final String TAG_AD_PARAMETERS = "AdParameters";
    private static final String TAG_STATIC_RESOURCE = "StaticResource";

    private VastResponseContext context;

    /**
     * Built in startElement and finished in endElement for the same StaticResource tag. It stays
     * null until the first such tag starts, and it keeps the previous resource until the next one
     * starts.
     */
    private StaticResource staticResource;

    public NonLinearContentHandler(VastResponseContext context) {
        super(TAG_NON_LINEAR_CLICK_THROUGH, TAG_AD_PARAMETERS, TAG_STATIC_RESOURCE);
        this.context = context;
    }

    @Override
    public void startElement(ElementHandler source) throws Exception {
        // Only the creativeType attribute is read at the start. The URI is the element text, which
        // this handler only receives in endElement.
        if (currentWorkingTag.equals(TAG_STATIC_RESOURCE)) {
            staticResource = new StaticResource();
            if(attributes != null) {
                staticResource.setCreativeType(attributes.getValue("creativeType"));
            }
        }
    }

    @Override
    public void endElement(ElementHandler source, String result) throws Exception {
        // Each branch writes only when the source is a NonLinearHandler; for any other source the
        // text is dropped. Text such as "  banner.png  " is stored as "banner.png", and a null
        // result stores a null URI.
        if(currentWorkingTag.equals(TAG_STATIC_RESOURCE) && source instanceof NonLinearHandler) {
            staticResource.setUri(result != null ? result.trim() : null);
            // The resource goes onto the context's current NonLinear, so
            // NonLinearHandler.startElement must already have set one.
            context.getTemporaryNonLinear().setResource(staticResource);
        }
        // AdParameters text is stored as received, without the trimming applied to the other two
        // values.
        if(currentWorkingTag.equals(TAG_AD_PARAMETERS) && source instanceof NonLinearHandler) {
            context.getTemporaryNonLinear().setAdParameters(result);
        }
        if(currentWorkingTag.equals(TAG_NON_LINEAR_CLICK_THROUGH) && source instanceof NonLinearHandler) {
            context.getTemporaryNonLinear().setNonLinearClickThrough(result != null ? result.trim() : null);
        }
    }

}
