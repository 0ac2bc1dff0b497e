package com.garvevo.mobilesdk.publisher.vast.player;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.TextView;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.publisher.vast.player.overlay.NonLinearOverlay;
import com.garvevo.mobilesdk.publisher.vast.player.overlay.NonLinearOverlayCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Content player.
 *
 */
public class ContentPlayer extends VideoPlayer {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(ContentPlayer.class);

    private VideoPlayerListener videoPlayerListener;
    private Map<Long, List<Ad>> nonLinearAds;
    private Set<NonLinearOverlay> overlays = new HashSet<NonLinearOverlay>();
    private PlaybackTimer playbackTimer;

    /**
     * Creates a new ContentPlayer using provided application context and the provided configuration.
     */
    public ContentPlayer(Context context, BaseVideoConfiguration videoConfiguration) {
        super(context, videoConfiguration);
    }

    /**
     * Sets an instance of a listener to which player events will be propagated.
     * 
     */
    @Override
    public void setVideoPlayerListener(VideoPlayerListener videoPlayerListener) {
        this.videoPlayerListener = videoPlayerListener;
        // The base player reports to the proxy, which drives the timer and overlays and then
        // forwards to the outer listener.
        super.setVideoPlayerListener(proxy);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvevo.mobilesdk.publisher.vast.player.VideoPlayer#getLogTag()
     */
    @Override
    protected String getLogTag() {
        return ContentPlayer.class.getSimpleName();
    }

    /**
     * Enables triggering video ad at 50% <data>VideoProgress.MIDPOINT</data> of video progress time.
     */
    public void setMidrollEnabled() {
        // Requests a MIDPOINT progress event from the base player.
        registerProgressNotifications(VideoProgress.MIDPOINT);
    }

    /**
     * Using elapsed time as key, registers non linear overlays to be trigger on the content
     * video player.
     * 
     * @param nonLinearAds
     */
    public void setNonLinearAds(Map<Long, List<Ad>> nonLinearAds) {
        this.nonLinearAds = nonLinearAds;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvevo.mobilesdk.publisher.vast.player.VideoPlayer#getCounterLabel()
     */
    @Override
    protected TextView getCounterLabel() {
        // The content player shows no countdown label.
        return null;
    }

    /**
     * Triggers an overlay ad for the provided nonLinear ad.
     * 
     * @param ad
     */
    private void loadNonLinear(final Ad ad) {
        // Posts to the main looper, so any kind of context works.
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Controller.Dimensions bounds = new Controller.Dimensions();
                bounds.width = getWidth();
                bounds.height = getHeight();
                // Expects the first creative to be a NonLinearAds whose first NonLinear has a
                // StaticResource; any other shape throws a ClassCastException.
                NonLinear nonLinear = (NonLinear) ((NonLinearAds) ad.getInLine().getCreatives().get(0)).getNonLinears().get(0);
                StaticResource staticResource = (StaticResource) nonLinear.getResource();
                LOGGER.d("Triggering non-linear: " + staticResource.getCreativeType() + " at: " + staticResource.getUri());
                NonLinearOverlay overlay = new NonLinearOverlay(getContext(), ad, bounds, videoConfiguration);
                overlay.setNonLinearOverlayCallback(new NonLinearOverlayCallback() {
                    public void onClose(NonLinearOverlay source) {
                        removeOverlay(source);
                    }

                    public void onExternalBrowserLaunched(NonLinearOverlay overlay) {
                        // Pauses content playback before the click is reported.
                        pause(); // stop video playback as soon as external browser launched
                        proxy.onOverlayClicked(overlay.getAd());
                    }

                    public void onFailed(NonLinearOverlay source) {
                        removeOverlay(source);
                        proxy.onOverlayFailed(source.getAd());
                    }

                    public void onTrackingEvent(TrackingEventType eventType, NonLinearOverlay source) {
                        proxy.onOverlayTrackingEvent(eventType, source.getAd());
                    }
                });

                // The overlays set is only added to here on the UI thread. removeOverlay leaves an
                // entry in it until clearNonLinearOverlays runs, so it still gets pause and
                // resume.
                overlays.add(overlay);
                getVideoLayout().addView(overlay);
            }
        });
    }

    /**
     * Removes/hides passed overlay.
     * 
     * @param overlay
     */
    private void removeOverlay(final NonLinearOverlay overlay) {
        // Posting to the main looper lets this be called from any thread. The parent check makes a
        // second removal do nothing.
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new SafeRunnable() {
            public void safeRun() {
                if (overlay.getParent() != null) {
                    getVideoLayout().removeView(overlay);
                }
            }
        });
    }

    /**
     * The PlaybackTimer class operates as the master clock which ticks
     * independently. Each non linear creative is mapped to a time on the clock in milliseconds and is
     * triggered accordingly. Multiple overlays can be shown at same time. In addition, pause/resume is
     * supported as well.
     * 
     */
    private class PlaybackTimer {
        private long elapsedTime = 0;
        private AtomicBoolean canRun = new AtomicBoolean(true);
        private AtomicBoolean isPaused = new AtomicBoolean(false);

        /**
         * Internal timer responsible to trigger/show non linear creatives into the main video area.
         */
        private SafeRunnable clock = new SafeRunnable() {
            public void safeRun() {
                // Runs on its own thread. prev advances even while paused, so paused time is never
                // counted: with ticks at 500 (paused) and 1000 (playing), only 1000 - 500 = 500 ms
                // is added at 1000.
                long prev = System.currentTimeMillis();
                long current = prev;
                while (canRun.get()) {
                    // An overlay keyed at 1200 ms fires at the first tick where elapsed time is at
                    // least 1200, which is about 1500 ms.
                    try { // granularity of the clock is 500ms
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    current = System.currentTimeMillis();
                    if (!isPaused.get() && canRun.get()) {
                        long delta = current - prev;
                        elapsedTime += delta;
                        LOGGER.d("PlaybackTimer elapsed time: " + elapsedTime + "ms.");
                        // The early break assumes the map iterates its keys in ascending order;
                        // copying the keys lets entries be removed inside the loop.
                        List<Long> sorted = new ArrayList<Long>(nonLinearAds.keySet());
                        for (long time : sorted) {
                            if (time > elapsedTime) {
                                break; // not interested in looking at rest of the mapping
                            }
                            // Removing the entry makes each time slot fire only once, and the map
                            // is used up as the content plays.
                            List<Ad> list = nonLinearAds.remove(time);
                            for (Ad ad : list) {
                                loadNonLinear(ad);
                            }
                        }
                        // After this the loop ends and canRun stays false, so pause() and resume()
                        // do nothing.
                        if (nonLinearAds.size() < 1) {
                            canRun.set(false); // stops timer if there are no more overlays to be triggered
                        }
                    }
                    prev = current;
                }
            }
        };

        /**
         * Starts timer.
         */
        public void start() {
            canRun.set(true);
            isPaused.set(false);
            // Each call starts a new clock thread.
            new Thread(clock).start();
        }

        /**
         * Pauses timer and its respective contents.
         */
        public void pause() {
            if (canRun.get()) {
                isPaused.set(true);
            }
        }

        /**
         * Resumes timer and its respective contents.
         */
        public void resume() {
            if (canRun.get()) {
                isPaused.set(false);
            }
        }

        /**
         * Stops timer. Timer will be dead at this point. Re-creating a timer again by invoking start() is
         * required.
         */
        public void stop() {
            // The loop only sees this at its next check, up to 500 ms later.
            canRun.set(false);
        }
    }

    /**
     * Clears all registered non linear overlays.  
     */
    private void clearNonLinearOverlays() {
        for (NonLinearOverlay overlay : overlays) {
            overlay.stop();
            getVideoLayout().removeView(overlay);
        }
        overlays.clear();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvevo.mobilesdk.publisher.vast.player.VideoPlayer#stop()
     */
    @Override
    public void stop() {
        super.stop();
        clearNonLinearOverlays();
        // Clearing the reference lets a later impression create a new timer.
        if (playbackTimer != null) {
            playbackTimer.stop();
            playbackTimer = null;
        }
    }

    /**
     * Internal VideoPlayerListener proxy used to dispatch events to subscribed (outer) listener
     * {@link VideoPlayerListener}.
     * 
     * If a {@link NonLinearOverlay} is attached to content video player, it will pause/resume the overlay
     * depending on the playing state of the video.
     * 
     * The proxy also starts a PlaybackTimer as soon as a video impression has been executed.
     * 
     */
    private VideoPlayerListener proxy = new VideoPlayerListener() {
        public void onProgressChanged(VideoProgress videoProgress) {
            videoPlayerListener.onProgressChanged(videoProgress);
            // On END the timer is stopped and cleared, so no more overlays fire.
            if (videoProgress == VideoProgress.END) {
                clearNonLinearOverlays();
                if (playbackTimer != null) {
                    playbackTimer.stop();
                    playbackTimer = null;
                }
            }
        }

        public void onError(Exception exception) {
            clearNonLinearOverlays();
            videoPlayerListener.onError(exception);
        }

        public void onPlaybackChanged(boolean isPlaying, boolean isFullscreen) {
            videoPlayerListener.onPlaybackChanged(isPlaying, isFullscreen);
            // Overlays are only paused or resumed while a timer exists.
            if (playbackTimer != null) {
                if (isPlaying) {
                    playbackTimer.resume();
                    for (NonLinearOverlay overlay : overlays) {
                        overlay.resume();
                    }
                } else {
                    playbackTimer.pause();
                    for (NonLinearOverlay overlay : overlays) {
                        overlay.pause();
                    }
                }
            }
        }

        public void onImpression() {
            videoPlayerListener.onImpression();
            // Starts a clock only if there are scheduled overlays and none is running, so repeated
            // impressions do not add threads.
            if (nonLinearAds != null && nonLinearAds.size() > 0) {
                if (playbackTimer == null) {
                    playbackTimer = new PlaybackTimer();
                    playbackTimer.start();
                }
            }
        }

        // Elapsed time is not passed on to the outer listener.
        public void onElapsedTimeChanged(int currentVideoPosition, int duration) {
            // intentionally do nothing
        }

        public void onOverlayClicked(Ad ad) {
            videoPlayerListener.onOverlayClicked(ad);
        }

        public void onOverlayTrackingEvent(TrackingEventType trackingEventType, Ad ad) {
            videoPlayerListener.onOverlayTrackingEvent(trackingEventType, ad);
        }

        public void onOverlayFailed(Ad ad) {
            videoPlayerListener.onOverlayFailed(ad);
        }

        public void onFullscreenStateChanged(boolean isFullscreen) {
            videoPlayerListener.onFullscreenStateChanged(isFullscreen);
        }
    };

    @Override
    protected void notifyUserOnCompletionListener(MediaPlayer mediaPlayer) {
        if (userOnCompletionListener != null) {
            userOnCompletionListener.onCompletion(mediaPlayer);
        }
    }

    @Override
    protected void notifyUserOnErrorListener(MediaPlayer mediaPlayer, int what, int extra) {
        if (userOnErrorListener != null) {
            userOnErrorListener.onError(mediaPlayer, what, extra);
        }
    }

}
