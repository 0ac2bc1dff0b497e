/*
 * Builds the Millennial ad view for a placement after checking the Millennial settings. The
 * configuration, its ap id and its ad type are checked in that order, and the first missing one is
 * logged and raises AdViewFactoryException. INLINE placements get a MillennialAdView and
 * INTERSTITIAL placements a MillennialInterstitialView. Both need the context to be an Activity.
 */
package com.garvevo.mobilesdk.publisher.mediation.millennial.internal;

import android.app.Activity;
import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryException;
import com.garvevo.mobilesdk.publisher.adprovider.factory.MediationPlugin;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.millennial.MillennialConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

/**
 * MillennialPlugin
 */
public class MillennialPlugin extends MediationPlugin
{
	private static final SDKLogger LOGGER = SDKLogger.getInstance(MillennialPlugin.class);
	
	public MillennialPlugin(AdViewFactory adviewFactory)
	{
		super(adviewFactory);
	}
	
	@Override
	public AdView buildAdView(Context context, Ad content, BaseAdConfiguration adConfiguration, DeviceMonitors deviceMonitors, Controller.Dimensions dimensions) throws AdViewFactoryException 
	{
		MillennialConfiguration millenialConfiguration = adConfiguration.getMillennialConfiguration();
		
		if (millenialConfiguration == null)
		{
			LOGGER.e("Can't create Millenial Ad: there is no configuration for Millenial Ads.");
			throw new AdViewFactoryException("There is no Millenial Configuration available.");
		}
		if (millenialConfiguration.getApid() == null)
		{
			LOGGER.e("Can't create Millenial Ad: There is no APID provided for the Millenial ad configuration.");
			throw new AdViewFactoryException("There is no APID provided for the Millenial ad configuration.");
		}
		// An ad type is required even for interstitials, although MillennialInterstitialView uses
		// a fixed ad type of its own.
		if (millenialConfiguration.getAdType() == null)
		{
			LOGGER.e("Can't create Millenial Ad: There is no AdType provided for the Millenial ad configuration.");
			throw new AdViewFactoryException("There is no AdType provided for the Millenial ad configuration.");
		}
		
		try
		{
			AdView adView;
			
			switch (adConfiguration.getPlacementType())
			{
				case INLINE:
					// A Context that is not an Activity fails this cast with ClassCastException,
					// which the catch below wraps.
					adView = new MillennialAdView((Activity)context, adConfiguration, content, deviceMonitors.getNetworkMonitor());
					break;
					
				case INTERSTITIAL:
					adView = new MillennialInterstitialView((Activity)context, adConfiguration, content, deviceMonitors.getNetworkMonitor());
					break;
					
				default:
					// Thrown inside the try, so the catch wraps it once more, giving an
					// AdViewFactoryException whose cause is this one.
					throw new AdViewFactoryException("Cannot create Millenial view for the given configuration.");
			}
			
			return adView;
		}
		catch(Exception ex)
		{
			// Any failure while building a view, including errors from the MMAdView constructor,
			// reaches the caller as AdViewFactoryException with the original exception as its
			// cause.
			throw new AdViewFactoryException(ex);
		}
	}
}
