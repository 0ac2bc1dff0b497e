/*
 * Supplies Millennial ads to the mediation framework: when MediationPlugin asks for a mediated ad,
 * getMediatedAd hands the configuration, the ad entry and the NetworkMonitor given at construction
 * to the factory's createMillenialAdView.
 */
package com.garvevo.mobilesdk.mediation.millennial.internal;

import com.garvevo.mobilesdk.BaseException;
import com.garvevo.mobilesdk.adprovider.AdViewFactory;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.mediation.MediationPlugin;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.view.internal.AdView;

public class MillennialPlugin extends MediationPlugin {
    /**
     * Kept only to pass to the factory on each request.
     */
    private NetworkMonitor networkMonitor;

    public MillennialPlugin(AdViewFactory factory,
                            NetworkMonitor networkMonitor) {
        super(factory);
        this.networkMonitor = networkMonitor;
    }

    @Override
    protected AdView getMediatedAd(AdConfiguration adConfiguration, Ad mediationConfig) throws BaseException {
        return getFactory().createMillenialAdView(adConfiguration, mediationConfig, networkMonitor);
    }
}
