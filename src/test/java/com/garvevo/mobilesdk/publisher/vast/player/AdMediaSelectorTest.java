package com.garvevo.mobilesdk.publisher.vast.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.ConnectivityManager;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which of an ad's media files is played: by type, by network and by screen. */
@RunWith(RobolectricTestRunner.class)
public class AdMediaSelectorTest {

	private static final int WIFI = ConnectivityManager.TYPE_WIFI;
	private static final int CELL = ConnectivityManager.TYPE_MOBILE;
	private static final int NO_NETWORK = -1;

	/** A linear whose media files are given as "type height uri". */
	private static Linear linear(String... files) {
		List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
		for (String file : files) {
			String[] parts = file.split(" ");
			MediaFile mediaFile = new MediaFile();
			mediaFile.setMimeType(parts[0]);
			mediaFile.setHeight(Integer.parseInt(parts[1]));
			mediaFile.setUri(parts[2]);
			mediaFiles.add(mediaFile);
		}
		Linear linear = new Linear();
		linear.setMediaFiles(mediaFiles);
		return linear;
	}

	private static String select(boolean forCaching, Linear linear, int network, int width, int height) {
		MediaFile file = new AdMediaSelector(forCaching).selectMediaFileForLinear(linear, network, width, height);
		return file == null ? null : file.getUri();
	}

	@Test
	public void onWifiTheFileClosestToTheScreenIsPlayedOnOtherNetworksTheSmallest() {
		Linear linear = linear("video/mp4 1080 http://h/1080.mp4", "video/mp4 720 http://h/720.mp4",
				"video/webm 360 http://h/360.webm", "video/x-flv 240 http://h/240.flv");

		// the shorter side of the screen counts, whichever way it is held
		assertEquals("http://h/720.mp4", select(false, linear, WIFI, 1280, 720));
		assertEquals("http://h/720.mp4", select(false, linear, WIFI, 720, 1280));
		// a type the device can't play is never taken while another can be
		assertEquals("http://h/360.webm", select(false, linear, CELL, 1280, 720));
		// without a network only a file on the device will do
		assertNull(select(false, linear, NO_NETWORK, 1280, 720));
		assertEquals("file:///sdcard/ad.mp4",
				select(false, linear("video/mp4 720 http://h/720.mp4", "video/mp4 720 file:///sdcard/ad.mp4"), NO_NETWORK, 1280, 720));
	}

	@Test
	public void aStreamIsPreferredForPlayingButNeverCachedAndAnUnknownTypeIsTheLastResort() {
		Linear linear = linear("video/mp4 720 http://h/720.mp4", "application/x-mpegURL 480 http://h/480.m3u8",
				"video/3gpp 240 http://h/240.3gp");

		assertEquals("http://h/480.m3u8", select(false, linear, CELL, 1280, 720));
		assertEquals("http://h/240.3gp", select(true, linear, CELL, 1280, 720));
		// types are matched as written: none of these is known, so the first is taken
		assertEquals("http://h/a.mp4", select(false, linear("video/MP4 240 http://h/a.mp4", "video/x-flv 240 http://h/b.flv"),
				WIFI, 1280, 720));
	}
}
