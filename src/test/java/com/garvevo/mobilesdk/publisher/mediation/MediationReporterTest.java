/*
 * Has a MediationReporter with partner name CUSTOM send impression and error events to a local
 * AdServer. It checks the exact request line the server logged, once for a Garvevo configuration
 * (network and alias) and once for a generic one (mpid). awaitRequest polls because the request
 * may arrive after the report call has returned.
 */
package com.garvevo.mobilesdk.publisher.mediation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MediationReporterTest {

	private AdServer server;
	private Context context;
	private MediationReporter reporter;

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		context = RuntimeEnvironment.getApplication();
		PersistenceClient.connect(context);
		DeviceMonitors monitors = new DeviceMonitors(context);
		monitors.reload(context);
		// The reporter takes the network monitor of freshly reloaded monitors; its name becomes
		// the mediationPartnerId at the end of every event URL.
		reporter = new MediationReporter(monitors.getNetworkMonitor(), "CUSTOM");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls every 25 ms for up to 200 rounds, about 5 seconds, until a request containing pathPart
	 * arrives. It then requires that the server saw exactly one request in total and returns that
	 * line; on timeout the size check fails with the logged requests as its message.
	 */
	private String awaitRequest(String pathPart) throws InterruptedException {
		for (int i = 0; i < 200 && server.countRequests(pathPart) == 0; i++) {
			Thread.sleep(25);
		}
		List<String> requests = server.getRequests();
		assertEquals(requests.toString(), 1, requests.size());
		return requests.get(0);
	}

	/** The event URL joins domain and port with ':' and writes the ids without grouping ("1234", not "1,234"). */
	@Test
	public void eventUrlsReachTheServerOnItsPort() throws Exception {
		GarvevoAdConfiguration garvevo = new GarvevoAdConfiguration("app");
		garvevo.setSchema("http");
		garvevo.setDomain("127.0.0.1");
		garvevo.setPort(server.getPort());
		garvevo.setNetworkId(1234);
		garvevo.setSubnetworkId(56789);
		garvevo.setAlias("top");
		reporter.reportImpression(context, garvevo, "d7");
		// Query order is network, alias, deliveryID, event; the ids 1234 and 56789 are joined as
		// 1234.56789.
		assertEquals("GET /adevent?network=1234.56789&alias=top&deliveryID=d7&event=impression&mediationPartnerId=CUSTOM",
				awaitRequest("/adevent"));
	}

	@Test
	public void genericEventUrlNamesTheMpid() throws Exception {
		GenericAdConfiguration generic = new GenericAdConfiguration("app");
		generic.setSchema("http");
		generic.setDomain("127.0.0.1");
		generic.setPort(server.getPort());
		generic.setMpID("mp1");
		// reportError writes event=error, and the generic URL carries mpid in place of network and
		// alias.
		reporter.reportError(context, generic, "d8");
		assertEquals("GET /adevent?mpid=mp1&deliveryID=d8&event=error&mediationPartnerId=CUSTOM",
				awaitRequest("/adevent"));
	}
}
