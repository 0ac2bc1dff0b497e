/*
 * Builds the InLine or Wrapper object of a VAST Ad as the parser enters and leaves either element.
 * The object is kept in the shared VastResponseContext so that nested handlers and AdHandler can
 * reach it. On start, the current tag decides the type, and a Wrapper's boolean attributes are
 * read. On end, the creatives, impressions and ad system that child handlers collected in the
 * context are moved into the object, and those buffers are reset. Start must run before end, and
 * the object stays in the context until AdHandler takes it.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

public class AdContentHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public AdContentHandler(VastResponseContext context) {
        // Both tag names are registered here, so currentWorkingTag is what tells the two apart
        // when an element opens.
        super(new String[] {"InLine", "Wrapper"});
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String body) throws Exception {
        // Child elements have filled these context buffers by the time this closing tag arrives.
        context.getTemporaryInlineOrWrapper().setCreatives(context.getTemporaryCreatives());
        // A fresh list takes the place of the one handed over, so the next InLine or Wrapper in
        // the response starts with no creatives.
        context.setTemporaryCreatives(new ArrayList<>());

        context.getTemporaryInlineOrWrapper().setImpressions(context.getTemporaryImpressions());
        context.setTemporaryImpressions(new ArrayList<>());

        context.getTemporaryInlineOrWrapper().setAdSystem(context.getTemporaryAdSystem());
        // Reset to null so that a later InLine or Wrapper without its own AdSystem does not pick
        // up this one.
        context.setTemporaryAdSystem(null);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {

        // Declared as InLine because a Wrapper is assigned to it as well, so Wrapper is a subtype
        // of InLine.
        InLine inlineOrWrapper = null;

        // Any tag other than "InLine" is built as a Wrapper, since "Wrapper" is the only other tag
        // registered.
        if (currentWorkingTag.equals("InLine")) {
            inlineOrWrapper = new InLine();
        } else {
            Wrapper wrapper = new Wrapper();
            // Each attribute is optional, and an absent one leaves the Wrapper's default.
            // Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes" become
            // false.
            if (attributes != null) {
                String followAdditionalWrappers = attributes
                        .getValue(ATTR_FOLLOW_ADDITONAL_WRAPPERS);
                if (followAdditionalWrappers != null) {
                    wrapper.setFollowAdditonalWrappers(Boolean
                            .parseBoolean(followAdditionalWrappers));
                }

                String allowMultipleAds = attributes.getValue(ATTR_ALLOW_MULTIPLE_ADS);
                if (allowMultipleAds != null) {
                    wrapper.setAllowMultipleAds(Boolean.parseBoolean(allowMultipleAds));
                }

                String fallbackOnNoAd = attributes.getValue(ATTR_FALLBACK_ON_NO_AD);
                if (fallbackOnNoAd != null) {
                    wrapper.setFallbackOnNoAd(Boolean.parseBoolean(fallbackOnNoAd));
                }
            }
            inlineOrWrapper = wrapper;
        }

        // The object is only stored here, not yet attached to the Ad. AdHandler.endElement
        // attaches it and clears the slot.
        context.setTemporaryInlineOrWrapper(inlineOrWrapper);

    }

    private static final String ATTR_FALLBACK_ON_NO_AD = "fallbackOnNoAd";

    private static final String ATTR_ALLOW_MULTIPLE_ADS = "allowMultipleAds";

    private static final String ATTR_FOLLOW_ADDITONAL_WRAPPERS = "followAdditionalWrappers";

}
