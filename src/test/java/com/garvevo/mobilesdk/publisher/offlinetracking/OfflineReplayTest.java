/*
 * Runs OfflineTrackingService against a live AdServer and against an address where nothing
 * listens, switching the network on and off through ShownAds. Each test checks both the server's
 * request log and the rows held by the offline event DAO. Rows are compared as "TYPE url" strings
 * in the order the DAO returns them. The replay test also starts OfflineEventsReporter, which
 * sends stored rows once the network is back.
 */
package com.garvevo.mobilesdk.publisher.offlinetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.persistence.OfflineEventDAO;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.ShownAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/**
 * When tracking URLs are sent, stored in offline_events, and sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineReplayTest {

	private AdServer server;
	/** A URL on 127.0.0.1 where nothing listens any more. */
	private String unreachable;
	private Context context;
	private OfflineEventDAO store;
	private OfflineTrackingService tracking;

	@Before
	public void setUp() throws Exception {
		ShownAds.startAppProcess();
		context = RuntimeEnvironment.getApplication();
		PersistenceClient.connect(context);
		store = PersistenceClient.getOfflineEventDAO();
		server = new AdServer();
		// A second server is started only to obtain a base URL, then stopped, so requests to
		// unreachable fail to connect.
		AdServer stopped = new AdServer();
		unreachable = stopped.getBaseUrl() + "/track/adcount/lost";
		stopped.stop();
		tracking = new OfflineTrackingService(new DeviceMonitors(context).getNetworkMonitor());
	}

	@After
	public void tearDown() {
		// The service is destroyed before its server stops.
		tracking.destroy();
		server.stop();
	}

	/**
	 * Each stored event as its type and URL, for example "VIEW " followed by the unreachable URL,
	 * in the DAO's order.
	 */
	private List<String> stored() throws Exception {
		List<String> result = new ArrayList<String>();
		for (OfflineEvent event : store.getOfflineEvents()) {
			result.add(event.getOfflineEventType() + " " + event.getUrl());
		}
		return result;
	}

	@Test
	public void onlineReportIsSentAndKeptOnlyWhenSendingFails() throws Exception {
		// Online, trackOrReportURL sends the request and stores the URL only when sending fails,
		// typed VIEW for an adcount path.
		tracking.trackOrReportURL(context, server.getBaseUrl() + "/track/adcount/sent");
		ShownAds.await("the report", () -> server.countRequests("GET /track/adcount/sent") == 1);

		tracking.trackOrReportURL(context, unreachable);
		ShownAds.await("the failed report stored", () -> !store.getOfflineEvents().isEmpty());
		assertEquals(Collections.singletonList("VIEW " + unreachable), stored());

		// what the web view or the browser loads itself is not kept while online
		tracking.trackURL(server.getBaseUrl() + "/track/adcount/page");
		assertEquals(1, stored().size());
	}

	@Test
	public void offlineUrlsAreStoredByKind() throws Exception {
		ShownAds.setNetwork(false);
		String base = server.getBaseUrl() + "/track/";
		// Offline, trackURL stores each URL with a type taken from its path: adcount gives VIEW,
		// adclick CLICK, adlink LINK, adperf PERF, and anything else OTHER.
		for (String kind : new String[] { "adcount", "adclick", "adlink", "adperf", "other" }) {
			tracking.trackURL(base + kind);
		}
		// trackOrReportURL offline also stores, and the trailing query string does not stop
		// adclick from giving CLICK.
		tracking.trackOrReportURL(context, base + "adclick?again");

		assertEquals(Arrays.asList("VIEW " + base + "adcount", "CLICK " + base + "adclick", "LINK " + base + "adlink",
				"PERF " + base + "adperf", "OTHER " + base + "other", "CLICK " + base + "adclick?again"), stored());
		// While offline, no request reaches the server.
		assertEquals(0, server.getRequests().size());
	}

	@Test
	public void replayWhenTheNetworkIsBackKeepsWhatCannotBeSent() throws Exception {
		// init is called before any event is stored, so the replay can start as soon as the
		// network returns.
		OfflineEventsReporter.init(context);
		ShownAds.setNetwork(false);
		tracking.trackURL(server.getBaseUrl() + "/track/adcount/1");
		tracking.trackURL(unreachable);
		// a click tracker is sent, but its redirect is not followed
		tracking.trackURL(server.getBaseUrl() + "/click/2");

		ShownAds.setNetwork(true);
		// The replay sends each stored URL and removes the row when sending succeeds; the
		// unreachable one stays, so the store settles at one row.
		ShownAds.await("the replay", () -> store.getOfflineEvents().size() == 1);
		assertEquals(Collections.singletonList("VIEW " + unreachable), stored());
		// The server sees the two reachable URLs in store order, and only the click URL itself,
		// not its redirect target.
		assertEquals(Arrays.asList("GET /track/adcount/1", "GET /click/2"), server.getRequests());
	}
}
