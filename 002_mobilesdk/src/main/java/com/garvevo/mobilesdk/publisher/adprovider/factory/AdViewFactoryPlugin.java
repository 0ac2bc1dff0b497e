/*
 * Base for plugins that turn a parsed Ad into an AdView and report the result through an
 * AdProvider callback. build calls the subclass's buildAdView and sends the view to onAd, or
 * converts a failure to onError, so an AdViewFactoryException never reaches the caller. The
 * factory passed in is held for subclasses to query, as MediationPlugin does for the last ad.
 */
package com.garvevo.mobilesdk.publisher.adprovider.factory;

import android.content.Context;

import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.AdProvider;
import com.garvevo.mobilesdk.publisher.adprovider.AdProviderException;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

public abstract class AdViewFactoryPlugin {
	
	private AdViewFactory factory;

	public AdViewFactoryPlugin(AdViewFactory factory) {
		super();
		this.factory = factory;
	}
	
	protected AdViewFactory getFactory() {
		return factory;
	}

    public void build(AdProvider.OnAdCallback callback, Context context, Ad ad, BaseAdConfiguration adConfiguration, DeviceMonitors monitors, Controller.Dimensions dimensions, PreviousAdDisplayStatus previousAdDisplayStatus) {
        try {
            // previousAdDisplayStatus is not used here; subclasses override build to consult it.
            callback.onAd(buildAdView(context, ad, adConfiguration, monitors, dimensions));
        } catch (AdViewFactoryException e) {
            callback.onError(new AdProviderException(e));
        }
    }
	
    protected abstract AdView buildAdView(Context context, Ad ad, BaseAdConfiguration adConfiguration, DeviceMonitors monitors, Controller.Dimensions dimensions) throws AdViewFactoryException;
	
}
