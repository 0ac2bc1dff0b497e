/*
 * Shows a single still image as a linear ad for the duration of the linear creative, and reports
 * impressions, tracking events and clicks to registered listeners. The caller registers listeners,
 * sets the player listener and calls setAd, which picks the first image media file and rebuilds
 * the skip button, icon player and countdown; only then should it call play. A FiniteStateMachine
 * routes play, pause, stop, skip and error events to actions. The play action fetches and decodes
 * the image on a worker thread, then posts the view setup and the start of a ProgressMachine to
 * the UI thread. Each ProgressMachine tick calls onProgressChanged, which sends progress and
 * quartile tracking once per ad, updates the overlays and finishes the ad at exactly 100 percent.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachine;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachineAction;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachineListener;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the linear image display player
 * 
 */
public class LinearImageAdPlayer extends RelativeLayout implements ILinearAdPlayer, ProgressMachine.ProgressMachineListener {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(LinearImageAdPlayer.class);

    /**
     * Plain ArrayLists filled by the add methods and walked on every matching event; nothing in
     * the class removes entries, so a listener added twice is called twice.
     */
    private List<AdPlayer.TrackingListener> trackingListeners;
    private List<AdPlayer.ImpressionListener> impressionListeners;
    private List<InvalidAdListener> invalidAdListeners;
    private List<AdPlayer.AdClickListener> adClickListeners;

    private DeviceMonitors deviceMonitors;

    private ImageView imageView;

    private FiniteStateMachine<State, Event> stateMachine;

    private ProgressMachine progressMachine;

    private Ad ad;
    /**
     * Index of this ad and the number of ads in the sequence; both are only forwarded to the
     * overlays in the data Bundle built on each progress tick.
     */
    private int adIndex;
    private int totalNumberOfAds;
    /**
     * First creative of the ad's InLine, cast to Linear in setAd; its duration sets the
     * ProgressMachine length and its progress tracking events fill the two offset sets.
     */
    private Linear linear;
    /**
     * First image media file of linear, or null when setAd found none; play then throws inside its
     * try block and takes the error path.
     */
    private MediaFile mediaFile;
    private ILinearAdPlayer.AdLinearPlayerListener adPlayerListener;
    private BaseVideoConfiguration videoConfiguration;

    private SkipButtonView skipButton;
    private LinearCountdownView remainingTimeView;
    private IconPlayer iconPlayer;
    private View loadingView;

    /**
     * Elapsed time from the latest progress tick, passed to every tracking and click listener;
     * null from setAd until the first tick, so events sent before that carry null.
     */
    private Integer lastKnownProgress;

    /**
     * Once-only guard for quartile, start, creativeView and complete events; cleared in
     * startImageAd so each ad starts with an empty set.
     */
    private HashSet<TrackingEventType> reportedTrackingEvents = new HashSet<TrackingEventType>();

    /**
     * Copy-on-write list, so the loops that dismiss or update overlays can run while setAd or the
     * skip and countdown helpers add or remove entries without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<LinearOverlay> overlays = new CopyOnWriteArrayList<LinearOverlay>();

    private AtomicBoolean isAdVisible = new AtomicBoolean(false);

    /**
     * The rules in initStateMachine use only INIT, PLAYING and PAUSED as sources; PROCESSING is
     * passed to the machine's constructor and has no rule of its own.
     */
    private enum State {
        INIT, PLAYING, PAUSED, PROCESSING
    }

    private enum Event {
        PLAY, PAUSE, STOP, FINISH, ERROR, SKIP
    }

    /**
     * Pending progress offsets split by kind, sorted ascending; duplicates collapse, so two
     * progress events with the same offset fire only once.
     */
    private TreeSet<Long> trackingEventTimeProgresses = new TreeSet<Long>();
    private TreeSet<Integer> trackingEventPercentageProgresses = new TreeSet<Integer>();

