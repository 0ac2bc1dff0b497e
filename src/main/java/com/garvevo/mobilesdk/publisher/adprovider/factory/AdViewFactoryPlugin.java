/*
 * Base class for the builders that AdViewFactory looks up by ad type or partner name. Each
 * subclass turns an Ad plus its configuration, device monitors and dimensions into an AdView
 * through buildAdView, and the default build hands that view straight to the callback's onAd. The
 * plugin keeps the factory it was created with, so subclasses can reach it through getFactory.
 */
package com.garvevo.mobilesdk.publisher.adprovider.factory;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.adprovider.AdProvider;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

/**
 * Plugin for an {@link AdViewFactory} which creates an {@link AdView} from the provided {@link Ad}.
 * 
 */
public abstract class AdViewFactoryPlugin {

    private AdViewFactory factory;

    public AdViewFactoryPlugin(AdViewFactory factory) {
        this.factory = factory;
    }

    protected AdViewFactory getFactory() {
        return factory;
    }

    /**
     * Builds an {@link AdView} for the provided {@link Ad}.
     */
    public void build(AdProvider.OnAdCallback adProviderCallback, Context context, Ad ad,
            BaseAdConfiguration adConfiguration, DeviceMonitors deviceMonitors, Controller.Dimensions adViewDimensions,
            PreviousAdDisplayStatus previousAdDisplayStatus) {
        // This default ignores the previous display status; subclasses that need it must override
        // build itself.
        adProviderCallback.onAd(buildAdView(context, ad, adConfiguration, deviceMonitors, adViewDimensions));
    }

    protected abstract AdView buildAdView(Context context, Ad ad, BaseAdConfiguration adConfiguration,
            DeviceMonitors deviceMonitors, Controller.Dimensions adViewDimensions);

}
