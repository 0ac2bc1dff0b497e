/*
 * Wraps a mediated full-screen interstitial from the Google Mobile Ads library behind the SDK's
 * AdView interface, without adding any view of its own to the layout. The constructor creates the
 * InterstitialAd with the ad unit id from the AdmobConfiguration. loadContent attaches the
 * listener and hands the load to the activity's UI thread, unless the failLoad flag is set, in
 * which case it fails at once. After that the listener drives the flow: on load it reports an
 * impression, shows the ad immediately, reports a view and tells the callback; on failure it
 * reports an error and forwards an exception. setAdViewCallback has to be called before
 * loadContent, because both paths dereference adViewCallback.
 */
package com.garvevo.mobilesdk.publisher.mediation.admob.internal;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.MediationReporter;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.AdViewCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobInterstitialView implements AdView {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(AdmobInterstitialView.class);

	private AdViewCallback adViewCallback;
	private BaseAdConfiguration adConfiguration;
	private Ad mediationConfig;
	private MediationReporter reporter;
	private Context context;
	private Activity activity;
	/**
	 * Created once in the constructor and reused by every loadContent call; the listener below
	 * shows it as soon as a load finishes.
	 */
	private InterstitialAd interstitialAd;

	public AdmobInterstitialView(Activity activity, BaseAdConfiguration adConfiguration, Ad mediationConfig, NetworkMonitor networkMonitor) {
		interstitialAd = new InterstitialAd(activity);
		// Expects getAdmobConfiguration() to be non-null and to hold an ad unit id; AdmobPlugin
		// checks both before it calls this constructor.
		interstitialAd.setAdUnitId(adConfiguration.getAdmobConfiguration().getAdUnitId());
		context = activity;
		reporter = new MediationReporter(networkMonitor, MediationPartnerId.ADMOB.getPartnerName());

		this.activity = activity;
		this.adConfiguration = adConfiguration;
		this.mediationConfig = mediationConfig;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AdAnimation getAdAnimation() {
		return mediationConfig.getAnimation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AdStatus getAdStatus() {
		// Returns SUCCESS whatever the load outcome; failures reach the caller only through
		// adViewDidFailLoading.
		return AdStatus.SUCCESS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AdViewCallback getAdViewCallback() {
		return adViewCallback;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getRefreshInterval() {
		return mediationConfig.getRefreshInterval();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isViewable() {
		// Constant true, because an interstitial covers the screen instead of sitting in a
		// container that may be scrolled out of view.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadContent(int containerHashcode) {
		// Attached on every call and before any load is posted, so the outcome of each loadAd
		// reaches this wrapper's listener.
		interstitialAd.setAdListener(adListener);

		// With failLoad set, no request is made at all: the callback gets adViewDidFailLoading
		// with a null view and an exception without a message, and nothing is sent to the
		// MediationReporter.
		if(adConfiguration.getAdmobConfiguration().isFailLoad()) {
			adViewCallback.adViewDidFailLoading(null, new Exception());
			return;
		}

		// runOnUiThread runs the load at once when called on the UI thread and otherwise posts it
		// there.
		activity.runOnUiThread(new SafeRunnable() {
			@Override
			public void safeRun() {
				// The request is read when the runnable runs, so an AdRequest set through
				// setAdRequest before that moment is the one sent.
				interstitialAd.loadAd(adConfiguration.getAdmobConfiguration().getAdRequest());
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAddedToParent(ViewGroup parent) {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAdViewCallback(AdViewCallback adViewCallback) {
		this.adViewCallback = adViewCallback;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setViewable(boolean viewable) {
		// nothing to do
	}

	private AdListener adListener = new AdListener() {
		@Override
		public void onAdClosed() {
			LOGGER.d("onAdClosed");
			// Code to be executed when when the interstitial ad is closed.
			adViewCallback.onInterstitialDismiss(null);
			super.onAdClosed();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			LOGGER.d("onAdFailedToLoad");

			// The error is reported under the delivery ID of the current mediation entry, which
			// refresh may have replaced.
			reporter.reportError(context, adConfiguration, mediationConfig.getDeliveryID());
			adViewCallback.adViewDidFailLoading(null, new Exception("Failed to load AdMob ad, error code: " + errorCode));

			super.onAdFailedToLoad(errorCode);
		}

		@Override
		public void onAdLeftApplication() {
			LOGGER.d("onAdLeftApplication");
			// Code to be executed when the user has left the app.
			super.onAdLeftApplication();
		}

		@Override
		public void onAdLoaded() {
			LOGGER.d("onAdLoaded");

			// Each successful load runs these steps in order: the impression is reported, the
			// interstitial is shown straight away, the view is reported, and then adViewDidLoad is
			// called.
			reporter.reportImpression(context, adConfiguration, mediationConfig.getDeliveryID());
			interstitialAd.show();
			reporter.reportView(context, adConfiguration, mediationConfig.getDeliveryID());

			adViewCallback.adViewDidLoad(AdmobInterstitialView.this);
			super.onAdLoaded();
		}

		@Override
		public void onAdOpened() {
			LOGGER.d("Mediation interstitial was successfuly added to the screen.");
			// Code to be executed when the ad is displayed.
			super.onAdOpened();
		}

	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setExpandingEnabled(boolean enabled) {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setClickingEnabled(boolean enabled) {
		// nothing to do
	}

	/** {@inheritDoc} */
	@Override
	public void refresh(Ad mediationConfig) {
		// Only swaps the mediation entry and does not reload; later reports use its delivery ID,
		// and getAdAnimation and getRefreshInterval read from it.
		this.mediationConfig = mediationConfig;
	}

	/** {@inheritDoc} */
	@Override
	public void onRemovedFromAdContainer() {
		// nothing to do
	}

	/** {@inheritDoc} */
	@Override
	public Ad getAd() {
		// Returns the entry most recently passed to the constructor or to refresh.
		return mediationConfig;
	}

	@Override
	public boolean canStop() {
		return true;
	}

	@Override
	public void onContainerPositionChanged(int x, int y, int width,
			int height) {
		// nothing to do
	}

	@Override
	public AdType getAdType() {
		return AdType.MEDIATION;
	}

	@Override
	public void dismiss() {
		// nothing to do
	}
}
