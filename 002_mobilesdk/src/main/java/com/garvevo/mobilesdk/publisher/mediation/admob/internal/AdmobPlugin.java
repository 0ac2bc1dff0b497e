/*
 * Builds the AdMob-backed AdView for a mediation entry. It checks that an AdmobConfiguration with
 * an ad unit id exists, then picks the inline or the interstitial wrapper by the placement type.
 * Every failure leaves as an AdViewFactoryException.
 */
package com.garvevo.mobilesdk.publisher.mediation.admob.internal;

import android.app.Activity;
import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryException;
import com.garvevo.mobilesdk.publisher.adprovider.factory.MediationPlugin;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.admob.AdmobConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

public class AdmobPlugin extends MediationPlugin {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(AdmobPlugin.class);

	public AdmobPlugin(AdViewFactory factory) {
		super(factory);
	}

    /** {@inheritDoc} */
	@Override
    public AdView buildAdView(Context context, Ad mediationConfiguration, BaseAdConfiguration adConfiguration, DeviceMonitors deviceMonitors, Controller.Dimensions containerDimensions) throws AdViewFactoryException {

    	// The configuration is checked before the ad unit id, so a missing configuration is
    	// reported on its own and never reaches the getAdUnitId() call.
    	AdmobConfiguration admobConfig = adConfiguration.getAdmobConfiguration();

    	if (admobConfig == null) {
            LOGGER.e("Can't create Admob Ad: There is no Admob Configuration available.");
            throw new AdViewFactoryException("There is no Admob Configuration available.");
        } else if (admobConfig.getAdUnitId() == null) {
            LOGGER.e("Can't create Admob Ad: There is no ad-unit-id defined for Admob ads.");
            throw new AdViewFactoryException("There is no ad-unit-id defined for Admob ads.");
        }

    	// Every exception thrown while building is wrapped again by the catch below, including the
    	// default branch's own AdViewFactoryException. For example, a Context that is not an
    	// Activity fails the cast with ClassCastException and leaves as an AdViewFactoryException
    	// with that cause.
    	try {
    		// A null placement type makes this enum switch throw NullPointerException, which is
    		// wrapped in the same way.
    		switch(adConfiguration.getPlacementType()) {
			case INLINE:
				return new AdmobView((Activity) context, adConfiguration, mediationConfiguration, deviceMonitors.getNetworkMonitor());
			case INTERSTITIAL:
				return new AdmobInterstitialView((Activity) context, adConfiguration, mediationConfiguration, deviceMonitors.getNetworkMonitor());
			default:
				throw new AdViewFactoryException("Cannot create Admob view for the given configuration.");
    		}
		} catch (Exception e) {
			throw new AdViewFactoryException(e);
		}
    }

}
