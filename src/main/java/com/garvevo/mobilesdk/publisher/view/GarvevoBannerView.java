/*
 * Inline banner ad container that gives the base container a banner controller and a banner
 * callback. The XML constructors read the view's styleable attributes into a configuration, while
 * the code-only constructor leaves that to setAdConfiguration. The base class builds the
 * controller through initController whenever load or setViewCallback validates the configuration,
 * and each rebuild hands the stored callback to the new controller.
 */
package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garvevo.mobilesdk.R;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.controller.AdController;
import com.garvevo.mobilesdk.publisher.controller.BannerAdController;
import com.garvevo.mobilesdk.publisher.model.PlacementType;

public final class GarvevoBannerView extends BaseGarvevoContainer {

    protected BannerAdController adController;
    private GarvevoBannerViewCallback garvevoBannerViewCallback;

    {
        // This empty default callback keeps getCallback non-null, so the base load can report a
        // failure before any callback has been set.
        garvevoBannerViewCallback = new GarvevoBannerViewCallback() {
        };
    }

    private static final PlacementType PLACEMENT_TYPE = PlacementType.INLINE;

    public GarvevoBannerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle, PLACEMENT_TYPE);
        // If the attributes yield no configuration, nothing is set, and setAdConfiguration must be
        // called before setViewCallback or load.
        loadConfigsFromAttributes(context, attrs, R.styleable.GarvevoBannerView);
    }

    public GarvevoBannerView(final Context context, final AttributeSet attrs) {
        super(context, attrs, PLACEMENT_TYPE);
        loadConfigsFromAttributes(context, attrs, R.styleable.GarvevoBannerView);
    }

    public GarvevoBannerView(final Context context) {
        super(context, PLACEMENT_TYPE);
    }

    /**
     * validateConfiguration builds a fresh controller each time, so the callback is attached to
     * that new controller and kept for later rebuilds.
     */
    public void setViewCallback(final GarvevoBannerViewCallback garvevoBannerViewCallback) {
        // needed to validate the configuration
        validateConfiguration();
        this.garvevoBannerViewCallback = garvevoBannerViewCallback;
        adController.setAdViewCallback(garvevoBannerViewCallback);
    }

    @Override
    protected void initController(final Context context, final BaseAdConfiguration adConfiguration) {
        if (adController != null) {
            adController.destroy();
        }

        adController = new BannerAdController(context, adConfiguration, monitors);
        adController.setAdViewCallback(garvevoBannerViewCallback);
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
        return garvevoBannerViewCallback;
    }

}
