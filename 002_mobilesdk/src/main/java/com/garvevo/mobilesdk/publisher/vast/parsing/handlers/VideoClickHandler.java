/*
 * One handler serves the ClickTracking, ClickThrough and CustomClick tags. endElement builds a
 * VideoClick from the trimmed element text and the optional id attribute, then routes it by the
 * tag currently being handled; VideoClicksHandler supplies the containers.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * This handler handles VideoClick tags 1. ClickThrough 2. ClickTracking 3. CustomClick
 */
public class VideoClickHandler extends AbstractParsingHandler {

  private VastResponseContext context;

  public VideoClickHandler(VastResponseContext ctx) {
    super("ClickTracking", "ClickThrough", "CustomClick");
    this.context = ctx;
  }

  @Override
  public void endElement(ElementHandler parent, String attrAsString) throws Exception {
    VideoClicks.VideoClick videClick = new VideoClicks.VideoClick();
    videClick.setUri(attrAsString.trim());

    if (attributes != null) {
      String id = attributes.getValue("id");
      videClick.setId(id);
    }

    // ClickTracking and CustomClick go to context lists that VideoClicksHandler attaches at its
    // close. ClickThrough goes straight into the current VideoClicks, so
    // VideoClicksHandler.startElement must have run first.
    if (currentWorkingTag.equals("ClickTracking")) {
      context.getTemporaryClickTrackings().add(videClick);
    } else if (currentWorkingTag.equals("ClickThrough")) {
      context.getTemporaryVideoClicks().getClickThroughs().add(videClick);
    } else if (currentWorkingTag.equals("CustomClick")) {
      context.getTemporaryCustomClicks().add(videClick);
    }
  }

  public void startElement(ElementHandler parent) throws Exception {
    //DO NOTHING...
  }
}
