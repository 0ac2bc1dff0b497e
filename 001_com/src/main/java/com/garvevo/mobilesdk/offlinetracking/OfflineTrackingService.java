/*
 * Decides, for each event URL, whether to send it now or keep it in the offline events table for
 * later. A listener keeps hasNetwork in step with the network monitor, and the constructor seeds
 * it from isDeviceConnected. trackOrReportURL reads the flag and either starts a ReportEventTask
 * that sends the GET in the background or stores the URL directly. When a send fails, the task
 * stores the event even though the network was thought to be up. The constructor needs
 * PersistenceClient to be connected so that the DAO it captures is set, and destroy detaches the
 * listener from the monitor.
 */
package com.garvevo.mobilesdk.offlinetracking;

import android.content.Context;

import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.model.internal.OfflineEventType;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.persistence.DAOException;
import com.garvevo.mobilesdk.persistence.OfflineEventDAO;
import com.garvevo.mobilesdk.persistence.PersistenceClient;
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;

public class OfflineTrackingService {
    private static final LogUtil LOG = LogUtil.getInstance(OfflineTrackingService.class);

    private OfflineEventDAO offlineEventDAO;

    private NetworkMonitor networkMonitor;

    /**
     * The flag is written by the monitor callback and read by callers and by the background task,
     * hence atomic. It starts false until the constructor seeds it.
     */
    private AtomicBoolean hasNetwork = new AtomicBoolean();

    /**
     * Listener for network state changes.
     */
    private NetworkMonitor.NetworkMonitorListener networkMonitorListener = new NetworkMonitor.NetworkMonitorListener() {
        @Override
        public void onNetworkStateChanged(boolean isConnected) {
            hasNetwork.set(isConnected);
        }
    };

    public OfflineTrackingService(NetworkMonitor networkMonitor) {
        this.offlineEventDAO = PersistenceClient.getOfflineEventDAO();

        this.networkMonitor = networkMonitor;
        this.networkMonitor.registerNetworkMonitorListener(networkMonitorListener);

        // Seeds the flag with the current state, because the listener only hears about later
        // changes.
        hasNetwork.set(networkMonitor.isDeviceConnected());
    }

    public void destroy() {
        networkMonitor.removeNetworkMonitorListener(networkMonitorListener);
    }

    /**
     * The choice rests on the flag at call time. If the send then fails, ReportEventTask stores
     * the URL itself, so the event is kept on either path unless the URL matches no event type.
     */
    public void trackOrReportURL(Context context, String url) {
        if (hasNetwork.get()) {
            ReportEventTask reportEventTask = new ReportEventTask();
            // The arguments go in a fixed order, URL then context, matching the casts in
            // doInBackground.
            reportEventTask.execute(url, context);
        } else {
            trackURL(url);
        }
    }

    /**
     * Track the offline event with the given URL.
     */
    public void trackURL(String url) {
        // This public entry stores nothing while hasNetwork is true.
        trackURL(url, false);
    }

    /**
     * Track the offline event with the given URL, also while connected if storeWhileConnected is set.
     */
    private void trackURL(String url, boolean storeWhileConnected) {
        OfflineEvent offlineEvent = null;
        try {
            // Nothing is stored while the network counts as up, unless storeWhileConnected is set,
            // as it is for ReportEventTask's fallback.
            if (!storeWhileConnected && hasNetwork.get()) {
                return;
            }

            long timestamp = System.currentTimeMillis();
            // The type is picked by substring match in the fixed order VIEW, CLICK, LINK, PERF. A
            // URL containing more than one event name is filed under the first match; for example,
            // one containing both the CLICK and PERF names becomes CLICK.
            if (url.contains(OfflineEventType.VIEW.getEventName())) {
                offlineEvent = new OfflineEvent();
                offlineEvent.setUrl(url);
                offlineEvent.setTimestamp(timestamp);
                offlineEvent.setOfflineEventType(OfflineEventType.VIEW);
            } else if (url.contains(OfflineEventType.CLICK.getEventName())) {
                offlineEvent = new OfflineEvent();
                offlineEvent.setUrl(url);
                offlineEvent.setTimestamp(timestamp);
                offlineEvent.setOfflineEventType(OfflineEventType.CLICK);
            } else if (url.contains(OfflineEventType.LINK.getEventName())) {
                offlineEvent = new OfflineEvent();
                offlineEvent.setUrl(url);
                offlineEvent.setTimestamp(timestamp);
                offlineEvent.setOfflineEventType(OfflineEventType.LINK);
            } else if (url.contains(OfflineEventType.PERF.getEventName())) {
                offlineEvent = new OfflineEvent();
                offlineEvent.setUrl(url);
                offlineEvent.setTimestamp(timestamp);
                offlineEvent.setOfflineEventType(OfflineEventType.PERF);
            }

            // A URL containing none of the four event names is dropped without a log line.
            if (offlineEvent == null) {
                return;
            }

            OfflineEvent savedEvent = offlineEventDAO.save(offlineEvent);
            LOG.d("Offline event saved: " + savedEvent.toString());
        } catch (DAOException e) {
            LOG.e("Failed to track offline event.", e);
        } catch (Exception e) {
            LOG.e("Failed to track offline event.", e);
        }
    }

    /**
     * Sends a single event URL in the background, taking the URL and then the context as
     * parameters. It builds a fresh HttpRequester with the no-argument constructor on each run.
     */
    private class ReportEventTask extends SafeAsyncTask<Object, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            String url = (String) params[0];
            Context context = (Context) params[1];

            try {
                HttpRequester httpRequester = new HttpRequester();
                HttpResponse httpResponse = httpRequester.performGet(context, url, null);
                // Only status 200 counts as delivered. For example, a 204 or a 302 is turned into
                // an exception, so the catch below stores the event for a later retry.
                if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    throw new HttpRequesterException("Request failed: "
                            + httpResponse.getStatusLine().getStatusCode() + ": " + httpResponse.getStatusLine().getReasonPhrase());
                }

                LOG.d("Event reported successfully at URL: " + url);
            } catch (Exception e) {
                LOG.e("Failed to report ad count.", e);
                // The failed event is stored whatever the current network state.
                trackURL(url, true);
            }
            return null;
        }
    }
}
