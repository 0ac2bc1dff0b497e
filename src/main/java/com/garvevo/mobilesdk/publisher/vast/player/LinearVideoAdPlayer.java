/*
 * Plays one linear VAST ad at a time on top of VideoPlayer and reports its playback to registered
 * listeners. setAd resets the per-ad state, rebuilds the skip button, icon player and optional
 * countdown, collects the creative's progress offsets, picks a media file for the current network
 * type and screen size, and sets it as the video URI. onPrepared then checks the real duration and
 * size against the declared ones. While playing, each tick updates the overlays and sends start,
 * impression, quartile and progress events. setAdPlayerListener and setAd must come before
 * playback, since skip, tick and the click handlers use the listener and the ad directly.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.publisher.vast.player.overlay.IconPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.overlay.LinearCountdownView;
import com.garvevo.mobilesdk.publisher.vast.player.overlay.LinearOverlay;
import com.garvevo.mobilesdk.publisher.vast.player.overlay.OnIconClickedListener;
import com.garvevo.mobilesdk.publisher.vast.player.overlay.SkipButtonView;
import com.garvevo.mobilesdk.publisher.vast.reporting.InvalidAdListener;
import com.garvevo.mobilesdk.publisher.vast.reporting.TrackingEventReporter;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Video player for linear ads. Plays the selected media file of the ad and
 *  shows a skip button, the ad icons and an optional countdown view
 *  on top of the video.
 */
public class LinearVideoAdPlayer extends VideoPlayer implements ILinearAdPlayer {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(LinearVideoAdPlayer.class);
    /**
     * VAST durations are mostly given in whole seconds, so a media file less than a second longer
     * or shorter than the declared duration matches it.
     */
    private static final long DURATION_TOLERANCE_MS = 1000;

    /** Contains the overlays shown on top of the video. */
    private CopyOnWriteArrayList<LinearOverlay> overlays = new CopyOnWriteArrayList<LinearOverlay>();

    /**
     * Filled by the add methods and walked in insertion order by the notify helpers; nothing
     * removes an entry, so a listener stays for every later ad, and one added twice is called
     * twice.
     */
    private List<AdPlayer.TrackingListener> trackingListeners;
    private List<AdPlayer.ImpressionListener> impressionListeners;
    private List<AdPlayer.AdClickListener> adClickListeners;
    private List<InvalidAdListener> invalidAdListeners;
    
    /**
     * Replaced on each setAd, after the old one is dismissed and removed from overlays.
     */
    private IconPlayer iconPlayer;
    /**
     * Null while the countdown is disabled; created once and then reused across ads while it stays
     * enabled.
     */
    private LinearCountdownView remainingTimeView;
    /**
     * Recreated for every ad by displayNewSkipButton.
     */
    private SkipButtonView skipButton;

    /**
     * Progress offsets of the current creative that have not been reported yet, in milliseconds
     * and in percent. Being sorted sets, reporting can stop at the first offset not yet reached,
     * and two events with the same offset collapse into one entry and so one notification.
     */
    private TreeSet<Long> trackingEventTimeProgresses = new TreeSet<Long>();
    private TreeSet<Integer> trackingEventPercentageProgresses = new TreeSet<Integer>();

    /** The ad for the current playable video creative.*/
    private Ad ad;

    /** The current media file which is playing. */
    private MediaFile currentMediaFile;
    private ILinearAdPlayer.AdLinearPlayerListener adPlayerListener;
    /**
     * Playback position in milliseconds from the latest tick; null after setAd until the first
     * tick, so a skip or pause before then reports null.
     */
    private Integer lastKnownProgress;

    /**
     * Only passed on to each new IconPlayer.
     */
    private DeviceMonitors deviceMonitors;

    /**
     * First creative of the ad's InLine, cast in setAd and passed with every tracking event.
     */
    private Linear linear;
    /**
     * Makes start, creativeView and the impression fire once per ad; setAd clears it.
     */
    private boolean isImpressionTriggered;
    /**
     * Highest quartile sent so far for this ad: 0 for none, then 1, 2 or 3.
     */
    private int lastReportedQuartile;
    /**
     * Index and count are only forwarded to the overlays in the bundle built by tick.
     */
    private int currentIndex;
    private int totalNumberOfAds;
    
