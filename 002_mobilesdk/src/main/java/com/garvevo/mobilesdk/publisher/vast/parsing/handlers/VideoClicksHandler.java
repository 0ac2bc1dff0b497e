/*
 * Groups click elements. startElement sets a new VideoClicks as the context's current one,
 * children add to it or to context lists, and endElement attaches the click-tracking and
 * custom-click lists to it.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

public class VideoClicksHandler extends AbstractParsingHandler {

  private VastResponseContext context;

  public VideoClicksHandler(VastResponseContext ctx) {
    super("VideoClicks");
    this.context = ctx;
  }

  @Override
  public void endElement(ElementHandler parent, String attrAsString) throws Exception {
    context.getTemporaryVideoClicks().setClickTrackings(context.getTemporaryClickTrackings());
    // Fresh lists replace the attached ones, so clicks from the next VideoClicks element start
    // empty and never land in this object.
    context.setTemporaryClickTrackings(new ArrayList<VideoClicks.VideoClick>());
    context.getTemporaryVideoClicks().setCustomClicks(context.getTemporaryCustomClicks());
    context.setTemporaryCustomClicks(new ArrayList<VideoClicks.VideoClick>());
  }

  public void startElement(ElementHandler parent) throws Exception {
    context.setTemporaryVideoClicks(new VideoClicks());
  }
}
