/*
 * Checks that a parsed VAST response survives the SQL-backed cache whole. The shared VAST test
 * document is parsed and wrapped for caching under a configuration signature. It is then stored,
 * read back by that signature and compared with the parsed original.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseUnmarshaller;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseUnmarshallerTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlCachedAdDAOTest {

	/**
	 * The video cache stores a parsed response as a Java-serialised blob; read back, the whole
	 * model graph (ads, inline, creatives, media, tracking, clicks, companions) equals the parsed one.
	 */
	@Test
	public void parsedResponseComesBackWholeFromTheCacheBlob() throws Exception {
		VastResponse parsed = new VastResponseUnmarshaller().unmarshall(VastResponseUnmarshallerTest.document("127.0.0.1"));
		CachedVastResponse toCache = new CachedVastResponse(parsed);
		// Reads look up this signature, so the lookup for "config-2" at the end must find nothing,
		// as "config-1" is the only one stored.
		toCache.setConfigurationSignature("config-1");

		VastCacheDatabaseManager database = new VastCacheDatabaseManager(RuntimeEnvironment.getApplication());
		SqlCachedAdDAO dao = new SqlCachedAdDAO(database);
		// The returned row id is compared with the id on the read-back object, so the DAO has to
		// set that id on each response it reads.
		long id = dao.addCachedAd(toCache);

		List<CachedVastResponse> read = dao.getCachedAdsForSignature("config-1");
		assertEquals(1, read.size());
		CachedVastResponse cached = read.get(0);
		assertEquals(id, cached.getDatabaseId());
		assertEquals(parsed.getVersion(), cached.getVersion());
		assertEquals(parsed.getErrors(), cached.getErrors());
		// A distinct instance shows the ad was rebuilt from the stored bytes, so the equality
		// checks below rest on equals, not on reference identity.
		assertNotSame(parsed.getAds().get(0), cached.getAds().get(0));
		assertEquals(parsed.getAds(), cached.getAds());
		assertEquals(parsed.getAds().get(0).getLinear(), cached.getAds().get(0).getLinear());
		assertEquals(0, dao.getCachedAdsForSignature("config-2").size());
		database.close();
	}
}
