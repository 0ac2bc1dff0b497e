/*
 * Builds one NonLinear entry per element. startElement creates it, stores it in the shared context
 * and reads its attributes. While it is open, child handlers such as the click-through and
 * static-resource handlers write into the context. endElement moves the collected resource and ad
 * parameters into it and appends it to the context's NonLinear list, which NonLinearAdsHandler
 * later attaches to its parent.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class NonLinearHandler extends AbstractParsingHandler {

  private VastResponseContext context;

  public NonLinearHandler(VastResponseContext ctx) {
    super("NonLinear");
    this.context = ctx;
  }

  @Override
  public void endElement(ElementHandler parent, String attrAsString) throws Exception {
    // Each value is read before its slot is cleared to null, so it belongs only to this NonLinear
    // and cannot carry over into the next one.
    context.getTemporaryNonLinear().setResource(context.getTemporaryResource());
    context.setTemporaryResource(null);
    context.getTemporaryNonLinear().setAdParameters(context.getTemporaryAdParameters());
    context.setTemporaryAdParameters(null);
    context.getTemporaryNonLinears().add(context.getTemporaryNonLinear());
    context.setTemporaryNonLinear(null);
  }

  public void startElement(ElementHandler parent) throws Exception {
    NonLinear nonLinear = new NonLinear();
    context.setTemporaryNonLinear(nonLinear);
    if (attributes != null) {
      nonLinear.setId(attributes.getValue("id"));
      nonLinear.setApiFramework(attributes.getValue("apiFramework"));
      nonLinear.setMinSuggestedDuration(attributes.getValue("minSuggestedDuration"));
      String width = attributes.getValue("width");
      if (width != null) {
        // Integer.parseInt throws NumberFormatException for a non-numeric value such as "300px",
        // and that exception propagates out of startElement; absent dimensions simply stay unset.
        nonLinear.setWidth(Integer.parseInt(width));
      }
      String height = attributes.getValue("height");
      if (height != null) {
        nonLinear.setHeight(Integer.parseInt(height));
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
        // Boolean.parseBoolean yields true only for "true" in any letter case, so values like "1"
        // or "yes" give false.
        nonLinear.setScalable(Boolean.parseBoolean(scalable));
      }

      String maintainAspectRatio = attributes.getValue("maintainAspectRatio");
      if (maintainAspectRatio != null) {
        nonLinear.setMaintainAspectRatio(Boolean.parseBoolean(maintainAspectRatio));
      }
    }
  }
}
