/*
 * Mediation variant of the plugin that can reuse the previous ad instead of building a new view.
 * It compares the incoming ad with the factory's last ad and asks the callback to keep it when
 * nothing relevant changed. Otherwise it falls back to the normal build path.
 */
package com.garvevo.mobilesdk.publisher.adprovider.factory;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.adprovider.AdProvider;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

public abstract class MediationPlugin extends AdViewFactoryPlugin {
    
    public MediationPlugin(AdViewFactory factory) {
        super(factory);
    }

    @Override
    public void build(AdProvider.OnAdCallback callback, Context context, Ad ad, BaseAdConfiguration adConfiguration, DeviceMonitors monitors, final Controller.Dimensions dimensions, PreviousAdDisplayStatus previousAdDisplayStatus){
        
        Ad previousAd = getFactory().getLastAd();

        // Keeping needs all four conditions: a last ad exists, both ads share the same mediation
        // partner id, isKeepEnabled is true for the incoming partner id, and the previous display
        // reported DISPLAY_SUCCESS. Failing any one rebuilds via buildAdView.
        if (previousAd == null || !ad.getMediationPartnerId().equals(previousAd.getMediationPartnerId()) 
                || !ad.getMediationPartnerId().isKeepEnabled()
                || !PreviousAdDisplayStatus.DISPLAY_SUCCESS.equals(previousAdDisplayStatus)) {
            
            super.build(callback, context, ad, adConfiguration, monitors, dimensions, previousAdDisplayStatus);
            return;

        }
        
        callback.onKeep(ad);
        
    }
    
    @Override
    protected abstract AdView buildAdView(Context context, Ad ad, BaseAdConfiguration adConfiguration, DeviceMonitors monitors, final Controller.Dimensions dimensions);

}
