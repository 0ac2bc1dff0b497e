package com.garvevo.mobilesdk.publisher.adprovider;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.adprovider.queue.AdQueue;
import com.garvevo.mobilesdk.publisher.cache.CacheCleaner;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationAction;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

/**
 * Queued {@link AdProvider} implementation responsible for providing ads from a simple queue that's filled in the
 * background.
 * 
 */
public class QueuedGarvevoProvider extends BaseAdProvider {

    private static final SDKLogger LOG = SDKLogger.getInstance(QueuedGarvevoProvider.class);

    private BaseAdConfiguration lastConfiguration;
    private MediationAdProvider mediationAdProvider;
    private AdQueue adQueue;

    public QueuedGarvevoProvider(DeviceMonitors monitors) {
	super(monitors);
    }

    @Override
    public void getNextAd(BaseAdConfiguration adConfiguration, Context context, OnAdCallback callback,
	    PreviousAdDisplayStatus previousAdDisplayStatus) {
	LOG.d("getNextAd");
	try {
	    super.getNextAd(adConfiguration, context, callback, previousAdDisplayStatus);
	    // Kept so that resume can refill the queue with the configuration of the latest request.
	    lastConfiguration = adConfiguration;

	    if (adQueue == null) {
		// The queue is built and first filled only on the first request; later requests just
		// update its configuration.
		adQueue = new AdQueue(3, 3, context, monitors);
		adQueue.fillCache(adConfiguration);
	    }

	    adQueue.updateAdConfiguration(adConfiguration);

	    // Check if the previous ad was a mediation one that errored out and whose
	    // mediation action is not DEFAULT. In that case the request goes to the
	    // mediation ad provider. If not, we just continue serving from the queue.
	    if (PreviousAdDisplayStatus.DISPLAY_ERROR.equals(previousAdDisplayStatus)
		    && getLastAd() != null
		    && AdType.MEDIATION.equals(getLastAd().getAdType())
		    && getLastAd().getMediationAction() != null
		    && !MediationAction.DEFAULT.equals(getLastAd().getMediationAction())) {
		// One mediation provider serves a whole mediation transaction. It is seeded with the
		// failed ad's HTML as default content, the ad itself and the current size.
		if (mediationAdProvider == null) {
		    LOG.d("Starting a new mediation transaction.");
		    mediationAdProvider = new MediationAdProvider(getLastAd().getHtml5Content(), monitors);

		    // Hand over the last ad to the mediation provider.
		    mediationAdProvider.setLastAd(getLastAd());

		    // Pass the ad size on to the mediation provider.
		    mediationAdProvider.setAdSize(adDimensions);
		}

		LOG.d("Forwarding next ad request from the mediation ad provider.");
		// The callback is wrapped so that the last ad is copied back from the mediation provider
		// after every result.
		mediationAdProvider.getNextAd(adConfiguration, context, getUpdateStateCallback(callback),
			previousAdDisplayStatus);
	    } else {
		// Any other request ends an open mediation transaction. The failed-partner list is cleared
		// on both configurations before the queue serves again.
		if (mediationAdProvider != null) {
		    LOG.d("Ending mediation transaction.");
		    mediationAdProvider.clearMediationSession();
		    mediationAdProvider = null;
		    adConfiguration.setFailedMediationPartnersCSV(null);
		}
		new FetchNextAdTask().execute(adQueue, adConfiguration, callback);
	    }
	} catch (Exception e) {
	    // Any exception during setup or dispatch goes to the callback instead of being thrown.
	    callback.onError(new AdProviderException(e));
	}
    }

    /**
     * Intercepts all callbacks that come from the mediation ad provider and update state properly (ex: update last ad).
     * 
     * @param onAdCallback
     * @return a callback that forwards every call to the given one and then updates the last ad.
     */
    private OnAdCallback getUpdateStateCallback(final OnAdCallback onAdCallback) {
	return new OnAdCallback() {

	    @Override
	    public void onKeep(Ad mediationConfig) {
		onAdCallback.onKeep(mediationConfig);
		updateLastAd();
	    }

	    @Override
	    public void onError(AdProviderException cause) {
		onAdCallback.onError(cause);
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

    private void updateLastAd() {
	// Does nothing once the mediation transaction has ended.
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

	private BaseAdConfiguration adConfiguration;
	OnAdCallback callback;

	@Override
	protected Void doInBackground(Object... params) {
	    LOG.d("FetchNextAdTask running. waiting for cachecleaner");
	    // Blocks until the cache cleaner finishes, before the queue is polled.
	    CacheCleaner.waitForCleanerToFinish();
	    LOG.d("FetchNextAdTask running. waiting finished.");
	    AdQueue adQueue = (AdQueue) params[0];
	    adConfiguration = (BaseAdConfiguration) params[1];
	    callback = (OnAdCallback) params[2];
	    adQueue.updateAdConfiguration(adConfiguration);

	    // The ad arrives through asyncPollCallback and is published to onProgressUpdate, which
	    // hands it to processAd.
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
	protected void onProgressUpdate(Ad... values) {
	    Ad result = values[0];
	    processAd(result, adConfiguration, callback);
	};
    }

    @Override
    public void pause() {
	// Before the first request there is no queue, so pause does nothing.
	if (adQueue != null)
	    adQueue.pause();
    }

    @Override
    public void resume() {
	if (adQueue != null) {
	    // The queue exists only after a request, so lastConfiguration holds the configuration of
	    // the latest request.
	    adQueue.fillCache(lastConfiguration);
	}
    }
}
