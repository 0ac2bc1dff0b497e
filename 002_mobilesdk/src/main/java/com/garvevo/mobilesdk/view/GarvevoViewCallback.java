package com.garvevo.mobilesdk.view;

/**
 * Events shared by banner and interstitial views; both callback types extend this interface.
 */
public interface GarvevoViewCallback {

  /**
   * The ad view was loaded but could not find any ad and has set to default.
   */
  void onAdDefault();

  /**
   * The ad view was successfully loaded with an ad.
   */
  void onAdSuccess();

  /**
   * The ad view was not successful to load an ad and does not have any ad allocated for it.
   */
  void onAdFailure();

}
