/*
 * Builds the AdView that shows a served ad, with one method per mediation partner plus one for the
 * SDK's own MRAID-based view. Each partner method first checks that the AdConfiguration carries
 * that partner's settings, then picks the banner or interstitial class by placement type, and
 * rethrows any construction failure as AdViewFactoryException. The factory keeps only the Context
 * given at construction, so every view it makes is tied to that Context.
 */
package com.garvevo.mobilesdk.adprovider;

import android.app.Activity;
import android.content.Context;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.admob.AdmobConfiguration;
import com.garvevo.mobilesdk.mediation.admob.internal.AdmobInterstitialView;
import com.garvevo.mobilesdk.mediation.admob.internal.AdmobView;
import com.garvevo.mobilesdk.mediation.greystripe.GreystripeConfiguration;
import com.garvevo.mobilesdk.mediation.greystripe.internal.GreystripeBannerView;
import com.garvevo.mobilesdk.mediation.greystripe.internal.GreystripeInterstitialView;
import com.garvevo.mobilesdk.mediation.millennial.MillennialConfiguration;
import com.garvevo.mobilesdk.mediation.millennial.internal.MillennialAdView;
import com.garvevo.mobilesdk.mediation.millennial.internal.MillennialInterstitialView;
import com.garvevo.mobilesdk.mediation.vdopia.internal.VdopiaBannerAd;
import com.garvevo.mobilesdk.mediation.vdopia.internal.VdopiaInterstitialAd;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.mraid.MRAIDController;
import com.garvevo.mobilesdk.view.internal.AdView;
import com.garvevo.mobilesdk.view.internal.MRAIDView;

/**
 * The factory for creating base ad views used for simple ad view panning or mediation ad view panning.
 */
public class AdViewFactory {
	private static final LogUtil LOGGER = LogUtil.getInstance(AdViewFactory.class);

	/**
	 * Set once in the constructor and shared by every create method; BaseAdProvider builds a
	 * single factory from the first Context it receives.
	 */
	private Context context;

	/**
	 * Every mediation create method casts this context to Activity. A non-Activity context fails
	 * there, and the failure reaches the caller wrapped in AdViewFactoryException.
	 * createGarvevoAdView needs only a plain Context.
	 */
	public AdViewFactory(Context context) {
		this.context = context;
	}

	/**
	 * Admob path. A missing Admob configuration or ad-unit id is logged and thrown before any view
	 * is built.
	 */
	public AdView createAdmobAdView(AdConfiguration adConfiguration, Ad mediationConfig, NetworkMonitor networkMonitor)
			throws AdViewFactoryException {
		AdView result;

		// Both checks sit outside the try below, so these exceptions reach the caller unwrapped,
		// carrying their own message.
		AdmobConfiguration admobConfig = adConfiguration.getAdmobConfiguration();
		if (admobConfig == null) {
			LOGGER.e("Can't create Admob Ad: There is no Admob Configuration available in the AndroidManifest.xml.");
			throw new AdViewFactoryException("There is no Admob Configuration available in the AndroidManifest.xml.");
		} else if (admobConfig.getAdUnitId() == null) {
			LOGGER.e("Can't create Admob Ad: There is no ad-unit-id defined for Admob ads in the AndroidManifest.xml.");
			throw new AdViewFactoryException(
					"There is no ad-unit-id defined for Admob ads in the AndroidManifest.xml.");
		}

		try {
			// Inside the try every exception is wrapped once more, including the
			// AdViewFactoryException from the default case and the NullPointerException a null
			// placement type causes in the switch, so the caller sees those detailed messages only
			// as the cause.
			switch (adConfiguration.getPlacementType()) {
				case INLINE:
					result = new AdmobView((Activity) context, adConfiguration, mediationConfig, networkMonitor);
					break;
				case INTERSTITIAL:
					result = new AdmobInterstitialView((Activity) context, adConfiguration, mediationConfig,
							networkMonitor);
					break;
				default:
					throw new AdViewFactoryException(
							"Cannot create Admob view for the given configuration in the AndroidManifest.xml.");
			}
		} catch (Exception ex) {
			throw new AdViewFactoryException(ex);
		}

		return result;
	}

	/**
	 * Garvevo path: no validation and no exception wrapping. The MRAIDView gets the plain Context,
	 * the dimensions and the monitors, and the ad is attached only after construction. The
	 * dimensions are null if no size was ever set on the provider.
	 */
	public AdView createGarvevoAdView(Ad adConfiguration, MRAIDController.Dimensions adDimensions,
			AdConfiguration config, Monitors monitors) {
		MRAIDView mraidView = new MRAIDView(context, adDimensions, config, monitors);
		mraidView.setAd(adConfiguration);

		return mraidView;
	}

