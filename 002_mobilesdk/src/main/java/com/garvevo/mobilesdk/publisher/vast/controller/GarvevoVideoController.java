/*
 * Runs content video together with VAST linear ads (pre-roll, mid-roll, post-roll) and non-linear
 * overlays by turning public calls and player callbacks into events of a
 * GarvevoVideoControllerFSM. The machine is built lazily by the first play, prepareAds or
 * fullscreen-on request. Each rule pairs a state and an event with a next state and a runnable,
 * and that runnable tells the host, through the callback, what to load, show, pause or stop. Ads
 * come from VastAdProvider, and lastRunningAdType is shared by the ad-start runnables, the
 * ad-finished runnable and the progress listener. Impressions, tracking events, clicks and error
 * URIs are each reported on a new thread per report.
 */
package com.garvevo.mobilesdk.publisher.vast.controller;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.GarvevoExtension;
import com.garvevo.mobilesdk.publisher.vast.model.Impression;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.publisher.vast.player.AdPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.VideoPlayerListener;
import com.garvevo.mobilesdk.publisher.vast.player.VideoProgress;
import com.garvevo.mobilesdk.publisher.vast.provider.VastAdProvider;

import java.util.List;

import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.ADS_DOWNLOADED;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.ERROR;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.FULLSCREEN_OFF;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.FULLSCREEN_ON;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.MIDROLL;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.PAUSE;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.PLAY;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.PLAYBACK_COMPLETE;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.POSTROLL;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.PREPARE;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.PREROLL;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.STOP;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.FETCHING_ADS;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.IDLE;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PAUSED_AD;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PAUSED_CONTENT;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PLAYING_AD;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PLAYING_CONTENT;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PREPARED;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PRE_PLAYING;
import static com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.WAITING_FOR_ADS;

