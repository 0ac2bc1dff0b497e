package com.garvevo.mobilesdk.publisher.bridge.mraid;

import android.webkit.JavascriptInterface;

import com.garvevo.mobilesdk.publisher.bridge.JSBridge;

/**
 * JavaScript bridge with the MRAID 2 functions.
 */
public interface MRAID2Bridge extends JSBridge {

  /**
   * Used to invoke activity for adding event to calendar.
   *
   * @param w3cCalendarObject
   *          object containing informations about event
   * @param w3cCalendarRepeatRuleObject
   *          object containing repeat rules for event
   */
  @JavascriptInterface
  void createCalendarEvent(String w3cCalendarObject, String w3cCalendarRepeatRuleObject);

  /**
   * Resizes the ad according to the resize properties passed from JavaScript as a string.
   */
  @JavascriptInterface
  void resize(String properties);

  /**
   * Expands the ad using the given URL and expand properties.
   */
  @JavascriptInterface
  void expandMRAID2(String URL,String properties);
}
