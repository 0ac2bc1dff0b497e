/*
 * Replays stored offline event URLs once the device regains connectivity. init fills the single
 * shared instance with an HTTP requester and a context, then subscribes it to the network monitor.
 * After that, each connected notice starts a background task. The task reads every stored event,
 * issues a GET for its URL and deletes the row once the request returns without throwing.
 * PersistenceClient.connect must have run before a pass, because the DAO is fetched from it at
 * report time and its getter returns null until then.
 */
package com.garvevo.mobilesdk.offlinetracking;

import android.content.Context;

import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.persistence.DAOException;
import com.garvevo.mobilesdk.persistence.OfflineEventDAO;
import com.garvevo.mobilesdk.persistence.PersistenceClient;
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

public class OfflineEventsReporter implements NetworkMonitor.NetworkMonitorListener {
    private static final LogUtil LOGGER = LogUtil.getInstance(OfflineEventsReporter.class);

    /**
     * Created when the class loads; its fields stay null until init assigns them.
     */
    private static final OfflineEventsReporter INSTANCE = new OfflineEventsReporter();

    HttpRequester httpRequester;
    Context context;

    private OfflineEventsReporter() { }

    public static void init(Context context, Monitors monitors) {
        // This handler never requests a redirect, so a 3xx reply comes back as the response itself
        // instead of being followed, and getLocationURI is not consulted.
        RedirectHandler handler = new RedirectHandler() {

            public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException
            {
                return null;
            }

            public boolean isRedirectRequested(HttpResponse response, HttpContext context)
            {
                return false;
            }
        };

        INSTANCE.httpRequester = new HttpRequester(handler);
        INSTANCE.context = context;
        // Registration is the last step, so the requester and context are already set when the
        // monitor first calls back.
        monitors.getNetworkMonitor().registerNetworkMonitorListener(INSTANCE);
    }

    /**
     * An event whose GET throws HttpRequesterException stays stored and is retried on the next
     * reconnect. Any response that comes back counts as reported, whatever its status code, and
     * its row is deleted. A DAOException from the read or from a delete is caught by the outer
     * block, which ends the whole pass and leaves the remaining events for a later one.
     */
    private void reportOfflineEvents() {
        try {
            OfflineEventDAO offlineEventDAO = PersistenceClient.getOfflineEventDAO();
            List<OfflineEvent> offlineEvents = offlineEventDAO.getOfflineEvents();

            for (OfflineEvent offlineEvent : offlineEvents) {
                try {
                    httpRequester.performGet(context, offlineEvent.getUrl(), null);
                    LOGGER.d("Event reported successfully at URL: " + offlineEvent.getUrl());
                    offlineEventDAO.delete(offlineEvent);
                } catch (HttpRequesterException e) {
                    LOGGER.e("Could not report offline event at URL: " + offlineEvent.getUrl(), e);
                }
            }
        } catch (DAOException e) {
            LOGGER.e("Cannot perform database operation.", e);
        }
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        // Disconnect notices do nothing, and each connect notice starts a new task.
        if (isConnected) {
            new SafeAsyncTask<Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    reportOfflineEvents();
                    return null;
                }
            }.execute();
        }
    }
}
