/*
 * Interstitial ad container that gives the base container an interstitial controller and callback,
 * in the same way as the banner container. The XML constructors turn styleable attributes into a
 * configuration; otherwise setAdConfiguration must be called first. The controller is built
 * through initController when load or setViewCallback validates the configuration. Any previous
 * controller is destroyed, and each rebuild reattaches the stored callback. dismiss closes only
 * the current ad, while stop also destroys the controller.
 */
package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garvevo.mobilesdk.R;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.controller.AdController;
import com.garvevo.mobilesdk.publisher.controller.InterstitialAdController;
import com.garvevo.mobilesdk.publisher.model.PlacementType;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

public final class GarvevoInterstitialView extends BaseGarvevoContainer {

    protected InterstitialAdController adController;
    private GarvevoInterstitialViewCallback garvevoInterstitialViewCallback;

    {
        // This empty default callback keeps getCallback non-null for the base load's not-viewable
        // failure path.
        garvevoInterstitialViewCallback = new GarvevoInterstitialViewCallback() {
        };
    }

    private static final PlacementType PLACEMENT_TYPE = PlacementType.INTERSTITIAL;

    public GarvevoInterstitialView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle, PLACEMENT_TYPE);
        loadConfigsFromAttributes(context, attrs, R.styleable.GarvevoInterstitialView);
    }

    public GarvevoInterstitialView(final Context context, final AttributeSet attrs) {
        super(context, attrs, PLACEMENT_TYPE);
        loadConfigsFromAttributes(context, attrs, R.styleable.GarvevoInterstitialView);
    }

    public GarvevoInterstitialView(final Context context) {
        super(context, PLACEMENT_TYPE);
    }

    /**
     * Throws IllegalStateException when no configuration is set; otherwise the controller is
     * rebuilt, and the new callback is attached to it and kept for later rebuilds.
     */
    public void setViewCallback(final GarvevoInterstitialViewCallback garvevoInterstitialViewCallback) {
        // needed to validate the configuration
        validateConfiguration();
        this.garvevoInterstitialViewCallback = garvevoInterstitialViewCallback;
        adController.setAdViewInterstitialCallback(garvevoInterstitialViewCallback);
    }

    @Override
    protected void initController(final Context context, final BaseAdConfiguration adConfiguration) {
        // The previous controller is destroyed before the field is overwritten with the new one.
        if (adController != null) {
            adController.destroy();
        }

        adController = new InterstitialAdController(context, adConfiguration, monitors);
        adController.setAdViewInterstitialCallback(garvevoInterstitialViewCallback);
    }

    @Override
    protected AdController getAdController() {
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
    protected GarvevoViewCallback getCallback() {
        return garvevoInterstitialViewCallback;
    }

    /**
     * Needs a controller already built by load or setViewCallback. It closes the current ad if one
     * is shown and keeps the controller for later loads.
     */
    public void dismiss() {
        AdView currentAd = adController.getCurrentAd();
        if (currentAd != null) {
            currentAd.dismiss();
        }
    }

}
