/*
 * Collects the Companion entries of a creative into one CompanionAds object, which is added to the
 * creatives list like any other creative. The object is created at the start tag. At the end tag
 * it takes the id, AdID and sequence that CreativeHandler parsed from the enclosing Creative, plus
 * the companions gathered by CompanionHandler.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

/**
 * Handler for the CompanionAds node
 * 
 */
public class CompanionAdsHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public CompanionAdsHandler(VastResponseContext context) {
        super("CompanionAds");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        CompanionAds temp = context.getTemporaryCompanionAds();
        Creative creative = context.getTemporaryCreative();
        // Needs the enclosing Creative to still be in the context; CreativeHandler clears it only
        // when Creative itself closes.
        temp.setAdId(creative.getAdId());
        temp.setId(creative.getId());
        temp.setSequence(creative.getSequence());
        context.getTemporaryCompanionAds().setCompanions(context.getTemporaryCompanions());
        context.setTemporaryCompanions(new ArrayList<>());
        context.getTemporaryCreatives().add(context.getTemporaryCompanionAds());
        context.setTemporaryCompanionAds(null);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        CompanionAds temp = new CompanionAds();
        context.setTemporaryCompanionAds(temp);
    }

}
