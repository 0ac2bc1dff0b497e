/*
 * Registers with an ad view factory and, on each buildAdView call, constructs a new RichMediaView
 * from the given context, dimensions, ad configuration, device monitors and ad, returning it as an
 * AdView.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.content.Context;

import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactory;
import com.garvevo.mobilesdk.publisher.adprovider.factory.AdViewFactoryPlugin;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;

/**
 * Plugin for {@link RichMediaView} creation.
 * 
 * 
 */
public class GarvevoViewPlugin extends AdViewFactoryPlugin {
    public GarvevoViewPlugin(AdViewFactory adViewFactory) {
        // The factory is handed to the plugin base class, which keeps the link between plugin and
        // factory.
        super(adViewFactory);
    }

    @Override
    public AdView buildAdView(Context context, Ad ad, BaseAdConfiguration baseConfiguration, DeviceMonitors deviceMonitors,
            Controller.Dimensions dimensions) {
        RichMediaView richMediaView = new RichMediaView(context, dimensions, baseConfiguration, deviceMonitors, ad);
        return richMediaView;
    }
}
