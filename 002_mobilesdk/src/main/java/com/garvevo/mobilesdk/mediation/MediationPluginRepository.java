/*
 * Keeps one mediation plugin per partner ID, built from the partners an ad configuration lists.
 * The constructor fills the map through updatePlugins, later configurations can add to it, and
 * getPlugin reads it.
 */
package com.garvevo.mobilesdk.mediation;

import android.content.Context;

import com.garvevo.mobilesdk.adprovider.AdViewFactory;
import com.garvevo.mobilesdk.configuration.BaseAdConfiguration;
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

public class MediationPluginRepository
{

	/**
	 * Created only when a configuration has mediation partners.
	 */
	private Map<MediationPartnerId, MediationPlugin> mediationPlugins;

	/**
	 * Filled from the first configuration's partners and not changed by later calls.
	 */
	private Set<MediationPartnerId> pluginTypes;

	private AdViewFactory adViewFactory;

	private NetworkMonitor networkMonitor;

	private Context context;

	public MediationPluginRepository(AdViewFactory adViewFactory, NetworkMonitor networkMonitor,
			BaseAdConfiguration adConfiguration, Context context)
	{
		this.context = context;
		this.adViewFactory = adViewFactory;
		this.networkMonitor = networkMonitor;
		updatePlugins(adConfiguration);
	}

	/**
	 * Returns early when every partner in the new configuration is already in the first set.
	 * Otherwise it adds a plugin for each listed partner not yet mapped and keeps the existing
	 * ones. For example, a first configuration with {ADMOB} followed by one with {ADMOB, VDOPIA}
	 * adds only VDOPIA.
	 */
	public void updatePlugins(BaseAdConfiguration adConfiguration)
	{
		if (mediationPlugins == null && adConfiguration.hasMediationPartners())
		{
			mediationPlugins = new HashMap<MediationPartnerId, MediationPlugin>();
		}
		if (pluginTypes == null)
		{
			pluginTypes = new HashSet<MediationPartnerId>(adConfiguration.getSupportedMediationPartners());
		}
		else if (pluginTypes.containsAll(adConfiguration.getSupportedMediationPartners()))
		{
			return;
		}

		for (MediationPartnerId mediationPartner : adConfiguration.getSupportedMediationPartners())
		{
			switch (mediationPartner)
			{
			case ADMOB:
				if (!mediationPlugins.containsKey(MediationPartnerId.ADMOB))
				{
					mediationPlugins.put(MediationPartnerId.ADMOB, new AdmobPlugin(adViewFactory, networkMonitor));
				}
				break;
			case MILLENNIAL:
				if (!mediationPlugins.containsKey(MediationPartnerId.MILLENNIAL))
				{
					mediationPlugins.put(MediationPartnerId.MILLENNIAL, new MillennialPlugin(adViewFactory,
							networkMonitor));
				}
				break;
			case GREYSTRIPE:
				if (!mediationPlugins.containsKey(MediationPartnerId.GREYSTRIPE))
				{
					// Unlike the other plugins, Greystripe also gets the context and the
					// configuration passed to this call.
					mediationPlugins.put(MediationPartnerId.GREYSTRIPE, new GreystripePlugin(adViewFactory,
							networkMonitor, context, adConfiguration));
				}
				break;
			case VDOPIA:
				if (!mediationPlugins.containsKey(MediationPartnerId.VDOPIA))
				{
					mediationPlugins.put(MediationPartnerId.VDOPIA, new VdopiaPlugin(adViewFactory, networkMonitor));
				}
				break;
			// Partners without a case here get no plugin.
			default:
				break;
			}
		}

	}

	/**
	 * Returns null for a partner that has no plugin.
	 */
	public MediationPlugin getPlugin(MediationPartnerId partnerId)
	{
		return this.mediationPlugins.get(partnerId);
	}

}
