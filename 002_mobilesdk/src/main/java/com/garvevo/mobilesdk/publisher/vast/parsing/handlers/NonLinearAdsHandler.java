/*
 * Assembles a NonLinearAds creative from parse state shared through VastResponseContext.
 * startElement puts a fresh NonLinearAds into the context. While the element is open, other
 * handlers fill the context's tracking-event and NonLinear lists. endElement then copies identity
 * fields from the enclosing creative, attaches both lists and appends the result to the context's
 * creatives.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

public class NonLinearAdsHandler extends AbstractParsingHandler {

  private VastResponseContext context;

  public NonLinearAdsHandler(VastResponseContext ctx) {
    super("NonLinearAds");
    this.context = ctx;
  }

  @Override
  public void endElement(ElementHandler parent, String attrAsString) throws Exception {
    NonLinearAds nonLinearAds = context.getTemporaryNonLinearAds();
    Creative creative = context.getTemporaryCreative();
    // The context must hold a non-null temporary creative by this point; its ad id, id and
    // sequence are copied onto the NonLinearAds.
    nonLinearAds.setAdId(creative.getAdId());
    nonLinearAds.setId(creative.getId());
    nonLinearAds.setSequence(creative.getSequence());

    context.getTemporaryNonLinearAds().setTrackingEvents(
        context.getTemporaryTrackingEvents());
    // A new list is swapped in because the old one now belongs to this NonLinearAds; otherwise the
    // next creative's events would be appended to it.
    context.setTemporaryTrackingEvents(new ArrayList<TrackingEvent>());
    context.getTemporaryNonLinearAds().setNonLinears(
        context.getTemporaryNonLinears());
    context.setTemporaryNonLinears(new ArrayList<NonLinear>());
    context.getTemporaryCreatives().add(context.getTemporaryNonLinearAds());
    // Reset to null so the slot is empty again until the next NonLinearAds element starts.
    context.setTemporaryNonLinearAds(null);
  }

  public void startElement(ElementHandler parent) throws Exception {
    NonLinearAds nonLinearAds = new NonLinearAds();
    context.setTemporaryNonLinearAds(nonLinearAds);
  }
}
