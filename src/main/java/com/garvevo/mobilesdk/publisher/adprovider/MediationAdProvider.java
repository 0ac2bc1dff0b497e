/*
 * Serves the next ad after a mediated ad has failed to display. Each getNextAd runs a
 * FetchMediationAdTask, which adds the last ad's partner name to a comma-separated list of failed
 * partners on the configuration. Depending on the last ad's mediation action, it then either asks
 * the server for another mediated ad under the last delivery ID or builds a local default ad from
 * the HTML given to the constructor. Ads reach onProgressUpdate through publishProgress and are
 * handed to processAd. The task reads getLastAd without checking it, so setLastAd must be called
 * before getNextAd.
 */
package com.garvevo.mobilesdk.publisher.adprovider;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.AdRequestException;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.MediationGarvevoRequest;
import com.garvevo.mobilesdk.publisher.adprovider.queue.AdDownloader;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.mediation.MediationReporter;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationAction;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;

/**
 * Implementation of the {@link AdProvider} interface for mediation.
 */
public class MediationAdProvider extends BaseAdProvider {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(MediationAdProvider.class);
    private static final String DEFAULT_PROVIDER_NAME = "DEFAULT";
    /**
     * Used as the HTML content of every default ad that this provider builds.
     */
    private String defaultAdContent;
    private MediationReporter mediationReporter;
    private BaseAdConfiguration adConfiguration;

    /**
     * Constructor of class MediationAdProvider.
     * 
     * @param defaultAdContent
     *            Content to be held for the default ad.
     * @param monitors
     *            Monitors.
     */
    public MediationAdProvider(final String defaultAdContent, final DeviceMonitors monitors) {
        super(monitors);

        this.defaultAdContent = defaultAdContent;
        // A single reporter serves the whole provider; it records an impression each time a
        // default ad is returned.
        mediationReporter = new MediationReporter(monitors.getNetworkMonitor(), DEFAULT_PROVIDER_NAME);
    }

    @Override
    public void getNextAd(final BaseAdConfiguration adConfiguration,
            final Context context,
            final OnAdCallback callback, PreviousAdDisplayStatus previousContent) {

        super.getNextAd(adConfiguration, context, callback, previousContent);

        // A null configuration keeps the previously stored one for clearMediationSession, and the
        // task below receives the stored configuration.
        if (adConfiguration != null) {
            this.adConfiguration = adConfiguration;
        }

        // The task receives context, callback and configuration as an Object array that
        // doInBackground unpacks by position, so this order must match those casts.
        new FetchMediationAdTask().execute(context, callback, this.adConfiguration);
    }

    @Override
    public void destroy() {
        // Nothing to destroy.
    }

    /**
     * Clears the content from previous mediation provider. (CSV with failed providers).
     */
    public void clearMediationSession() {
        // Only the failed-partner list is reset, on the configuration that was last passed to
        // getNextAd without being null.
        if (adConfiguration != null) {
            adConfiguration.setFailedMediationPartnersCSV(null);
        }
    }

    /**
     * Decides the next step in doInBackground and delivers any ad through publishProgress to
     * onProgressUpdate, which calls processAd.
     */
    private class FetchMediationAdTask extends SafeAsyncTask<Object, Ad> {
        private static final String COMMA_SEPARATOR = ",";
        private Context context;
        private OnAdCallback callback;
        private BaseAdConfiguration adConfiguration;

        @Override
        protected Void doInBackground(final Object... params) {
            context = (Context) params[0];
            callback = (OnAdCallback) params[1];
            adConfiguration = (BaseAdConfiguration) params[2];

            // Example: if the last ad carries the list "A,B" and its partner is "C", the
            // configuration is given "A,B,C"; if its list is null or empty, it is given just "C".
            StringBuilder failedMediationProviders = new StringBuilder();

            if (getLastAd().getFailedMediationProvidersCSV() != null) {
                failedMediationProviders.append(getLastAd().getFailedMediationProvidersCSV());
            }

            // The comma is added only when something comes before it, so the list never starts
            // with a separator.
            if (failedMediationProviders.length() > 0) {
                failedMediationProviders.append(COMMA_SEPARATOR);
            }

            failedMediationProviders.append(getLastAd().getMediationPartnerId().getPartnerName());
            adConfiguration.setFailedMediationPartnersCSV(failedMediationProviders.toString());

            LOGGER.d("Last mediation transaction action: " + getLastAd().getMediationAction());
            // Only CALL_AGAIN goes back to the server. DEFAULT_CONDITIONAL, DEFAULT and any other
            // action all fall back to the default ad.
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

        private void returnDefaultAd() {
            if (callback != null && getLastAd() != null) {
                LOGGER.d("Returning default ad.");
                // The default ad is marked as neither cacheable nor allowed offline, so it is
                // always built fresh from defaultAdContent.
                Ad defaultAd = new Ad();
                defaultAd.setHtml5Content(defaultAdContent);
                defaultAd.setAdType(AdType.GARVEVO_SIMPLE);
                defaultAd.setMediationAction(MediationAction.DEFAULT);
                defaultAd.setAdStatus(AdStatus.DEFAULT);
                defaultAd.setAllowOfflineDisplay(false);
                defaultAd.setCacheable(false);

                // The impression is reported under the delivery ID of the current last ad before
                // the ad is published.
                mediationReporter.reportImpression(context, adConfiguration, getLastAd().getDeliveryID());
                publishProgress(defaultAd);
            }
        }

        @Override
        protected void onProgressUpdate(final Ad... values) {
            Ad ad = values[0];
            // A null ad with a callback present is reported as a NETWORK_CONNECTION error. With no
            // callback, nothing happens.
            if (callback != null && ad != null) {
                processAd(ad, adConfiguration, callback);
            } else if (null != callback) {
                callback.onError(new AdProviderException(ErrorCause.NETWORK_CONNECTION, "Failed to provide ad."));
            }
        }

        private void callServer() {
            LOGGER.d("Calling server for a new mediation ad.");
            String deliveryId = getLastAd().getDeliveryID();
            // The new request carries the delivery ID of the last ad, which continues the same
            // mediation transaction.
            AdDownloader adDownloader = new AdDownloader(new MediationGarvevoRequest(deliveryId), monitors);

            AdDownloader.AdDownloaderCallback adDownloaderCallback = new AdDownloader.AdDownloaderCallback() {

                @Override
                public void onDownloadFailed(final AdRequestException e) {
                    reportError(callback, e);
                }

                @Override
                public void onAdDownloaded(final Ad ad) {
                    // A server reply with action DEFAULT is not shown itself. The local default ad
                    // is returned instead, reported under the previous ad's delivery ID because
                    // lastAd is left unchanged here.
                    if (MediationAction.DEFAULT.equals(ad.getMediationAction())) {
                        returnDefaultAd();
                    } else {
                        ad.setCacheable(false);
                        ad.setAllowOfflineDisplay(false);
                        // Should this ad fail too, the next round names its partner and delivery ID.
                        setLastAd(ad);
                        publishProgress(ad);
                    }
                }
            };
            adDownloader.startDownload(adDownloaderCallback, adConfiguration, context);
        }

    }

    /**
     * The cause of the request error is kept on the AdProviderException. A null callback drops the
     * error silently.
     */
    private void reportError(final OnAdCallback callback, final AdRequestException e) {
        if (callback != null) {
            callback.onError(new AdProviderException(e.getErrorCause(),
                    "An error has occurred while downloading the next mediation ad.", e));
        }
    }

    /**
     * pause and resume do nothing; each request runs its own task.
     */
    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
