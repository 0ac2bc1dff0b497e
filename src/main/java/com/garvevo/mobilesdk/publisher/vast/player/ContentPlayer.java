/*
 * Content video player that shows non-linear overlay ads at set playback times and signals once
 * when the mid-roll point is reached. Each tick checks the trigger-time map, removes the ads that
 * are due and builds their overlay views on the UI thread. Player events reach the content
 * listener through a proxy listener that also pauses, resumes or clears the overlays. Platform
 * prepared, completion and error callbacks are passed on to listeners the caller sets.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.publisher.vast.player.overlay.NonLinearOverlayCallback;
import com.garvevo.mobilesdk.publisher.vast.player.overlay.NonLinearView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentPlayer extends VideoPlayer {
    
    private static final SDKLogger LOGGER = SDKLogger.getInstance(ContentPlayer.class);
    /**
     * Marks "no fixed time": the mid-roll then fires at 50 progress.
     */
    private static final long DEFAULT_MIDROLL_START_TIME = -1;

    /**
     * Keys are trigger times compared with the playback position. Entries are removed as they
     * fire, so each ad shows at most once.
     */
    private Map<Long, List<Ad>> nonLinearAds;
    
    private ContentPlayerListener contentPlayerListener;
    
    private Set<NonLinearView> overlays = new HashSet<NonLinearView>();
    /**
     * Left at 0 unless setMidrollStartTime is called, and a value of 0 never triggers a mid-roll.
     */
    private long midrollStartTime;
    
    private MediaPlayer.OnPreparedListener userOnPreparedListener;
    private MediaPlayer.OnCompletionListener userOnCompletionListener;
    private MediaPlayer.OnErrorListener userOnErrorListener;

    /**
     * Reset on each prepare so a mid-roll fires at most once per prepared content.
     */
    private boolean midrollAlreadyPresented = false;

    private Controller.Dimensions dimensions = new Controller.Dimensions();

    public ContentPlayer(Context context, BaseVideoConfiguration videoConfiguration) {
        super(context, videoConfiguration);
        this.setClickable(true);
    }

    @Override
    protected String getFSMName() {
        return "[cPly]";
    }

    /**
     * Ignored so that only the proxy can be registered with the base player; use
     * setContentPlayerListener instead.
     */
    @Override
    @Deprecated
    public void setVideoPlayerListener(VideoPlayerListener videoPlayerListener) {}

    /**
     * Must be called before playback, since the proxy and tick call this listener without a null
     * check.
     */
    public void setContentPlayerListener(ContentPlayerListener videoPlayerListener) {
        this.contentPlayerListener = videoPlayerListener;
        super.setVideoPlayerListener(proxy);
    }
    
    /**
     * Any negative value falls back to the 50-progress rule; for example, -5 becomes -1.
     */
    public void setMidrollStartTime(int startTime) {
        if(startTime < 0)
            this.midrollStartTime = DEFAULT_MIDROLL_START_TIME;
        else
        this.midrollStartTime = startTime;
    }

    @Override
    protected String getLogTag(){
        return ContentPlayer.class.getSimpleName();
    }

    public void setNonLinearAds(Map<Long, List<Ad>> nonLinearAds) {
        this.nonLinearAds = nonLinearAds;
    }
    
    private void loadNonLinear(final Ad ad) {
        Context context = getContext();
        // Requires the view's context to be an Activity so the work can run on its UI thread.
        Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Controller.Dimensions dimensions = new Controller.Dimensions();
                dimensions.width = getWidth();
                dimensions.height = getHeight();
                
                // Uses only the first creative, which must be a NonLinearAds, and its first
                // NonLinear.
                NonLinearAds nonLinearCreative = (NonLinearAds) ad.getInLine().getCreatives().get(0);
                NonLinear nonLinear = nonLinearCreative.getNonLinears().get(0);
                StaticResource staticResource = nonLinear.getStaticResource();
                
                LOGGER.d("Triggering non-linear: " + staticResource.getCreativeType() + " at: " + staticResource.getUri());
                // Sized to this player's current width and height.
                final NonLinearView overlay = new NonLinearView(getContext(), ad, dimensions, videoConfiguration);
                overlay.setNonLinearOverlayCallback(new NonLinearOverlayCallback() {
                    @Override
                    public void onClose(NonLinearView overlay) {
                        removeOverlay(overlay);
                    }

                    @Override
                    public void onExternalBrowserLaunched(NonLinearView overlay) {
                        // Content is paused while the external browser is open.
                        pause();
                        proxy.onOverlayClicked(overlay.getAd());
                    }

                    @Override
                    public void onFailed(NonLinearView overlay) {
                        removeOverlay(overlay);
                        proxy.onOverlayFailed(overlay.getAd());
                    }
                });

                // Kept in the set so that playback changes and stop can reach the overlay later.
                overlays.add(overlay);
                getOverlayLayout().addView(overlay);
            }
        });
    }

    /**
     * Posts to the main looper because the callbacks may arrive off the UI thread. The overlay
     * stays in the overlays set until clearNonLinearOverlays runs.
     */
    private void removeOverlay(final NonLinearView overlay) {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Skips overlays that are already detached, for example after
                // clearNonLinearOverlays.
                if(overlay.getParent() != null){
                    getOverlayLayout().removeView(overlay);
                }
            }
        });

    }
    
    /**
     * Stops each overlay before detaching it, then empties the set so later pause or resume calls
     * reach nothing.
     */
    private void clearNonLinearOverlays() {
        for (NonLinearView overlay : overlays) {
            overlay.stop();
            getOverlayLayout().removeView(overlay);
        }
        overlays.clear();
    }

    /**
     * Applies the new size to every tracked overlay, detached ones included.
     */
    public void resetOverlayPositions(Controller.Dimensions newDimensions) {
        for(NonLinearView view:overlays){
            view.resetLayoutParams(newDimensions);
        }
    }
    @Override
    public void stop() {
        super.stop();
        clearNonLinearOverlays();
    }
    
    /**
     * Stands between the base player and contentPlayerListener, forwarding each event and keeping
     * the overlays in step with the content.
     */
    private VideoPlayerListener proxy = new VideoPlayerListener() {
        @Override
        public void onPlaybackChanged(boolean isPlaying) {
            contentPlayerListener.onPlaybackChanged(isPlaying);
            
            // Overlays follow the content's play or pause state.
            if (isPlaying) {
                for (NonLinearView overlay : overlays) {
                    overlay.resume();
                }
            }
            else {
                for (NonLinearView overlay : overlays) {
                    overlay.pause();
                }
            }
        }

        @Override
        public void onError(Exception e) {
            clearNonLinearOverlays();
            contentPlayerListener.onError(e);
        }

        @Override
        public void onOverlayClicked(Ad ad) {
            contentPlayerListener.onOverlayClicked(ad);
        }

        @Override
        public void onOverlayFailed(Ad ad) {
            contentPlayerListener.onOverlayFailed(ad);
        }

        @Override
        public void onVideoFinished(boolean stoppedByUser) {
            contentPlayerListener.onVideoFinished(stoppedByUser);
            // Runs after the listener is told the video has finished.
            clearNonLinearOverlays();
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        super.onPrepared(mp);
        if (userOnPreparedListener != null)
            userOnPreparedListener.onPrepared(mp);
        
        // Runs after both the base and the caller's prepared handling.
        midrollAlreadyPresented = false;
    }

    @Override
    public void tick() {
        super.tick();

        // Overlays are checked only once playback has moved past position 0.
        if (getCurrentPosition() > 0) {
            if (nonLinearAds != null && nonLinearAds.size() > 0) {
                // Copies the keys so entries can be removed while iterating. The early break needs
                // them in ascending order, as a sorted map gives.
                List<Long> triggerTimes = new ArrayList<Long>(nonLinearAds.keySet());
                List<Ad> ads;
                for(long triggerTime : triggerTimes) {
                    // For example, with keys 5000 and 10000 and position 7000, the 5000 ads load
                    // and the loop stops at 10000.
                    if (triggerTime <= getCurrentPosition()) {
                        ads = nonLinearAds.remove(triggerTime);
                        for (Ad ad : ads)
                            loadNonLinear(ad);
                    } else {
                        break;
                    }
                }
            }
        }
        
        // The flag makes the listener fire only once, even though the condition stays true on
        // later ticks.
        if (!midrollAlreadyPresented && shouldDisplayMidRoll(getCurrentPosition(), getProgressAsPercentage())) {
            midrollAlreadyPresented = true;
            contentPlayerListener.onMidrollStartTimeReached();
        }
    }
    
    /**
     * With the default time this fires at progress 50 or more. With a positive start time, for
     * example 30000, it fires once elapsed time reaches 30000.
     */
    private boolean shouldDisplayMidRoll(long elapsedTime, float progress){
        if (midrollStartTime == DEFAULT_MIDROLL_START_TIME && progress >= 50) {
            return true;
        } else if (midrollStartTime > 0 && elapsedTime >= midrollStartTime) {
            return true;
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        if (userOnCompletionListener != null)
            userOnCompletionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The caller's return value is ignored; the base player's result is returned.
        if (userOnErrorListener != null)
            userOnErrorListener.onError(mp, what, extra);
        return super.onError(mp, what, extra);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.userOnPreparedListener = onPreparedListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.userOnCompletionListener = onCompletionListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        this.userOnErrorListener = onErrorListener;
    }
}
