/*
 * Plays a single VAST ad video on top of VideoPlayer with the user controls turned off, and turns
 * the player's callbacks into ad-level callbacks. setAd takes the ad's first creative, which must
 * be a Linear, and picks one of its media files by bitrate. The choice depends on whether the
 * active network is Wi-Fi, and the chosen file's URI goes to the base player. The inner video
 * listener and the click listener both read the shared ad and adPlayerListener fields, so both
 * setters should be called before playback for callbacks to carry the right ad. With a null
 * listener every event is dropped.
 */
package com.garvevo.mobilesdk.vast.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.vast.model.Ad;
import com.garvevo.mobilesdk.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.vast.model.creatives.TrackingEventType;

import java.util.List;

public class AdPlayer extends VideoPlayer {
	private static final LogUtil LOGGER = LogUtil.getInstance(AdPlayer.class);

	private Ad ad;

	private AdPlayerListener adPlayerListener;

	/**
	 * Bridges base-player callbacks to AdPlayerListener: overlay and playback-state callbacks are
	 * dropped, the impression is reported as onVideoLoaded, and four progress points become
	 * tracking events.
	 */
	private VideoPlayerListener videoPlayerListener = new VideoPlayerListener() {
		@Override
		public void onError(Exception ex) {
			if (adPlayerListener != null) {
				adPlayerListener.onError(ex, ad);
			}
		}

		@Override
		public void onFullscreenStateChanged(boolean isFullscreen) {
			if (adPlayerListener != null) {
				adPlayerListener.onFullscreenStateChanged(ad, isFullscreen);
			}
		}

		@Override
		public void onImpression() {
			if (adPlayerListener != null) {
				adPlayerListener.onVideoLoaded(ad);
			}
		}

		@Override
		public void onOverlayClicked(Ad ad) {
			// Nothing to do here...
		}

		@Override
		public void onOverlayFailed(Ad ad) {
			// Nothing to do here...
		}

		@Override
		public void onOverlayTrackingEvent(TrackingEventType eventType, Ad ad) {
			// Nothing to do here...
		}

		@Override
		public void onPlaybackChanged(boolean isPlaying, boolean isBuffering) {
			// Nothing to do here...
		}

		@Override
		public void onProgressChanged(VideoProgress progress) {
			if (adPlayerListener != null) {
				// Progress points not listed here fall through the switch without an event, and
				// END is reported as the complete tracking event.
				switch (progress) {
					case FIRSTQUARTILE:
						adPlayerListener.onTrackingEvent(TrackingEventType.firstQuartile, ad);
						break;
					case MIDPOINT:
						adPlayerListener.onTrackingEvent(TrackingEventType.midpoint, ad);
						break;
					case THIRDQUARTILE:
						adPlayerListener.onTrackingEvent(TrackingEventType.thirdQuartile, ad);
						break;
					case END:
						adPlayerListener.onTrackingEvent(TrackingEventType.complete, ad);
						break;
				}
			}
		}
	};

	private View.OnClickListener adClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Fullscreen is left before the listener is notified, so the listener already sees the
			// player at normal size.
			if (isFullscreen()) {
				setFullscreen(false);
			}

			if (adPlayerListener != null) {
				adPlayerListener.onVideoClicked(ad);
			}
		}
	};

	// ---------------------------------------------------------------------

	public AdPlayer(Context context) {
		super(context);

		// Make sure nobody can touch the controls...
		setControlsEnabled(false);

		// Listen to what's happening in the video player
		setVideoPlayerListener(videoPlayerListener);

		// Listen to clicks
		View clickView = getVideoLayout();
		// Clicks are taken on the whole video layout, since the controls were disabled above.
		clickView.setOnClickListener(adClickedListener);
	}

	/**
	 * Starts from the first media file and scans the rest, keeping a strictly higher bitrate on
	 * Wi-Fi and a strictly lower one otherwise, so ties keep the earlier file. With bitrates 300,
	 * 800 and 500, Wi-Fi gives 800 and any other network gives 300. A single file is returned
	 * without checking the network, and an empty list throws on get(0).
	 */
	private MediaFile filterMediaFileByNetwork(Ad ad) {
		List<MediaFile> mediaFiles = ((Linear) ad.getInLine().getCreatives()
				.get(0)).getMediaFiles();

		MediaFile selectedMediaFile = mediaFiles.get(0);
		if (mediaFiles.size() > 1) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			// When there is no active network, this counts as not Wi-Fi, so the lowest bitrate is
			// taken.
			if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				// This seems to be an excellent connection, fetch the one with
				// largest bitrate
				for (int i = 1; i < mediaFiles.size(); i++) {
					MediaFile current = mediaFiles.get(i);
					if (current.getBitrate() > selectedMediaFile.getBitrate()) {
						selectedMediaFile = current;
					}
				}
			} else {
				// This seems to be NOT an excellent connection, fetch the one
				// with smallest bitrate
				for (int i = 1; i < mediaFiles.size(); i++) {
					MediaFile current = mediaFiles.get(i);
					if (current.getBitrate() < selectedMediaFile.getBitrate()) {
						selectedMediaFile = current;
					}
				}
			}
		}

		return selectedMediaFile;
	}

	@Override
	protected String getLogTag() {
		return AdPlayer.class.getSimpleName();
	}

	// ---------------------------------------------------------------------
	// Public methods

	public void setAd(Ad ad) {
		// The ad is stored first because both listeners read this field when later callbacks fire.
		this.ad = ad;

		// Listen only to 3 events
		registerProgressNotifications(VideoProgress.FIRSTQUARTILE,
				VideoProgress.MIDPOINT, VideoProgress.THIRDQUARTILE);

		Linear linear = (Linear) ad.getInLine().getCreatives().get(0);
		MediaFile mediaFile = filterMediaFileByNetwork(ad);
		LOGGER.d("Starting preroll: length=" + linear.getDuration() +
				", mime=" + mediaFile.getMimeType());

		super.setVideoURI(mediaFile.getUri());
	}

	public void setAdPlayerListener(AdPlayerListener l) {
		this.adPlayerListener = l;
	}

	public interface AdPlayerListener {
		void onError(Exception ex, Ad ad);

		void onFullscreenStateChanged(Ad ad, boolean fullscreen);

		void onTrackingEvent(TrackingEventType event, Ad ad);

		void onVideoClicked(Ad ad);

		void onVideoLoaded(Ad ad);
	}
}
