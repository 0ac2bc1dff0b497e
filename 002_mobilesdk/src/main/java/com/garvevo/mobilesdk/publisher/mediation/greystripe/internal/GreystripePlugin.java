/*
 * Builds Greystripe ad views for the mediation plugin chain. buildAdView checks that a Greystripe
 * configuration and an application id exist, then initializes the Greystripe SDK with that id. It
 * returns the banner view for inline placements and the interstitial view for interstitial
 * placements. Other placement types, and errors while constructing a view, come back to the caller
 * as AdViewFactoryException.
 */
package com.garvevo.mobilesdk.publisher.mediation.greystripe.internal;

import android.app.Activity;
import android.content.Context;

import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryException;
import com.garvevo.mobilesdk.publisher.adprovider.factory.MediationPlugin;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.greystripe.GreystripeConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.greystripe.android.sdk.GSSDK;

public class GreystripePlugin extends MediationPlugin {

    public GreystripePlugin(AdViewFactory nextPlugin) {
        super(nextPlugin);
    }

    @Override
    public AdView buildAdView(Context context, Ad mediationConfig, BaseAdConfiguration adConfig, DeviceMonitors adMonitors,
            Controller.Dimensions adContainerDimensions) throws AdViewFactoryException {
        GreystripeConfiguration config = adConfig.getGreystripeConfiguration();
        if (config == null) {
            throw new AdViewFactoryException("There is no Greystripe Configuration available.");
        }
        String applicationID = config.getApplicationId();
        if (applicationID == null) {
            throw new AdViewFactoryException("There is no application id defined for the Greystripe ads.");
        }
        // Initialization runs on every build, after validation and before the view that uses
        // Greystripe is created.
        GSSDK.initialize(context, applicationID);
        try {
            AdView adView;
            switch (adConfig.getPlacementType()) {
                case INLINE:
                    // Both views need an Activity. If the context is not one, the cast throws
                    // ClassCastException, and the catch below wraps it.
                    adView = new GreystripeBannerView((Activity) context, adConfig, mediationConfig, adMonitors.getNetworkMonitor());
                    break;
                case INTERSTITIAL:
                    adView = new GreystripeInterstitialView((Activity) context, adConfig, mediationConfig, adMonitors.getNetworkMonitor());
                    break;
                default:
                    throw new AdViewFactoryException("Cannot create Greystripe view for the given configuration.");
            }
            return adView;
        } catch (Exception e) {
            throw new AdViewFactoryException(e);
        }
    }
}