    /**
     * The state machine exists right after construction, but setAd and setAdPlayerListener must be
     * called before play, because the actions read ad, linear, mediaFile and adPlayerListener
     * without null checks.
     */
    public LinearImageAdPlayer(Context context, BaseVideoConfiguration videoConfiguration, DeviceMonitors deviceMonitors) {
        super(context);
        this.deviceMonitors = deviceMonitors;
        this.videoConfiguration = videoConfiguration;
        trackingListeners = new ArrayList<AdPlayer.TrackingListener>();
        impressionListeners = new ArrayList<AdPlayer.ImpressionListener>();
        invalidAdListeners = new ArrayList<InvalidAdListener>();
        adClickListeners = new ArrayList<AdPlayer.AdClickListener>();

        initStateMachine();
    }

    public void addTrackingListener(AdPlayer.TrackingListener trackingListener) {
        this.trackingListeners.add(trackingListener);
    }

    public void addImpressionListener(AdPlayer.ImpressionListener impressionListener) {
        this.impressionListeners.add(impressionListener);
    }

    public void addInvalidAdListener(InvalidAdListener invalidAdListener) {
        this.invalidAdListeners.add(invalidAdListener);
    }

    public void addAdClickListener(AdPlayer.AdClickListener adClickListener) {
        this.adClickListeners.add(adClickListener);
    }

