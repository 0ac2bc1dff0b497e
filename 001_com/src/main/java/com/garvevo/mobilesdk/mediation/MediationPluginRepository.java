/*
 * Keeps one plugin instance per mediation partner named in the ad configuration, looked up by
 * partner id. The constructor fills the map from the first configuration. Later updatePlugins
 * calls only add plugins for partners not yet present, and existing plugins are never replaced or
 * removed.
 */
package com.garvevo.mobilesdk.mediation;

import android.content.Context;

import com.garvevo.mobilesdk.adprovider.AdViewFactory;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.mediation.admob.internal.AdmobPlugin;
import com.garvevo.mobilesdk.mediation.greystripe.internal.GreystripePlugin;
import com.garvevo.mobilesdk.mediation.millennial.internal.MillennialPlugin;
import com.garvevo.mobilesdk.mediation.vdopia.internal.VdopiaPlugin;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to the mediation plugins supported by the ad configuration.
 * 
 */
public class MediationPluginRepository {

    private Map<MediationPartnerId, MediationPlugin> mediationPlugins;

    private Set<MediationPartnerId> pluginTypes;

    private NetworkMonitor networkMonitor;

    private AdViewFactory adViewFactory;

    private Context context;

    public MediationPluginRepository(final AdViewFactory adViewFactory, final NetworkMonitor networkMonitor,
            final AdConfiguration adConfig, final Context context) {
        this.context = context;
        this.adViewFactory = adViewFactory;
        this.networkMonitor = networkMonitor;
        updatePlugins(adConfig);
    }

    public MediationPlugin getPlugin(final MediationPartnerId mediationId) {
        return mediationPlugins.get(mediationId);
    }

    public void updatePlugins(final AdConfiguration adConfig) {
        // The map is created once, on the first call whose configuration has partners.
        if (mediationPlugins == null && adConfig.hasMediationPartners()) {
            mediationPlugins = new HashMap<MediationPartnerId, MediationPlugin>();
        }

        // pluginTypes is assigned only here, so later calls compare against the partners of the
        // first configuration.
        if (pluginTypes == null) {
            pluginTypes = new HashSet<MediationPartnerId>(adConfig.getSupportedMediationPartners());
        } else {
            // Returns early when every supported partner is already known. Example: a first ADMOB
            // config creates AdmobPlugin, and a later ADMOB config returns here. A later ADMOB and
            // VDOPIA config continues, skips ADMOB and adds VdopiaPlugin.
            if (pluginTypes.containsAll(adConfig.getSupportedMediationPartners())) {
                return;
            }
        }

        Set<MediationPartnerId> mediationTypes = adConfig.getSupportedMediationPartners();

        for (MediationPartnerId mediationType : mediationTypes) {
            switch (mediationType) {
                case ADMOB:
                    // The containsKey checks keep any existing plugin, so a partner listed again
                    // never gets a second instance.
                    if (!mediationPlugins.containsKey(MediationPartnerId.ADMOB)) {
                        mediationPlugins.put(MediationPartnerId.ADMOB, new AdmobPlugin(adViewFactory,
                                networkMonitor));
                    }
                    break;

                case MILLENNIAL:
                    if (!mediationPlugins.containsKey(MediationPartnerId.MILLENNIAL)) {
                        mediationPlugins.put(MediationPartnerId.MILLENNIAL, new MillennialPlugin(adViewFactory,
                                networkMonitor));
                    }
                    break;

                case GREYSTRIPE:
                    if (!mediationPlugins.containsKey(MediationPartnerId.GREYSTRIPE)) {
                        // Unlike the others, the Greystripe plugin also takes the context and the
                        // configuration given at its creation, and later configurations do not
                        // reach an existing instance.
                        mediationPlugins.put(MediationPartnerId.GREYSTRIPE, new GreystripePlugin(adViewFactory,
                                networkMonitor, context, adConfig));
                    }
                    break;

                case VDOPIA:
                    if (!mediationPlugins.containsKey(MediationPartnerId.VDOPIA)) {
                        mediationPlugins.put(MediationPartnerId.VDOPIA, new VdopiaPlugin(adViewFactory,
                                networkMonitor));
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
