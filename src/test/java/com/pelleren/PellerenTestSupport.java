/*
 * Each test gets a fresh local PellerenServer, with PellerenNetworkUtils pointed at its base URL,
 * and an SDK whose singleton has been cleared. Teardown stops the server, restores the default
 * uncaught-exception handler and clears the singleton again. newProcess resets
 * PellerenSDK.sInstance by reflection, so the next getPellerenSDKInstance builds a new object
 * while stored preferences stay as they were. waitUntil polls a condition while draining the
 * Robolectric main looper, and start and waitForEvents are built on it. The listener appends to a
 * locked list, and events() returns copies of it.
 */
package com.pelleren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenError;
import com.pelleren.utils.PellerenNetworkUtils;
import com.pelleren.utils.PellerenUtils;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.PellerenServer;

/** The stand-in Pelleren server, the app's restarts and bounded waits, for the Pelleren tests. */
abstract class PellerenTestSupport {

	static final String KEY = "app-secret-1";

	PellerenServer server;
	Application app;
	/**
	 * The process-wide handler in place before the test, restored in stopServer so that a handler
	 * set during one test does not carry into later ones.
	 */
	private UncaughtExceptionHandler savedHandler;
	/**
	 * Every access locks the list itself, because listener callbacks and the test's reads need not
	 * run on the same thread.
	 */
	private final List<String> events = new ArrayList<String>();

	/** Records what the SDK tells the app. */
	final PellerenListener listener = new PellerenListener() {
		@Override
		public void onPellerenError(PellerenError error) {
			synchronized (events) {
				events.add("error: " + error.getMessage());
			}
		}

		@Override
		public void onPellerenActionCompleted() {
			synchronized (events) {
				events.add("completed");
			}
		}
	};

	@Before
	public void startServer() throws Exception {
		savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		server = new PellerenServer();
		// Must run before newProcess and start so that the SDK's requests go to this server's
		// port.
		PellerenNetworkUtils.setServerBaseUrl(server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		newProcess();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
		newProcess();
	}

	/** The app starts again: the SDK's singleton is gone, its preferences and files stay. */
	static void newProcess() throws Exception {
		// The private static field is looked up by name, so renaming it makes every test fail here
		// with NoSuchFieldException.
		Field instance = PellerenSDK.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper until the condition holds, for at most 5 s. */
	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked before the deadline, so a condition that becomes true on the
		// last poll still passes; polls are about 10 ms apart plus the time idle takes.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Runs the tasks posted to the main looper, such as AsyncTask results, which
			// conditions that depend on main-thread callbacks need.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Starts the SDK with the key and waits until the server took the registration. */
	PellerenSDK start(final String key) throws Exception {
		PellerenSDK sdk = PellerenSDK.getPellerenSDKInstance(app, key);
		waitUntil("the SDK to be configured", new Callable<Boolean>() {
			public Boolean call() {
				// Registration counts as done only when both the key and the current app version
				// code have been saved; the key alone is not enough.
				return key.equals(PellerenUtils.readPreference(app, "secret_key"))
						&& PellerenUtils.getAppVersionCode(app).equals(PellerenUtils.readPreference(app, "version_code"));
			}
		});
		return sdk;
	}

	Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	List<String> events() {
		synchronized (events) {
			// Returns a copy so that callers can iterate it without holding the lock.
			return new ArrayList<String>(events);
		}
	}

	void waitForEvents(final int count) throws Exception {
		waitUntil(count + " listener calls", new Callable<Boolean>() {
			public Boolean call() {
				// Uses at least rather than exactly, so extra calls end the wait instead of
				// running to the timeout.
				return events().size() >= count;
			}
		});
	}
}
