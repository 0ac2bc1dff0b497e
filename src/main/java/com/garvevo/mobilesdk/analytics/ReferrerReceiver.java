package com.garvevo.mobilesdk.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.net.URLDecoder;

/**
 * Broadcast receiver for the install referrer event.
 * 
 * It must be declared in the manifest as follows:
 * 
 * <br/>
 * <b><code>
 * <receiver android:name="com.garvevo.mobilesdk.analytics.ReferrerReceiver" android:exported="true">
   <intent-filter>
    <action android:name="com.android.vending.INSTALL_REFERRER" />
   </intent-filter>
  </receiver>
  </code></b> <br/>
 * 
 * In the case there are custom referrer receivers, they must launch a call onto the
 * {@link ReferrerWatcher} instance
 * 
 */
public class ReferrerReceiver extends BroadcastReceiver {

  private static final SDKLogger LOGGER = SDKLogger.getInstance(ReferrerReceiver.class);

  protected final static String REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";
  private static final String REFERRER_KEY = "referrer";

  @Override
  public void onReceive(final Context context, final Intent intent) {
    LOGGER.d("Method onReceive(...) called");
    try {
      if (intent != null && REFERRER_ACTION.equals(intent.getAction())) {
        String rawReferrer = intent.getStringExtra(REFERRER_KEY);
        // A broadcast without the "referrer" extra stores nothing.
        if (null != rawReferrer) {
          String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
          ReferrerWatcher watcher = ReferrerWatcher.getInstance();
          watcher.setReferrer(context, referrer);
          LOGGER.d("Decoded referrer = " + referrer);
        }
      }
    } catch (Exception e) {
      LOGGER.w("Could not obtain the referrer: " + e);
    }
  }

}
