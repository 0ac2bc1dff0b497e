/*
 * Shared base for ad providers: getNextAd records the previous display status and lazily builds
 * one AdViewFactory per provider. Subclasses later call processAd with a fetched ad, and the
 * factory builds the view from the stored monitors, ad size and that status. The last ad is kept
 * here and mirrored into the factory once it exists.
 */
package com.garvevo.mobilesdk.publisher.adprovider;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryException;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;

public abstract class BaseAdProvider implements AdProvider {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(BaseAdProvider.class);

    /**
     * Volatile so a size set by setAdSize is seen by processAd wherever it runs.
     */
    protected volatile Controller.Dimensions adDimensions;
    protected DeviceMonitors monitors = null;
    private AdViewFactory factory;
    private Ad lastAd;
    private PreviousAdDisplayStatus previousAdDisplayStatus;

    public BaseAdProvider(DeviceMonitors monitors) {
	this.monitors = monitors;
    }

    @Override
    public void setAdSize(Controller.Dimensions adSize) {
	this.adDimensions = adSize;
    }

    @Override
    public void getNextAd(BaseAdConfiguration adConfiguration, Context context, OnAdCallback callback,
	    PreviousAdDisplayStatus previousAdDisplayStatus) {

	this.previousAdDisplayStatus = previousAdDisplayStatus;
	try {
	    // Created only once; a failure leaves it null so the next call tries again, and this
	    // method returns normally after the error callback, so subclasses carry on.
	    if (factory == null) {
		factory = AdViewFactory.createFactory(context);
	    }
	} catch (Exception e) {
	    callback.onError(new AdProviderException(e));
	}

    }

    protected void processAd(Ad result, BaseAdConfiguration adConfiguration, OnAdCallback onAdCallback) {
	if (factory == null) {
	    // Factory creation failed in getNextAd, which already sent the error callback.
	    LOGGER.d("No ad view factory, ad not processed");
	    return;
	}
	try {
	    factory.createAdView(onAdCallback, result, adConfiguration, monitors, adDimensions,
		    previousAdDisplayStatus);
	} catch (AdViewFactoryException e) {
	    LOGGER.d("Sending error callback");
	    onAdCallback.onError(new AdProviderException("Failed to provide ad.", e));
	}
    }

    public Ad getLastAd() {
	return lastAd;
    }

    public void setLastAd(Ad lastAd) {
	this.lastAd = lastAd;

	// Before the first getNextAd there is no factory, so the ad is only stored here.
	if (this.factory != null) {
	    this.factory.setLastAd(lastAd);
	}
    }
}
