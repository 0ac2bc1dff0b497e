/*
 * Plays one VAST linear ad on top of VideoPlayer and reports what happens to an AdPlayerListener,
 * passing the current Ad with each ad-specific callback. setAd picks a media file by network type,
 * reads the skip delay from the ad's extension and starts the video. The inner VideoPlayerListener
 * then turns quartile, completion, error, impression, fullscreen and elapsed-time callbacks into
 * listener calls. The skip control is driven by skipTime and skipHasToAppearInFullscreen, and the
 * button itself is only created inside the fullscreen layout. setAdPlayerListener must be called
 * before playback, because skip, showSkipControl and the elapsed-time callback use the listener
 * without a null check.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.GarvevoExtension;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.view.internal.DefaultCloseArea;

import java.util.List;

public class AdPlayer extends VideoPlayer{


	private static final SDKLogger LOGGER = SDKLogger.getInstance(AdPlayer.class);



	private Ad ad;

	private AdPlayerListener adPlayerListener;

	/**
	 * A value of -1 means no skip control is pending, and 0 shows it on the first elapsed-time
	 * tick. A positive value is compared with the elapsed milliseconds. showSkipControl sets it
	 * back to -1, so each value set by setAd triggers the control at most once.
	 */
	private long skipTime = -1;

	/**
	 * Set when the skip control is shown outside fullscreen and cleared when it is hidden there, so
	 * that initSkipAdText leaves the button visible when fullscreen is entered later.
	 */
	private boolean skipHasToAppearInFullscreen;

	public interface AdPlayerListener{

		void onTrackingEvent(TrackingEventType firstquartile, Ad ad);

		void onElapsedTimeChanged(int currentPosition, int duration);

		void onShowSkipControl(boolean show, Ad ad);

		void onError(Exception exception, Ad ad);

		void onVideoLoaded(Ad ad);

		void onVideoClicked(Ad ad);

		void onFullscreenStateChanged(Ad ad, boolean isFullscreen);

	}

	public AdPlayer (Context context, BaseVideoConfiguration videoConfiguration) {
		super(context, videoConfiguration);

		// Stays true until setAd takes an ad; stop and reset set it back to true.
		canReceiveNewAd = true;

		setControlsEnabled(false);
		// Field initializers run after super returns, so videoPlayerListener and adClickedListener
		// are already built when they are passed here.
		setVideoPlayerListener(videoPlayerListener);
		getVideoLayout().setOnClickListener(adClickedListener);

		// The countdown label starts hidden at the top left. It is replaced on every fullscreen
		// change, so getCounterLabel can return different views over time.
		defaultCounter = getNewAdPlayerCountdownView(context);
		addView(defaultCounter);
	}

	private TextView getNewAdPlayerCountdownView(Context context) {
		TextView counter = new TextView(context);
		counter.setBackgroundColor(0x88000000);
		counter.setTextColor(Color.WHITE);
		counter.setGravity(Gravity.CENTER);
		counter.setPadding(10, 10, 10, 10);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		lp.addRule(RelativeLayout.ALIGN_TOP);
		counter.setLayoutParams(lp);
		counter.setVisibility(View.GONE);
		return counter;
	}

	public void skip(){
		// Hiding comes first so that skipTime is cleared before the skip event is reported.
		showSkipControl(false);
		adPlayerListener.onTrackingEvent(TrackingEventType.skip, ad);
	}



	private OnClickListener adClickedListener = new OnClickListener() {

		public void onClick(View v) {
			// Leaves fullscreen, then reports the click and hides the skip control. skipTime and
			// skipHasToAppearInFullscreen are not changed here, and nothing after the fullscreen
			// change happens when no listener is set.
			if(isFullscreen()) {
				setFullscreen(false);
			}
			if(adPlayerListener != null){
				adPlayerListener.onVideoClicked(ad);
				adPlayerListener.onShowSkipControl(false, ad);
				if(skipAdBtn != null){
					((Activity)getContext()).runOnUiThread(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            skipAdBtn.setVisibility(View.INVISIBLE);
                        }
                    });
				}
			}
		}

	};

	private VideoPlayerListener videoPlayerListener = new VideoPlayerListener() {

		public void onProgressChanged(VideoProgress videoProgress) {
			if(adPlayerListener != null){
				switch (videoProgress) {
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
					// Completion hides the skip control first, which also clears skipTime, and
					// only then reports complete.
					showSkipControl(false);
					adPlayerListener.onTrackingEvent(TrackingEventType.complete, ad);
					break;
				default:
					break;
				}
			}
		}

		public void onOverlayTrackingEvent(TrackingEventType trackingEventType, Ad overlay) {
			// empty by design
		}

		public void onOverlayClicked(Ad overlay) {
			// empty by design
		}

		public void onOverlayFailed(Ad overlay) {
			// empty by design
		}

		public void onPlaybackChanged(boolean isVideoPlaying, boolean isOverlayPlaying) {
			// empty by design
		}

		public void onError(Exception exception) {
			if(adPlayerListener != null){
				showSkipControl(false);
				adPlayerListener.onError(exception, ad);
			}
		}

		public void onFullscreenStateChanged(boolean isFullscreen) {
			if(adPlayerListener != null){
				adPlayerListener.onFullscreenStateChanged(ad, isFullscreen);
			}
			// The old label is hidden and a new one is built. The new label is added to this view
			// only when leaving fullscreen, so in fullscreen the label returned by getCounterLabel
			// has no parent set by this class.
			defaultCounter.setVisibility(View.GONE);
			defaultCounter = getNewAdPlayerCountdownView(AdPlayer.this.getContext());
			if(!isFullscreen) {
				AdPlayer.this.addView(defaultCounter);
			}
		}

		public void onImpression() {
			if(adPlayerListener != null){
				adPlayerListener.onVideoLoaded(ad);
			}
		}

		public void onElapsedTimeChanged(int milliseconds, int totalMs) {
			// Example: with skipTime 5000, a tick at 4000 does nothing. A tick at 5200 shows the
			// control and resets skipTime to -1, so later ticks skip this block.
			if(skipTime != -1){
				if(skipTime == 0){
					showSkipControl(true);	
				} 
				else if(skipTime <= milliseconds){
					showSkipControl(true);
				}
			}
			adPlayerListener.onElapsedTimeChanged(milliseconds, totalMs);
		}


	};

	protected void notifyUserOnCompletionListener(MediaPlayer mp) {
		// empty by design
	}

	protected void notifyUserOnErrorListener(MediaPlayer mp, int what, int extra) {
		// empty by design
	}

	private DefaultCloseArea skipAdBtn;



	private boolean canReceiveNewAd;


	private TextView defaultCounter;

	private void showSkipControl(final boolean show) {
		// The flag records the state only outside fullscreen. Inside fullscreen it keeps the value
		// it had on entry, which initSkipAdText reads when fullscreen is entered.
		if(!isFullscreen()){
			skipHasToAppearInFullscreen = show;
		}
		adPlayerListener.onShowSkipControl(show, ad);
		skipTime = -1;
		((Activity)getContext()).runOnUiThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // The button is shown only in fullscreen, where it exists, but it is hidden in
                // either mode whenever show is false.
                if (show && isFullscreen() && skipAdBtn != null) {
                    skipAdBtn.setVisibility(View.VISIBLE);
                }
                if (!show && skipAdBtn != null) {
                    skipAdBtn.setVisibility(View.INVISIBLE);
                }
            }
        });
	}

	protected String getLogTag() {
		return AdPlayer.class.getSimpleName();
	}

	public void setAdPlayerListener(AdPlayerListener adPlayerListener) {
		this.adPlayerListener = adPlayerListener;
	}

	public boolean canReceiveNewAd() {
		return canReceiveNewAd;
	}

	public void setAd(Ad ad) {
		LOGGER.v("New ad was set.");
		canReceiveNewAd = false;
		this.ad = ad;
		skipHasToAppearInFullscreen = false;
		registerProgressNotifications(VideoProgress.FIRSTQUARTILE, VideoProgress.MIDPOINT, VideoProgress.THIRDQUARTILE);
		// Assumes an InLine ad whose first creative is a Linear with at least one media file;
		// anything else fails on the cast or on get(0).
		Linear linear = (Linear)ad.getInLine().getCreatives().get(0);

		GarvevoExtension garvevoExtension = ad.getInLine().getGarvevoExtension();
		if(garvevoExtension != null){
			this.skipTime = garvevoExtension.getLongLinearSkipTime();
		}

		MediaFile mediaFile = filterMediaFileByNetwork(ad);

		LOGGER.d("Starting preroll: length=" + linear.getDuration() + ", mime=" + mediaFile.getMimeType());
		super.setVideoURI(mediaFile.getUri());
	}

	// On Wi-Fi picks the highest bitrate, otherwise the lowest.
	private MediaFile filterMediaFileByNetwork(Ad ad) {
		Linear linear = (Linear)ad.getInLine().getCreatives().get(0);
		List<MediaFile> mediaFiles = linear.getMediaFiles();
		// Example: bitrates 800, 300 and 1500 give 1500 on Wi-Fi and 300 otherwise. Strict
		// comparisons keep the earlier file on ties. A single file is returned without checking
		// connectivity, and having no active network counts as not Wi-Fi.
		MediaFile bestFit = mediaFiles.get(0);
		if(mediaFiles.size() > 1) {
			ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				for(int i = 1; i < mediaFiles.size(); i++) {
					MediaFile  mf = mediaFiles.get(i);
					if(mf.getBitrate() > bestFit.getBitrate()) {
						bestFit = mf;
					}
				}
			} else { 
				for(int i = 1; i < mediaFiles.size(); i++) {
					MediaFile  mf = mediaFiles.get(i);
					if(mf.getBitrate() < bestFit.getBitrate()) {
						bestFit = mf;
					}
				}
			}
		}
		 
		return bestFit;
	}

	private void initSkipAdText(RelativeLayout screen) {
		// A new button is built on every fullscreen entry and added to the fullscreen layout. It
		// starts visible only if the skip control was already showing before entry.
		skipAdBtn = new DefaultCloseArea(getContext(), videoConfiguration, true);
		if(!skipHasToAppearInFullscreen){
			skipAdBtn.setVisibility(View.INVISIBLE);
		}
		screen.addView(skipAdBtn);

		skipAdBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				((Activity)getContext()).runOnUiThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        skipAdBtn.setVisibility(View.INVISIBLE);
                    }
                });
				skip();
			}
		});

	}

	protected void onFullscreenMode(boolean isFullscreen, RelativeLayout fullscreenLayout) {
		if (isFullscreen) {
			// Entering fullscreen rebuilds the button, while leaving only hides the existing one,
			// since it lives in the fullscreen layout.
			initSkipAdText(fullscreenLayout);
		} else if(skipAdBtn != null){
			((Activity)getContext()).runOnUiThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    skipAdBtn.setVisibility(View.INVISIBLE);
                }
            });
		}
	}

	public void stop(){
		// Playback is stopped before the skip control is hidden and the player is marked free for
		// another ad.
		super.stop();
		showSkipControl(false);
		canReceiveNewAd = true;
	}

	public void reset(){
		// Only marks the player as free; unlike stop, it neither stops playback nor hides the skip
		// control.
		canReceiveNewAd = true;
	}

	public TextView getCounterLabel() {
		return defaultCounter;
	}
}
