/*
 * Checks that uncaught exceptions are reported to the server, kept on the device when they can't
 * be sent, and sent at the next start. Before each test, a recording default handler is installed,
 * so crash can throw in a fresh thread and wait until exactly that exception arrives. The server,
 * app, key and process helpers come from PellerenTestSupport.
 */
package com.pelleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelleren.utils.PellerenNetworkUtils;
import com.pelleren.utils.PellerenUtils;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PellerenServer;

@RunWith(RobolectricTestRunner.class)
public class PellerenCrashReportTest extends PellerenTestSupport {

	/** The handler the app had before the SDK's: the SDK hands every exception on to it. */
	final List<Throwable> passedOn = new ArrayList<Throwable>();

	@Before
	public void recordPassedOnExceptions() {
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				synchronized (passedOn) {
					passedOn.add(e);
				}
			}
		});
	}

	/** Throws the exception, uncaught, in a new thread and waits until the SDK handed it on. */
	void crash(final RuntimeException e) throws Exception {
		final int before;
		synchronized (passedOn) {
			// Counted under the same lock the handler takes, so the wait below looks for exactly
			// one more entry.
			before = passedOn.size();
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				throw e;
			}
		});
		thread.start();
		// join returns once the thread has ended. The wait below still covers an exception the SDK
		// hands on later.
		thread.join();
		waitUntil("the exception to be passed on", new Callable<Boolean>() {
			public Boolean call() {
				synchronized (passedOn) {
					// Same instance, not only the same count, so a stray exception from elsewhere
					// can't pass.
					return passedOn.size() == before + 1 && passedOn.get(before) == e;
				}
			}
		});
	}

	/** The app starts again with the key, against a new server. */
	void restart(String key) throws Exception {
		// A fresh server, since the test may have stopped the old one.
		server = new PellerenServer();
		PellerenNetworkUtils.setServerBaseUrl(server.getBaseUrl());
		// Runs before getPellerenSDKInstance, so the SDK starts as in a new process.
		newProcess();
		PellerenSDK.getPellerenSDKInstance(app, key);
	}

	@Test
	public void uncaughtExceptionIsReportedAndAnUnsentOneIsSentAtTheNextStart() throws Exception {
		start(KEY);

		IllegalStateException first = new IllegalStateException("first crash");
		crash(first);
		JSONObject crash = new JSONObject(server.getReceived("exception").get(0).message()).getJSONObject("crash");
		// The exception was created in this test method, so its first stack frame gives the class,
		// method and line number.
		assertEquals(PellerenCrashReportTest.class.getName(), crash.getString("class"));
		assertEquals("uncaughtExceptionIsReportedAndAnUnsentOneIsSentAtTheNextStart", crash.getString("method"));
		assertEquals(String.valueOf(first.getStackTrace()[0].getLineNumber()), crash.getString("lineno"));
		assertTrue(crash.getString("full_exception").contains("first crash"));
		assertEquals(PellerenUtils.readPreference(app, "uuid"), crash.getString("uuid"));
		assertTrue(crash.getJSONObject("device_state").has("device_info"));
		assertTrue(crash.getJSONObject("memdump").has("max_memory"));

		server.stop();
		// With the server down the report can't go out and is kept; checkOfflineCrash returns what
		// was kept.
		crash(new IllegalArgumentException("second crash"));
		String kept = PellerenSDK.checkOfflineCrash(app);
		assertTrue(kept.contains("second crash"));

		restart(KEY);
		assertTrue(server.await("exception", 1, 5000));
		// The kept text is sent exactly as stored. Afterwards the trace is cleared to an empty
		// string.
		assertEquals(kept, server.getReceived("exception").get(0).message());
		waitUntil("the trace file to be cleared", new Callable<Boolean>() {
			public Boolean call() {
				return PellerenSDK.checkOfflineCrash(app).isEmpty();
			}
		});
		// The key is the same as before, so the new server sees no registration.
		assertTrue(server.getReceived("register").isEmpty());
	}

	@Test
	public void crashesBeforeConfigurationAreKeptOnceEachAndSentAfterRegistration() throws Exception {
		server.refuseSecretKey("refused-key");
		PellerenSDK.getPellerenSDKInstance(app, "refused-key");
		// The refusal shows once the init preference turns false; crashes after that point aren't
		// sent.
		waitUntil("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return !PellerenUtils.readPreference(app, "init", true);
			}
		});

		IllegalStateException a = new IllegalStateException("crash A");
		crash(a);
		// The same instance thrown twice is kept once, and crash A stays ahead of crash B.
		crash(a);
		crash(new IllegalArgumentException("crash B"));
		String kept = PellerenSDK.checkOfflineCrash(app);
		assertTrue(kept.contains("crash A"));
		assertEquals(kept.indexOf("crash A"), kept.lastIndexOf("crash A"));
		assertTrue(kept.indexOf("crash A") < kept.indexOf("crash B"));
		assertTrue(server.getReceived("exception").isEmpty());

		restart(KEY);
		assertTrue(server.await("exception", 1, 5000));
		// With an accepted key the SDK registers, then sends the kept crashes as the first
		// exception report.
		assertEquals(1, server.getReceived("register").size());
		assertEquals(kept, server.getReceived("exception").get(0).message());
	}
}
