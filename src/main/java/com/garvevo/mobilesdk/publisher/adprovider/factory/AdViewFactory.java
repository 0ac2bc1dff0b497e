package com.garvevo.mobilesdk.publisher.adprovider.factory;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.AdProvider;
import com.garvevo.mobilesdk.publisher.adprovider.AdProviderException;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.custom.CustomMediationPlugin;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.GarvevoViewPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating different {@link AdView}s.
 * <p>
 * Instances of {@link AdViewFactoryPlugin} can be registered in this factory. These plugins will be used to build
 * the {@link AdView}.
 * 
 */
public class AdViewFactory {

    private Context context;

    /** Builders for available {@link AdView}s. The Map's keys are {@link AdType}s or partner IDs. */
    private Map<String, AdViewFactoryPlugin> builders = new HashMap<String, AdViewFactoryPlugin>();

    private Ad lastAd;

    private AdViewFactory(Context context) {
        this.context = context;
    }

    /**
     * Builders are registered before the factory is returned, so createAdView never runs against
     * an empty builder map.
     */
    public static AdViewFactory createFactory(Context context) {
        AdViewFactory factory = new AdViewFactory(context);
        factory.registerBuilders();
        return factory;
    }

    public Ad getLastAd() {
        return lastAd;
    }

    public void setLastAd(Ad lastAd) {
        this.lastAd = lastAd;
    }

    /**
     * Registers all known {@link AdViewFactoryPlugin}s (garvevo views and mediation).
     */
    private void registerBuilders() {
        final AdViewFactoryPlugin garvevoBuilder = new GarvevoViewPlugin(this);
        // One GarvevoViewPlugin instance is shared by all four garvevo ad types, keyed by the enum
        // constant name.
        for (AdType adType : new AdType[] {AdType.GARVEVO_RICH, AdType.GARVEVO_SIMPLE, AdType.MRAID, AdType.ORMMA}) {
            builders.put(adType.name(), garvevoBuilder);
        }

        // Partner names share the same map as ad type names, so a partner name equal to an AdType
        // name would replace that type's builder.
        for (MediationPartnerId partnerId : new MediationPartnerId[] {MediationPartnerId.CUSTOM}) {
            builders.put(partnerId.getPartnerName(), new CustomMediationPlugin(this));
        }
    }

    /**
     * Returns best {@link AdViewFactoryPlugin} implementation for the given {@link Ad}.
     */
    private AdViewFactoryPlugin getBuilderForAd(Ad ad) {
        // MEDIATION ads are routed by partner name; every other type by its enum name, matching
        // the keys set in registerBuilders.
        switch (ad.getAdType()) {
        case MEDIATION:
            return builders.get(ad.getMediationPartnerId().getPartnerName());
        default:
            return builders.get(ad.getAdType().name());
        }
    }

    /**
     * Creates {@link AdView} for the given {@link Ad}. If there is a builder registered for the {@code ad}, it will be
     * used to create the view. Otherwise an {@link AdViewFactoryException} is thrown.
     * 
     * @param adProviderCallback callback
     * @param ad advertisement
     * @param adConfiguration ad configuration
     * @param deviceMonitors device monitors
     * @param adViewDimensions {@link AdView} dimensions
     * @param previousAdDisplayStatus display status of the previous ad
     * @throws AdViewFactoryException if the provided {@code ad} could not be handled by this factory. Which means there
     *         is no builder registered for the {@code ad}.
     */

	public void createAdView(AdProvider.OnAdCallback adProviderCallback,Ad ad, 
                             BaseAdConfiguration adConfiguration, DeviceMonitors deviceMonitors, Controller.Dimensions adViewDimensions,
                             PreviousAdDisplayStatus previousAdDisplayStatus)
            throws AdViewFactoryException {
        // A null builder means neither the type nor the partner name was registered.
        AdViewFactoryPlugin builder = getBuilderForAd(ad);
        if (builder == null) {
            throw new AdViewFactoryException(ErrorCause.UNDEFINED, "No builder registered for the " + ad.getAdType()
                    + (ad.getMediationPartnerId() == null ? "!" : ", partnerID: " + ad.getMediationPartnerId() + "!"));
        }
        // The plugin gets a proxy rather than the caller's callback, so lastAd follows every
        // result the plugin reports.
        builder.build(getProxyCallback(adProviderCallback), context, ad, adConfiguration, deviceMonitors, adViewDimensions, previousAdDisplayStatus);
    }

    /**
     * Proxies all callbacks provided by the {@link AdProvider} and stores the last {@link Ad}.
     */
    private AdProvider.OnAdCallback getProxyCallback(final AdProvider.OnAdCallback onAdCallback) {
        // onKeep and onAd record the ad as lastAd, onError clears it to null, and
        // onCustomUserEvent leaves it unchanged; each then forwards to the wrapped callback.
        return new AdProvider.OnAdCallback() {

            @Override
            public void onKeep(Ad ad) {
                lastAd = ad;
                onAdCallback.onKeep(ad);
            }

            @Override
            public void onError(AdProviderException adProviderException) {
                lastAd = null;
                onAdCallback.onError(adProviderException);

            }

            @Override
            public void onAd(com.garvevo.mobilesdk.publisher.view.internal.AdView adView) {
                lastAd = adView.getAd();
                onAdCallback.onAd(adView);
            }

            @Override
            public void onCustomUserEvent(String customEvent) {
                onAdCallback.onCustomUserEvent(customEvent);
            }
        };
    }

}
