/*
 * Drives a full video view against the local ad server through two failure paths ahead of the
 * content: an alias with no ad, and a pre-roll whose media the simulated device player rejects.
 * contentPlays looks at the URI that the ContentPlayer's internal VideoView received. events holds
 * what the listener heard, so each test waits on both. Each test prepares ads before anything
 * plays; the second also calls play and then acts as the device for the ad's VideoView.
 */
package com.garvevo.mobilesdk.publisher.vast.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoView;
import com.garvevo.mobilesdk.publisher.vast.VideoTestSupport;
import com.garvevo.mobilesdk.publisher.vast.player.ContentPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.InternalVideoView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The controller's ways out of an ad that fails: the content always gets its turn. */
@RunWith(RobolectricTestRunner.class)
public class GarvevoVideoControllerTest extends VideoTestSupport {

	/**
	 * True once the content player's VideoView was handed exactly the content URL; the Robolectric
	 * shadow only records that URI and decodes nothing.
	 */
	private boolean contentPlays(GarvevoVideoView view, String content) {
		InternalVideoView contentVideo = find(find(view, ContentPlayer.class), InternalVideoView.class);
		return content.equals(Shadows.shadowOf(contentVideo).getVideoURIString());
	}

	@Test
	public void whenNoAdComesThePreparedViewGoesOnToTheContent() throws Exception {
		GarvevoVideoConfiguration configuration = configuration("nobody");
		configuration.setLinearAdTypes(AdType.PRE_ROLL);
		String content = server.getBaseUrl() + "/video/media/content.mp4";
		GarvevoVideoView view = videoView(configuration, content);

		view.prepareAds();
		await("content", () -> hasEvent("prepared") && contentPlays(view, content));
		assertEquals(1, server.countRequests("alias=nobody"));
		// Only "prepared" is heard: with no ad there is no pod start, ad event or pod stop.
		assertEquals(Arrays.asList("prepared"), events);
	}

	@Test
	public void anAdTheDeviceCannotPlayIsReportedToItsErrorUrlAndTheContentPlaysOn() throws Exception {
		GarvevoVideoConfiguration configuration = configuration("video");
		configuration.setLinearAdTypes(AdType.PRE_ROLL);
		String content = server.getBaseUrl() + "/video/media/content.mp4";
		GarvevoVideoView view = videoView(configuration, content);
		view.prepareAds();
		await("prepared", () -> hasEvent("prepared"));

		view.play();
		InternalVideoView adVideo = awaitAdVideo(view, server.getBaseUrl() + "/video/media/video-pre_roll-360.mp4");
		// The ad is prepared first so that the error listener receives a real MediaPlayer, as it
		// would on a device after preparation.
		MediaPlayer player = prepare(adVideo, 4000, 640, 360);
		// what a device's player reports for a file it has no decoder for
		Shadows.shadowOf(adVideo).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN,
				MediaPlayer.MEDIA_ERROR_UNSUPPORTED);

		// 405: the media file is not supported
		await("error URL", () -> received("/video/error/video/pre_roll?code=405"));
		await("content", () -> hasEvent("pod stopped PRE_ROLL") && contentPlays(view, content));
		// The ad error must come before the pod stop, so the listener learns of the failed ad
		// before the content resumes.
		assertTrue(events.toString(), events.indexOf("ad error PRE_ROLL") < events.indexOf("pod stopped PRE_ROLL"));
	}
}
