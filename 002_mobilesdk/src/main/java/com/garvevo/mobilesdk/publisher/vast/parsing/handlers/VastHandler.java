/*
 * Completes the top-level response when the VAST element closes. It copies the version attribute,
 * if present, and hands the context's ad list to the VastResponse.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class VastHandler extends AbstractParsingHandler {

  private VastResponseContext context;

  public VastHandler(VastResponseContext ctx) {
    super("VAST");
    this.context = ctx;
  }

  @Override
  public void endElement(ElementHandler parent, String attrAsString) throws Exception {
    // attributes
    if (attributes != null) {
      String version = attributes.getValue("version");
      if (version != null) {
        context.getVastResponse().setVersion(version);
      }
    }
    // This runs at the close, after the ads inside this element have been appended to the list.
    context.getVastResponse().setAds(context.getTemporaryAds());
  }

  public void startElement(ElementHandler parent) throws Exception {
    // DO NOTHING
  }
}
