/*
 * Ad provider used after a mediation ad. Each getNextAd runs the base setup, then starts a
 * background task that records the last partner as failed and decides what to show next. Based on
 * the last ad's mediation action, the task either downloads a follow-up ad tied to the last
 * delivery ID or builds a default ad from the HTML given to the constructor. Either result goes
 * through onProgressUpdate into processAd. The task dereferences getLastAd() at its start, so a
 * last ad must already be set.
 */
package com.garvevo.mobilesdk.adprovider;

import android.content.Context;

import com.garvevo.mobilesdk.adprovider.net.request.MediationGarvevoRequest;
import com.garvevo.mobilesdk.adprovider.queue.AdDownloader;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.MediationReporter;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdStatus;
import com.garvevo.mobilesdk.model.internal.AdType;
import com.garvevo.mobilesdk.model.internal.MediationAction;
import com.garvevo.mobilesdk.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;

/**
 * The ad provider handles ads coming from the mobile mediation framework. The
 * {@link BaseAdProvider#getNextAd} returns default ad or simple Garvevo ads. If
 * an Garvevo ad contains mediation configuration, the callback will be notified
 * with the next mediation ad.
 * 
 */
public class MediationAdProvider extends BaseAdProvider {

	private class FetchMediationAdTask extends SafeAsyncTask<Object, Ad> {

		private static final String COMMA_SEPARATOR = ",";

		private AdConfiguration adConfiguration;

		private OnAdCallback callback;

		private Context context;

		/**
		 * Asks the server again, using the last delivery ID. A reply with action DEFAULT is
		 * replaced by the default ad; any other reply is marked neither cacheable nor displayable
		 * offline before it is published.
		 */
		private void callServer() {
			LOGGER.d("Calling server for a new mediation ad.");
			new AdDownloader(new MediationGarvevoRequest(getLastAd().getDeliveryID())).startDownload(
					new AdDownloader.AdDownloaderCallback() {

						@Override
						public void onAdDownloaded(Ad ad) {
							if (MediationAction.DEFAULT.equals(ad.getMediationAction())) {
								returnDefaultAd();
							} else {
								ad.setCacheable(false);
								ad.setAllowOfflineDisplay(false);
								publishProgress(ad);
							}
						}

						@Override
						public void onDownloadFailed(Exception exception) {
							// Download errors go straight to the caller's callback through
							// reportError, bypassing processAd and the proxy, so lastAd is not
							// cleared.
							reportError(callback, exception);

						}

					}, adConfiguration, context);
		}

		@Override
		protected Void doInBackground(Object... params) {
			// The parameter order must match the execute call in getNextAd: context, callback,
			// configuration.
			context = (Context) params[0];
			callback = (OnAdCallback) params[1];
			adConfiguration = (AdConfiguration) params[2];

			// Appends the last partner's enum name to the failed list carried by the last ad, then
			// writes the result into the configuration. Example: CSV "A" and partner B give "A,B";
			// a null or empty CSV gives just "B".
			StringBuilder failedPartnersSerialized = new StringBuilder();
			if (getLastAd().getFailedMediationProvidersCSV() != null) {
				failedPartnersSerialized.append(getLastAd().getFailedMediationProvidersCSV());
			}
			if (failedPartnersSerialized.length() > 0) {
				failedPartnersSerialized.append(COMMA_SEPARATOR);
			}
			failedPartnersSerialized.append(getLastAd().getMediationPartnerId().name());
			adConfiguration.setFailedMediationPartnersCSV(failedPartnersSerialized.toString());

			LOGGER.d("Last mediation transaction action: " + getLastAd().getMediationAction());
			// Only CALL_AGAIN triggers another server call; every other action yields the default
			// ad.
			switch (getLastAd().getMediationAction()) {
				case CALL_AGAIN:
					callServer();
					break;
				case DEFAULT_CONDITIONAL:
					returnDefaultAd();
					break;
				case DEFAULT:
					returnDefaultAd();
					break;
				default:
					returnDefaultAd();
					break;
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Ad... values) {
			Ad ad = values[0];
			// With no callback the ad is dropped.
			if (callback != null) {
				processAd(ad, adConfiguration, callback);
			}
		}

		/**
		 * Built as GARVEVO_SIMPLE so that processAd renders it as a Garvevo view. The impression
		 * is reported with the last delivery ID before the ad is published. If the callback or the
		 * last ad is null, nothing is published and the caller gets no callback.
		 */
		private void returnDefaultAd() {
			if (callback != null && getLastAd() != null) {
				LOGGER.d("Returning default ad.");
				final Ad ad = new Ad();
				ad.setHtml5Content(defaultAdContent);
				ad.setAdType(AdType.GARVEVO_SIMPLE);
				ad.setMediationAction(MediationAction.DEFAULT);
				ad.setAdStatus(AdStatus.DEFAULT);
				ad.setAllowOfflineDisplay(false);
				ad.setCacheable(false);

				mediationReporter.reportImpression(context, adConfiguration, getLastAd().getDeliveryID());
				publishProgress(ad);
			}
		}
	}

	private static final String DEFAULT_PROVIDER_NAME = "DEFAULT";

    private static final LogUtil LOGGER = LogUtil.getInstance(MediationAdProvider.class);

    /**
     * Holds only the first configuration passed to getNextAd, so clearMediationSession resets the
     * failed-partner list on that object alone.
     */
    private AdConfiguration adConfiguration;

	private String defaultAdContent;

	private MediationReporter mediationReporter;

	public MediationAdProvider(String defaultAdConfiguration, Monitors monitors) {
		super(monitors);
		this.defaultAdContent = defaultAdConfiguration;
		this.mediationReporter = new MediationReporter(monitors.getNetworkMonitor(), DEFAULT_PROVIDER_NAME);
	}

	private void reportError(OnAdCallback callback, Exception exception) {
		if (callback != null) {
			callback.onError(new AdProviderException("An error has occurred while downloading the next mediation ad.",
					exception));
		}
	}

	public void clearMediationSession() {
		if (adConfiguration != null) {
			adConfiguration.setFailedMediationPartnersCSV(null);
		}
	}

	@Override
	public void destroy() {

	}

	@Override
	public void getNextAd(AdConfiguration adConfiguration, Context context, OnAdCallback callback,
			PreviousAdDisplayStatus previousAdDisplayStatus) {
		// Base setup runs first so the factory and plugin repository exist before processAd
		// handles the task's result.
		super.getNextAd(adConfiguration, context, callback, previousAdDisplayStatus);

		// save the original ad configuration to access it within the async
		// task.
		if (this.adConfiguration == null) {
			this.adConfiguration = adConfiguration;
		}

		// A new task is started on every call and reads the lastAd that the proxy callbacks set.
		new FetchMediationAdTask().execute(context, callback, adConfiguration);
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}
}
