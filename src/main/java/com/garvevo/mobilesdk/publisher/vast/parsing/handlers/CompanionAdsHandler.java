/*
 * Builds a CompanionAds creative around the Companion elements parsed inside it. Start creates the
 * object with its optional required attribute and parks it in the shared context, while
 * CompanionHandler adds each Companion to the context's companion list. End copies the ids and
 * sequence of the enclosing Creative onto it and moves the companion list in. It then appends the
 * result to the creatives list that AdContentHandler later hands to the InLine or Wrapper.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;
import java.util.Locale;

public class CompanionAdsHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public CompanionAdsHandler(VastResponseContext context) {
        super(XML_TAG);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String body) throws Exception {

        CompanionAds companionAds = context.getTemporaryCompanionAds();

        // Companion ads inherit the identifiers of the enclosing creative
        Creative creative = context.getTemporaryCreative();
        // The current Creative must be non-null here. This holds when CompanionAds sits inside a
        // Creative element, because CreativeHandler clears it only when that element closes.
        companionAds.setAdId(creative.getAdId());
        companionAds.setId(creative.getId());
        companionAds.setSequence(creative.getSequence());

        context.getTemporaryCompanionAds().setCompanions(context.getTemporaryCompanions());
        // A fresh list so that the next CompanionAds does not receive these companions.
        context.setTemporaryCompanions(new ArrayList<>());
        // The CompanionAds goes into the same creatives list that holds the ad's other creatives.
        context.getTemporaryCreatives().add(context.getTemporaryCompanionAds());
        context.setTemporaryCompanionAds(null);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {

        CompanionAds companionAds = new CompanionAds();

        if (attributes != null) {
            String required = attributes.getValue(ATTR_REQUIRED);
            // The value is upper-cased with Locale.ENGLISH so that lower-case input matches an
            // upper-case constant name whatever the device locale. canCreateEnumFromValue is
            // tested first, so valueOf is reached only for a value it accepts.
            if (required != null
                    && canCreateEnumFromValue(CompanionAds.Required.class,
                            required.toUpperCase(Locale.ENGLISH))) {
                companionAds.setRequired(
                        CompanionAds.Required.valueOf(required.toUpperCase(Locale.ENGLISH)));
            }
        }

        context.setTemporaryCompanionAds(companionAds);

    }

    private static final String XML_TAG = "CompanionAds";

    private static final String ATTR_REQUIRED = "required";

}
