package com.garvevo.mobilesdk.publisher.vast.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoView;
import com.garvevo.mobilesdk.publisher.vast.VideoTestSupport;
import com.garvevo.mobilesdk.publisher.vast.player.AdPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.InternalVideoView;
import com.garvevo.mobilesdk.publisher.view.ShownAds;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Video ad caching behind its key check: VideoAdsCache refuses without the caching key (VideoJobsTest), so this
 * test starts the caching where VideoAdsCache would hand on to it, the package-private VastCacheDelegate.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCachingJobTest extends VideoTestSupport {

	@Test
	public void cachedPreRollIsDownloadedOnlineAndPlayedOffline() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 4 GB of storage, half of it free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ShownAds.setNetwork(true);
		GarvevoVideoConfiguration configuration = configuration("video");
		configuration.setLinearAdTypes(AdType.PRE_ROLL);

		VastCacheDelegate delegate = new VastCacheDelegate(activity.getApplicationContext());
		delegate.triggerStartCachingForConfig(configuration, 1);
		Intent start = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(VastCachingService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(VastCachingService.class, start).create().startCommand(0, 1);

		// the service works on its own thread: the VAST request, then its files, then the rows
		File folder = new File(activity.getExternalFilesDir(null), "garvevo/vast/cache");
		await("the cached ad", () -> delegate.getNumberOfCachedAdsForConfig(configuration) == 1);
		assertTrue(received("alias=video;") && received("vidAS=pre_roll;"));
		assertTrue(received("GET /video/media/video-pre_roll-360.mp4"));
		assertEquals(3, folder.list().length);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("vast.offline.cache.db").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		for (String table : new String[] {"CachedAds", "Linears", "Companions", "Icons"}) {
			assertEquals(table, 1, DatabaseUtils.queryNumEntries(db, table));
		}
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "Files"));
		db.close();

		// offline, the same configuration plays the cached pre-roll from its file, with no new request
		ShownAds.setNetwork(false);
		int requests = server.getRequests().size();
		GarvevoVideoView view = videoView(configuration, server.getBaseUrl() + "/video/media/content.mp4");
		view.prepareAds();
		await("prepared", () -> hasEvent("prepared"));
		view.play();
		InternalVideoView adVideo = find(find(view, AdPlayer.class), InternalVideoView.class);
		String cached = "file://" + folder.getPath() + "/video-pre_roll-360_";
		await("the cached pre-roll", () -> String.valueOf(Shadows.shadowOf(adVideo).getVideoURIString()).startsWith(cached));
		assertEquals(requests, server.getRequests().size());
	}
}
