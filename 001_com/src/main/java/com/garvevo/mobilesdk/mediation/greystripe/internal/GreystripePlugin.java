/*
 * Mediation plugin for Greystripe: on the first request for an ad it initializes the Greystripe
 * SDK with the application ID from the configuration passed to the constructor, then leaves
 * creation of each banner or interstitial view to the factory. The initializedSDK flag keeps
 * initialization to the first call of getMediatedAd on this plugin instance.
 */
package com.garvevo.mobilesdk.mediation.greystripe.internal;

import android.content.Context;

import com.garvevo.mobilesdk.BaseException;
import com.garvevo.mobilesdk.adprovider.AdViewFactory;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.MediationPlugin;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.view.internal.AdView;
import com.greystripe.android.sdk.GSSDK;

public class GreystripePlugin extends MediationPlugin {
    private static final LogUtil LOGGER = LogUtil.getInstance(GreystripePlugin.class);

    private Context context;
    /**
     * Flipped after the first successful initialization; if initialize throws, the flag stays
     * false and the next call tries again.
     */
    private boolean initializedSDK = false;
    private AdConfiguration adConfiguration;
    private NetworkMonitor networkMonitor;

    public GreystripePlugin(AdViewFactory adViewFactory, NetworkMonitor networkMonitor, Context context,
                            AdConfiguration adConfiguration) {
        super(adViewFactory);
        this.networkMonitor = networkMonitor;
        this.adConfiguration = adConfiguration;
        this.context = context;
    }

    private void initGreystripeSDK() {
        // Uses the constructor's configuration, not the one passed to getMediatedAd.
        GSSDK.initialize(context, adConfiguration.getGreystripeConfiguration().getApplicationId());
    }

    @Override
    protected AdView getMediatedAd(AdConfiguration adConfiguration, Ad mediationConfig) throws BaseException {
        if (!this.initializedSDK) {
            initGreystripeSDK();
            this.initializedSDK = true;
        }
        // The plugin's NetworkMonitor is handed on so each created view can build its own
        // reporter.
        AdView adView = getFactory().createGreystripeAdView(adConfiguration, mediationConfig, networkMonitor);
        LOGGER.d("Created Greystripe ad: " + adView.hashCode());
        return adView;
    }

}
