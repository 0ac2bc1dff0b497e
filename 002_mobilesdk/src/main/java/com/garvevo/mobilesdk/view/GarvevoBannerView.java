/*
 * An inline banner ad view. Each constructor passes PlacementType.INLINE to BaseGarvevoContainer.
 * The initController override builds a BannerAdController from the context, the ad configuration
 * and the inherited monitors. The view keeps one GarvevoBannerViewCallback and hands it to the
 * controller in two places: when the callback is set, and when a controller is created.
 * getAdController and getCallback expose the controller and the callback to the base container.
 * load, stop, setVisibility and setViewable add nothing and only delegate to it.
 */
package com.garvevo.mobilesdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garvevo.mobilesdk.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.controller.AdController;
import com.garvevo.mobilesdk.controller.BannerAdController;
import com.garvevo.mobilesdk.model.PlacementType;

public final class GarvevoBannerView extends BaseGarvevoContainer {

  protected BannerAdController adController;
  private GarvevoBannerViewCallback garvevoBannerViewCallback;
  private static final PlacementType PLACEMENT_TYPE = PlacementType.INLINE;

  public GarvevoBannerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle, PLACEMENT_TYPE);
  }

  public GarvevoBannerView(Context context, AttributeSet attrs) {
    super(context, attrs, PLACEMENT_TYPE);
  }

  public GarvevoBannerView(Context context) {
    super(context, PLACEMENT_TYPE);
  }

  /**
   * Sets the callbacks that will receive event notifications from the view.
   * 
   * @param garvevoBannerViewCallback
   *          the listener to set.
   */
  public void setViewCallback(GarvevoBannerViewCallback garvevoBannerViewCallback) {
    this.validateConfiguration();
    this.garvevoBannerViewCallback = garvevoBannerViewCallback;
    // Forwarding here reaches a controller that already exists; initController attaches the stored
    // callback to any controller created later.
    adController.setAdViewCallback(garvevoBannerViewCallback);

  }

  @Override
  protected void initController(Context context, BaseAdConfiguration adConfiguration) {
    adController = new BannerAdController(context, adConfiguration, monitors);

    // A callback stored earlier is reattached to each new controller. With none stored, the
    // controller gets no callback.
    if (garvevoBannerViewCallback != null) {
      adController.setAdViewCallback(garvevoBannerViewCallback);
    }
  }

  @Override
  protected AdController getAdController() {
    // Exposes the banner controller to the base container under the general AdController type.
    return adController;
  }

  @Override
  public void load() {
    // Adds no behavior; the base container performs the load.
    super.load();
  }

  @Override
  public void stop() {
    super.stop();
  }

  /**
   * Standard android view visibility change listener.
   * 
   * @param visibility
   *          the visibility state
   * @see android.view.View#setVisibility(int)
   */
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
    // Holds null until setViewCallback has been called.
    return garvevoBannerViewCallback;
  }
}
