/*
 * Checks two uses of the ad cache. setUp starts the app process through ShownAds, connects
 * PersistenceClient and stores one Cache row, which storedAd uses as the parent of every Ad it
 * saves. The first test resolves page URLs through a ChainedResolver. The second lays out cache
 * folders on disk, runs CacheCleaner and checks which ads and folders are left.
 */
package com.garvevo.mobilesdk.publisher.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.ShownAds;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How a cached ad's page finds its files (the resolver chain), and what the cache cleaner removes.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

	private Context context;
	private Cache cache;

	@Before
	public void setUp() throws Exception {
		ShownAds.startAppProcess();
		context = RuntimeEnvironment.getApplication();
		PersistenceClient.connect(context);
		// The stored cache returned by createCache is what storedAd attaches ads to.
		cache = PersistenceClient.getCacheDAO().createCache(new Cache("127.0.0.1;cached;1;2"));
	}

	/**
	 * Saves a cacheable ad with the given expiry and resource folder, and returns it as stored,
	 * with its id.
	 */
	private Ad storedAd(long expirationDate, String resourcesPath) throws Exception {
		Ad ad = new Ad();
		ad.setCacheable(true);
		ad.setExpirationDate(expirationDate);
		ad.setResourcesPath(resourcesPath);
		return PersistenceClient.getAdDAO().createAd(ad, cache);
	}

	@Test
	public void pageFilesResolveLocallyAndRemoteOnesThroughTheAdsResources() throws Exception {
		// Long.MAX_VALUE keeps both ads from ever counting as expired.
		Ad ad = storedAd(Long.MAX_VALUE, "/cache/1_1");
		Ad other = storedAd(Long.MAX_VALUE, "/cache/2_1");
		// Each resource ties an ad id to a remote URL and its local copy; the other ad's file uses
		// https.
		PersistenceClient.getResourceDAO().add(
				new Resource(ad.getId(), "http://127.0.0.1/ads/a/logo.gif", "/cache/1_1/logo.gif"));
		PersistenceClient.getResourceDAO().add(
				new Resource(other.getId(), "https://127.0.0.1/ads/b/logo.gif", "/cache/2_1/logo.gif"));
		// The localhost resolver is tried first, then the ad's stored resources.
		URLResolver chain = new ChainedResolver(URLResolver.LOCALHOST_RESOLVER, new CachedResourceResolver(ad));

		assertEquals("/data/ad.html", chain.resolveURL("file:///data/ad.html"));
		assertEquals("/cache/1_1/logo.gif", chain.resolveURL("http://127.0.0.1/ads/a/logo.gif"));
		// another ad's file, and anything not stored, is left to the network
		assertNull(chain.resolveURL("https://127.0.0.1/ads/b/logo.gif"));
		// Same ad, but no resource row for this file.
		assertNull(chain.resolveURL("http://127.0.0.1/ads/a/other.gif"));
		// The other ad's file resolves only through a resolver built for that ad.
		assertEquals("/cache/2_1/logo.gif",
				new CachedResourceResolver(other).resolveURL("https://127.0.0.1/ads/b/logo.gif"));
		// an ad that is not cacheable has no files
		ad.setCacheable(false);
		// The flag is changed on the same Ad object the resolver was given after the chain was
		// built, and the stored file no longer resolves.
		assertNull(chain.resolveURL("http://127.0.0.1/ads/a/logo.gif"));
	}

	/**
	 * Creates name/sub/logo.gif under root; the assertions stop the test at once if the folders or
	 * file can't be made.
	 */
	private static File folder(String root, String name) throws Exception {
		File folder = new File(root, name);
		assertTrue(new File(folder, "sub").mkdirs());
		assertTrue(new File(folder, "sub/logo.gif").createNewFile());
		return folder;
	}

	@Test
	public void cleanerRemovesExpiredAdsAndExpiredFoldersNoAdOwns() throws Exception {
		// The cleaner is expected to work in this folder.
		String root = new CachePathBuilder(context).getCachePath(true);
		long now = System.currentTimeMillis();
		// Folder names are id_expiry in milliseconds. 11's name lies in the future but its ad has
		// expired; 12 is live by both; 13 and 14 have no ad, one past and one future; other does
		// not follow the pattern.
		File expired = folder(root, "11_" + (now + 100000));
		File live = folder(root, "12_" + (now + 100000));
		File orphanExpired = folder(root, "13_" + (now - 1000));
		File orphanLive = folder(root, "14_" + (now + 100000));
		File other = folder(root, "other");
		storedAd(now - 1000, expired.getAbsolutePath());
		Ad kept = storedAd(now + 100000, live.getAbsolutePath());

		// initCleaner comes before clean, and the wait makes the checks below see the finished
		// run.
		CacheCleaner.initCleaner();
		CacheCleaner.clean(context);
		CacheCleaner.waitForCleanerToFinish();

		List<Long> ids = new ArrayList<Long>();
		for (Ad ad : PersistenceClient.getAdDAO().getAds()) {
			ids.add(ad.getId());
		}
		// Only the ad that has not expired is left in the store.
		assertEquals(Arrays.asList(kept.getId()), ids);
		// Removed because its ad expired, even though the time in its name lies in the future.
		assertFalse(expired.exists());
		assertFalse(orphanExpired.exists());
		assertTrue(new File(live, "sub/logo.gif").exists());
		// A folder with no ad and a future time in its name is kept, as is a folder whose name has
		// no id_time form.
		assertTrue(orphanLive.exists());
		assertTrue(other.exists());
	}
}
