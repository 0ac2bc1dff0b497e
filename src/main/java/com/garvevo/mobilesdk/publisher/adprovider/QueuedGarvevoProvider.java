/*
 * Serves ads from an AdQueue and switches to a MediationAdProvider while mediated ads keep failing
 * to display. getNextAd creates and fills the queue on first use. If the previous ad failed to
 * display and was a mediated ad whose action is neither null nor DEFAULT, the request goes to a
 * mediation provider seeded with that ad. Otherwise any mediation transaction is ended and the
 * queue is polled in a FetchNextAdTask. A wrapping callback copies the mediation provider's last
 * ad back after each event, so the next check sees the newest mediated ad. pause and resume stop
 * the queue and refill it.
 */
package com.garvevo.mobilesdk.publisher.adprovider;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.queue.AdQueue;
import com.garvevo.mobilesdk.publisher.cache.CacheCleaner;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationAction;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

/**
 * Ad provider that asynchronously retrieves ads from an ad queue and forwards requests to mediation when needed.
 * 
 */
public class QueuedGarvevoProvider extends BaseAdProvider {

    private static final SDKLogger LOG = SDKLogger.getInstance(QueuedGarvevoProvider.class);
    private AdQueue adQueue;
    private MediationAdProvider mediationAdProvider;
    /**
     * Kept so that resume can refill the queue with the configuration from the latest request.
     */
    private BaseAdConfiguration lastConfiguration;

    /**
     * Constructor of class QueuedGarvevoProvider.
     * 
     * @param monitors
     *            current {@link DeviceMonitors}
     */
    public QueuedGarvevoProvider(final DeviceMonitors monitors) {
        super(monitors);
    }

    @Override
    public void getNextAd(final BaseAdConfiguration adConfiguration, final Context context, final OnAdCallback callback,
            PreviousAdDisplayStatus previousStatus) {
        LOG.d("getNextAd");
        try {
            super.getNextAd(adConfiguration, context, callback, previousStatus);
            lastConfiguration = adConfiguration;
            if (adQueue == null) {
                // The queue is created and filled only once, with the first context and
                // configuration. Later calls just hand it the new configuration.
                adQueue = new AdQueue(3, 3, context, monitors, adConfiguration);
                adQueue.fillCache(adConfiguration);
            }
            adQueue.updateAdConfiguration(adConfiguration);

            // Check the mediation
            if (PreviousAdDisplayStatus.DISPLAY_ERROR.equals(previousStatus) && getLastAd() != null
                    && AdType.MEDIATION.equals(getLastAd().getAdType()) && getLastAd().getMediationAction() != null
                    && !MediationAction.DEFAULT.equals(getLastAd().getMediationAction())) {

                // The provider is created once per transaction, with the failed ad's HTML as its
                // default content, that ad as its last ad and the current dimensions. Later
                // failures reuse it, and its own downloads advance its last ad.
                if (mediationAdProvider == null) { // No mediation transaction previously started
                    LOG.d("Starting a new mediation transaction.");
                    mediationAdProvider = new MediationAdProvider(getLastAd().getHtml5Content(), monitors);
                    mediationAdProvider.setLastAd(getLastAd());
                    mediationAdProvider.setAdSize(adDimensions);
                }

                LOG.d("Forwarding next ad request from the mediation ad provider.");
                // The wrapped callback makes this provider's lastAd follow the mediation
                // provider's, so the next getNextAd tests the newest mediated ad.
                mediationAdProvider.getNextAd(adConfiguration,
                        context,
                        getUpdateStateCallback(callback),
                        previousStatus);
            } else {
                // On leaving mediation the failed-partner list is cleared on both the stored and
                // the current configuration, so the next transaction starts with an empty list.
                if (mediationAdProvider != null) {
                    LOG.d("Ending mediation transaction.");
                    mediationAdProvider.clearMediationSession();
                    mediationAdProvider = null;
                    adConfiguration.setFailedMediationPartnersCSV(null);
                }
                new FetchNextAdTask().execute(adQueue, adConfiguration, callback);
            }

        } catch (Exception e) {
            // Only exceptions thrown synchronously in this method land here; failures inside the
            // tasks reach the callback by their own paths.
            callback.onError(new AdProviderException(ErrorCause.UNDEFINED, e));
        }
    }

    /**
     * This method will replace the provided callback and
     * also sets the lastAd value used for mediation if the callback method gets
     * executed.
     * 
     * @param onAdCallback
     *            the callback to forward the events to
     * @return new callback with the lastAd mechanism enabled
     */
    private OnAdCallback getUpdateStateCallback(final OnAdCallback onAdCallback) {
        // Each event first reaches the caller's callback and only then updates lastAd, so the
        // caller's handler still sees the previous last ad.
        return new OnAdCallback() {
            @Override
            public void onKeep(Ad mediationConfig) {
                onAdCallback.onKeep(mediationConfig);
                updateLastAd();
            }

            @Override
            public void onError(AdProviderException exception) {
                onAdCallback.onError(exception);
                updateLastAd();
            }

            @Override
            public void onAd(AdView adView) {
                onAdCallback.onAd(adView);
                updateLastAd();
            }

            @Override
            public void onCustomUserEvent(String customEvent) {
                onAdCallback.onCustomUserEvent(customEvent);
                updateLastAd();
            }
        };
    }

    /**
     * The mediation provider may already be null if a later getNextAd ended the transaction before
     * this event arrived; then lastAd stays as it is.
     */
    private void updateLastAd() {
        if (mediationAdProvider != null) {
            setLastAd(mediationAdProvider.getLastAd());
        }
    }

    @Override
    public void destroy() {
        LOG.d("destroying queued provider");
        if (adQueue != null) {
            adQueue.destroy();
        }
    }

    private class FetchNextAdTask extends SafeAsyncTask<Object, Ad> {
        OnAdCallback callback;
        private BaseAdConfiguration adConfiguration;

        @Override
        protected Void doInBackground(final Object... params) {
            LOG.d("FetchNextAdTask running. waiting for cachecleaner");
            // Blocks until CacheCleaner reports that it has finished, before the queue is used.
            CacheCleaner.waitForCleanerToFinish();
            LOG.d("FetchNextAdTask running. waiting finished.");
            AdQueue adQueue = (AdQueue) params[0];
            adConfiguration = (BaseAdConfiguration) params[1];
            callback = (OnAdCallback) params[2];
            adQueue.updateAdConfiguration(adConfiguration);
            // The poll result comes back through asyncPollCallback, which publishes it to
            // onProgressUpdate.
            adQueue.asyncPoll(asyncPollCallback);
            return null;
        }

        private AdQueue.AsyncPollCallback asyncPollCallback = new AdQueue.AsyncPollCallback() {

            @Override
            public void onPoll(Ad ad) {
                publishProgress(ad);
            }
        };

        @Override
        protected void onProgressUpdate(final Ad... values) {
            Ad result = values[0];
            // A null poll result means no ad was available and is reported as a NETWORK_CONNECTION
            // error.
            if (result != null) {
                processAd(result, adConfiguration, callback);
            } else {
                callback.onError(new AdProviderException(ErrorCause.NETWORK_CONNECTION, "Failed to provide ad."));
            }
        }
    }

    @Override
    public void pause() {
        // Both pause and resume do nothing until the first getNextAd has created the queue.
        if (adQueue != null) {
            adQueue.pause();
        }
    }

    @Override
    public void resume() {
        if (adQueue != null) {
            // Resuming refills the queue with the configuration from the latest getNextAd.
            adQueue.fillCache(lastConfiguration);
        }
    }
}
