package com.garvevo.mobilesdk.publisher.mediation.custom;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.AdProvider;
import com.garvevo.mobilesdk.publisher.adprovider.AdProviderException;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryPlugin;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

/**
 * Handles ads whose mediation partner is custom without building a view. build sends the ad's
 * partner name to the callback as a custom user event. Any exception, including one from a null
 * partner id or from the callback itself, is reported through onError with ErrorCause.UNDEFINED.
 * The shown build never calls buildAdView, and buildAdView always returns null.
 */
public class CustomMediationPlugin extends AdViewFactoryPlugin
{
    public CustomMediationPlugin(AdViewFactory adViewFactory)
    {
        super(adViewFactory);
    }

    @Override
    public void build(AdProvider.OnAdCallback callback, Context context, Ad ad, BaseAdConfiguration adConfig, DeviceMonitors devices, Controller.Dimensions deviceDimensions, PreviousAdDisplayStatus previousAdDisplayStatus)
    {
        try
        {
            // A null partner id throws NullPointerException here, which turns into the onError
            // call below.
            callback.onCustomUserEvent(ad.getMediationPartnerId().getPartnerName());
        }
        catch (Exception e)
        {
            // If onCustomUserEvent itself throws, the callback receives onError after the event
            // call has already been made.
            callback.onError(new AdProviderException(ErrorCause.UNDEFINED, e));
        }
    }

    @Override
    protected AdView buildAdView(Context context, Ad ad, BaseAdConfiguration adConfig, DeviceMonitors devices, Controller.Dimensions deviceDimensions)
    {
        // UNUSED
        return null;
    }
}
