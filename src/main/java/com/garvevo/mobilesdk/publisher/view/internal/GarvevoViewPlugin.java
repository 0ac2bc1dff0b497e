/*
 * Creates a RichMediaView for an ad when asked by the ad view factory. The factory is passed to
 * the superclass, and buildAdView passes on its context, configuration, monitors, dimensions and
 * ad.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryPlugin;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;

/**
 * The {@link GarvevoViewPlugin} builds {@link RichMediaView}s.
 */
public class GarvevoViewPlugin extends AdViewFactoryPlugin {

    public GarvevoViewPlugin(AdViewFactory adViewFactory) {
        super(adViewFactory);
    }

    @Override
    public AdView buildAdView(Context context, Ad ad, BaseAdConfiguration adConfiguration, DeviceMonitors deviceMonitors, Controller.Dimensions dimensions) {
        // Each call builds a new view. Dimensions come second in the RichMediaView constructor and
        // the ad comes last, unlike the order of this method's parameters.
        RichMediaView richMediaView = new RichMediaView(context, dimensions, adConfiguration, deviceMonitors, ad);
        return richMediaView;
    }
}