    /**
     * Creates a linear ad video player.
     * @param context The Android context for this application.
     */
    public LinearVideoAdPlayer(Context context, final BaseVideoConfiguration videoConfiguration, DeviceMonitors deviceMonitors) {
        // The field initializers for videoPlayerListener and adClickedListener run right after
        // super returns, so both are set by the time they are registered below.
        super(context, videoConfiguration);
        this.deviceMonitors = deviceMonitors;
        // initialize the lists (memory)
        trackingListeners = new ArrayList<AdPlayer.TrackingListener>();
        impressionListeners = new ArrayList<AdPlayer.ImpressionListener>();
        invalidAdListeners = new ArrayList<InvalidAdListener>();
        adClickListeners = new ArrayList<AdPlayer.AdClickListener>();
        // get notified when the video end or errors occur
        setVideoPlayerListener(videoPlayerListener);
        // set the video click listener on the overlay layout
        getOverlayLayout().setOnClickListener(adClickedListener);
    }

    @Override
    protected String getFSMName() {
        return "[aPly]";
    }
    
    public void addTrackingListener(AdPlayer.TrackingListener trackingListener) {
        trackingListeners.add(trackingListener);
    }

    public void addImpressionListener(AdPlayer.ImpressionListener impressionListener) {
        impressionListeners.add(impressionListener);
    }

    public void addInvalidAdListener(InvalidAdListener invalidAdListener) {
        invalidAdListeners.add(invalidAdListener);
    }

    public void addAdClickListener(AdPlayer.AdClickListener adClickListener) {
        adClickListeners.add(adClickListener);
    }

    /**
     * Creates a new skip button, and removes the
     * old one if necessary.
     */
    private void displayNewSkipButton() {
        // The old button is detached from its parent and dropped from overlays so skip, stop and
        // tick no longer reach it.
        if (skipButton != null) {
            ViewGroup oldParent = (ViewGroup) skipButton.getParent();
            if(oldParent != null) {
                oldParent.removeView(skipButton);
            }
            overlays.remove(skipButton);
        }
        // Added to this view itself, not to the overlay layout; a click on it runs the same skip
        // path as a programmatic skip.
        skipButton = new SkipButtonView(getContext(), videoConfiguration);
        addView(skipButton);
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        overlays.add(skipButton);
    }

    /**
     * Enables/disables count down view.
     * @param enabled is count down view enabled.
     */
    private void setCountDownViewEnabled(boolean enabled) {
        // The text is cleared so the previous ad's value is not shown until the next tick updates
        // the view through overlays.
        if (enabled) {
            if (remainingTimeView == null) {
                remainingTimeView = new LinearCountdownView(getContext());
                getOverlayLayout().addView(remainingTimeView);
                overlays.add(remainingTimeView);
            }
            remainingTimeView.setVisibility(View.VISIBLE);
            remainingTimeView.setText("");
            // bring to front
            remainingTimeView.bringToFront();
        }
        // Removed from both the overlay list and the layout and set to null, so enabling it again
        // builds a fresh view.
        if (!enabled && remainingTimeView != null) {
            overlays.remove(remainingTimeView);
            getOverlayLayout().removeView(remainingTimeView);
            remainingTimeView = null;
        }
    }

    /**
     * Skips the ad: dismisses all overlays, hides the video
     * and informs the listeners that the ad was skipped.
     */
    @Override
    public void skip() {
        // Every overlay, the skip button included, is dismissed first; then the listener hears
        // onAdSkipped, and the skip event carries the position of the last tick.
        for(LinearOverlay overlay : overlays) {
            overlay.dismiss();
        }
        // hide the video view
        videoView.setVisibility(View.GONE);
        // notify the listener that we skipped the ad.
        adPlayerListener.onAdSkipped();
        // notify tracker that the ad was skipped.
        notifyTrackingEvent(null, ad, linear, currentMediaFile, TrackingEventType.skip, lastKnownProgress);
    }


