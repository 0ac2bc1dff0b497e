/*
 * Serves ads from a queue that is filled in the background, and hands requests to a mediation
 * provider while mediation ads keep failing to display. The first getNextAd creates the queue and
 * starts filling it. Each later request only updates the queue's configuration. A request then
 * either goes to the mediation provider, with a callback that copies that provider's last ad back
 * here, or ends the mediation session and starts FetchNextAdTask. That task polls the queue and
 * passes each ad to processAd. pause, resume and destroy act only once the queue exists, and
 * resume refills it with the configuration from the latest request.
 */
package com.garvevo.mobilesdk.adprovider;

import android.content.Context;

import com.garvevo.mobilesdk.adprovider.queue.AdQueue;
import com.garvevo.mobilesdk.cache.CacheCleaner;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdType;
import com.garvevo.mobilesdk.model.internal.MediationAction;
import com.garvevo.mobilesdk.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.view.internal.AdView;
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;

/**
 * An ad provider that fetches ads asynchronously and maintains a queue of ads for expedited display.
 */
public class QueuedGarvevoProvider extends BaseAdProvider {

    private static final LogUtil LOG = LogUtil.getInstance(QueuedGarvevoProvider.class);

    private AdQueue adQueue;

    private AdConfiguration lastConfiguration;
    private MediationAdProvider mediationAdProvider;

    public QueuedGarvevoProvider(Monitors monitors) {
        super(monitors);
    }

    /**
     * Wraps the caller's callback so that, after each outcome (ad, keep or error), this provider's
     * last ad is refreshed from the mediation provider, keeping the mediation check in getNextAd
     * based on the latest mediation result.
     */
    private OnAdCallback getUpdateStateCallback(OnAdCallback callback) {
        final OnAdCallback onAdCallback = callback;
        return new OnAdCallback() {

            @Override
            public void onAd(AdView adView) {
                onAdCallback.onAd(adView);
                updateLastAd();
            }

            @Override
            public void onKeep(Ad ad) {
                onAdCallback.onKeep(ad);
                updateLastAd();
            }

            @Override
            public void onError(AdProviderException exception) {
                onAdCallback.onError(exception);
                updateLastAd();
            }
        };
    }

    /**
     * Does nothing outside a mediation session, so the last ad set by the base class is left as
     * is.
     */
    private void updateLastAd() {
        if (mediationAdProvider != null) {
            setLastAd(mediationAdProvider.getLastAd());
        }
    }

    @Override
    public void destroy() {
        LOG.d("destroying queued provider");
        // The queue is created lazily in getNextAd, so destroying before the first request does
        // nothing.
        if (adQueue != null) {
            adQueue.destroy();
        }
    }

    @Override
    public void getNextAd(AdConfiguration configuration, Context context, OnAdCallback callback, PreviousAdDisplayStatus previousAdDisplayStatus) {
        LOG.d("getNextAd");
        try {
            super.getNextAd(configuration, context, callback, previousAdDisplayStatus);
            // Remembered so that resume can refill the queue with the configuration of the latest
            // request.
            lastConfiguration = configuration;

            // Only the first request creates the queue and starts filling its cache; after that
            // the same queue is reused and only its configuration changes.
            if (adQueue == null) {
                adQueue = new AdQueue(3, 3, context, monitors);
                adQueue.fillCache(configuration);
            }
            adQueue.updateAdConfiguration(configuration);

            // Determine whether we should start or continue a mediation session.
            if (PreviousAdDisplayStatus.DISPLAY_ERROR.equals(previousAdDisplayStatus)
                    && getLastAd() != null
                    && AdType.MEDIATION.equals(getLastAd().getAdType())
                    && getLastAd().getMediationAction() != null
                    && !MediationAction.DEFAULT.equals(getLastAd().getMediationAction())) {
                // The session outlives consecutive display errors: the provider is built once from
                // the failed mediation ad's HTML5 content and reused until a request no longer
                // qualifies.
                if (mediationAdProvider == null) {
                    LOG.d("Starting a new mediation transaction.");
                    // Start a mediation session.
                    mediationAdProvider = new MediationAdProvider(getLastAd().getHtml5Content(), monitors);
                    mediationAdProvider.setLastAd(getLastAd());
                    mediationAdProvider.setAdSize(adDimensions);
                }
                LOG.d("Forwarding next ad request from the mediation ad provider.");
                // Forward ad request to the mediation ad provider.
                mediationAdProvider.getNextAd(configuration, context, getUpdateStateCallback(callback), previousAdDisplayStatus);
            } else {
                if (mediationAdProvider != null) {
                    LOG.d("Ending mediation transaction.");
                    mediationAdProvider.clearMediationSession();
                    // If we've entered this block then the next ad (after one or more mediation errors) must not be a mediation action.
                    // Therefore this is the first request after a mediation error session and we should reset the failed mediation
                    // partners CSV in the configuration to prevent it from persisting.
                    mediationAdProvider = null;
                    configuration.setFailedMediationPartnersCSV(null);
                }
                // The callback is not wrapped here, because no mediation provider exists on this
                // path to copy a last ad from.
                FetchNextAdTask task = new FetchNextAdTask();
                task.execute(adQueue, configuration, callback);
            }
        } catch (Exception e) {
            // Any failure, including from the base class or from creating the queue, reaches the
            // caller through onError instead of being thrown.
            callback.onError(new AdProviderException(e));
        }
    }

    @Override
    public void pause() {
        if (adQueue != null) {
            adQueue.pause();
        }
    }

    @Override
    public void resume() {
        // A non-null queue means getNextAd has already run and set lastConfiguration, so the
        // refill never uses an unset configuration.
        if (adQueue != null) {
            adQueue.fillCache(lastConfiguration);
        }
    }

    private class FetchNextAdTask extends SafeAsyncTask<Object, Ad> {

        /**
         * Turns each ad polled from the queue into a progress update, so processAd runs in
         * onProgressUpdate rather than on the polling thread.
         */
        private AdQueue.AsyncPollCallback asyncPollCallback = new AdQueue.AsyncPollCallback() {
            @Override
            public void onPoll(Ad ad) {
                publishProgress(ad);
            }
        };
        private AdConfiguration adConfiguration;
        OnAdCallback callback;

        @Override
        protected Void doInBackground(Object... params) {
            // Blocks until the cache cleaner has finished before the queue is polled.
            CacheCleaner.waitForCleanerToFinish();
            // The parameter order must match the call execute(adQueue, configuration, callback) in
            // getNextAd.
            AdQueue adQueue = (AdQueue) params[0];
            adConfiguration = (AdConfiguration) params[1];
            callback = (OnAdCallback) params[2];
            adQueue.asyncPoll(asyncPollCallback);
            // Results arrive only through progress updates, so the return value carries nothing.
            return null;
        }

        @Override
        protected void onProgressUpdate(Ad... values) {
            // asyncPollCallback publishes one ad per update, so only the first element is read.
            Ad ad = values[0];
            processAd(ad, adConfiguration, callback);
        }
    }

}
