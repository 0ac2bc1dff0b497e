package com.garvevo.mobilesdk.mediation.admob.internal;

import com.garvevo.mobilesdk.adprovider.AdViewFactory;
import com.garvevo.mobilesdk.adprovider.AdViewFactoryException;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.MediationPlugin;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.view.internal.AdView;

/**
 * Google AdMob
 */
public class AdmobPlugin extends MediationPlugin {
    private static final LogUtil LOGGER = LogUtil.getInstance(AdmobPlugin.class);
    private NetworkMonitor networkMonitor;

    /**
     * Creates an instance of the AdmobPlugin.
     *
     * @param adViewFactory  A factory to manage creation of Google AdMob AdView objects.
     * @param networkMonitor An instance of NetworkMonitor for reporting
     */
    public AdmobPlugin(AdViewFactory adViewFactory, NetworkMonitor networkMonitor) {
        super(adViewFactory);
        this.networkMonitor = networkMonitor;
    }

    @Override
    protected AdView getMediatedAd(AdConfiguration adConfiguration, Ad mediationConfig) throws AdViewFactoryException {
        // The NetworkMonitor given at construction goes to the factory with every request, and the
        // views build their MediationReporter from it.
        return getFactory().createAdmobAdView(adConfiguration, mediationConfig, networkMonitor);
    }
}
