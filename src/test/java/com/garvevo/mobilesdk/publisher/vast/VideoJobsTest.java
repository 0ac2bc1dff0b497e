package com.garvevo.mobilesdk.publisher.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;

import com.garvevo.mobilesdk.publisher.vast.cache.IncompleteConfigurationException;
import com.garvevo.mobilesdk.publisher.vast.cache.VideoAdsCache;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.player.ContentPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.InternalVideoView;
import com.garvevo.mobilesdk.publisher.vast.player.LinearVideoAdPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.overlay.NonLinearView;
import com.garvevo.mobilesdk.publisher.view.ShownAds;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * The video jobs from their start, as a host app runs them, against the stand-in ad server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest extends VideoTestSupport {

	/**
	 * Plays the linear ad of the given spot as the device would once the ad player handed its media file to the
	 * VideoView: prepared (4.02 s, as a real file declared as 4 s may be; 640x360), its position at the given points (-1: a tap on the ad), then its end;
	 * returns when the stand-in received its start and complete tracking. Of the ad's two media files the
	 * player takes the one for a cellular network: the lowest (360 lines).
	 */
	private void playAd(GarvevoVideoView view, String spot, int... positions) throws Exception {
		InternalVideoView adVideo = awaitAdVideo(view, server.getBaseUrl() + "/video/media/video-" + spot + "-360.mp4");
		MediaPlayer player = prepare(adVideo, 4020, 640, 360);
		for (int position : positions) {
			if (position < 0) {
				click(view, spot, adVideo);
			} else {
				playTo(adVideo, position);
			}
		}
		Shadows.shadowOf(adVideo).getOnCompletionListener().onCompletion(player);
		for (String event : new String[] {"start", "complete"}) {
			String track = "/video/track/video/" + spot + "/" + event;
			await(track, () -> received(track));
		}
	}

	/** A tap on the ad: its click-through opens in the browser while the ad pauses, then the app plays on. */
	private void click(GarvevoVideoView view, String spot, InternalVideoView adVideo) throws Exception {
		LinearVideoAdPlayer adPlayer = find(view, LinearVideoAdPlayer.class);
		// the layer above the video, where the player listens for taps
		adPlayer.getChildAt(adPlayer.indexOfChild(adVideo) + 1).performClick();
		await("click tracking", () -> received("/video/click/video/" + spot));
		ShadowApplication application = Shadows.shadowOf(activity.getApplication());
		AtomicReference<Intent> browser = new AtomicReference<Intent>();
		await("browser", () -> browser.get() != null || browser.compareAndSet(null, application.getNextStartedActivity()));
		// through the browser (the configuration's default), so the click-through URL as it is
		assertEquals(server.getBaseUrl() + "/click/video", browser.get().getDataString());
		await("pause tracking", () -> received("/video/track/video/" + spot + "/pause"));
		view.play();
		await("ad again", () -> Shadows.shadowOf(adVideo).getOnPreparedListener() != null);
		prepare(adVideo, 4000, 640, 360);
		await("resume tracking", () -> received("/video/track/video/" + spot + "/resume"));
	}

	@Test
	public void videoViewPlaysPreMidAndPostRollAroundTheContentWithOverlayAndReportsTheirTracking() throws Exception {
		GarvevoVideoConfiguration configuration = configuration("video");
		configuration.setLinearAdTypes(AdType.PRE_ROLL, AdType.MID_ROLL, AdType.POST_ROLL, AdType.COMPANION_TOP);
		NonLinearConfiguration overlay = new NonLinearConfiguration();
		overlay.setStartTime(1);
		overlay.setDuration(4);
		configuration.addNonLinearConfig(overlay);
		configuration.addKeyValueParameter("color", "dark blue");
		String content = server.getBaseUrl() + "/video/media/content.mp4";
		GarvevoVideoView view = videoView(configuration, content);

		view.prepareAds();
		await("prepared", () -> hasEvent("prepared"));
		for (String spot : new String[] {"pre_roll", "mid_roll", "post_roll", "overlay"}) {
			assertTrue(server.getRequests().toString(), received("vidAS=" + spot + ";"));
		}
		assertTrue(received("vidREG=companion_top::adiframe"));
		// key-values encoded once, as for a banner
		assertTrue(received(";kvcolor=dark+blue"));

		// the pre-roll before the content, with a tap on it
		view.play();
		playAd(view, "pre_roll", 1000, -1, 2000, 3000);
		await("pre-roll events", () -> hasEvent("pod started PRE_ROLL 1")
				&& hasEvent("ad started PRE_ROLL skip 2000 companions 1 ALL") && hasEvent("pod stopped PRE_ROLL"));
		// the list form of the same call hears the ad's companions and their required value too
		assertTrue(events.toString(), hasEvent("ad started PRE_ROLL companions 1 ALL"));
		for (String event : new String[] {"firstQuartile", "midpoint", "thirdQuartile"}) {
			await(event, () -> received("/video/track/video/pre_roll/" + event));
		}
		await("impression", () -> received("/video/impression/video/pre_roll"));
		assertTrue(received("/video/media/video-pre_roll-360.mp4"));

		// the content; the overlay from its start time (1 s) for its duration (4 s)
		ContentPlayer contentView = find(view, ContentPlayer.class);
		InternalVideoView contentVideo = find(contentView, InternalVideoView.class);
		await("content", () -> content.equals(Shadows.shadowOf(contentVideo).getVideoURIString()));
		MediaPlayer contentPlayer = prepare(contentVideo, 10000, 640, 360);
		playTo(contentVideo, 2000);
		await("overlay", () -> find(contentView, NonLinearView.class) != null
				&& find(find(contentView, NonLinearView.class), ImageView.class) != null);
		await("overlay impression", () -> received("/video/impression/video/overlay"));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await("overlay gone", () -> find(contentView, NonLinearView.class) == null);
		await("overlay complete", () -> received("/video/track/video/overlay/complete"));

		// the mid-roll at its start time (5 s, from its extension)
		playTo(contentVideo, 5000);
		playAd(view, "mid_roll", 3000);
		await("mid-roll events", () -> hasEvent("pod stopped MID_ROLL"));

		// the content resumes and ends; the post-roll follows
		await("content again", () -> Shadows.shadowOf(contentVideo).getOnPreparedListener() != null);
		prepare(contentVideo, 10000, 640, 360);
		playTo(contentVideo, 9000);
		Shadows.shadowOf(contentVideo).getOnCompletionListener().onCompletion(contentPlayer);
		playAd(view, "post_roll", 3000);
		await("post-roll events", () -> hasEvent("pod stopped POST_ROLL"));
		assertEquals(Arrays.asList("ad stopped PRE_ROLL", "ad stopped MID_ROLL", "ad stopped POST_ROLL"),
				events("ad stopped"));
		// none was reported for a duration other than the declared one (202)
		assertFalse(server.getRequests().toString(), received("code=202"));
	}

	@Test
	public void adapTvCampaignIsRequestedThroughItsUrlAndItsPreRollPlays() throws Exception {
		AdapTvVideoConfiguration configuration = new AdapTvVideoConfiguration(
				server.getBaseUrl() + "/adcall?tagType=video&alias=video&cb={cachebreaker}");
		configuration.setLinearAdTypes(AdType.PRE_ROLL);
		GarvevoVideoView view = videoView(configuration, server.getBaseUrl() + "/video/media/content.mp4");

		view.prepareAds();
		await("prepared", () -> hasEvent("prepared"));
		String request = server.getRequests().get(0);
		assertTrue(request, request.matches("GET /adcall\\?tagType=video&alias=video&cb=[0-9]{8}"
				+ "&a\\.sdk=adaptv&a\\.sdkType=android&a\\.vpaid=0(&a\\.aid=[^&]+)?"));

		view.play();
		playAd(view, "pre_roll", 3000);
		await("pre-roll events", () -> hasEvent("pod stopped PRE_ROLL"));

		// offline, the cache holds no Adap.tv ads, and preparing still ends
		ShownAds.setNetwork(false);
		int requests = server.getRequests().size();
		videoView(configuration, server.getBaseUrl() + "/video/media/content.mp4").prepareAds();
		await("prepared offline", () -> events("prepared").size() == 2);
		assertEquals(requests, server.getRequests().size());
	}

	@Test
	public void podPlaysItsBuffetAdInPlaceOfAnUnavailableSequenceAdAndReportsThePodStartOnce() throws Exception {
		// sequence 1's media file cannot be fetched; the stand-alone (buffet) ad takes its place, then sequence 2
		String ad = "<Ad id=\"%1$s\"%2$s><InLine><AdSystem>s</AdSystem><AdTitle>%1$s</AdTitle><Creatives><Creative><Linear>"
				+ "<Duration>00:00:04</Duration><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\""
				+ " height=\"360\"><![CDATA[%3$s]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>";
		String media = server.getBaseUrl() + "/video/media/";
		server.setVideoAnswer((s, params) -> "<VAST version=\"3.0\">" + String.format(ad, "first", " sequence=\"1\"",
				"http://127.0.0.1:1/gone.mp4") + String.format(ad, "second", " sequence=\"2\"", media + "second.mp4")
				+ String.format(ad, "buffet", "", media + "buffet.mp4") + "</VAST>");
		GarvevoVideoConfiguration configuration = configuration("video");
		configuration.setLinearAdTypes(AdType.PRE_ROLL);
		GarvevoVideoView view = videoView(configuration, media + "content.mp4");
		view.prepareAds();
		await("prepared", () -> hasEvent("prepared"));
		view.play();
		for (String played : new String[] {"buffet", "second"}) {
			InternalVideoView adVideo = awaitAdVideo(view, media + played + ".mp4");
			Shadows.shadowOf(adVideo).getOnCompletionListener().onCompletion(prepare(adVideo, 4000, 640, 360));
		}
		await("pod stopped", () -> hasEvent("pod stopped PRE_ROLL"));
		assertEquals(Arrays.asList("pod started PRE_ROLL 2"), events("pod started"));
	}

	/** Fetches the model as an app does and returns what its callback got: the response, or "error". */
	private Object fetchVastModel(int option) throws Exception {
		AtomicReference<Object> result = new AtomicReference<Object>();
		CountDownLatch done = new CountDownLatch(1);
		new GarvevoVastModelProvider(activity).fetchVastModel(configuration("video"), option,
				new GarvevoVastModelProviderCallback() {
					@Override
					public void onVastModelProvided(VastResponse response) {
						result.set(response);
						done.countDown();
					}

					@Override
					public void onError() {
						result.set("error");
						done.countDown();
					}
				});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return result.get();
	}

	@Test
	public void vastModelProviderHandsTheParsedResponseOrAnError() throws Exception {
		// pre-roll (1) with a bottom companion (32)
		VastResponse response = (VastResponse) fetchVastModel(1 | 32);
		assertEquals(1, response.getAds().size());
		Linear linear = response.getAds().get(0).getLinear();
		assertEquals(4000, linear.getDuration());
		assertEquals(2, linear.getMediaFiles().size());
		assertNotNull(response.getAds().get(0).getCompanionAds());
		assertTrue(server.getRequests().toString(), received("vidAS=pre_roll") && received("vidREG=companion_bottom::adiframe"));

		server.setVideoAnswer((s, params) -> "<VAST version=\"3.0\"><Ad><InLine>");
		assertEquals("error", fetchVastModel(1));
	}

	@Test
	public void videoAdsCacheRefusesWithoutTheCachingKey() {
		try {
			VideoAdsCache.getInstance(activity);
			fail("the cache opened without the caching key");
		} catch (IncompleteConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("key"));
		}
	}
}
