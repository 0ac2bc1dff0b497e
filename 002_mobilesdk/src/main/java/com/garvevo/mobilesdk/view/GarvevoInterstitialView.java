/*
 * A full-screen interstitial ad view built the same way as the banner view, but using
 * PlacementType.INTERSTITIAL and an InterstitialAdController. Its callback goes to the controller
 * through setAdViewInterstitialCallback. The callback is passed on both in setViewCallback and in
 * initController, so it reaches the controller whichever of the two runs later. getAdController
 * and getCallback expose the controller and the callback to the base container. load, stop,
 * getAdConfiguration, setVisibility and setViewable only delegate to it.
 */
package com.garvevo.mobilesdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garvevo.mobilesdk.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.controller.AdController;
import com.garvevo.mobilesdk.controller.InterstitialAdController;
import com.garvevo.mobilesdk.model.PlacementType;

public final class GarvevoInterstitialView extends BaseGarvevoContainer {

  protected InterstitialAdController adController;
  private GarvevoInterstitialViewCallback garvevoInterstitialViewCallback;
  private static final PlacementType PLACEMENT_TYPE = PlacementType.INTERSTITIAL;

  public GarvevoInterstitialView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle, PLACEMENT_TYPE);
  }

  public GarvevoInterstitialView(Context context, AttributeSet attrs) {
    super(context, attrs, PLACEMENT_TYPE);
  }

  public GarvevoInterstitialView(Context context) {
    super(context, PLACEMENT_TYPE);
  }

  /**
   * Sets the callbacks that will receive event notifications from the interstitial.
   * 
   * @param garvevoInterstitialViewCallback
   *          the listener to set.
   */
  public void setViewCallback(GarvevoInterstitialViewCallback garvevoInterstitialViewCallback) {
    // Unlike the banner view, the field is assigned before validateConfiguration runs. If
    // validation throws, getCallback already returns the new callback even though the controller
    // never received it.
    this.garvevoInterstitialViewCallback = garvevoInterstitialViewCallback;
    this.validateConfiguration();
    adController.setAdViewInterstitialCallback(garvevoInterstitialViewCallback);
  }

  @Override
  protected void initController(Context context, BaseAdConfiguration adConfiguration) {
    adController = new InterstitialAdController(context, adConfiguration, monitors);
    // Reattaches a previously stored callback to each newly created controller; with none stored,
    // the controller gets no callback.
    if (garvevoInterstitialViewCallback != null) {
      adController.setAdViewInterstitialCallback(garvevoInterstitialViewCallback);
    }

  }

  @Override
  protected AdController getAdController() {
    // Exposes the interstitial controller under the general AdController type used by the base
    // container.
    return adController;
  }

  @Override
  public void load() {
    super.load();
  }

  @Override
  public void stop() {
    super.stop();
  }

  @Override
  public BaseAdConfiguration getAdConfiguration() {
    return super.getAdConfiguration();
  }

  /* Standard android view visibility change listener. */
  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
  }

  /**
   * Set the viewable state of the view.
   * 
   * @param viewable
   */
  @Override
  public void setViewable(boolean viewable) {
    super.setViewable(viewable);

  }

  @Override
  protected GarvevoViewCallback getCallback() {
    // Holds null until setViewCallback has stored a callback.
    return garvevoInterstitialViewCallback;
  }

}
