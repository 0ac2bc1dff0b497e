package com.garvevo.mobilesdk.publisher.vast;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.player.AdPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.InternalVideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;

/**
 * The stand-in ad server (alias "video" registered), an Activity, and the device's part in the video tests:
 * Robolectric's VideoView records the URI it was given; these helpers hand it a prepared MediaPlayer, move its
 * position and end it, as the device's player would.
 */
public abstract class VideoTestSupport {

	protected AdServer server;
	protected Activity activity;
	/** What the app's VideoViewListener heard. */
	protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startServer() throws Exception {
		server = new AdServer();
		server.serve("video", "video");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected GarvevoVideoConfiguration configuration(String alias) {
		GarvevoVideoConfiguration configuration = new GarvevoVideoConfiguration("VideoTest");
		configuration.setSchema("http");
		configuration.setDomain("127.0.0.1");
		configuration.setPort(server.getPort());
		configuration.setNetworkId(1234);
		configuration.setSubnetworkId(5678);
		configuration.setAlias(alias);
		return configuration;
	}

	/** A video view in the Activity, as an app places it, with the configuration and a recording listener. */
	protected GarvevoVideoView videoView(BaseVideoConfiguration configuration, String content) {
		GarvevoVideoView view = new GarvevoVideoView(activity);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(640, 360));
		view.setVideoConfiguration(configuration);
		view.setVideoViewListener(new VideoViewListener() {
			@Override
			public void onAdsPrepared() {
				events.add("prepared");
			}

			@Override
			public void onAdPodStarted(AdType adType, int podLength) {
				events.add("pod started " + adType + " " + podLength);
			}

			@Override
			public void onLinearAdStarted(AdType adType, Map<String, Object> data) {
				events.add("ad started " + adType + " skip " + data.get(SKIP_OFFSET_KEY) + " companions "
						+ ((List<?>) data.get(COMPANIONS_KEY)).size() + " " + data.get(COMPANIONS_REQUIRED_KEY));
			}

			@Override
			public void onLinearAdStarted(AdType adType, List<CompanionView> companions, CompanionAds.Required required) {
				events.add("ad started " + adType + " companions " + companions.size() + " " + required);
			}

			@Override
			public void onLinearAdError(AdType adType) {
				events.add("ad error " + adType);
			}

			@Override
			public void onLinearAdStopped(AdType adType) {
				events.add("ad stopped " + adType);
			}

			@Override
			public void onAdPodStopped(AdType adType) {
				events.add("pod stopped " + adType);
			}
		});
		view.setVideoURI(content);
		return view;
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	protected void await(String what, Condition condition) throws Exception {
		for (int i = 0; i < 400 && !condition.holds(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("no " + what + " in " + events + " / " + server.getRequests(), condition.holds());
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	protected boolean hasEvent(String event) {
		return events.contains(event);
	}

	protected List<String> events(String prefix) {
		List<String> result = new ArrayList<String>();
		synchronized (events) {
			for (String event : events) {
				if (event.startsWith(prefix)) result.add(event);
			}
		}
		return result;
	}

	protected boolean received(String pathPart) {
		return server.countRequests(pathPart) > 0;
	}

	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The VideoView of the ad player, once the player handed it the media file of the given URL. */
	protected InternalVideoView awaitAdVideo(GarvevoVideoView view, String media) throws Exception {
		InternalVideoView adVideo = find(find(view, AdPlayer.class), InternalVideoView.class);
		await(media, () -> Shadows.shadowOf(adVideo).getOnPreparedListener() != null
				&& media.equals(Shadows.shadowOf(adVideo).getVideoURIString()));
		return adVideo;
	}

	/** What the device does once a VideoView was given a URI: prepares it and calls the prepared listener. */
	protected static MediaPlayer prepare(InternalVideoView videoView, int duration, int width, int height)
			throws Exception {
		ShadowVideoView shadow = Shadows.shadowOf(videoView);
		String uri = shadow.getVideoURIString();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(duration, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(uri);
		player.prepare();
		// the size the device's decoder reads from the file
		ReflectionHelpers.setField(Shadows.shadowOf(player), "videoWidth", width);
		ReflectionHelpers.setField(Shadows.shadowOf(player), "videoHeight", height);
		shadow.setDuration(duration);
		shadow.getOnPreparedListener().onPrepared(player);
		return player;
	}

	/** The device's position while the video plays; the SDK reads it every 500 ms. */
	protected static void playTo(InternalVideoView videoView, int position) throws Exception {
		ReflectionHelpers.setField(Shadows.shadowOf(videoView), "currentPosition", position);
		Thread.sleep(600);
		ShadowLooper.idleMainLooper();
	}
}
