/*
 * Plugs Vdopia into the SDK's mediation framework by handing each mediated ad request to the
 * factory's Vdopia method, together with the network monitor given to the constructor.
 */
package com.garvevo.mobilesdk.mediation.vdopia.internal;

import com.garvevo.mobilesdk.BaseException;
import com.garvevo.mobilesdk.adprovider.AdViewFactory;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.mediation.MediationPlugin;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.view.internal.AdView;

public class VdopiaPlugin extends MediationPlugin {

    private NetworkMonitor networkMonitor;

    public VdopiaPlugin(AdViewFactory factory, NetworkMonitor networkMonitor) {
        super(factory);
        this.networkMonitor = networkMonitor;
    }

    @Override
    protected AdView getMediatedAd(AdConfiguration adConfiguration, Ad adModel) throws BaseException {
        // The factory builds the actual Vdopia ad view; the network monitor goes along with each
        // request.
        return getFactory().createVdopiaAdView(adConfiguration, adModel, networkMonitor);
    }
}