    /** Creates a click listener for when the video is clicked.*/
    private View.OnClickListener adClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the click-through from the ad's first creative, the same one setAd cast to
            // Linear. Only the first click-through is used; with none, the click is ignored and no
            // click listener is told.
            Creative creative = ad.getInLine().getCreatives().get(0);
            // cast to the right type
            Linear linear = (Linear) creative;
            VideoClicks videoClicks = linear.getVideoClicks();
            if (videoClicks != null && videoClicks.getClickThroughs().size() > 0) {
                VideoClicks.VideoClick videoClick = videoClicks.getClickThroughs().get(0);
                // notify that the ad was clicked and that it has a link attached
                adPlayerListener.onVideoClicked(videoClick.getUri());
                // Temporary icon overlays are cleared before the click listeners get the ad, the
                // last position and the media file.
                iconPlayer.clearTemporaryOverlays();
                notifyClickEvent();
            }
        }
    };

    /** The video player listener.*/
    private VideoPlayerListener videoPlayerListener = new VideoPlayerListener() {

        @Override
        public void onError(Exception e) {
            // Overlays are dismissed only when a listener is set; without one the error causes no
            // action here.
            if (adPlayerListener != null) {
                for(LinearOverlay overlay : overlays) {
                    overlay.dismiss();
                }
                adPlayerListener.onError(e);
            }
        }

        @Override
        public void onOverlayClicked(Ad ad) {
        }

        @Override
        public void onOverlayFailed(Ad ad) {
        }

        @Override
        public void onPlaybackChanged(boolean isPlaying) {
        }

        /**
         * Video is over, we inform the listeners
         * that the ad has ended.
         */
		@Override
        public void onVideoFinished(boolean stoppedByUser) {
			// stoppedByUser chooses stop over complete. The event is sent before the overlays are
			// dismissed and before onAdCompleted.
			notifyTrackingEvent(null, ad, linear, currentMediaFile, 
					stoppedByUser ? TrackingEventType.stop : TrackingEventType.complete, lastKnownProgress);
            for(LinearOverlay overlay : overlays) {
                overlay.dismiss();
            }
            adPlayerListener.onAdCompleted();
        }
    };

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The base class handles preparation first; the checks below only tell invalid-ad
		// listeners and do not stop playback here.
		super.onPrepared(mp);

		Creative creative = ad.getInLine().getCreatives().get(0);
		// only a linear creative is expected here,
		// anything else triggers an invalid ad
		if (!(creative instanceof Linear)) {
			notifyInvalidCurrentAd(VastErrorType.DIFFERENT_LINEARITY_ERROR);
		}
		Linear linear = (Linear) creative;
		// Example: declared 30000 and actual 30800 differ by 800 and pass; 31000 differs by 1000
		// and is reported. An actual duration of 0 skips the check.
		long expectedDuration = linear.getDuration();
		long actualDuration = mp.getDuration();

		// compare the duration from the ad with the duration of the
		// played media file (MediaPlayer gets duration of the media
		// file), within DURATION_TOLERANCE_MS
		if (actualDuration != 0 && Math.abs(expectedDuration - actualDuration) >= DURATION_TOLERANCE_MS) {
			notifyInvalidCurrentAd(VastErrorType.DIFFERENT_DURATION_ERROR);
		}

		// The size must match exactly: a declared 640x360 file that plays at 640x368 is reported
		// as DIFFERENT_SIZE_ERROR.
		MediaFile usedMediaFile = currentMediaFile;
		int expectedWidth= usedMediaFile.getWidth();
        int expectedHeight = usedMediaFile.getHeight();

        // compare width and height from the media file with width and height
        // from playable media file(MediaPlayer gets width and height of the
        // played media file)
        int actualWidth = mp.getVideoWidth();
        int actualHeight = mp.getVideoHeight();
        if (expectedWidth != actualWidth || expectedHeight != actualHeight) {
        	notifyInvalidCurrentAd(VastErrorType.DIFFERENT_SIZE_ERROR);;
        }

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		super.onCompletion(mp);
		// Hides only the video view; stop hides the whole player.
		videoView.setVisibility(View.GONE);
	}

	@Override
	protected String getLogTag() {
		return LinearVideoAdPlayer.class.getSimpleName();
	}

	@Override
	public void setAdPlayerListener(
			ILinearAdPlayer.AdLinearPlayerListener adPlayerListener) {
		this.adPlayerListener = adPlayerListener;
	}

	@Override
	public void setAd(Ad ad, int currentIndex, int totalNumberOfAds) {
		// All per-ad state is reset before the new overlays are built, so events of the new ad
		// never see the old position, impression flag or quartile.
		LOGGER.v("New ad was set.");
		this.ad = ad;
		this.currentIndex = currentIndex;
		this.totalNumberOfAds = totalNumberOfAds;
        lastKnownProgress = null; // reset current progress
        isImpressionTriggered = false;
        lastReportedQuartile = 0;

        linear = (Linear) ad.getInLine().getCreatives().get(0);
        // display the skip button overlay
        displayNewSkipButton();
        // The button exists only after displayNewSkipButton, so this must follow it.
        skipButton.setAd(ad);
        // Cleared before refilling, so offsets the previous ad never reached do not carry over.
        trackingEventTimeProgresses.clear();
        trackingEventPercentageProgresses.clear();
        setTrackingEventProgresses();

        if(iconPlayer != null) {
           iconPlayer.dismiss();
           overlays.remove(iconPlayer);
        }
        // create a new icon player
        iconPlayer = new IconPlayer(getContext(), linear, deviceMonitors);
        // Icon clicks go straight to the listener as a landing page and are not reported to the
        // click listeners.
        iconPlayer.setOnIconClickedListener(new OnIconClickedListener() {
            @Override
            public void onIconClicked(String landinPageURL) {
                adPlayerListener.onLandingPage(landinPageURL);

            }
        });
        setCountDownViewEnabled(videoConfiguration.isLinearAdCountDownEnabled());
        // add it to the overlay layer
        iconPlayer.addToParent(this);
        overlays.add(iconPlayer);

        // find the right media file
        DisplayMetrics displayMetrics = getDeviceMetrics();
        AdMediaSelector mediaSelector = new AdMediaSelector(false);
        NetworkInfo networkInfo = getNetworkInfo();
        currentMediaFile = mediaSelector.selectMediaFileForAd(ad, 
        		networkInfo != null ? networkInfo.getType() : -1, 
        				displayMetrics.widthPixels, 
        				displayMetrics.heightPixels);

        // The chosen file's URI is handed to the base player only after all overlays and tracking
        // state are ready.
        LOGGER.d("Starting preroll: length=" + linear.getDuration() + ", mime=" + currentMediaFile.getMimeType());
        // set the video uri
        super.setVideoURI(currentMediaFile.getUri());		
	}

	@Override
	public void stop() {
		// Base playback stops before the overlays are dismissed and this whole view is hidden.
		super.stop();
		for(LinearOverlay overlay : overlays) {
			overlay.dismiss();
		}
		setVisibility(View.GONE);
	}

	@Override
    public String getSelectedMediaFileUri() {
		// Gives an empty string before the first setAd.
		return currentMediaFile != null ? currentMediaFile.getUri() : "";
	}
	
	/**
	 * Only progress events are kept; percentage offsets go to one set, cast to int, and all others
	 * go to the millisecond set.
	 */
	private void setTrackingEventProgresses() {

        // A creative without tracking events leaves both sets empty, so no progress events are
        // sent.
        List<TrackingEvent> trackingEvents = linear.getTrackingEvents();
        if (trackingEvents != null) {
            for (TrackingEvent trackingEvent : trackingEvents) {
                if (TrackingEventType.progress.equals(trackingEvent.getEventType())) {
                    if (trackingEvent.isOffsetPercentage()) {
                        trackingEventPercentageProgresses.add((int) trackingEvent.getOffset());
                    }
                    else {
                        trackingEventTimeProgresses.add(trackingEvent.getOffset());
                    }
                }
            }
        }
    }

	/**
	 * Metrics of the default display of the window service, in pixels.
	 */
	private DisplayMetrics getDeviceMetrics() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Can return null with no active network; setAd handles that case.
     */
    private NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo;
    }

    /**
     * Sends a progress tracking event for every progress offset that was reached.
     * The offsets are checked either as percentage or as time.
     */
    private void reportProgressTrackingEvent(long progress, boolean isPercentage) {

        // Offsets are walked in ascending order; each one at or below the progress is removed and
        // reported, and the walk stops at the first larger one. Example: offsets {10, 25, 50} at
        // 30 percent send 10 and 25 and keep 50 for a later tick.
        if(isPercentage == true)
        {
          Iterator< Integer > percentageIterator = trackingEventPercentageProgresses.iterator();
          while (percentageIterator.hasNext())
          {
            Integer trackingEventProgress = percentageIterator.next();
            if(trackingEventProgress > progress)
                break;
            else
            {
                percentageIterator.remove();

                Map < TrackingEventReporter.TrackingEventParams, Object > eventParams = new HashMap <TrackingEventReporter.TrackingEventParams, Object>();

                eventParams.put(TrackingEventReporter.TrackingEventParams.PROGRESS_VALUE, (long) trackingEventProgress);
                eventParams.put(TrackingEventReporter.TrackingEventParams.PROGRESS_VALUE_IS_PERCENTAGE,isPercentage);
                notifyTrackingEvent(eventParams, ad, linear, currentMediaFile, TrackingEventType.progress, lastKnownProgress);
            }
          }
        }
        else
        {
          // Same walk for millisecond offsets against the playback position: offsets {5000, 15000}
          // at position 6000 send 5000 and keep 15000.
          Iterator< Long > progressIterator = trackingEventTimeProgresses.iterator();
          while (progressIterator.hasNext())
          {
            Long trackingEventProgress = progressIterator.next();
            if(trackingEventProgress > progress)
               break;
            else
            {
                progressIterator.remove();

                Map<TrackingEventReporter.TrackingEventParams, Object> eventParams = new HashMap <TrackingEventReporter.TrackingEventParams, Object>();

                eventParams.put(TrackingEventReporter.TrackingEventParams.PROGRESS_VALUE, trackingEventProgress);
                eventParams.put(TrackingEventReporter.TrackingEventParams.PROGRESS_VALUE_IS_PERCENTAGE, isPercentage);
                notifyTrackingEvent(eventParams, ad, linear, currentMediaFile, TrackingEventType.progress, lastKnownProgress);
            }
       }
      }
    }
    @Override
    public void tick() {
        super.tick();
        // Updated first so every event sent during this tick carries the current position.
        lastKnownProgress = getCurrentPosition();
        adPlayerListener.onAdProgressChanged(getCurrentPosition(), getDuration());
        // Millisecond offsets are reported before percentage ones within a tick.
        reportProgressTrackingEvent(getCurrentPosition(), false);
        reportProgressTrackingEvent(getProgressAsPercentage(), true);

        // Every overlay gets the same bundle of duration, position, ad index and ad count on each
        // tick.
        Bundle dataBundle = new Bundle();
        dataBundle.putLong("LINEAR_DURATION", getDuration());
        dataBundle.putLong("LINEAR_PROGRESS", getCurrentPosition());
        dataBundle.putInt("CURRENT_AD_INDEX", currentIndex);
                dataBundle.putInt("TOTAL_NUMBER_OF_ADS", totalNumberOfAds);
                for (LinearOverlay overlay : overlays) {
                    overlay.update(dataBundle);
                }

        // The first tick with a position above zero sends start, creativeView and then the
        // impression, once per ad.
        if (!isImpressionTriggered && getCurrentPosition() > 0) {
            isImpressionTriggered = true;
            notifyTrackingEvent(null, ad, linear, currentMediaFile, TrackingEventType.start, lastKnownProgress);
            notifyTrackingEvent(null, ad, linear, currentMediaFile, TrackingEventType.creativeView, lastKnownProgress);
            notifyImpressionEvent();

        }

        // Checked from the highest down with else-if, so at most one quartile goes out per tick.
        // Example: if the first tick seen is at 60 percent, midpoint is sent and
        // lastReportedQuartile becomes 2, so firstQuartile is not sent for this ad; thirdQuartile
        // follows at 75 percent.
        if (getProgressAsPercentage() >= 75 && lastReportedQuartile < 3) {
            lastReportedQuartile = 3;
            notifyTrackingEvent(null, ad, linear, currentMediaFile, TrackingEventType.thirdQuartile, lastKnownProgress);
        }else if (getProgressAsPercentage() >= 50 && lastReportedQuartile < 2) {
            lastReportedQuartile = 2;
            notifyTrackingEvent(null, ad, linear, currentMediaFile, TrackingEventType.midpoint, lastKnownProgress);
        }else if (getProgressAsPercentage() >= 25 && lastReportedQuartile < 1) {
            lastReportedQuartile = 1;
            notifyTrackingEvent(null, ad, linear, currentMediaFile, TrackingEventType.firstQuartile, lastKnownProgress);

        }
    }


	@Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Maps the MediaPlayer error to a VAST error type. MEDIA_ERROR_UNKNOWN becomes a fetch
        // error when extra is MEDIA_ERROR_IO and unsupported media otherwise; unmatched codes
        // become GENERAL_LINEAR_ERROR.
        VastErrorType vastErrorType = null;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                vastErrorType = VastErrorType.MEDIA_FILE_NOT_SUPPORTED_ERROR;
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                vastErrorType = VastErrorType.LINEAR_TIMEOUT_ERROR;
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                vastErrorType = VastErrorType.MEDIA_FILE_NOT_FOUND_ERROR;
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                if(MediaPlayer.MEDIA_ERROR_IO == extra)
                    vastErrorType = VastErrorType.LINEAR_FETCH_ERROR;
                else
                    vastErrorType = VastErrorType.MEDIA_FILE_NOT_SUPPORTED_ERROR;
                break;
            default:
                vastErrorType = VastErrorType.GENERAL_LINEAR_ERROR;
                break;
        }
        // Invalid-ad listeners hear the error with the last position and media file before the
        // base class handles it; the base class decides the return value.
        for (InvalidAdListener invalidAdListener : invalidAdListeners) {
        	invalidAdListener.onInvalidAd(ad.getInLine(), vastErrorType, lastKnownProgress, currentMediaFile);
        }
        return super.onError(mp, what, extra);
    }

    @Override
    protected void onPause() {
        // The pause event is sent before the base player pauses, with the position of the last
        // tick.
        notifyTrackingEvent(null, ad, linear, currentMediaFile, TrackingEventType.pause, lastKnownProgress);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Same order for resume: the event goes out before the base player resumes.
        notifyTrackingEvent(null, ad, linear, currentMediaFile, TrackingEventType.resume, lastKnownProgress);
        super.onResume();
    }

    /**
     * Uses the two-argument callback, so checks from onPrepared carry no position or media file,
     * unlike onError.
     */
    private void notifyInvalidCurrentAd(VastErrorType errorType) {
    	for (InvalidAdListener invalidAdListener : invalidAdListeners) {
    		invalidAdListener.onInvalidAd(ad.getInLine(), errorType);
    	}
    }

    private void notifyImpressionEvent() {
    	for (AdPlayer.ImpressionListener impressionListener : impressionListeners) {
    		// The position is read when the impression is sent, not taken from lastKnownProgress.
    		impressionListener.onImpressionEvent(ad, getCurrentPosition(), currentMediaFile);
    	}
    }

    /**
     * eventParams is null for all events except progress, which carries the offset and whether it
     * is a percentage.
     */
    private void notifyTrackingEvent(Map<TrackingEventReporter.TrackingEventParams, Object> eventParams,Ad ad, Linear creative, MediaFile mediaFile, TrackingEventType trackingEvent, Integer progress) {
    	for (AdPlayer.TrackingListener trackingListener : trackingListeners) {
    		trackingListener.onTrackingEvent(ad, creative, mediaFile, progress,eventParams, trackingEvent);
    	}
    }

    private void notifyClickEvent() {
    	for (AdPlayer.AdClickListener adClickListener : adClickListeners) {
    		adClickListener.onAdClicked(ad, lastKnownProgress, currentMediaFile);
    	}
    }
}
