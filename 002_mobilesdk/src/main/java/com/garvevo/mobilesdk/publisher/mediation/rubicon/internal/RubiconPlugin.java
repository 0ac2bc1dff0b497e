/*
 * Builds the ad view for the Rubicon mediation partner. It requires a Rubicon configuration,
 * accepts only inline placements, and returns a RubiconAdView, wrapping any construction failure
 * in AdViewFactoryException.
 */
package com.garvevo.mobilesdk.publisher.mediation.rubicon.internal;

import android.app.Activity;
import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryException;
import com.garvevo.mobilesdk.publisher.adprovider.factory.MediationPlugin;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.rubicon.RubiconConfiguration;
import com.garvevo.mobilesdk.publisher.model.PlacementType;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

/**
 * This plug-in provides support for including Rubicon in the set of supported ad networks.
 *
 */
public class RubiconPlugin extends MediationPlugin {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(RubiconPlugin.class);

	public RubiconPlugin(AdViewFactory adViewFactory) {
        super(adViewFactory);
    }

	@Override
	public AdView buildAdView(final Context context,
			final Ad ad,
			final BaseAdConfiguration adConfiguration,
			final DeviceMonitors monitors,
			final Controller.Dimensions dimensions) throws AdViewFactoryException {

        // The configuration carries the MBS request that every Rubicon load sends, so a missing
        // one stops the build before any view exists.
        RubiconConfiguration rubiconConfiguration = adConfiguration.getRubiconConfiguration();
        
        if (rubiconConfiguration == null) {

            LOGGER.e("Can't create Rubicon Ad: there is no configuration for Rubicon Ads.");
            throw new AdViewFactoryException("There is no Rubicon Configuration available.");
        }

        // Any placement type other than INLINE is refused.
        if (adConfiguration.getPlacementType().equals(PlacementType.INLINE)) {
			try {				
				// The context is cast to Activity because the view does its work through the
				// activity's UI thread. A non-Activity context throws ClassCastException, which,
				// like any other constructor exception, is rethrown as AdViewFactoryException.
				return new RubiconAdView((Activity)context, adConfiguration, ad, monitors.getNetworkMonitor());
			} catch (Exception e) {
				throw new AdViewFactoryException(e);
			}
		} else {
			throw new AdViewFactoryException("The Rubicon SDK does not provide support for interstitial ads.");
		}
	}

}
