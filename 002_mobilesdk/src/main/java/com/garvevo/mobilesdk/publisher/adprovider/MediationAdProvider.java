/*
 * Serves ads after a mediation partner has failed. Each getNextAd runs a background task that adds
 * the last ad's partner to the failed-partners CSV in the configuration. Depending on the last
 * ad's mediation action, it then serves a default ad built from HTML given at construction, or
 * asks the server for a new mediation ad. The ads it gets go through processAd, so the caller's
 * callback receives a view or an error. clearMediationSession wipes the failed list when the
 * session ends.
 */
package com.garvevo.mobilesdk.publisher.adprovider;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.MediationGarvevoRequest;
import com.garvevo.mobilesdk.publisher.adprovider.queue.AdDownloader;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.MediationReporter;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationAction;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;

/**
 * Provides backup ads for mediation fall through partners.
 * 
 */
public class MediationAdProvider extends BaseAdProvider {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(MediationAdProvider.class);

    private static final String DEFAULT_PROVIDER_NAME = "DEFAULT";

    private MediationReporter mediationReporter;
    private String defaultAdContent;
    private BaseAdConfiguration adConfiguration;

    public MediationAdProvider(String defaultAdContent, DeviceMonitors monitors) {
	super(monitors);
	this.defaultAdContent = defaultAdContent;
	// Impressions of the default ad are reported under the provider name DEFAULT.
	this.mediationReporter = new MediationReporter(monitors.getNetworkMonitor(), DEFAULT_PROVIDER_NAME);
    }

    @Override
    public void getNextAd(BaseAdConfiguration adConfiguration, Context context, OnAdCallback callback,
	    PreviousAdDisplayStatus previousContent) {
	super.getNextAd(adConfiguration, context, callback, previousContent);

	// A null configuration keeps the earlier one for clearMediationSession, and the task below
	// receives the stored configuration.
	if (adConfiguration != null) {
	    this.adConfiguration = adConfiguration;
	}
	new FetchMediationAdTask().execute(context, callback, this.adConfiguration);
    }

    private class FetchMediationAdTask extends SafeAsyncTask<Object, Ad> {

	private static final String COMMA_SEPARATOR = ",";

	private Context context;
	private AdProvider.OnAdCallback callback;
	private BaseAdConfiguration adConfiguration;

	@Override
	protected Void doInBackground(Object... params) {
	    context = (Context) params[0];
	    callback = (AdProvider.OnAdCallback) params[1];
	    adConfiguration = (BaseAdConfiguration) params[2];

	    StringBuilder failedMediationProviders = new StringBuilder();
	    // Example: a stored CSV of "a,b" and a last partner named "c" give "a,b,c"; with no stored
	    // CSV the result is just "c", since the comma is added only after existing text.
	    if (getLastAd().getFailedMediationProvidersCSV() != null) {
		failedMediationProviders.append(getLastAd().getFailedMediationProvidersCSV());
	    }

	    if (failedMediationProviders.length() > 0) {
		failedMediationProviders.append(COMMA_SEPARATOR);
	    }
	    failedMediationProviders.append(getLastAd().getMediationPartnerId().getPartnerName());

	    // Written into the shared configuration, so callServer's download gets the configuration
	    // with the list, and it stays there until clearMediationSession clears it.
	    adConfiguration.setFailedMediationPartnersCSV(failedMediationProviders.toString());

	    LOGGER.d("Last mediation transaction action: " + getLastAd().getMediationAction());

	    // Only CALL_AGAIN contacts the server; DEFAULT, DEFAULT_CONDITIONAL and any other action
	    // serve the default ad.
	    switch (getLastAd().getMediationAction()) {
	    case DEFAULT:
		returnDefaultAd();
		break;

	    case DEFAULT_CONDITIONAL:
		returnDefaultAd();
		break;

	    case CALL_AGAIN:
		callServer();
		break;

	    default:
		returnDefaultAd();
	    }
	    return null;
	}

	@Override
	protected void onProgressUpdate(Ad... values) {
	    Ad ad = values[0];
	    if (callback != null) {
		// Ads reach this step through publishProgress; without a callback they are dropped.
		processAd(ad, adConfiguration, callback);
	    }
	};

	/**
	 * Called when we have a 'call again' mediation response.
	 */
	private void callServer() {
	    LOGGER.d("Calling server for a new mediation ad.");
	    String deliveryId = getLastAd().getDeliveryID();
	    AdDownloader adDownloader = new AdDownloader(new MediationGarvevoRequest(deliveryId), monitors);

	    AdDownloader.AdDownloaderCallback adDownloaderCallback = new AdDownloader.AdDownloaderCallback() {

		@Override
		public void onDownloadFailed(Exception e) {
		    reportError(callback, e);
		}

		@Override
		public void onAdDownloaded(Ad ad) {
		    // A server answer of DEFAULT ends in the default ad; any other ad is shown once, not
		    // cached or shown offline.
		    if (MediationAction.DEFAULT.equals(ad.getMediationAction())) {
			returnDefaultAd();
		    } else {
			ad.setCacheable(false);
			ad.setAllowOfflineDisplay(false);
			publishProgress(ad);
		    }
		}
	    };

	    adDownloader.startDownload(adDownloaderCallback, adConfiguration, context);
	}

	/**
	 * Called when the ad provider returned a default status so we serve the default mediation ad and we also report
	 * a mediation impression.
	 */
	private void returnDefaultAd() {
	    // Nothing is served or reported without a callback and a last ad, since the impression
	    // needs the last ad's delivery ID.
	    if (callback != null && getLastAd() != null) {
		LOGGER.d("Returning default ad.");
		Ad defaultAd = new Ad();
		defaultAd.setHtml5Content(defaultAdContent);
		defaultAd.setAdType(AdType.GARVEVO_SIMPLE);
		defaultAd.setMediationAction(MediationAction.DEFAULT);
		defaultAd.setAdStatus(AdStatus.DEFAULT);
		defaultAd.setAllowOfflineDisplay(false);
		defaultAd.setCacheable(false);

		// The impression is reported before the ad is published, under the last ad's delivery ID.
		mediationReporter.reportImpression(context, adConfiguration, getLastAd().getDeliveryID());
		publishProgress(defaultAd);
	    }
	}
    }

    private void reportError(OnAdCallback callback, Exception e) {
	if (callback != null) {
	    callback.onError(new AdProviderException("An error has occurred while downloading the next mediation ad.",
		    e));
	}
    }

    @Override
    public void destroy() {
    }

    /**
     * Clears the list only in the configuration last passed to getNextAd; nothing happens before
     * that.
     */
    public void clearMediationSession() {
	if (adConfiguration != null) {
	    adConfiguration.setFailedMediationPartnersCSV(null);
	}
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}
