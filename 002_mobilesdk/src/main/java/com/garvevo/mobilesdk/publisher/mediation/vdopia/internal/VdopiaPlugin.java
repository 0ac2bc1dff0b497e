/*
 * Mediation plugin that builds the Vdopia-backed AdView for an ad request. It chooses the banner
 * or the interstitial adapter from the configuration's placement type and reports every
 * construction failure as AdViewFactoryException.
 */
package com.garvevo.mobilesdk.publisher.mediation.vdopia.internal;

import android.app.Activity;
import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryException;
import com.garvevo.mobilesdk.publisher.adprovider.factory.MediationPlugin;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.vdopia.VdopiaConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

public class VdopiaPlugin extends MediationPlugin {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(VdopiaPlugin.class);

    /**
     * Instantiates a new VdopiaPlugin.
     *
     * @param parentFactory
     *            the parent factory
     */
    public VdopiaPlugin(AdViewFactory parentFactory) {
        super(parentFactory);
    }

    @Override
    public AdView buildAdView(final Context context, final Ad mediationAd,
            final BaseAdConfiguration adConfiguration, final DeviceMonitors deviceMonitors,
            final Controller.Dimensions closeButtonPosition) throws AdViewFactoryException {

        VdopiaConfiguration vdopiaConfig = adConfiguration.getVdopiaConfiguration();
        // A missing Vdopia configuration fails before any adapter is built, because the
        // interstitial adapter reads it to initialize the kernel and again on each load.
        if (vdopiaConfig == null) {
            LOGGER.e("Can't create Vdopia Ad: there is no configuration for Vdopia Ads.");
            throw new AdViewFactoryException("There is no Vdopia Configuration available.");
        } else {
            try {
                AdView view = null;
                switch (adConfiguration.getPlacementType()) {
                case INLINE:
                    // Both adapters take an Activity. A non-Activity context fails this cast with
                    // ClassCastException, which the catch below wraps as AdViewFactoryException.
                    view = new VdopiaBannerAd((Activity) context, adConfiguration, mediationAd,
                            deviceMonitors.getNetworkMonitor());
                    break;
                case INTERSTITIAL:
                    view = new VdopiaInterstitialAd((Activity) context, adConfiguration, mediationAd,
                            deviceMonitors.getNetworkMonitor());
                    break;
                default:
                    // This exception is itself caught below and wrapped in a second
                    // AdViewFactoryException.
                    throw new AdViewFactoryException("Cannot create Vdopia view for the given configuration.");
                }
                return view;
            } catch (Exception e) {
                // Every failure during construction, runtime exceptions included, reaches the
                // caller as AdViewFactoryException.
                throw new AdViewFactoryException(e);
            }
        }
    }
}
