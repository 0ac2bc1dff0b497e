package com.garvevo.mobilesdk.view;

import android.view.ViewGroup;

public interface GarvevoBannerViewCallback extends GarvevoViewCallback {

  /**
   * The ad is leaving the application.
   */
  void onAdLeave();

  /**
   * The ad is obscuring the whole screen. The ad is now suspended.
   */
  void onAdSuspend();

  /**
   * The ad is visible again. The ad is now resumed.
   */
  void onAdResume();

  /**
   * Reports the new layout parameters when the ad changes its size.
   */
  void onAdResize(ViewGroup.LayoutParams lparams);

}
