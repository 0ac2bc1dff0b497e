/*
 * Records the click-through URI of the NonLinear currently being parsed, taken from the text
 * passed to endElement; startElement does nothing.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class NonLinearContentHandler extends AbstractParsingHandler {

  private static final String TAG_NON_LINEAR_CLICK_THROUGH = "NonLinearClickThrough";
  private VastResponseContext context;

  public NonLinearContentHandler(VastResponseContext ctx) {
    super(TAG_NON_LINEAR_CLICK_THROUGH);
    this.context = ctx;
  }

  @Override
  public void endElement(ElementHandler parent, String attrAsString) throws Exception {
    // Only a NonLinearClickThrough whose parent handler is a NonLinearHandler is stored, so the
    // tag under any other parent is ignored and the null NonLinear slot is never touched.
    if (currentWorkingTag.equals(TAG_NON_LINEAR_CLICK_THROUGH)
        && parent instanceof NonLinearHandler) {
      context.getTemporaryNonLinear().setNonLinearClickThrough(attrAsString);
    }
  }

  public void startElement(ElementHandler parent) throws Exception {
    //DO NOTHING...
  }
}
