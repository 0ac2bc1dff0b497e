package com.garvevo.mobilesdk.publisher.offlinetracking;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.commons.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEventType;
import com.garvevo.mobilesdk.publisher.persistence.OfflineEventDAO;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * This class is responsible for reporting tracking URLs and
 * saving tracking URLs when no network is available
 */
public class OfflineTrackingService {

	private static final SDKLogger LOG = SDKLogger.getInstance(OfflineTrackingService.class);

	private OfflineEventDAO offlineEventDAO;
	/**
	 * Kept in step with the monitor by the listener below; it decides whether a URL is sent now or
	 * stored.
	 */
	private AtomicBoolean hasNetwork = new AtomicBoolean();
	private NetworkMonitor networkMonitor;
	
	/**
	 * Constructor that sets up DAO and the connection monitor
	 * 
	 * @param networkMonitor network monitor to listen for connection changes
	 */
	public OfflineTrackingService(NetworkMonitor networkMonitor) {
		this.offlineEventDAO = PersistenceClient.getOfflineEventDAO();
		this.networkMonitor = networkMonitor;
		// networkMonitorListener is declared below, but field initializers run before the
		// constructor body, so it is not null here.
		this.networkMonitor.registerNetworkMonitorListener(networkMonitorListener);
		// Read after registering, so a state change reported from here on still updates the flag.
		hasNetwork.set(networkMonitor.isDeviceConnected());
	}
	
	private NetworkMonitor.NetworkMonitorListener networkMonitorListener = new NetworkMonitor.NetworkMonitorListener() {

		@Override
		public void onNetworkStateChanged(boolean isConnected) {
			hasNetwork.set(isConnected);
		}
		
	};
	
	/**
	 * Takes the plain text URLs and reports or saves it depending on connectivity
	 * @param ctx context for http requests
	 * @param url the url to report or save
	 */
	public void trackOrReportURL(Context ctx, String url) {
		if(hasNetwork.get()) {
			// The order of the arguments must match the casts in ReportEventTask: URL first, then
			// context.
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
				 HttpRequester httpRequester = new HttpRequester();
				 HttpResponse response = httpRequester.performGet(ctx, url, null);
				 // Only 200 counts as success; any other status, including other 2xx codes, takes
				 // the failure path.
				 if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					 throw new HttpRequesterException("Request failed: " + response.getStatusLine().getStatusCode() + ": " +
							 response.getStatusLine().getReasonPhrase());
				 }
				 LOG.d("Event reported successfully at URL: " + url);
			 } catch (Exception e) {
				 LOG.e("Failed to report ad count.", e);
				 // A failed report is stored whatever the connectivity, so it can be sent later.
				 trackURL(url, true);
			 }
			 return null;
		}
		
	}
	
	/**
	 * Saves a url to be reported at a later date
	 * @param url the url to save because there is no connectivity
	 */
	public void trackURL(String url) {
		trackURL(url, false);
	}

	private void trackURL(String url, boolean force) {
        try {
        	// Stores nothing while connected unless force is set, as for a URL that failed to send.
        	if(force || !hasNetwork.get()) {
                OfflineEvent offlineEvent = null;
                long currentTime = System.currentTimeMillis();

                // Build the offline event according to the event type contained in the URL
                if (url.contains(OfflineEventType.VIEW.getEventName())) {
                    offlineEvent = new OfflineEvent();
                    offlineEvent.setUrl(url);
                    offlineEvent.setTimestamp(currentTime);
                    offlineEvent.setOfflineEventType(OfflineEventType.VIEW);
                } else if (url.contains(OfflineEventType.CLICK.getEventName())) {
                    offlineEvent = new OfflineEvent();
                    offlineEvent.setUrl(url);
                    offlineEvent.setTimestamp(currentTime);
                    offlineEvent.setOfflineEventType(OfflineEventType.CLICK);
                } else if (url.contains(OfflineEventType.LINK.getEventName())) {
                    offlineEvent = new OfflineEvent();
                    offlineEvent.setUrl(url);
                    offlineEvent.setTimestamp(currentTime);
                    offlineEvent.setOfflineEventType(OfflineEventType.LINK);
                } else if (url.contains(OfflineEventType.PERF.getEventName())) {
                    offlineEvent = new OfflineEvent();
                    offlineEvent.setUrl(url);
                    offlineEvent.setTimestamp(currentTime);
                    offlineEvent.setOfflineEventType(OfflineEventType.PERF);
                }

                if (offlineEvent != null) {
                	try {
                		offlineEvent = offlineEventDAO.save(offlineEvent);
                        LOG.d("Offline event saved: " + offlineEvent.toString());
                    } catch (DAOException e) {
                    	LOG.e("Failed to track offline event.", e);
                    }
                }
        	}
        } catch (Exception e) {
        	// Catches everything, including a null URL, so tracking never throws to the caller.
        	LOG.e("Failed to track offline event.", e);
        }
	}

	/**
	 * Unregisters the listener; after this, hasNetwork no longer follows connectivity.
	 */
	public void destroy() {
		networkMonitor.removeNetworkMonitorListener(networkMonitorListener);
	}
	
}
