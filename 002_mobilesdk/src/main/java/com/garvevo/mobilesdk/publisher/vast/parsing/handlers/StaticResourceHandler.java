/*
 * Captures a static resource. startElement creates a StaticResource with its creativeType
 * attribute and makes it the context's current resource. endElement stores the element text as its
 * URI, and NonLinearHandler later moves that resource onto its NonLinear.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class StaticResourceHandler extends AbstractParsingHandler {

  private VastResponseContext context;

  public StaticResourceHandler(VastResponseContext ctx) {
    super("StaticResource");
    this.context = ctx;
  }

  @Override
  public void endElement(ElementHandler parent, String attrAsString) throws Exception {
    // The cast relies on the context's resource still being the one created at start of this
    // element.
    StaticResource staticResource = (StaticResource)context.getTemporaryResource();
    staticResource.setUri(attrAsString);
  }

  public void startElement(ElementHandler parent) throws Exception {
    StaticResource newResource = new StaticResource();
    if (attributes != null) {
      newResource.setCreativeType(attributes.getValue("creativeType"));
    }
    context.setTemporaryResource(newResource);
  }
}
