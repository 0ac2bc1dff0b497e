/*
 * Base for mediation partner plugins: subclasses build a partner ad view in getMediatedAd, and
 * handleMediation delivers that view or any failure to the ad provider's callback.
 */
package com.garvevo.mobilesdk.mediation;

import com.garvevo.mobilesdk.BaseException;
import com.garvevo.mobilesdk.adprovider.AdProvider;
import com.garvevo.mobilesdk.adprovider.AdProviderException;
import com.garvevo.mobilesdk.adprovider.AdViewFactory;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.view.internal.AdView;

/**
 * Interface for implementations to be used for mediation.
 * 
 */
public abstract class MediationPlugin {

    private AdViewFactory factory;

    public MediationPlugin(final AdViewFactory factory) {
        this.factory = factory;
    }

    protected AdViewFactory getFactory() {
        return factory;
    }

    protected abstract AdView getMediatedAd(final AdConfiguration adConfig, final Ad adData) throws BaseException;

    public void handleMediation(final AdProvider.OnAdCallback callback, final AdConfiguration adConfig, final Ad adData) {
        // Any Exception from getMediatedAd, or from the callback's onAd, is wrapped in
        // AdProviderException and passed to onError instead of propagating.
        try {
            callback.onAd(getMediatedAd(adConfig, adData));
        } catch (Exception e) {
            callback.onError(new AdProviderException(e));
        }
    }

}