    /**
     * Builds a fresh skip button per ad: the old one is detached from its parent and dropped from
     * overlays first, so skip() and the progress loop never touch a stale button.
     */
    private void displayNewSkipButton() {
        if (skipButton != null) {
            ViewGroup oldParent = (ViewGroup) skipButton.getParent();
            if (oldParent != null) {
                oldParent.removeView(skipButton);
            }
            overlays.remove(skipButton);
        }
        skipButton = new SkipButtonView(getContext(), videoConfiguration);
        this.addView(skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearImageAdPlayer.this.skip();
            }
        });
        overlays.add(skipButton);
    }

    /**
     * show/hide remaining time count down
     */
    private void setCountDownViewEnabled(boolean enabled) {
        if (enabled) {
            // The countdown view is created lazily and added both as a child and as an overlay so
            // it gets progress updates; bringToFront keeps it above children added earlier.
            if (remainingTimeView == null) {
                remainingTimeView = new LinearCountdownView(this.getContext());
                addView(remainingTimeView);
                overlays.add(remainingTimeView);
            }
            remainingTimeView.setVisibility(VISIBLE);
            remainingTimeView.bringToFront();
        }

        // Disabling removes and nulls the view rather than hiding it, so a later enable builds a
        // new one; startImageAd relies on the null to skip the countdown.
        if (!enabled && remainingTimeView != null) {
            overlays.remove(remainingTimeView);
            removeView(remainingTimeView);

            remainingTimeView = null;
        }
    }

    /**
     * Reuses one full-size ImageView across ads and only swaps the bitmap; a null bitmap from a
     * failed decode leaves the view empty.
     */
    private void initializeImageAd(Bitmap bitmap) {
        if (imageView == null) {
            imageView = new ImageView(getContext());

            RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            this.addView(imageView, imageViewLayoutParams);
        }

        imageView.setImageBitmap(bitmap);
        // The click listener is replaced on every call, so only the current ad's handler stays
        // attached.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the click-through from the current ad's first creative, so it always
                // follows the ad most recently passed to setAd; clicks with no click-through URIs
                // are ignored and notify nobody.
                Linear linear = (Linear)LinearImageAdPlayer.this.ad.getInLine().getCreatives().get(0);
                VideoClicks videoClicks = linear.getVideoClicks();
                if(videoClicks != null && videoClicks.getClickThroughs().size() > 0) {
                    VideoClicks.VideoClick clickThrough = videoClicks.getClickThroughs().get(0);
                    LinearImageAdPlayer.this.adPlayerListener.onVideoClicked(clickThrough.getUri());
                    // Only the first click-through URI is used; temporary icon overlays are
                    // cleared before the click listeners are told.
                    LinearImageAdPlayer.this.iconPlayer.clearTemporaryOverlays();
                    LinearImageAdPlayer.this.notifyClickEvent();
                }
            }
        });
    }

    private void initStateMachine() {
        // The listener only logs; an event with no matching rule, such as PAUSE while in INIT, is
        // logged as a warning and otherwise ignored.
        stateMachine = new FiniteStateMachine<State, Event>(State.INIT, State.PROCESSING, "[lad]");
        stateMachine.setCallback(new FiniteStateMachineListener<State, Event>() {
            @Override
            public void onStateChanged(State oldState, State newState, Event triggerEvent) {
                LOGGER.d("Going from state " + oldState + " to state " + newState + " due to trigger " + triggerEvent);
            }

            @Override
            public void onNoRuleForEvent(State currentState, Event triggerEvent, String message) {
                LOGGER.w(message);
            }

            @Override
            public void onActionFailed(State oldState, State targetState, Event triggerEvent, Throwable t) {
                LOGGER.e("Failed to go from state " + oldState + " to " + targetState + ", by trigger " + triggerEvent + ". Current state "
                        + stateMachine.getCurrentState(), t);
            }
        });

        // PLAY is accepted only from INIT (start) and PAUSED (resume); every ending event returns
        // to INIT, so the same player can take the next ad after another setAd. FINISH is accepted
        // only while PLAYING.
        stateMachine.addRule(State.INIT, Event.PLAY, State.PLAYING, actionPlay);

        stateMachine.addRule(State.PLAYING, Event.FINISH, State.INIT, actionFinish);
        stateMachine.addRule(State.PLAYING, Event.STOP, State.INIT, actionFinish);
        stateMachine.addRule(State.PLAYING, Event.PAUSE, State.PAUSED, actionPause);
        stateMachine.addRule(State.PLAYING, Event.ERROR, State.INIT, actionError);
        stateMachine.addRule(State.PLAYING, Event.SKIP, State.INIT, actionSkip);

        stateMachine.addRule(State.PAUSED, Event.PLAY, State.PLAYING, actionResume);
        stateMachine.addRule(State.PAUSED, Event.STOP, State.INIT, actionFinish);
        stateMachine.addRule(State.PAUSED, Event.ERROR, State.INIT, actionError);
        stateMachine.addRule(State.PAUSED, Event.SKIP, State.INIT, actionSkip);
    }

    /**
     * Skip, finish and error check progressMachine for null because it is created only after the
     * image loads, so an early skip or stop finds none to stop.
     */
    private FiniteStateMachineAction<State, Event> actionSkip = new FiniteStateMachineAction<State, Event>() {
        @Override
        public ActionType doAction(ActionCallback<State, Event> callback) {
            if (progressMachine != null) {
                progressMachine.stop();
            }
            return ActionType.SYNC;
        }
    };

    /**
     * Resumes the ticking ProgressMachine and sends a resume tracking event with the last known
     * elapsed time, which is null if no tick has happened yet.
     */
    private FiniteStateMachineAction<State, Event> actionResume = new FiniteStateMachineAction<State, Event>() {
        @Override
        public ActionType doAction(ActionCallback<State, Event> callback) {
            if (progressMachine != null) {
                progressMachine.resume();
            }
            for (AdPlayer.TrackingListener trackingListener : trackingListeners) {
                trackingListener.onTrackingEvent(ad, linear, mediaFile, lastKnownProgress, null, TrackingEventType.resume);
            }
            return ActionType.SYNC;
        }
    };

    /**
     * Hides the loading view and stops ticking; it is reached from the play action's catch block
     * as well as from outside callers.
     */
    private FiniteStateMachineAction<State, Event> actionError = new FiniteStateMachineAction<State, Event>() {
        @Override
        public ActionType doAction(ActionCallback<State, Event> callback) {
            hideLoadingView();
            if (progressMachine != null) {
                progressMachine.stop();
            }
            return ActionType.SYNC;
        }
    };

    /**
     * Freezes ticking so elapsed time does not advance while paused, then reports pause with the
     * last known elapsed time.
     */
    private FiniteStateMachineAction<State, Event> actionPause = new FiniteStateMachineAction<State, Event>() {
        @Override
        public ActionType doAction(ActionCallback<State, Event> callback) {
            if (progressMachine != null) {
                progressMachine.pause();
            }
            for (AdPlayer.TrackingListener trackingListener : trackingListeners) {
                trackingListener.onTrackingEvent(ad, linear, mediaFile, lastKnownProgress, null, TrackingEventType.pause);
            }
            return ActionType.SYNC;
        }
    };

    private FiniteStateMachineAction<State, Event> actionFinish = new FiniteStateMachineAction<State, Event>() {
        @Override
        public ActionType doAction(ActionCallback<State, Event> callback) {
            if (progressMachine != null) {
                progressMachine.stop();
            }
            return ActionType.SYNC;
        }
    };

    /**
     * Returns ASYNC and finishes later through callback.notifyActionFinished: after the image is
     * shown in startImageAd, or in the catch block when loading fails.
     */
    private FiniteStateMachineAction<State, Event> actionPlay = new FiniteStateMachineAction<State, Event>() {
        @Override
        public ActionType doAction(final ActionCallback<State, Event> callback) {
            new Thread() {
                @Override
                public void run(){
                    try {
                        String imageUrl = mediaFile.getUri();
                        // Any URI containing http is fetched over the network with redirects
                        // followed; everything else is opened as a local file path.
                        if(imageUrl.contains("http")) {
                            FollowRedirectHttpRequest requester = new FollowRedirectHttpRequest(imageUrl);
                            HttpResponse response = requester.performGetWithCookieSync(getContext(), null);
                            // A null or unsuccessful response is turned into an exception so it
                            // shares the catch block's error handling.
                            if (response == null || !response.isSuccessful()) {
                                throw new Exception("Did not receive successful response.");
                            }
                            InputStream responseStream = response.getResponseInputStream();
                            // startImageAd decodes the whole stream before it returns, so the
                            // finally block closes the stream only after it has been read.
                            try {
                                startImageAd(responseStream, callback);
                            } finally {
                                responseStream.close();
                            }
                        } else {
                            File imageFile = new File(mediaFile.getUri());
                            FileInputStream inputStream = new FileInputStream(imageFile);
                            try {
                                startImageAd(inputStream, callback);
                            } finally {
                                inputStream.close();
                            }
                        }
                    } catch (Exception e) {
                        // Runs on the worker thread: the player listener gets the error, any shown
                        // image is cleared, the machine gets ERROR, invalid-ad listeners get
                        // LINEAR_FETCH_ERROR, and the pending play action is finished last.
                        LOGGER.e("Failed to load image", e);
                        adPlayerListener.onError(e);
                        clearImage();
                        stateMachine.processEvent(Event.ERROR);
                        notifyInvalidCurrentAd(VastErrorType.LINEAR_FETCH_ERROR);
                        callback.notifyActionFinished();
                    }
                }
            }.start();
            return ActionType.ASYNC;
        }
    };

    /**
     * Decodes the bitmap on the calling worker thread and posts only the view work, so the UI
     * thread does no network or decoding work.
     */
    private void startImageAd(InputStream in, final FiniteStateMachineAction.ActionCallback<State, Event> callback) {
        final Bitmap bitmap = BitmapFactory.decodeStream(in);
        this.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                for(AdPlayer.ImpressionListener impressionListener : impressionListeners) {
                    // The impression is reported with a progress of 0, before the image is put on
                    // screen.
                    impressionListener.onImpressionEvent(ad, 0, mediaFile);
                }

                initializeImageAd(bitmap);

                // Clearing here, before the new ProgressMachine's first tick, lets start, quartile
                // and complete events fire again for each ad.
                reportedTrackingEvents.clear();
                // A new ProgressMachine per start, sized to the linear's duration, with 500 as its
                // tick interval argument and this player as the receiver of its ticks.
                progressMachine = new ProgressMachine(linear.getDuration(), 500, LinearImageAdPlayer.this);
                progressMachine.start();

                // On the first play the ImageView is added after the countdown and would be drawn
                // over it, so the countdown is brought back to the front.
                if (remainingTimeView != null) {
                    remainingTimeView.setVisibility(VISIBLE);
                    remainingTimeView.bringToFront();
                }

                // Finishing the action only after the view work ends the asynchronous PLAY
                // transition.
                callback.notifyActionFinished();
            }
        });
    }

    @Override
    public void setAd(Ad ad, int adIndex, int totalNumberOfAds) {
        LOGGER.d("set ad " + ad.hashCode());
        this.ad = ad;
        this.adIndex = adIndex;
        this.totalNumberOfAds = totalNumberOfAds;
        // Progress and visibility start over for the new ad; the once-only event guard is cleared
        // later, when the image starts.
        this.lastKnownProgress = null;
        this.isAdVisible.set(false);

        linear = (Linear) ad.getInLine().getCreatives().get(0);

        // The skip button must exist before setAd is called on it, which displayNewSkipButton
        // guarantees.
        displayNewSkipButton();
        skipButton.setAd(ad);
        setTrackingEventProgresses();

        // The previous ad's icon player is dismissed and removed from overlays before the new one
        // is built for this linear.
        if (iconPlayer != null) {
            iconPlayer.dismiss();
            overlays.remove(iconPlayer);
        }
        this.iconPlayer = new IconPlayer(this.getContext(), linear, deviceMonitors);
        iconPlayer.setOnIconClickedListener(new OnIconClickedListener() {
            @Override
            public void onIconClicked(String landinPageURL) {
                adPlayerListener.onLandingPage(landinPageURL);
            }
        });
        // Applies the current configuration's countdown flag on every ad, so setVideoConfiguration
        // takes effect at the next setAd.
        setCountDownViewEnabled(videoConfiguration.isLinearAdCountDownEnabled());
        iconPlayer.addToParent(this);
        overlays.add(iconPlayer);

        // Resetting to null first means an ad with no image media file leaves no file from the
        // previous ad; only the first image file in list order is kept.
        this.mediaFile = null;
        for (MediaFile mediaFile : linear.getMediaFiles()) {
            if (MediaType.isMediaFileOfTypeImage(mediaFile)) {
                this.mediaFile = mediaFile;
                break;
            }
        }
    }

    @Override
    public String getSelectedMediaFileUri() {
        if (mediaFile != null) {
            return mediaFile.getUri();
        }
        return "";
    }

    /**
     * Rebuilds both pending progress sets from the linear's tracking events; only events of type
     * progress are kept.
     */
    private void setTrackingEventProgresses() {
        trackingEventPercentageProgresses.clear();
        trackingEventTimeProgresses.clear();
        List<TrackingEvent> trackingEvents = linear.getTrackingEvents();
        if (trackingEvents != null) {
            for (TrackingEvent te : trackingEvents) {
                if (TrackingEventType.progress.equals(te.getEventType())) {
                    // Percentage offsets are truncated to int; time offsets are kept as long and
                    // compared against elapsed time.
                    if (te.isOffsetPercentage()) {
                        trackingEventPercentageProgresses.add((int) te.getOffset());
                    } else {
                        trackingEventTimeProgresses.add(te.getOffset());
                    }
                }
            }
        }
    }

    @Override
    public void skip() {
        for (LinearOverlay linearOverlay : overlays) {
            linearOverlay.dismiss();
        }
        stateMachine.processEvent(Event.SKIP);
        notifyTrackingEvent(TrackingEventType.skip,null);
        adPlayerListener.onAdSkipped();
        clearImage();
    }

    @Override
    public void setAdPlayerListener(ILinearAdPlayer.AdLinearPlayerListener adPlayerListener) {
        this.adPlayerListener = adPlayerListener;
    }

    @Override
    public void pause() {
        stateMachine.processEvent(Event.PAUSE);
    }

    @Override
    public void play() {
        stateMachine.processEvent(Event.PLAY);
        // The loading view is shown after PLAY is processed and hidden by the first progress tick
        // or by the error action.
        showLoadingView();
    }

    @Override
    public void stop() {
        stateMachine.processEvent(Event.STOP);
    }

    public void setVideoConfiguration(BaseVideoConfiguration videoConfiguration) {
        this.videoConfiguration = videoConfiguration;
    }

    public void setLoadingView(View loadingView) {
        // Detaches the view from any previous parent before adding it here; if it still has a
        // parent afterwards, it is neither added nor stored.
        Object loadingViewParent = loadingView.getParent();
        if (loadingViewParent != null && loadingViewParent instanceof ViewGroup) {
            ((ViewGroup) loadingViewParent).removeView(loadingView);
        }
        if (loadingView.getParent() == null) {
            this.addView(loadingView);
            this.loadingView = loadingView;
        }
    }

    private void hideLoadingView() {
        setLoadingViewVisibilitySafely(View.GONE);
    }

    private void showLoadingView() {
        setLoadingViewVisibilitySafely(View.VISIBLE);
    }

    /**
     * Posts to the main looper, so it can be called from the loader thread, as the error path
     * does; nothing happens until a loading view has been set.
     */
    private void setLoadingViewVisibilitySafely(final int visibleState){
        if (loadingView != null) {
            Handler handler = new Handler(getContext().getMainLooper());
            Runnable r = new SafeRunnable(){
                @Override
                public void safeRun() {
                    loadingView.setVisibility(visibleState);
                }
            };
            handler.post(r);
        }
    }

    @Override
    public void onProgressChanged(int duration, int elapsedTime, float progress) {
        hideLoadingView();
        LOGGER.d("onProgressChanged: progress=" + progress + "% elapsedTime=" + elapsedTime + "ms");
        // Stored before any reporting so every tracking event sent by this tick carries the
        // current elapsed time.
        lastKnownProgress = elapsedTime;
        // Percent offsets compare against the truncated percentage and time offsets against
        // elapsed time; for example, with percent offsets {10, 30} a tick at 35.2 percent becomes
        // 35 and sends both, then removes them.
        reportProgressTrackingEvent((int)progress, true);
        reportProgressTrackingEvent(elapsedTime, false);
        reportTrackingEventForProgress(progress);

        if (!isAdVisible.get() && progress >= 0) {
            isAdVisible.set(true);
        }

        adPlayerListener.onAdProgressChanged(elapsedTime, duration);

        // Exact float comparison: finishing happens only on a tick that reports exactly 100.0,
        // after complete has already been sent by reportTrackingEventForProgress.
        if (progress == 100.0f) {
            for (LinearOverlay linearOverlay : overlays) {
                linearOverlay.dismiss();
            }

            stateMachine.processEvent(Event.FINISH);
            adPlayerListener.onAdCompleted();

            clearImage();
        }

        // The overlays still get this Bundle on the finishing tick, after they were dismissed and
        // the image was cleared.
        Bundle dataBundle = new Bundle();
        dataBundle.putLong("LINEAR_DURATION", duration);
        dataBundle.putLong("LINEAR_PROGRESS", elapsedTime);
        dataBundle.putInt("CURRENT_AD_INDEX", adIndex);
        dataBundle.putInt("TOTAL_NUMBER_OF_ADS", totalNumberOfAds);

        for (LinearOverlay linearOverlay : overlays) {
            linearOverlay.update(dataBundle);
        }
    }

    /**
     * Posted to the view's thread so it can be called from the worker thread's catch block; the
     * old bitmap is recycled before the view is set to transparent.
     */
    private void clearImage(){
        post(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (imageView != null) {
                    if (imageView.getDrawable() instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    imageView.setImageResource(android.R.color.transparent);
                }
            }
        });
    }

    /**
     * Each tick sends at most the event for the highest band reached, and each event goes out once
     * per ad, so at 60% just midpoint goes
     * out. A tick that jumps from 20% to 80% sends thirdQuartile without firstQuartile or
     * midpoint. Start and creativeView go out only on ticks below 25%.
     */
    private void reportTrackingEventForProgress(float progress) {
        // A tick with progress below 0 sends none of these events.
        if (progress == 100.0f) {
            notifyTrackingEventOnce(TrackingEventType.complete);
        } else if (progress >= 75) {
            notifyTrackingEventOnce(TrackingEventType.thirdQuartile);
        } else if (progress >= 50) {
            notifyTrackingEventOnce(TrackingEventType.midpoint);
        } else if (progress >= 25) {
            notifyTrackingEventOnce(TrackingEventType.firstQuartile);
        } else if (progress >= 0) {
            notifyTrackingEventOnce(TrackingEventType.start);
            notifyTrackingEventOnce(TrackingEventType.creativeView);
        }
    }

    /**
     * HashSet.add returns false for a type already sent, so each type goes out at most once until
     * reportedTrackingEvents is cleared.
     */
    private void notifyTrackingEventOnce(TrackingEventType trackingEventType) {
        if (reportedTrackingEvents.add(trackingEventType)) {
            notifyTrackingEvent(trackingEventType, null);
        }
    }

    /**
     * Walks the ascending set and sends every offset at or below the given value, removing each
     * one so it fires once per ad.
     */
    private void reportProgressTrackingEvent(long progress, boolean isPercentage) {
        if (isPercentage) {
            Iterator<Integer> iterator = trackingEventPercentageProgresses.iterator();
            while (iterator.hasNext()) {
                Integer trackingEventProgress = iterator.next();
                // The set is sorted, so the first offset above the current value ends the scan;
                // with time offsets {1000, 3000} and elapsed 2000, only 1000 fires and 3000 waits
                // for a later tick.
                if (trackingEventProgress > progress) {
                    break;
                } else {
                    iterator.remove();
                    HashMap<TrackingEventReporter.TrackingEventParams,Object> params = new HashMap<TrackingEventReporter.TrackingEventParams, Object>();
                    // The int percentage offset is widened to long so both branches put the same
                    // value type under PROGRESS_VALUE.
                    params.put(TrackingEventReporter.TrackingEventParams.PROGRESS_VALUE,(long)trackingEventProgress);
                    params.put(TrackingEventReporter.TrackingEventParams.PROGRESS_VALUE_IS_PERCENTAGE,isPercentage);
                    notifyTrackingEvent(TrackingEventType.progress,params);
                }
            }
        } else {
            Iterator<Long> iterator = trackingEventTimeProgresses.iterator();
            while (iterator.hasNext()) {
                Long trackingEventProgress = iterator.next();
                if (trackingEventProgress > progress) {
                    break;
                } else {
                    iterator.remove();
                    HashMap<TrackingEventReporter.TrackingEventParams,Object> params = new HashMap<TrackingEventReporter.TrackingEventParams, Object>();
                    params.put(TrackingEventReporter.TrackingEventParams.PROGRESS_VALUE_IS_PERCENTAGE,isPercentage);
                    params.put(TrackingEventReporter.TrackingEventParams.PROGRESS_VALUE,trackingEventProgress);
                    notifyTrackingEvent(TrackingEventType.progress,params);
                }
            }
        }
    }

    /**
     * Every listener gets the current ad, linear, media file and last known elapsed time; params
     * is null for all but progress events.
     */
    private void notifyTrackingEvent(TrackingEventType trackingEventType, HashMap<TrackingEventReporter.TrackingEventParams,Object> params) {
        for (AdPlayer.TrackingListener trackingListener : trackingListeners) {
            trackingListener.onTrackingEvent(ad,linear,mediaFile,lastKnownProgress,params,trackingEventType);
        }
    }

    @Override
    public boolean canPause() {
        return isPlaying();
    }

    @Override
    public boolean isPlaying() {
        return stateMachine.getCurrentState().equals(State.PLAYING);
    }

    private void notifyInvalidCurrentAd(VastErrorType errorType) {
        for (InvalidAdListener listener : invalidAdListeners) {
            // Passes the InLine of the current ad rather than the ad itself.
            listener.onInvalidAd(ad.getInLine(), errorType);
        }
    }

    private void notifyClickEvent() {
        for (AdPlayer.AdClickListener listener : adClickListeners) {
            // The elapsed time passed here is null if the image is clicked before the first
            // progress tick.
            listener.onAdClicked(ad, lastKnownProgress,mediaFile);
        }
    }
}