public class GarvevoVideoController {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoVideoController.class);

    private GarvevoVideoControllerCallback callback;
    private BaseVideoConfiguration configuration;
    private VastAdProvider adProvider;
    private Context context;
    /**
     * Null until a pre-, mid- or post-roll runnable sets it just before playAd. playAd reads it
     * for the start notice and companions, adFinishedRunnable reads it to choose the next ad, and
     * onElapsedTimeChanged reads it to tag progress.
     */
    private AdType lastRunningAdType = null;
    private VideoEventReporter videoEventReporter;

    /**
     * Null until initFSM runs. pause and stop do nothing while it is null, and play and
     * setFullscreen use null to take the first-start path, which builds the machine and sends
     * PREPARE.
     */
    private GarvevoVideoControllerFSM stateMachine;

    /**
     * Base for the FSM actions below. When SafeRunnable reports an exception through onException,
     * the failure is logged and ERROR is fed back into the machine. The current state's ERROR rule
     * then chooses the recovery: PLAYING_AD falls back to content, while PLAYING_CONTENT goes to
     * IDLE.
     */
    private abstract class ErrorHandlingSafeRunnable extends SafeRunnable {
        @Override
        public void onException(Exception ex) {
            LOGGER.e("Error in controller.", ex);
            stateMachine.processEvent(ERROR);
        }
    }

    /**
     * Used as the FULLSCREEN_ON action in PLAYING_AD, PLAYING_CONTENT and PAUSED_CONTENT; each of
     * those rules leads back to the same state.
     */
    private Runnable triggerFullscreenRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.triggerFullscreen(true);
        }
    };

    /**
     * FULLSCREEN_OFF counterpart of triggerFullscreenRunnable, registered for the same three
     * self-looping states.
     */
    private Runnable closeFullscreenRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.triggerFullscreen(false);
        }
    };

    /**
     * Action for ERROR in PRE_PLAYING, PLAYING_CONTENT and PAUSED_CONTENT, all of which lead to
     * IDLE. stopContentRunnable is called directly through run(), so content stops without a
     * separate FSM transition.
     */
    private Runnable errorRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.switchToContent(false);
            stopContentRunnable.run();
            callback.onError();
        }
    };

    /**
     * Run by setFullscreen(true) before the first PREPARE is sent, so the listener is in place
     * before the machine can reach PREPARED. If the machine is not PREPARED yet, the listener
     * waits for it, then sends PLAY and opens fullscreen. If the machine is already PREPARED, both
     * happen at once.
     */
    private Runnable waitForPreparedAndTriggerFullscreenRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            if (stateMachine.getCurrentState() != PREPARED) {
                LOGGER.d("Wait for prepared.");
                stateMachine.registerStateChangedListener(new GarvevoVideoControllerFSM.StateChangedListener() {
                    @Override
                    public void onStateChanged(GarvevoVideoControllerFSM.GarvevoVideoControllerState currentState) {
                        if (PREPARED.equals(currentState)) {
                            LOGGER.d("Finished waiting for prepared.");
                            // Removing the listener inside the callback makes it one-shot, so PLAY
                            // and fullscreen are sent only for the first arrival at PREPARED.
                            stateMachine.removeStateChangedListener(this);
                            stateMachine.processEvent(PLAY);
                            callback.triggerFullscreen(true);
                        }
                    }
                });
            } else {
                stateMachine.processEvent(PLAY);
                callback.triggerFullscreen(true);
            }
        }
    };

    /**
     * Same wait as above but without fullscreen. play() runs it before the first PREPARE. It is
     * also the action for PLAY during FETCHING_ADS, where the state is never PREPARED, so that
     * path always registers a listener that fires once ADS_DOWNLOADED leads to PREPARED.
     */
    private Runnable waitForPreparedRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            if (stateMachine.getCurrentState() != PREPARED) {
                LOGGER.d("Wait for prepared.");
                stateMachine.registerStateChangedListener(new GarvevoVideoControllerFSM.StateChangedListener() {
                    @Override
                    public void onStateChanged(GarvevoVideoControllerFSM.GarvevoVideoControllerState currentState) {
                        if (PREPARED.equals(currentState)) {
                            LOGGER.d("Finished waiting for prepared.");
                            stateMachine.removeStateChangedListener(this);
                            stateMachine.processEvent(PLAY);
                        }
                    }
                });
            } else {
                stateMachine.processEvent(PLAY);
            }
        }
    };

    /**
     * Action for ADS_DOWNLOADED. It tells the host that preparation finished and hands it the
     * linear ad that follows null, since no ad has run on this path yet.
     */
    private Runnable onPreparedRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.onPrepared();
            LOGGER.v("Video is prepared. Will set the first linear ad.");
            callback.setNextAd(adProvider.getLinearAdAfter(null));
        }
    };

    /**
     * Only logs. The FETCHING_ADS ERROR rule still moves the machine to PREPARED, so a later PLAY
     * plays content without ads.
     */
    private Runnable adsFailedRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            LOGGER.d("No ads loaded. Content will play without ads.");
        }
    };

    /**
     * Action on entering PRE_PLAYING. It sends PREROLL, which leads to PLAYING_AD and
     * playPrerollRunnable, when the provider holds a pre-roll. Otherwise it sends PLAY, which
     * leads to PLAYING_CONTENT and playContentRunnable.
     */
    private Runnable prePlayingRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            if (adProvider.hasLinearAd(AdType.PRE_ROLL)) {
                LOGGER.d("Has PREROLL");
                stateMachine.processEvent(PREROLL);
            } else {
                LOGGER.d("No PREROLL");
                stateMachine.processEvent(PLAY);
            }
        }
    };

    /**
     * Action for PREPARE in IDLE, which moves to FETCHING_ADS. The outcome arrives through the
     * provider callback. A load failure sends ERROR, which leads to PREPARED from FETCHING_ADS or
     * to PRE_PLAYING from WAITING_FOR_ADS. Success sends ADS_DOWNLOADED.
     */
    private Runnable prepareRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            adProvider.loadAds(context, configuration, new VastAdProvider.VastAdProviderCallback() {
                @Override
                public void onError(Exception ex) {
                    LOGGER.e("Failed to load ads.", ex);
                    stateMachine.processEvent(ERROR);
                }

                @Override
                public void onAdsFetched() {
                    // Overlays and the mid-roll start setting are pushed to the host before
                    // ADS_DOWNLOADED, so they are set by the time the machine reaches PREPARED.
                    callback.setNonLinearAds(adProvider.getNonLinearAds());
                    if (adProvider.hasLinearAd(AdType.MID_ROLL)) {
                        GarvevoExtension ext = adProvider.getLinearAd(AdType.MID_ROLL).getInLine().getGarvevoExtension();
                        // Without a Garvevo extension the start time is sent as -1. Otherwise the
                        // long value is narrowed with an int cast.
                        callback.setMidrollConfigs(true, ext == null ? -1 : (int) ext.getLongMidrollStartTime());
                    }
                    stateMachine.processEvent(ADS_DOWNLOADED);
                }
            });
        }
    };

    /**
     * Action when a linear ad ends: PLAYBACK_COMPLETE or ERROR in PLAYING_AD, and
     * PLAYBACK_COMPLETE in PAUSED_AD, all leading to PLAYING_CONTENT. The next ad is looked up
     * after lastRunningAdType. For example, after a pre-roll, getLinearAdAfter(PRE_ROLL) gives the
     * host the ad to set up next.
     */
    private Runnable adFinishedRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.onAdStopped(lastRunningAdType);
            callback.showProgress();
            callback.switchToContent(true);
            LOGGER.v("Ad was finished, will set a new ad.");
            callback.setNextAd(adProvider.getLinearAdAfter(lastRunningAdType));
        }
    };

    /**
     * Action for ERROR in PAUSED_AD. setFullscreen(true) runs with the machine already built, so
     * it sends FULLSCREEN_ON as a nested event before the ad is finished the same way
     * adFinishedRunnable finishes it.
     */
    private Runnable finishFullScreenAdWithError = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            setFullscreen(true);
            adFinishedRunnable.run();
        }
    };

    /**
     * lastRunningAdType must already be set, because the start notice and the companion lookup
     * both use it. Content is paused before the host switches the view to the ad.
     */
    private void playAd(Ad ad) {
        callback.onAdStarted(lastRunningAdType, adProvider.getCompanionsForLinearAd(lastRunningAdType));
        callback.showProgress();
        callback.pauseContent();
        callback.switchToAd(ad);
    }

    private Runnable playPostrollRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            // Set before playAd so the start notice, companions and the later next-ad lookup all
            // refer to the post-roll.
            lastRunningAdType = AdType.POST_ROLL;
            Ad ad = adProvider.provideLinearAd(AdType.POST_ROLL);
            playAd(ad);
        }
    };

    private Runnable playMidrollRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            lastRunningAdType = AdType.MID_ROLL;
            Ad ad = adProvider.provideLinearAd(AdType.MID_ROLL);
            playAd(ad);
        }
    };

    private Runnable playPrerollRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            lastRunningAdType = AdType.PRE_ROLL;
            Ad ad = adProvider.provideLinearAd(AdType.PRE_ROLL);
            playAd(ad);
        }
    };

    /**
     * Action for PLAY in PRE_PLAYING and PAUSED_CONTENT, both of which lead to PLAYING_CONTENT.
     */
    private Runnable playContentRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.playContent();
        }
    };

    /**
     * Resumes a paused ad; this is the action for PLAY in PAUSED_AD.
     */
    private Runnable playAdRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.playAd();
        }
    };

    /**
     * Action for PLAYBACK_COMPLETE in PLAYING_CONTENT, which returns to IDLE. The content listener
     * sends that event at END when no post-roll exists.
     */
    private Runnable onPlaybackCompleteRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.onCompletion();
        }
    };

    /**
     * Also the action for PAUSE in PAUSED_CONTENT, where it loops to the same state, so a repeated
     * pause reaches the host again.
     */
    private Runnable pauseContentRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.pauseContent();
        }
    };

    private Runnable pauseAdRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.pauseAd();
        }
    };

    /**
     * Action for STOP in PLAYING_AD, which leads to IDLE. Content is stopped first, then the ad,
     * and then the view is switched away from the ad.
     */
    private Runnable stopAdRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            stopContentRunnable.run();
            callback.stopAd();
            callback.switchToContent(false);
        }
    };

    /**
     * Action for STOP in PLAYING_CONTENT and PAUSED_CONTENT. errorRunnable and stopAdRunnable also
     * call it directly.
     */
    private Runnable stopContentRunnable = new ErrorHandlingSafeRunnable() {
        @Override
        public void safeRun() {
            callback.stopContent();
        }
    };

    /**
     * Each reporter instance owns one Thread, created by a field initializer before the
     * constructor assigns ad. This works because the runnable reads ad only when it runs, after
     * report(). Calling report twice on one instance would make Thread.start throw
     * IllegalThreadStateException, so callers create a new reporter per report.
     */
    private class VideoClickReporter {
        private Ad ad;

        public VideoClickReporter(Ad ad) {
            this.ad = ad;
        }

        public void report() {
            thread.start();
        }

        private Thread thread = new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Casts the first creative to Linear. Only click-tracking URIs are sent here;
                // onVideoClicked opens the click-through itself.
                Linear ln = (Linear) ad.getInLine().getCreatives().get(0);
                VideoClicks vc = ln.getVideoClicks();
                if (vc != null) {
                    for (VideoClicks.VideoClick click : vc.getClickTrackings()) {
                        reportVideoTracking(click);
                    }
                }
            }
        });
    }

    /**
     * Sends one request per error URI listed on the ad's InLine, on its own thread.
     */
    private class ErrorReporter {
        private Ad ad;

        public ErrorReporter(Ad ad) {
            this.ad = ad;
        }

        public void report() {
            thread.start();
        }

        private Thread thread = new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                List<String> errorURIs = ad.getInLine().getErrors();

                for (String uri : errorURIs) {
                    reportAdError(uri);
                }
            }
        });
    }

    /**
     * Sends one request per impression URL listed on the ad's InLine, on its own thread.
     */
    private class ImpressionReporter {
        private Ad ad;

        public ImpressionReporter(Ad ad) {
            this.ad = ad;
        }

        public void report() {
            thread.start();
        }

        private Thread thread = new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                List<Impression> impressions = ad.getInLine().getImpressions();

                for (Impression impression : impressions) {
                    reportImpression(impression);
                }
            }
        });
    }

    /**
     * Looks only at the first creative. A Linear or NonLinearAds creative supplies the tracking
     * list, and every entry whose type equals the requested one is sent. For example, two complete
     * entries produce two requests. Any other creative type leaves the list null, so the reporter
     * only logs.
     */
    private class TrackingReporter {
        private TrackingEventType trackingEventType;
        private Ad ad;

        public TrackingReporter(TrackingEventType trackingEventType, Ad ad) {
            this.trackingEventType = trackingEventType;
            this.ad = ad;
        }

        public void report() {
            thread.start();
        }

        private Thread thread = new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                Creative creative = ad.getInLine().getCreatives().get(0);
                List<TrackingEvent> trackingEvents = null;

                if (creative instanceof Linear) {
                    trackingEvents = ((Linear) creative).getTrackingEvents();
                }
                if (creative instanceof NonLinearAds) {
                    trackingEvents = ((NonLinearAds) creative).getTrackingEvents();
                }

                if (trackingEvents != null) {
                    for (TrackingEvent trackingEvent : trackingEvents) {
                        if (trackingEvent.getEventType() == trackingEventType) {
                            LOGGER.d("Reporting event: " + trackingEventType);
                            reportTrackingEvent(trackingEvent);
                        }
                    }
                } else {
                    LOGGER.d("No events to be reported for: " + trackingEventType);
                }
            }
        });
    }

    /**
     * Registers both player listeners with the host but does not build the FSM. The listener
     * fields are initialized before this body runs, because Java runs field initializers ahead of
     * constructor code, so non-null listeners are registered.
     */
    public GarvevoVideoController(Context context, BaseVideoConfiguration configuration,
                                 GarvevoVideoControllerCallback callback, DeviceMonitors deviceMonitors) {
        this.configuration = configuration;
        this.callback = callback;
        this.adProvider = new VastAdProvider(context, deviceMonitors);
        this.callback.registerAdVideoListener(adVideoListener);
        this.callback.registerContentVideoListener(contentVideoListener);
        this.context = context;
        this.videoEventReporter = new VideoEventReporter();
    }

    /**
     * Idempotent: later calls return early. The rules are grouped by source state. Each rule maps
     * a state and an event to the next state plus the runnable above that acts for it.
     */
    private void initFSM() {
        if (stateMachine != null) {
            return;
        }
        stateMachine = new GarvevoVideoControllerFSM();

        // IDLE
        stateMachine.addRule(IDLE, PREPARE, FETCHING_ADS, prepareRunnable);
        stateMachine.addRule(IDLE, PLAY, PRE_PLAYING, prePlayingRunnable);

        // FETCHING_ADS
        stateMachine.addRule(FETCHING_ADS, ADS_DOWNLOADED, PREPARED, onPreparedRunnable);
        // When the ad load fails, the controller still reaches PREPARED. A pending PREPARED wait
        // listener then sends PLAY, while prepareAds() alone does not start playback.
        stateMachine.addRule(FETCHING_ADS, ERROR, PREPARED, adsFailedRunnable);
        // A PLAY that arrives while ads are still loading parks the machine in WAITING_FOR_ADS
        // until ADS_DOWNLOADED reaches PREPARED.
        stateMachine.addRule(FETCHING_ADS, PLAY, WAITING_FOR_ADS, waitForPreparedRunnable);

        // WAITING_FOR_ADS
        stateMachine.addRule(WAITING_FOR_ADS, ADS_DOWNLOADED, PREPARED, onPreparedRunnable);
        // Playback was already requested, so a load failure here skips PREPARED and goes straight
        // to PRE_PLAYING, which then plays content because no pre-roll is loaded.
        stateMachine.addRule(WAITING_FOR_ADS, ERROR, PRE_PLAYING, prePlayingRunnable);

        // PREPARED
        stateMachine.addRule(PREPARED, PLAY, PRE_PLAYING, prePlayingRunnable);
        // From PREPARED, an error starts the same pre-playing decision as PLAY does.
        stateMachine.addRule(PREPARED, ERROR, PRE_PLAYING, prePlayingRunnable);

        // PRE_PLAYING
        stateMachine.addRule(PRE_PLAYING, PLAY, PLAYING_CONTENT, playContentRunnable);
        stateMachine.addRule(PRE_PLAYING, PREROLL, PLAYING_AD, playPrerollRunnable);
        stateMachine.addRule(PRE_PLAYING, ERROR, IDLE, errorRunnable);

        // PLAYING_AD
        stateMachine.addRule(PLAYING_AD, PLAYBACK_COMPLETE, PLAYING_CONTENT, adFinishedRunnable);
        stateMachine.addRule(PLAYING_AD, PAUSE, PAUSED_AD, pauseAdRunnable);
        // An ad error leads to PLAYING_CONTENT, not IDLE, so a broken ad hands control back to
        // content instead of ending the session.
        stateMachine.addRule(PLAYING_AD, ERROR, PLAYING_CONTENT, adFinishedRunnable);
        stateMachine.addRule(PLAYING_AD, FULLSCREEN_ON, PLAYING_AD, triggerFullscreenRunnable);
        stateMachine.addRule(PLAYING_AD, FULLSCREEN_OFF, PLAYING_AD, closeFullscreenRunnable);
        stateMachine.addRule(PLAYING_AD, STOP, IDLE, stopAdRunnable);

        // PLAYING_CONTENT
        stateMachine.addRule(PLAYING_CONTENT, PLAYBACK_COMPLETE, IDLE, onPlaybackCompleteRunnable);
        stateMachine.addRule(PLAYING_CONTENT, PAUSE, PAUSED_CONTENT, pauseContentRunnable);
        stateMachine.addRule(PLAYING_CONTENT, STOP, IDLE, stopContentRunnable);
        // MIDROLL and POSTROLL come from the content listener at MIDPOINT and END, and only when
        // the provider holds that kind of ad.
        stateMachine.addRule(PLAYING_CONTENT, MIDROLL, PLAYING_AD, playMidrollRunnable);
        stateMachine.addRule(PLAYING_CONTENT, POSTROLL, PLAYING_AD, playPostrollRunnable);
        stateMachine.addRule(PLAYING_CONTENT, ERROR, IDLE, errorRunnable);
        stateMachine.addRule(PLAYING_CONTENT, FULLSCREEN_ON, PLAYING_CONTENT, triggerFullscreenRunnable);
        stateMachine.addRule(PLAYING_CONTENT, FULLSCREEN_OFF, PLAYING_CONTENT, closeFullscreenRunnable);

        // PAUSED_CONTENT
        stateMachine.addRule(PAUSED_CONTENT, PLAY, PLAYING_CONTENT, playContentRunnable);
        stateMachine.addRule(PAUSED_CONTENT, PAUSE, PAUSED_CONTENT, pauseContentRunnable);
        stateMachine.addRule(PAUSED_CONTENT, STOP, IDLE, stopContentRunnable);
        stateMachine.addRule(PAUSED_CONTENT, ERROR, IDLE, errorRunnable);
        stateMachine.addRule(PAUSED_CONTENT, FULLSCREEN_ON, PAUSED_CONTENT, triggerFullscreenRunnable);
        stateMachine.addRule(PAUSED_CONTENT, FULLSCREEN_OFF, PAUSED_CONTENT, closeFullscreenRunnable);

        // PAUSED_AD
        stateMachine.addRule(PAUSED_AD, PLAY, PLAYING_AD, playAdRunnable);
        // A paused ad that fails is finished through finishFullScreenAdWithError, which also
        // requests fullscreen.
        stateMachine.addRule(PAUSED_AD, ERROR, PLAYING_CONTENT, finishFullScreenAdWithError);
        stateMachine.addRule(PAUSED_AD, PLAYBACK_COMPLETE, PLAYING_CONTENT, adFinishedRunnable);

    }

    /**
     * On the first call, the machine is built, the PREPARED waiter is registered and PREPARE is
     * sent. The chain is IDLE to FETCHING_ADS, ads load, ADS_DOWNLOADED leads to PREPARED, and the
     * waiter sends PLAY to reach PRE_PLAYING, which then sends PREROLL or PLAY. Later calls send
     * PLAY to whatever state is current, for example resuming from PAUSED_CONTENT or PAUSED_AD, or
     * reaching WAITING_FOR_ADS if prepareAds is still fetching.
     */
    public void play() {
        callback.showProgress();

        if (stateMachine == null) {
            initFSM();

            waitForPreparedRunnable.run();
            stateMachine.processEvent(PREPARE);
        } else {
            stateMachine.processEvent(PLAY);
        }
    }

    public void pause() {
        if (stateMachine != null) {
            stateMachine.processEvent(PAUSE);
        }
    }

    /**
     * Loads ads ahead of playback without starting it. PREPARE has a rule only in IDLE.
     */
    public void prepareAds() {
        initFSM();

        stateMachine.processEvent(PREPARE);
    }

    public void stop() {
        if (stateMachine != null) {
            stateMachine.processEvent(STOP);
        }
    }

    /**
     * Before the machine exists, false does nothing and true starts playback as play() does, but
     * adds fullscreen and does not call showProgress. Afterwards, each call becomes a
     * FULLSCREEN_ON or FULLSCREEN_OFF event.
     */
    public void setFullscreen(boolean goFullscreen) {
        if (stateMachine == null) {
            if (goFullscreen) {
                initFSM();
                waitForPreparedAndTriggerFullscreenRunnable.run();
                stateMachine.processEvent(PREPARE);
            }
        } else {
            stateMachine.processEvent(goFullscreen ? FULLSCREEN_ON : FULLSCREEN_OFF);
        }
    }

    /**
     * These helpers run on reporter threads; the second argument labels the kind of report for
     * VideoEventReporter.
     */
    private void reportAdError(String errorURI) {
        videoEventReporter.reportEvent(errorURI, "Error");
    }

    private void reportVideoTracking(VideoClicks.VideoClick videoClick) {
        String uri = videoClick.getUri();
        videoEventReporter.reportEvent(uri, "Video tracking");
    }

    private void reportTrackingEvent(TrackingEvent trackingEvent) {
        String uri = trackingEvent.getUri();
        videoEventReporter.reportEvent(uri, "Tracking event");
    }

    private void reportImpression(Impression impression) {
        String uri = impression.getUrl();
        videoEventReporter.reportEvent(uri, "Impression");
    }

    /**
     * Turns ad-player callbacks into tracking reports and FSM events, and keeps the host's
     * progress indicator in step.
     */
    private AdPlayer.AdPlayerListener adVideoListener = new AdPlayer.AdPlayerListener() {
        @Override
        public void onTrackingEvent(TrackingEventType trackingEventType, Ad ad) {
            TrackingReporter trackingReporter = new TrackingReporter(trackingEventType, ad);
            trackingReporter.report();

            // complete, skip_ad and skip each end the ad by sending PLAYBACK_COMPLETE. All other
            // types are only reported.
            switch (trackingEventType) {
                case complete:
                case skip_ad:
                case skip:
                    stateMachine.processEvent(PLAYBACK_COMPLETE);
            }
        }

        @Override
        public void onError(Exception e, Ad ad) {
            // ERROR is sent only when the machine exists. The ad's error URIs are then reported,
            // and the progress indicator is hidden.
            if (stateMachine != null) {
                stateMachine.processEvent(ERROR);
            }

            LOGGER.e("Ad playback encountered an error.", e);
            ErrorReporter errorReporter = new ErrorReporter(ad);
            errorReporter.report();
            callback.hideProgress();
        }

        // Loading an ad counts as both an impression and a creativeView event.
        @Override
        public void onVideoLoaded(Ad ad) {
            LOGGER.d("IMPRESSION!");
            ImpressionReporter impressionReporter = new ImpressionReporter(ad);
            impressionReporter.report();
            TrackingReporter trackingReporter = new TrackingReporter(TrackingEventType.creativeView, ad);
            trackingReporter.report();
            callback.hideProgress();
        }

        // Click tracking is sent on a thread. The first click-through URI is opened only when the
        // machine exists and the linear creative lists at least one click-through.
        @Override
        public void onVideoClicked(Ad ad) {
            VideoClickReporter videoClickReporter = new VideoClickReporter(ad);
            videoClickReporter.report();

            Linear ln = (Linear) ad.getInLine().getCreatives().get(0);
            VideoClicks vc = ln.getVideoClicks();

            if (stateMachine != null && vc != null && vc.getClickThroughs().size() > 0) {
                VideoClicks.VideoClick click = vc.getClickThroughs().get(0);
                callback.launchBrowser(click.getUri());
            }
        }

        // Sends fullscreen or close tracking for the ad. The host is told about the ad's
        // fullscreen change only when the machine is not in PLAYING_CONTENT.
        @Override
        public void onFullscreenStateChanged(Ad ad, boolean newFullscreenState) {
            LOGGER.d("onFullscreenStateChanged: " + newFullscreenState + "; stateMachine: " + stateMachine.getCurrentState());

            TrackingReporter trackingReporter = new TrackingReporter(newFullscreenState ?
                    TrackingEventType.fullscreen : TrackingEventType.close, ad);
            trackingReporter.report();

            if (!stateMachine.getCurrentState().equals(PLAYING_CONTENT)) {
                callback.onAdFullscreenStateChanged(newFullscreenState);
            }
        }

        @Override
        public void onShowSkipControl(boolean show, Ad ad) {
            callback.showSkipControl(show);
        }

        // Ad progress is tagged with lastRunningAdType so the host knows which roll is advancing.
        @Override
        public void onElapsedTimeChanged(int elapsed, int duration) {
            callback.onAdProgressChanged(lastRunningAdType, elapsed, duration);
        }

    };

    /**
     * Turns content-player callbacks into mid-roll, post-roll, completion and error events, and
     * handles overlay clicks and reports.
     */
    private VideoPlayerListener contentVideoListener = new VideoPlayerListener() {
        @Override
        public void onProgressChanged(VideoProgress videoProgress) {
            // At MIDPOINT, MIDROLL is sent only when a mid-roll exists. At END, a post-roll is
            // played if present. Otherwise PLAYBACK_COMPLETE sends PLAYING_CONTENT to IDLE, the
            // host gets onCompletion, and the progress indicator is hidden.
            switch (videoProgress) {
                case MIDPOINT:
                    if (adProvider.hasLinearAd(AdType.MID_ROLL)) {
                        LOGGER.d("Has MIDROLL");
                        stateMachine.processEvent(MIDROLL);
                    } else {
                        LOGGER.d("No MIDROLL");
                    }
                    break;
                case END:
                    if (adProvider.hasLinearAd(AdType.POST_ROLL)) {
                        LOGGER.d("Has POSTROLL");
                        stateMachine.processEvent(POSTROLL);
                    } else {
                        stateMachine.processEvent(PLAYBACK_COMPLETE);
                        LOGGER.d("No POSTROLL");
                        callback.hideProgress();
                    }
                    break;
            }
        }

        @Override
        public void onError(Exception e) {
            LOGGER.e("Content player stopped with error.", e);

            // ERROR is sent only when the machine exists. From PLAYING_CONTENT or PAUSED_CONTENT
            // it runs errorRunnable and returns to IDLE.
            if (stateMachine != null) {
                stateMachine.processEvent(ERROR);
            }
            callback.hideProgress();
        }

        @Override
        public void onFullscreenStateChanged(boolean newFullscreenState) {

        }

        @Override
        public void onImpression() {
            callback.hideProgress();
        }

        @Override
        public void onPlaybackChanged(boolean playing, boolean isFullscreen) {

        }

        @Override
        public void onElapsedTimeChanged(int elapsed, int duration) {

        }

        // Opens the click-through of the first NonLinear inside the first creative, which is cast
        // to NonLinearAds.
        @Override
        public void onOverlayClicked(Ad ad) {
            NonLinearAds nla = (NonLinearAds) ad.getInLine().getCreatives().get(0);
            NonLinear nonLinear = nla.getNonLinears().get(0);
            callback.launchBrowser(nonLinear.getNonLinearClickThrough());
        }

        @Override
        public void onOverlayTrackingEvent(TrackingEventType trackingEventType, Ad ad) {
            // For overlays, creativeView also counts as the impression. Every overlay event,
            // creativeView included, is then sent as tracking.
            if (trackingEventType == TrackingEventType.creativeView) {
                ImpressionReporter impressionReporter = new ImpressionReporter(ad);
                impressionReporter.report();
            }
            TrackingReporter trackingReporter = new TrackingReporter(trackingEventType, ad);
            trackingReporter.report();
        }

        @Override
        public void onOverlayFailed(Ad ad) {
            // A failed overlay reports the ad's error URIs on a separate thread and leaves the
            // state machine untouched.
            ErrorReporter errorReporter = new ErrorReporter(ad);
            errorReporter.report();
        }
    };


}
