/*
 * Keeps one process-wide object that replays stored offline tracking events each time the network
 * monitor reports the device connected. The replay runs on a background task. For each stored
 * event it sends a GET to the event's URL and deletes the event once the request returns. Events
 * whose request throws stay stored for the next connection. The object exists and listens only
 * after init is called.
 */
package com.garvevo.mobilesdk.publisher.offlinetracking;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.BlockRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;

import java.util.List;

/**
 * Singleton class that reports all offline events when network becomes reachable.
 *
 */
public class OfflineEventsReporter implements NetworkMonitor.NetworkMonitorListener {

    private static final SDKLogger LOGGER = SDKLogger
            .getInstance(OfflineEventsReporter.class);

    /**
     * Only the first init call creates this object. Later calls are ignored, whatever context they
     * pass.
     */
    private static OfflineEventsReporter INSTANCE;
    private DeviceMonitors monitors;
    private Context context;

    private OfflineEventsReporter(Context context) {

        // The assumption is that the service will only be used across activities
        // in the same application, thus long living application context, instead of
        // activity context, will be used.
        this.context = context.getApplicationContext();

        // register the network monitor.
        // Initialization is done by DeviceMonitors.
        monitors = new DeviceMonitors(this.context);
        monitors.getNetworkMonitor().removeNetworkMonitorListener(this);
        monitors.getNetworkMonitor().registerNetworkMonitorListener(this);
    }

    public static synchronized void init(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new OfflineEventsReporter(context);
        }
    }

    @Override
    public void onNetworkStateChanged(boolean deviceConnected) {
        // Disconnects are ignored. Every connect starts a new task, so several tasks may overlap.
        if (deviceConnected) {
            // if the network becomes reachable, report all offline events
            SafeAsyncTask<Void, Void> asyncTask = new SafeAsyncTask<Void, Void>() {
                @Override
                protected Void doInBackground(Void... nothing) {
                    reportOfflineEvents();
                    return null;
                }
            };
            asyncTask.execute();
        }
    }

    private void reportOfflineEvents() {
        // Locking on this object makes overlapping tasks report one after another. A later task
        // reads the list only after the earlier one has deleted what it sent.
        synchronized (this) {
            try {
                List<OfflineEvent> offlineEvents = PersistenceClient
                        .getOfflineEventDAO().getOfflineEvents();

                LOGGER.d("we have " + offlineEvents.size() + " pending events to report");

                for (OfflineEvent offlineEvent : offlineEvents) {
                    // Each event has its own try, so a failure is logged and the loop moves on to
                    // the next event.
                    try {
                        BlockRedirectHttpRequest blockRedirectHttpRequester = new BlockRedirectHttpRequest(
                                offlineEvent.getUrl());
                        // Only an exception counts as failure; the returned value is not
                        // inspected.
                        blockRedirectHttpRequester.performGetWithCookieSync(context, null);
                        LOGGER.d("Event reported successfully at URL: "
                                + offlineEvent.getUrl());
                        // The event is deleted only after its request has returned. If the delete
                        // throws, the event stays stored and is sent again on a later connection.
                        PersistenceClient.getOfflineEventDAO().delete(offlineEvent);

                    } catch (Exception e) {
                        LOGGER.e("Could not report offline event at URL: "
                                + offlineEvent.getUrl(), e);
                    }
                }
            } catch (DAOException e) {
                // A failure to read the stored list ends this run without sending anything.
                LOGGER.e("Cannot perform database operation.", e);
            }
        }
    }

}
