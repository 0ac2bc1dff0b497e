package com.garvevo.mobilesdk.publisher.offlinetracking;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEventType;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.OfflineEventDAO;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that performs the following tasks: <br/>
 * Reports/Saves newly generated tracking events. <br/>
 *
 */
public class OfflineTrackingService {

    private static final SDKLogger LOG = SDKLogger
            .getInstance(OfflineTrackingService.class);

    private OfflineEventDAO offlineEventDAO;
    /**
     * Atomic because it is written from the network callback and read from caller threads and
     * background tasks.
     */
    private AtomicBoolean hasNetwork = new AtomicBoolean();
    private NetworkMonitor networkMonitor;

    public OfflineTrackingService(NetworkMonitor monitor) {

        offlineEventDAO = PersistenceClient.getOfflineEventDAO();

        networkMonitor = monitor;
        // initialize current network state
        networkMonitor.registerNetworkMonitorListener(networkMonitorListener);
        // Read after registering the listener, so a change that lands in between is seen either
        // here or by the callback.
        hasNetwork.set(networkMonitor.isDeviceConnected());

    }

    private NetworkMonitor.NetworkMonitorListener networkMonitorListener = new NetworkMonitor.NetworkMonitorListener() {

        @Override
        public void onNetworkStateChanged(boolean deviceConnected) {
            hasNetwork.set(deviceConnected);
        }
    };

    public void trackOrReportURL(Context ctx, String url) {
        // The connectivity flag may be stale. A send that then fails is stored for a later retry.
        if (hasNetwork.get()) {
            // Argument order must match the casts in doInBackground: url first, then context.
            new ReportEventTask().execute(url, ctx);
        } else {
            trackURL(url);
        }
    }

    private class ReportEventTask extends SafeAsyncTask<Object, Void> {

        @Override
        protected Void doInBackground(Object... params) {

            String url = (String) params[0];
            Context ctx = (Context) params[1];

            try {
                FollowRedirectHttpRequest httpRequester = new FollowRedirectHttpRequest(
                        url);
                HttpResponse response = httpRequester.performGetWithCookieSync(ctx, null);

                // A non-success status is turned into an exception so it takes the same path as a
                // network error.
                if (!response.isSuccessful()) {
                    throw new HttpRequesterException(ErrorCause.NETWORK_CONNECTION,
                            "Request failed: " + response.getResponseCode() + ": "
                                    + response.getResponseMessage());
                }

                LOG.d("Event reported successfully at URL: " + url);

            } catch (Exception e) {
                LOG.e("Failed to report ad count.", e);
                // The event could not be reported; it is saved for a later retry, whether or not
                // the device is still online.
                storeURL(url, true);
            }
            return null;
        }
    }

    /**
     * Stores the URL only while the device is marked offline. When it is marked connected this
     * does nothing: the web view or browser that loads the URL reports it then.
     */
    public void trackURL(String url) {
        storeURL(url, false);
    }

    private void storeURL(String url, boolean evenIfOnline) {
        try {
            if (evenIfOnline || !hasNetwork.get()) {
                long currentTimestamp = System.currentTimeMillis();
                OfflineEvent unreachedEvent = new OfflineEvent();
                unreachedEvent.setUrl(url);
                unreachedEvent.setTimestamp(currentTimestamp);

                // Check if it's a view, click or link tracking call or other...
                if (url.contains(OfflineEventType.VIEW.getEventName())) {
                    unreachedEvent.setOfflineEventType(OfflineEventType.VIEW);
                } else if (url.contains(OfflineEventType.CLICK.getEventName())) {
                    unreachedEvent.setOfflineEventType(OfflineEventType.CLICK);
                } else if (url.contains(OfflineEventType.LINK.getEventName())) {
                    unreachedEvent.setOfflineEventType(OfflineEventType.LINK);
                } else if (url.contains(OfflineEventType.PERF.getEventName())) {
                    unreachedEvent.setOfflineEventType(OfflineEventType.PERF);
                } else {
                    unreachedEvent.setOfflineEventType(OfflineEventType.OTHER);
                }

                try {
                    // save it, so we can retry later
                    unreachedEvent = offlineEventDAO.save(unreachedEvent);
                    LOG.d("Offline event saved: " + unreachedEvent.toString());

                } catch (DAOException e) {
                    LOG.e("Failed to track offline event.", e);
                }
            }
        } catch (Exception e) {
            // Catch everything
            LOG.e("Failed to track offline event.", e);
        }
    }

    public void destroy() {
        // Only detaches the listener. The flag keeps its last value, and trackOrReportURL still
        // works on that stale state.
        networkMonitor.removeNetworkMonitorListener(networkMonitorListener);
    }
}
