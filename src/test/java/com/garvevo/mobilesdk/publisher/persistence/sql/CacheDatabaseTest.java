/*
 * Exercises the SQL DAOs of the cache database on a DatabaseManager built from the application
 * context. The tables cover caches per placement, the ads stored under them, resources keyed by ad
 * id and original URL, and offline events. SqlCacheDAO is built on the same SqlAdDAO, so deleting
 * a cache also removes its ads. One test writes a version 5 cache.db by hand and then reads it
 * through the DAOs, checking that the upgrade keeps old rows and accepts what later code writes.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdMetadata;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEventType;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DAOs of cache.db: which cached ad comes next, what an ad keeps when stored, resources and offline events.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {

	private Context context;
	private DatabaseManager database;
	private SqlAdDAO ads;
	private SqlCacheDAO caches;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		database = new DatabaseManager(context);
		// The ad DAO is handed to the cache DAO, so both work through the same manager.
		ads = new SqlAdDAO(database);
		caches = new SqlCacheDAO(database, ads);
	}

	/**
	 * Builds an MRAID ad whose HTML is its timestamp in bold, for example 300 gives "<b>300</b>",
	 * so a result can be recognised by its content alone.
	 */
	private Ad ad(long timestamp, boolean offline) {
		Ad ad = new Ad();
		ad.setAdType(AdType.MRAID);
		ad.setTimeStamp(timestamp);
		ad.setAllowOfflineDisplay(offline);
		ad.setHtml5Content("<b>" + timestamp + "</b>");
		return ad;
	}

	/**
	 * Maps ads to their HTML in the order the DAO returned them.
	 */
	private static List<String> contents(List<Ad> list) {
		List<String> result = new ArrayList<String>();
		for (Ad ad : list) {
			result.add(ad.getHtml5Content());
		}
		return result;
	}

	@Test
	public void nextAdIsTheOldestOfItsPlacementBeforeTheTime() throws Exception {
		// The placement string is opaque to the DAO; creating it a second time returns the
		// existing row's id.
		Cache banner = caches.createCache(new Cache("127.0.0.1;banner;1;2"));
		Cache other = caches.createCache(new Cache("127.0.0.1;other;1;2"));
		// one row per placement
		assertEquals(banner.getId(), caches.createCache(new Cache("127.0.0.1;banner;1;2")).getId());
		// Ads are inserted out of time order, so the lookup must sort by timestamp rather than by
		// insertion.
		ads.createAd(ad(300, true), banner);
		ads.createAd(ad(100, false), banner);
		ads.createAd(ad(200, true), banner);
		ads.createAd(ad(50, true), other);

		// Worked case: below 1000 the banner holds 100, 200 and 300, and the oldest is 100. With
		// offline true, 100 drops out because it is not allowed offline, leaving 200. Below 100
		// nothing qualifies, since 100 itself is not older. The other placement's 50 is never
		// chosen.
		assertEquals("<b>100</b>", ads.getAdBeforeTimestamp(banner, 1000, false).getHtml5Content());
		// offline only ads allowed to be shown offline
		assertEquals("<b>200</b>", ads.getAdBeforeTimestamp(banner, 1000, true).getHtml5Content());
		// strictly older than the time
		assertNull(ads.getAdBeforeTimestamp(banner, 100, false));
		// The count covers all three banner ads, whatever their offline flag.
		assertEquals(3, ads.getAdCount(banner));

		// deleting a placement's cache deletes its ads only
		caches.deleteCache(banner);
		// Only the other placement's ad remains, along with one of the two caches.
		assertEquals(Arrays.asList("<b>50</b>"), contents(ads.getAds()));
		assertEquals(1, caches.getAllCaches().size());
	}

	@Test
	public void storedAdComesBackWithWhatItNeedsToBeShown() throws Exception {
		Cache cache = caches.createCache(new Cache("placement"));
		Ad ad = ad(100, true);
		ad.setRefreshInterval(60);
		ad.setExpirationDate(5000);
		ad.setMediationPartnerId(MediationPartnerId.CUSTOM);
		ad.setDeliveryID("d7");
		ad.setManifestUrl("http://127.0.0.1/ads/x");
		// The metadata signals are an int array that must survive storage with the same values in
		// the same order.
		AdMetadata metadata = new AdMetadata();
		metadata.setSignals(new int[] { 3, 7, 12 });
		ad.setAdMetadata(metadata);
		ads.createAd(ad, cache);
		// the page and files come later, by update
		ad.setResourcesPath("/cache/1_5000");
		ad.setHmlURI("file:///cache/1_5000/ad.html");
		// update writes the resource path and HTML URI onto the row createAd made, found by the id
		// createAd gave the ad.
		ads.update(ad);

		// Every field set above comes back from storage; the mediation partner comes back by its
		// name, CUSTOM.
		Ad stored = ads.getAds(cache).get(0);
		assertEquals(ad.getId(), stored.getId());
		assertEquals(AdType.MRAID, stored.getAdType());
		assertEquals(Integer.valueOf(60), stored.getRefreshInterval());
		assertEquals(5000, stored.getExpirationDate());
		assertEquals("CUSTOM", stored.getMediationPartnerId().getPartnerName());
		assertEquals("d7", stored.getDeliveryID());
		assertEquals("http://127.0.0.1/ads/x", stored.getManifestUrl());
		assertArrayEquals(new int[] { 3, 7, 12 }, stored.getAdMetadata().getSignals());
		assertEquals("/cache/1_5000", stored.getResourcesPath());
		assertEquals("file:///cache/1_5000/ad.html", stored.getHtmlURI());
		assertTrue(stored.isAllowOfflineDisplay());
		assertTrue(stored.isCacheable());
	}

	@Test
	public void resourceIsFoundByItsAdAndOriginalUrl() throws Exception {
		// Two resources share one URL that contains a quote; each is found only together with its
		// own ad id.
		SqlResouceDAO resources = new SqlResouceDAO(database);
		Ad first = new Ad();
		first.setId(1);
		Ad second = new Ad();
		second.setId(2);
		String url = "http://127.0.0.1/ads/x/it's.png";
		resources.add(new Resource(1, url, "/cache/1/it's.png"));
		resources.add(new Resource(2, url, "/cache/2/it's.png"));

		assertEquals("/cache/2/it's.png", resources.geResourceForURL(second, url).getLocalPath());
		// An unknown URL for a known ad gives null rather than an error.
		assertNull(resources.geResourceForURL(first, "http://127.0.0.1/ads/x/other.png"));
		// Deleting the first ad's resources leaves the second ad's row, which has the same URL, in
		// place.
		resources.deleteResourcesForAd(first);
		assertNull(resources.geResourceForURL(first, url));
		assertEquals("/cache/2/it's.png", resources.geResourceForURL(second, url).getLocalPath());
	}

	@Test
	public void offlineEventsComeBackInTheOrderTheyWereStored() throws Exception {
		SqlOfflineEventDAO events = new SqlOfflineEventDAO(database);
		// The click is stored before the view, so the read-back shows storage order rather than
		// order by URL or type.
		for (String url : new String[] { "http://127.0.0.1/b?adclick", "http://127.0.0.1/a?adcount" }) {
			OfflineEvent event = new OfflineEvent();
			event.setUrl(url);
			event.setTimestamp(42);
			event.setOfflineEventType(url.endsWith("adclick") ? OfflineEventType.CLICK : OfflineEventType.VIEW);
			events.save(event);
		}
		List<OfflineEvent> stored = events.getOfflineEvents();
		assertEquals("http://127.0.0.1/b?adclick", stored.get(0).getUrl());
		assertEquals(OfflineEventType.VIEW, stored.get(1).getOfflineEventType());
		// A lookup by id returns the stored timestamp, 42.
		assertEquals(42, events.getOfflineEvent(stored.get(1).getId()).getTimestamp());

		// After the first event is deleted, a lookup by its id returns null and one event remains.
		events.delete(stored.get(0));
		assertEquals(1, events.getOfflineEvents().size());
		assertNull(events.getOfflineEvent(stored.get(0).getId()));
	}

	@Test
	public void upgradeFromVersion5KeepsTheCachedAds() throws Exception {
		// The version 5 tables and one cache row and one ad row are written directly at cache.db's
		// path before any DAO call reads the file through the manager.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("cache.db"), null);
		old.execSQL("CREATE TABLE cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, placement_ID TEXT);");
		old.execSQL("CREATE TABLE ads (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, status TEXT, animation TEXT,"
				+ " cache_id INTEGER, html_content TEXT, html_uri TEXT, refresh_interval INTEGER, resources_path TEXT,"
				+ " timestamp INTEGER, expiration_date INTEGER, allow_offline_display INTEGER,"
				+ " ad_count_url TEXT DEFAULT NULL, delivery_id TEXT DEFAULT NULL, manifest_url TEXT DEFAULT NULL,"
				+ " mediation_partner TEXT DEFAULT NULL, cache_size INTEGER,"
				+ " mediation_action TEXT DEFAULT 'CALL_AGAIN', failed_mediation_providers TEXT DEFAULT NULL, metadata_signals TEXT DEFAULT NULL);");
		old.execSQL("CREATE TABLE offline_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
				+ " timestamp INTEGER DEFAULT 0, type TEXT);");
		old.execSQL("CREATE TABLE resource (_id INTEGER PRIMARY KEY AUTOINCREMENT, orginal_url TEXT,"
				+ " adid INTEGER DEFAULT 0, local_file TEXT);");
		ContentValues row = new ContentValues();
		row.put("placement_ID", "placement");
		long cacheId = old.insert("cache", null, row);
		row = new ContentValues();
		row.put("cache_id", cacheId);
		row.put("type", "MRAID");
		row.put("html_content", "<b>old</b>");
		row.put("timestamp", 1);
		row.put("allow_offline_display", 1);
		old.insert("ads", null, row);
		// Stamping version 5 makes the manager run its upgrade when it opens the file, and that
		// upgrade must keep these rows.
		old.setVersion(5);
		old.close();

		// createCache finds the existing placement row instead of adding one, so the old ad is
		// reachable under it.
		Cache cache = caches.createCache(new Cache("placement"));
		Ad ad = ads.getAdBeforeTimestamp(cache, 1000, true);
		assertEquals("<b>old</b>", ad.getHtml5Content());
		// The version 5 ads table has no column for the app debug value, so storing it and reading
		// it back shows that the upgrade added one.
		ad.setAppDebugValue("{ debug }");
		ads.update(ad);
		assertEquals("{ debug }", ads.getAds(cache).get(0).getAppDebugValue());
	}
}