	/**
	 * Greystripe path, same shape as the Admob one, except that a missing configuration or
	 * application id is thrown without a log entry.
	 */
	public AdView createGreystripeAdView(AdConfiguration adConfiguration, Ad mediationConfig,
			NetworkMonitor networkMonitor) throws AdViewFactoryException {
		AdView result;

		// As in the Admob method, these checks run outside the try, so their exceptions are not
		// wrapped.
		GreystripeConfiguration greystripeConfig = adConfiguration.getGreystripeConfiguration();
		if (greystripeConfig == null) {
			throw new AdViewFactoryException(
					"There is no Greystripe Configuration available in the AndroidManifest.xml.");
		} else if (greystripeConfig.getApplicationId() == null) {
			throw new AdViewFactoryException(
					"There is no application id defined for the Greystripe ads in the AndroidManifest.xml.");
		}

		try {
			switch (adConfiguration.getPlacementType()) {
				case INLINE:
					result = new GreystripeBannerView((Activity) context, adConfiguration, mediationConfig,
							networkMonitor);
					break;
				case INTERSTITIAL:
					result = new GreystripeInterstitialView((Activity) context, adConfiguration, mediationConfig,
							networkMonitor);
					break;
				default:
					throw new AdViewFactoryException(
							"Cannot create Greystripe view for the given configuration in the AndroidManifest.xml.");
			}
		} catch (Exception ex) {
			throw new AdViewFactoryException(ex);
		}

		return result;
	}

	/**
	 * Millennial path with three checks in order: configuration, APID, then ad type. The first
	 * null found is logged and thrown, so a configuration missing both APID and ad type reports
	 * only the APID.
	 */
	public AdView createMillenialAdView(AdConfiguration adConfiguration, Ad mediationConfig,
			NetworkMonitor networkMonitor) throws AdViewFactoryException {
		AdView result;

		MillennialConfiguration millennialConfig = adConfiguration.getMillennialConfiguration();
		if (millennialConfig == null) {
			LOGGER.e("Can't create Millenial Ad: there is no configuration for Millenial Ads in the AndroidManifest.xml.");
			throw new AdViewFactoryException(
					"There is no Millenial Configuration available in the AndroidManifest.xml.");
		} else if (millennialConfig.getApid() == null) {
			LOGGER.e("Can't create Millenial Ad: There is no APID provided for the Millenial ad configuration in the AndroidManifest.xml.");
			throw new AdViewFactoryException(
					"There is no APID provided for the Millenial ad configuration in the AndroidManifest.xml.");
		} else if (millennialConfig.getAdType() == null) {
			LOGGER.e("Can't create Millenial Ad: There is no AdType provided for the Millenial ad configuration in the AndroidManifest.xml.");
			throw new AdViewFactoryException(
					"There is no AdType provided for the Millenial ad configuration in the AndroidManifest.xml.");
		}

		try {
			switch (adConfiguration.getPlacementType()) {
				case INLINE:
					result = new MillennialAdView((Activity) context, adConfiguration, mediationConfig, networkMonitor);
					break;
				case INTERSTITIAL:
					result = new MillennialInterstitialView((Activity) context, adConfiguration, mediationConfig,
							networkMonitor);
					break;
				default:
					throw new AdViewFactoryException(
							"Cannot create Millenial view for the given configuration in the AndroidManifest.xml.");
			}
		} catch (Exception ex) {
			throw new AdViewFactoryException(ex);
		}

		return result;
	}

	/**
	 * Vdopia path. Only the presence of a Vdopia configuration is checked, and no field inside it
	 * is validated before the view is built.
	 */
	public AdView createVdopiaAdView(AdConfiguration adConfiguration, Ad mediationConfig, NetworkMonitor networkMonitor)
			throws AdViewFactoryException {
		AdView result;

		if (adConfiguration.getVdopiaConfiguration() == null) {
			// The logged text and the thrown message differ in wording; only the thrown one
			// reaches the caller.
			String exceptionString = "Can't create Vdopia Ad: there is no configuration for Vdopia Ads in the AndroidManifest.xml.";
			LOGGER.e(exceptionString);
			throw new AdViewFactoryException("There is no Vdopia Configuration available in the AndroidManifest.xml.");
		}

		try {
			switch (adConfiguration.getPlacementType()) {
				case INLINE:
					result = new VdopiaBannerAd((Activity) context, adConfiguration, mediationConfig, networkMonitor);
					break;
				case INTERSTITIAL:
					result = new VdopiaInterstitialAd((Activity) context, adConfiguration, mediationConfig,
							networkMonitor);
					break;
				default:
					throw new AdViewFactoryException(
							"Cannot create Vdopia view for the given configuration in the AndroidManifest.xml.");
			}
		} catch (Exception ex) {
			throw new AdViewFactoryException(ex);
		}

		return result;
	}
}
