package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

/**
 * Builds one NonLinearAds creative from the NonLinear children and tracking events collected while
 * it is open.
 */
public class NonLinearAdsHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public NonLinearAdsHandler(VastResponseContext context) {
        super("NonLinearAds");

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
        // The enclosing Creative is still open, so its adId, id and sequence are copied onto the
        // container.
        NonLinearAds nonLinearAds = context.getTemporaryNonLinearAds();
        Creative creative = context.getTemporaryCreative();

        nonLinearAds.setAdId(creative.getAdId());
        nonLinearAds.setId(creative.getId());
        nonLinearAds.setSequence(creative.getSequence());


        // Both lists are handed over and then replaced with empty ones, so a following creative
        // starts with nothing.
        context.getTemporaryNonLinearAds().setTrackingEvents(context.getTemporaryTrackingEvents());
        context.setTemporaryTrackingEvents(new ArrayList<>());

        context.getTemporaryNonLinearAds().setNonLinears(context.getTemporaryNonLinears());
        context.setTemporaryNonLinears(new ArrayList<>());

        context.getTemporaryCreatives().add(context.getTemporaryNonLinearAds());
        context.setTemporaryNonLinearAds(null);
    }

    /**
     * Called when beginning of tag is reached
     *
     * @param parent parent handler
     * @throws Exception in case of something errorneous
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {
        // The container is made at the start so it exists before any child element ends.
        NonLinearAds nonLinearAds = new NonLinearAds();
        context.setTemporaryNonLinearAds(nonLinearAds);
    }
}
