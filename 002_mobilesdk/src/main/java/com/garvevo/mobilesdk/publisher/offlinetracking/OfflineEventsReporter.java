/*
 * Resends cached offline tracking events each time the device reports a new connection. init must
 * run first: it stores the context, builds an HttpRequester that does not follow redirects, and
 * registers the single shared instance with the network monitor. Each connected notification
 * starts a background task. That task loads the stored events, sends a GET to each event's URL and
 * deletes an event only after its request returns without an HttpRequesterException.
 * PersistenceClient must be connected beforehand, because its DAO accessor returns null until
 * then.
 */
package com.garvevo.mobilesdk.publisher.offlinetracking;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.commons.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Listens for network events to initiate reporting of cached offline tracking events.
 * 
 */
public class OfflineEventsReporter implements NetworkMonitor.NetworkMonitorListener {
	
	private static final SDKLogger LOGGER = SDKLogger.getInstance(OfflineEventsReporter.class);
	/**
	 * Created eagerly, but its fields stay null until init fills them.
	 */
	private static final OfflineEventsReporter INSTANCE = new OfflineEventsReporter();

	HttpRequester httpRequester;
	Context context;
	
	private OfflineEventsReporter() {
	}
	
	/**
	 * Initializes the reporter.
	 * 
	 * @param context - application context.
	 * @param monitors - device monitors providing the network monitor.
	 */
	public static void init(Context context, DeviceMonitors monitors) {
		// Because isRedirectRequested returns false, the client treats the first response as the
		// result and does not ask for a location URI.
		RedirectHandler redirectHandler = new RedirectHandler() {
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
				return null;
			}
			
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				return false;
			}
		};
		 
		INSTANCE.httpRequester = new HttpRequester(true, redirectHandler);
		INSTANCE.context = context;
		// Registration comes last, so both fields are set before any network callback can use
		// them.
		monitors.getNetworkMonitor().registerNetworkMonitorListener(INSTANCE);
	}
	
	@Override
	public void onNetworkStateChanged(boolean deviceConnected) {
		// Disconnection is ignored, and events simply wait in storage.
		if (deviceConnected) {
			SafeAsyncTask<Void, Void> asyncTask = new SafeAsyncTask<Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					reportOfflineEvents();
					return null;
				}
			};
			// Runs the network and database work off the thread that delivered the callback.
			asyncTask.execute();
		}
	}
	
	/**
	 * Reports all cached offline events and removes them from the persistence upon successful reporting.  
	 */
	private void reportOfflineEvents() {
		try {
			// A DAOException here, or from any delete below, jumps to the outer catch and ends the
			// whole pass; events not yet reached wait for the next connection.
			List<OfflineEvent> eventsList = PersistenceClient.getOfflineEventDAO().getOfflineEvents();
			for (OfflineEvent event : eventsList) {
				try {
					// Any response that does not throw counts as reported, whatever its status
					// code.
					httpRequester.performGet(context, event.getUrl(), null);
					
					LOGGER.d("Event reported successfully at URL: " + event.getUrl());
					
					PersistenceClient.getOfflineEventDAO().delete(event);
				} catch (HttpRequesterException e) {
					// The event stays stored and is retried on the next connected notification.
					LOGGER.e("Could not report offline event at URL: " + event.getUrl(), e);
				}
			}
		} catch (DAOException e) {
			LOGGER.e("Cannot perform database operation.", e);
		}
	}
	
}
