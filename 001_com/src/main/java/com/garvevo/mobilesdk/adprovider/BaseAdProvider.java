/*
 * Shared base for ad providers. It keeps the view factory, the mediation plugin repository and a
 * record of the last ad shown, and turns a fetched Ad into an AdView for the caller. getNextAd
 * must run first, since it creates the factory and repository that processAd and its helpers use.
 * processAd dispatches by ad type, and every result passes through a proxy callback that updates
 * lastAd before forwarding; onMediationAd reads lastAd to decide whether to keep the current
 * partner's ad.
 */
package com.garvevo.mobilesdk.adprovider;

import android.content.Context;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.MediationPlugin;
import com.garvevo.mobilesdk.mediation.MediationPluginRepository;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.mraid.MRAIDController;
import com.garvevo.mobilesdk.view.internal.AdView;

public abstract class BaseAdProvider implements AdProvider {
	private static final LogUtil LOGGER = LogUtil.getInstance(BaseAdProvider.class);

	/**
	 * Volatile so that a size set on one thread is seen by the thread that builds the Garvevo view.
	 */
	protected volatile MRAIDController.Dimensions adDimensions;

	private AdViewFactory factory;

	protected Monitors monitors;

	private MediationPluginRepository mediationPluginClient;

	private Ad lastAd;

	private PreviousAdDisplayStatus previousAdDisplayStatus;

	public BaseAdProvider(Monitors monitors) {
		this.monitors = monitors;
	}

	/**
	 * Each call returns a fresh wrapper around the caller's callback. Success stores the shown
	 * view's mediation config, keep stores the new config, and error clears it, so the next
	 * mediation decision starts with no partner.
	 */
	private OnAdCallback getProxyCallback(final OnAdCallback onAdCallback) {
		return new OnAdCallback() {
			@Override
			public void onAd(AdView adView) {
				lastAd = adView.getMediationConfig();
				onAdCallback.onAd(adView);
			}

			@Override
			public void onError(AdProviderException exception) {
				LOGGER.d("Error, setting mediation state to no mediation partner.");
				lastAd = null;
				onAdCallback.onError(exception);
			}

			@Override
			public void onKeep(Ad newAdConfiguration) {
				lastAd = newAdConfiguration;
				onAdCallback.onKeep(newAdConfiguration);
			}
		};
	}

	public Ad getLastAd() {
		return lastAd;
	}

	@Override
	public void getNextAd(final AdConfiguration adConfiguration, final Context context, final OnAdCallback callback,
			PreviousAdDisplayStatus previousAdDisplayStatus) {
		this.previousAdDisplayStatus = previousAdDisplayStatus;
		try {
			// Built once from the first Context; Contexts passed on later calls never reach the
			// factory.
			if (factory == null) {
				factory = new AdViewFactory(context);
			}
			// The repository is created once and afterwards only refreshed with the new
			// configuration.
			if (mediationPluginClient == null) {
				mediationPluginClient = new MediationPluginRepository(factory, monitors.getNetworkMonitor(),
						adConfiguration, context);
			} else {
				mediationPluginClient.updatePlugins(adConfiguration);
			}
		} catch (Exception ex) {
			// Setup errors go to the raw callback, not the proxy, so lastAd keeps its value.
			callback.onError(new AdProviderException(ex));
		}

	}

	protected void onGarvevoAd(Ad ad, AdConfiguration config, OnAdCallback callback) {
		LOGGER.d("Garvevo ad, setting mediation state to no mediation partner.");
		// Needs the factory from getNextAd; called before it, this dereferences a null factory.
		AdView adView = factory.createGarvevoAdView(ad, adDimensions, config, monitors);
		getProxyCallback(callback).onAd(adView);
	}

	protected void onMediationAd(Ad ad, AdConfiguration config, OnAdCallback callback) throws Exception {
		try {
			// All four conditions must hold. Example: last and new ad come from the same partner,
			// that partner has keep enabled, and the previous display reported DISPLAY_SUCCESS, so
			// onKeep is sent; any other display status leads to a fresh plugin request.
			if (lastAd != null && ad.getMediationPartnerId().equals(lastAd.getMediationPartnerId())
					&& ad.getMediationPartnerId().isKeepEnabled()
					&& PreviousAdDisplayStatus.DISPLAY_SUCCESS.equals(previousAdDisplayStatus)) {
				getProxyCallback(callback).onKeep(ad);
			} else {
				LOGGER.d("Mediation ad, setting mediation state to " + ad.getMediationPartnerId() + ".");
				MediationPlugin plugin = mediationPluginClient.getPlugin(ad.getMediationPartnerId());
				if (plugin != null) {
					plugin.handleMediation(getProxyCallback(callback), config, ad);
				} else {
					LOGGER.w("There is no mediation plugin registered for the following partner: "
							+ ad.getMediationPartnerId());
					// A partner with no registered plugin counts as a mediation failure. processAd
					// then shows the ad as an Garvevo ad instead.
					throw new Exception("There is no mediation plugin registered for the following partner: "
							+ ad.getMediationPartnerId());
				}
			}
		} catch (Exception ex) {
			// Every failure, including a null partner id, leaves as a generic Exception so that
			// processAd can fall back.
			throw new Exception("Mediation failed", ex);
		}
	}

	protected void processAd(Ad ad, AdConfiguration config, OnAdCallback callback) {
		try {
			if (ad != null) {
				LOGGER.d("Sending ad callback.");
				// A type outside these three cases sends no callback at all. A null type throws
				// here and ends in the error callback below.
				switch (ad.getAdType()) {
					case GARVEVO_RICH:
						onGarvevoAd(ad, config, callback);
						break;
					case GARVEVO_SIMPLE:
						onGarvevoAd(ad, config, callback);
						break;
					case MEDIATION: {
						try {
							onMediationAd(ad, config, callback);
						} catch (Exception ex) {
							// Fallback: the same mediation Ad is rendered as a Garvevo view. If
							// that also throws, the outer catch reports the error.
							onGarvevoAd(ad, config, callback);
						}
						break;
					}
				}
			} else {
				LOGGER.d("Sending error callback.");
				getProxyCallback(callback).onError(new AdProviderException("There are no ads."));
			}
		} catch (Exception ex) {
			LOGGER.d("Sending error callback");
			getProxyCallback(callback).onError(new AdProviderException("Failed to provide ad.", ex));
		}
	}

	@Override
	public void setAdSize(MRAIDController.Dimensions adDimensions) {
		this.adDimensions = adDimensions;
	}

	public void setLastAd(Ad lastAd) {
		this.lastAd = lastAd;
	}
}
