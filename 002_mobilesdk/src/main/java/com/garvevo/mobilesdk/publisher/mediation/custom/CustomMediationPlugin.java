/*
 * Hands a custom mediation entry back to the app instead of building an ad view. build() reads the
 * partner name from the mediation config and reports it through the ad callback as a custom user
 * event. Failures while reading it go to the callback's error path instead, so this plugin never
 * reaches its own buildAdView.
 */
package com.garvevo.mobilesdk.publisher.mediation.custom;

import android.content.Context;

import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.AdProvider;
import com.garvevo.mobilesdk.publisher.adprovider.AdProviderException;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryException;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryPlugin;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

public class CustomMediationPlugin extends AdViewFactoryPlugin {

    public CustomMediationPlugin(AdViewFactory nextPlugin) {
        super(nextPlugin);
    }

    /**
     * Overriding build skips the chain's view-building step. The partner name string becomes the
     * event type the app receives in onCustomUserEvent.
     */
    @Override
    public void build(AdProvider.OnAdCallback onAdCallback, Context context, Ad mediationConfig, BaseAdConfiguration adConfig,
            DeviceMonitors monitors, Controller.Dimensions adContainerDimensions, PreviousAdDisplayStatus previousAdDisplayStatus) {
        try {
            String type = mediationConfig.getMediationPartnerId().getPartnerName();
            onAdCallback.onCustomUserEvent(type);
        } catch (Exception e) {
            onAdCallback.onError(new AdProviderException(e));
        }
    }

    @Override
    protected AdView buildAdView(Context context, Ad mediationConfig, BaseAdConfiguration adConfig, DeviceMonitors adMonitors,
            Controller.Dimensions adContainerDimensions) throws AdViewFactoryException {
        // Not used: build() reports the custom event directly.
        return null;
    }
}
