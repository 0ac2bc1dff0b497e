/*
 * Holds the state that ad providers share: an AdViewFactory created on first use, the requested ad
 * dimensions, the device monitors, the display status of the previous ad and the last ad served.
 * Subclasses call getNextAd here first so that the factory exists and the status is stored. They
 * then pass each fetched Ad to processAd, which asks the factory to build the view and reports any
 * AdViewFactoryException to the given callback as an onError call. setLastAd keeps the factory's
 * copy of the last ad in step once the factory exists.
 */
package com.garvevo.mobilesdk.publisher.adprovider;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryException;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;

/**
 * Base ad provider
 * 
 */
public abstract class BaseAdProvider implements AdProvider {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(BaseAdProvider.class);
    private AdViewFactory factory;
    private Ad lastAd;

    /**
     * Declared volatile so that a size set by setAdSize on one thread is seen when processAd reads
     * it on another.
     */
    protected volatile Controller.Dimensions adDimensions;
    protected DeviceMonitors monitors;
    private PreviousAdDisplayStatus previousAdDisplayStatus;

    /**
     * Constructor of class BaseAdProvider.
     * 
     * @param monitors
     *            current {@link DeviceMonitors}
     */
    public BaseAdProvider(final DeviceMonitors monitors) {
        this.monitors = monitors;
    }

    @Override
    public void getNextAd(final BaseAdConfiguration adConfiguration, final Context context, final OnAdCallback callback,
            PreviousAdDisplayStatus previousAdDisplayStatus) {
        this.previousAdDisplayStatus = previousAdDisplayStatus;

        // The factory needs a Context, so it is built only from the first getNextAd call.
        // processAd depends on that call having run at least once.
        if (factory == null) {
            factory = AdViewFactory.createFactory(context);
        }
    }

    @Override
    public void setAdSize(final Controller.Dimensions adDimensions) {
        this.adDimensions = adDimensions;
    }

    /**
     * Creates the ad view for the given ad, reporting factory failures to the callback.
     */
    protected void processAd(Ad result, BaseAdConfiguration adConfiguration, final OnAdCallback onAdCallback) {
        try {
            // The status stored by the latest getNextAd is passed along, so the view is built with
            // the outcome of the previous display.
            factory.createAdView(onAdCallback, result, adConfiguration, monitors, adDimensions, previousAdDisplayStatus);
        } catch (AdViewFactoryException e) {
            LOGGER.d("Sending error callback");
            onAdCallback.onError(new AdProviderException(e.getErrorCause(), "Failed to provide ad.", e));
        }
    }

    public Ad getLastAd() {
        return lastAd;
    }

    public void setLastAd(Ad lastAd) {
        this.lastAd = lastAd;

        // Before the first getNextAd there is no factory yet, so only the field is updated.
        if (factory != null) {
            factory.setLastAd(lastAd);
        }
    }

}
