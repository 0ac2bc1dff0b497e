package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.garvevo.mobilesdk.publisher.cache.CacheCleaner;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineEventsReporter;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AdServer;

/**
 * Plays the device's part for the tests of the ad jobs. Robolectric's WebView loads no page and runs no script, so
 * once an ad view has been handed its page the test calls the page-load callbacks of its WebViewClient itself; the
 * network is switched through the connectivity service and its broadcast, as Android does.
 */
public final class ShownAds {

	private ShownAds() {
	}

	/**
	 * A new app process: the SDK keeps cache.db, the offline reporter and the cache cleaner once per process, and
	 * Robolectric gives each test a new application (and files) in the same JVM.
	 */
	public static void startAppProcess() throws Exception {
		setStatic(PersistenceClient.class, "connected", false);
		setStatic(OfflineEventsReporter.class, "INSTANCE", null);
		((java.util.concurrent.atomic.AtomicBoolean) getStatic(CacheCleaner.class, "cleaningStarted")).set(false);
		// a new process loads BaseGarvevoContainer again, whose static block gives the cleaner a new latch
		setStatic(CacheCleaner.class, "cleaningLatch", null);
		CacheCleaner.initCleaner();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** A placement on the stand-in ad server. */
	public static GarvevoAdConfiguration configuration(AdServer server, String alias) {
		GarvevoAdConfiguration configuration = new GarvevoAdConfiguration("ShownAds");
		configuration.setSchema("http");
		configuration.setDomain("127.0.0.1");
		configuration.setPort(server.getPort());
		configuration.setNetworkId(1234);
		configuration.setSubnetworkId(5678);
		configuration.setAlias(alias);
		return configuration;
	}

	/** Switches the device's network on (Wi-Fi) or off and sends the connectivity broadcast. */
	public static void setNetwork(boolean connected) {
		Context application = RuntimeEnvironment.getApplication();
		ConnectivityManager manager =
				(ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper (background tasks run meanwhile) until the condition holds, for 10 s at most. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Waits until the container's controller holds an ad view, other than the previous one, that was handed its
	 * page, then reports the page as loaded (onPageStarted, onPageFinished). Returns that view.
	 */
	public static RichMediaView awaitPage(final BaseGarvevoContainer container, final WebView previous)
			throws Exception {
		final RichMediaView[] page = new RichMediaView[1];
		await("an ad page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AdView current = container.getAdController() == null ? null
						: container.getAdController().getCurrentAd();
				if (current instanceof RichMediaView && current != previous
						&& Shadows.shadowOf((WebView) current).getLastLoadedUrl() != null) {
					page[0] = (RichMediaView) current;
				}
				return page[0] != null;
			}
		});
		String url = Shadows.shadowOf(page[0]).getLastLoadedUrl();
		Shadows.shadowOf(page[0]).getWebViewClient().onPageStarted(page[0], url, null);
		Shadows.shadowOf(page[0]).getWebViewClient().onPageFinished(page[0], url);
		return page[0];
	}
}
