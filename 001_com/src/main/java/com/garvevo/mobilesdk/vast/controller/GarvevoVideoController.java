/*
 * Drives playback of a content video with VAST pre-roll, mid-roll, post-roll and overlay ads by
 * routing user actions and player callbacks through a state machine whose rules pick the next
 * state and the action to run. The public calls (play, prepare, setFullscreen, pause, stop) and
 * the two player listeners turn what happens into events. The Runnable fields hold the actions,
 * which ask the callback to switch views, play or pause, and ask the ad provider to fetch or hand
 * out ads. The state machine is created lazily on the first play, prepare or setFullscreen(true),
 * and until then pause and stop are ignored. Tracking, impression, click and error URLs of the ads
 * are hit with HTTP GET on short-lived background threads.
 */
package com.garvevo.mobilesdk.vast.controller;

import static com.garvevo.mobilesdk.vast.AdType.MID_ROLL;
import static com.garvevo.mobilesdk.vast.AdType.POST_ROLL;
import static com.garvevo.mobilesdk.vast.AdType.PRE_ROLL;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.ADS_DOWNLOADED;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.BROWSER;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.ERROR;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.FULLSCREEN_OFF;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.FULLSCREEN_ON;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.MIDROLL;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.PAUSE;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.PLAY;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.PLAYBACK_COMPLETE;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.POSTROLL;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.PREPARE;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.PREROLL;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerEvent.STOP;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.FETCHING_ADS;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.IDLE;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PAUSED_CONTENT;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PLAYING_AD;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PLAYING_CONTENT;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PREPARED;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.PRE_PLAYING;
import static com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerFSM.GarvevoVideoControllerState.WAITING_FOR_ADS;

import android.content.Context;

import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.vast.model.Ad;
import com.garvevo.mobilesdk.vast.model.GarvevoExtension;
import com.garvevo.mobilesdk.vast.model.Impression;
import com.garvevo.mobilesdk.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.vast.player.AdPlayer;
import com.garvevo.mobilesdk.vast.player.VideoPlayerListener;
import com.garvevo.mobilesdk.vast.player.VideoProgress;
import com.garvevo.mobilesdk.vast.provider.VastAdProvider;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

import java.util.List;

public class GarvevoVideoController {
  private static final LogUtil LOGGER = LogUtil.getInstance(GarvevoVideoController.class);
  /**
   * Holds the ads fetched by loadAds; the hasLinearAd checks in prePlayingRunnable and in the
   * progress listener read from it.
   */
  private VastAdProvider adProvider;
  private GarvevoVideoControllerCallback callback;
  private GarvevoVideoConfiguration configuration;
  /**
   * Created lazily by initFSM; null means playback was never started, which pause, stop,
   * setFullscreen and some listener methods check.
   */
  private GarvevoVideoControllerFSM stateMachine;
  private Context context;
  /**
   * Assigned in the instance initializer below, which runs before the constructor body, so the
   * constructor registers non-null listeners.
   */
  private AdPlayer.AdPlayerListener adVideoListener;
  private VideoPlayerListener contentVideoListener;
  /**
   * Actions attached to transitions in initFSM; each is an ErrorHandlingSafeRunnable, so an
   * exception it reports becomes an ERROR event.
   */
  private Runnable playPrerollRunnable;
  private Runnable playContentRunnable;
  private Runnable onPlaybackCompleteRunnable;
  private Runnable pauseContentRunnable;
  private Runnable stopContentRunnable;
  private Runnable playMidrollRunnable;
  private Runnable playPostrollRunnable;
  private Runnable browserLaunchedRunnable;
  private Runnable adFinishedRunnable;
  private Runnable prepareRunnable;
  private Runnable errorRunnable;
  /**
   * Used for FULLSCREEN_ON in PLAYING_AD, PLAYING_CONTENT and PAUSED_CONTENT; the state stays the
   * same and only the callback is asked to go fullscreen.
   */
  private Runnable triggerFullscreenRunnable = new ErrorHandlingSafeRunnable(){
    @Override
    public void safeRun() {
      callback.triggerFullscreen(true);
    }
  };
  private Runnable closeFullscreenRunnable;
  private Runnable waitForPreparedRunnable;
  private Runnable waitForPreparedAndTriggerFullscreenRunnable;
  private Runnable onPreparedRunnable;
  private Runnable prePlayingRunnable;
  private Runnable stopAdRunnable;

  /**
   * Stores the collaborators and hands both player listeners to the callback; no state machine
   * exists yet, so nothing is fetched until prepare, play or setFullscreen(true).
   */
  public GarvevoVideoController(Context context, GarvevoVideoConfiguration configuration, GarvevoVideoControllerCallback callback) {
    this.configuration = configuration;
    this.callback = callback;
    adProvider = new VastAdProvider();
    callback.registerAdVideoListener(adVideoListener);
    callback.registerContentVideoListener(contentVideoListener);
    this.context = context;
  }

  /**
   * Builds the transition table once; a second call returns early, so prepare, play and
   * setFullscreen can each call it without losing state. Each rule reads as current state, event,
   * next state, action.
   */
  private void initFSM() {
    if(stateMachine!=null) {
      return;
    }
    stateMachine = new GarvevoVideoControllerFSM();
    stateMachine.addRule(IDLE,           PREPARE,          FETCHING_ADS,     prepareRunnable);
    // PLAY from IDLE skips fetching and goes straight to PRE_PLAYING, so it uses whatever ads the
    // provider already holds; a play() after completion or stop takes this path.
    stateMachine.addRule(IDLE,           PLAY,             PRE_PLAYING,      prePlayingRunnable);
    stateMachine.addRule(FETCHING_ADS,   ADS_DOWNLOADED,   PREPARED,         onPreparedRunnable);
    // A failed fetch still leads to PRE_PLAYING, so an ad error does not block the start of
    // playback.
    stateMachine.addRule(FETCHING_ADS,   ERROR,            PRE_PLAYING,      prePlayingRunnable);
    // PLAY while ads are loading parks in WAITING_FOR_ADS; waitForPreparedRunnable then waits for
    // PREPARED before sending PLAY again.
    stateMachine.addRule(FETCHING_ADS,   PLAY,             WAITING_FOR_ADS,  waitForPreparedRunnable);
    stateMachine.addRule(WAITING_FOR_ADS,ADS_DOWNLOADED,   PREPARED,         onPreparedRunnable);
    stateMachine.addRule(WAITING_FOR_ADS,ERROR,            PRE_PLAYING,      prePlayingRunnable);
    // STOP while ads load returns to IDLE, so a late ADS_DOWNLOADED no longer leads to playback.
    stateMachine.addRule(FETCHING_ADS,   STOP,             IDLE,             stopContentRunnable);
    stateMachine.addRule(WAITING_FOR_ADS,STOP,             IDLE,             stopContentRunnable);
    stateMachine.addRule(PREPARED,       PLAY,             PRE_PLAYING,      prePlayingRunnable);
    stateMachine.addRule(PREPARED,       ERROR,            PRE_PLAYING,      prePlayingRunnable);
    stateMachine.addRule(PRE_PLAYING,    PLAY,             PLAYING_CONTENT,  playContentRunnable);
    stateMachine.addRule(PRE_PLAYING,    PREROLL,          PLAYING_AD,       playPrerollRunnable);
    stateMachine.addRule(PRE_PLAYING,    ERROR,            IDLE,             errorRunnable);
    // A completed ad returns to content through adFinishedRunnable; the ERROR rule below does the
    // same, so a failing pre-, mid- or post-roll leads back to content.
    stateMachine.addRule(PLAYING_AD,     PLAYBACK_COMPLETE,PLAYING_CONTENT,  adFinishedRunnable);
    // A click-through during an ad ends in PAUSED_CONTENT, so a later PLAY resumes content rather
    // than the ad.
    stateMachine.addRule(PLAYING_AD,     BROWSER,          PAUSED_CONTENT,   browserLaunchedRunnable);
    stateMachine.addRule(PLAYING_AD,     ERROR,            PLAYING_CONTENT,  adFinishedRunnable);
    stateMachine.addRule(PLAYING_AD,     FULLSCREEN_ON,    PLAYING_AD,       triggerFullscreenRunnable);
    stateMachine.addRule(PLAYING_AD,     FULLSCREEN_OFF,   PLAYING_AD,       closeFullscreenRunnable);
    stateMachine.addRule(PLAYING_AD,     STOP,             IDLE,             stopAdRunnable);
    // PLAYBACK_COMPLETE while content plays ends the session in IDLE; the content listener sends
    // it on END when there is no post-roll.
    stateMachine.addRule(PLAYING_CONTENT,PLAYBACK_COMPLETE,IDLE,             onPlaybackCompleteRunnable);
    stateMachine.addRule(PLAYING_CONTENT,PAUSE,            PAUSED_CONTENT,   pauseContentRunnable);
    stateMachine.addRule(PLAYING_CONTENT,BROWSER,          PAUSED_CONTENT,   pauseContentRunnable);
    stateMachine.addRule(PLAYING_CONTENT,STOP,             IDLE,             stopContentRunnable);
    // MIDROLL and POSTROLL come from the content listener's progress callback; after the ad,
    // PLAYBACK_COMPLETE from PLAYING_AD brings the machine back to PLAYING_CONTENT.
    stateMachine.addRule(PLAYING_CONTENT,MIDROLL,          PLAYING_AD,       playMidrollRunnable);
    stateMachine.addRule(PLAYING_CONTENT,POSTROLL,         PLAYING_AD,       playPostrollRunnable);
    stateMachine.addRule(PLAYING_CONTENT,ERROR,            IDLE,             errorRunnable);
    stateMachine.addRule(PLAYING_CONTENT,FULLSCREEN_ON,    PLAYING_CONTENT,  triggerFullscreenRunnable);
    stateMachine.addRule(PLAYING_CONTENT,FULLSCREEN_OFF,   PLAYING_CONTENT,  closeFullscreenRunnable);
    stateMachine.addRule(PAUSED_CONTENT, PLAY,             PLAYING_CONTENT,  playContentRunnable);
    stateMachine.addRule(PAUSED_CONTENT, STOP,             IDLE,             stopContentRunnable);
    stateMachine.addRule(PAUSED_CONTENT, ERROR,            IDLE,             errorRunnable);
    stateMachine.addRule(PAUSED_CONTENT, FULLSCREEN_ON,    PAUSED_CONTENT,   triggerFullscreenRunnable);
    stateMachine.addRule(PAUSED_CONTENT, FULLSCREEN_OFF,   PAUSED_CONTENT,   closeFullscreenRunnable);

  }

  /**
   * On the first call this builds the machine, registers a wait-for-PREPARED listener while still
   * in IDLE, then sends PREPARE to start the fetch. Later calls just send PLAY, whose effect
   * depends on the state: PAUSED_CONTENT resumes, FETCHING_ADS waits for ads, PREPARED and IDLE go
   * to PRE_PLAYING.
   */
  public void play() {
    callback.showProgress();
    if(stateMachine==null) {
      initFSM();
    } else {
      stateMachine.processEvent(PLAY);
      return;
    }

    // Runs before PREPARE so the listener is registered before any state change that PREPARE
    // causes.
    waitForPreparedRunnable.run();

    stateMachine.processEvent(PREPARE);
  }

  /**
   * Starts the ad fetch without playing; PREPARE has a rule only from IDLE, so calling this in
   * another state has no matching rule.
   */
  public void prepare() {
    initFSM();

    stateMachine.processEvent(PREPARE);
  }

  /**
   * Before any machine exists only true has an effect: it starts the same prepare-then-play chain
   * as play() and also requests fullscreen once PLAY is sent. Afterwards the flag becomes
   * FULLSCREEN_ON or FULLSCREEN_OFF, which have rules in PLAYING_AD, PLAYING_CONTENT and
   * PAUSED_CONTENT only.
   */
  public void setFullscreen(boolean isFullscreen) {
    if(stateMachine==null) {
      if(isFullscreen) {
        initFSM();
        waitForPreparedAndTriggerFullscreenRunnable.run();
        stateMachine.processEvent(PREPARE);
      }
    } else {
      if(isFullscreen) {
        stateMachine.processEvent(FULLSCREEN_ON);
      } else {
        stateMachine.processEvent(FULLSCREEN_OFF);
      }
    }
  }

  /**
   * Shared by the three roll actions: content is paused before the callback swaps in the ad view,
   * and the progress shown here is hidden by onVideoLoaded or onError of the ad listener.
   */
  private void playAd(Ad ad) {
    callback.showProgress();
    callback.pauseContent();
    callback.switchToAd(ad);
  }

  /**
   * Ignored before the machine exists; PAUSE has a rule only in PLAYING_CONTENT.
   */
  public void pause() {
    if(stateMachine != null) stateMachine.processEvent(PAUSE);
  }

  /**
   * Ignored before the machine exists; STOP returns to IDLE from FETCHING_ADS, WAITING_FOR_ADS,
   * PLAYING_CONTENT, PAUSED_CONTENT or PLAYING_AD.
   */
  public void stop() {
    if(stateMachine != null) stateMachine.processEvent(STOP);
  }

  /**
   * Base of the transition actions: an exception reported through onException is logged and fed
   * back as ERROR, so the machine follows the ERROR rule of its current state.
   */
  private abstract class ErrorHandlingSafeRunnable extends SafeRunnable {
    @Override
    public void onException(Exception e) {
      LOGGER.e("Error in controller.",e);
      stateMachine.processEvent(ERROR);
    }
  }

  /**
   * Sends each click-tracking URL of the ad's first creative, which is cast to Linear. Each
   * instance can report once, since a Java Thread can be started only once.
   */
  private class VideoClickReporter {
    private Ad ad;

    public VideoClickReporter(Ad ad) {
      this.ad = ad;
    }

    /**
     * Built while the object is constructed but started only by report(), by which time the
     * constructor has assigned ad.
     */
    private Thread thread = new Thread(new SafeRunnable() {
      @Override
      public void safeRun() {
        VideoClicks videoClicks = ((Linear)ad.getInLine().getCreatives().get(0)).getVideoClicks();
        if(videoClicks!=null) {
          for(VideoClicks.VideoClick click : videoClicks.getClickTrackings()) {
            reportVideoTracking(click);
          }
        }
      }
    });

    public void report() {
      thread.start();
    }

  }

  /**
   * Fires one GET per click URL; a failure is logged and swallowed, so the loop in
   * VideoClickReporter goes on with the next URL.
   */
  private void reportVideoTracking(final VideoClicks.VideoClick click) {
    HttpRequester requester = new HttpRequester();
    final String url = click.getUri();
    try {
      requester.performHttpGet(url,null);
      LOGGER.d("Video tracking reported successfully at URL: "+url);
    } catch(Exception e) {
      LOGGER.e("Video tracking reporting failed.",e);
    }
  }

  /**
   * Reports the tracking URLs of one event type, such as complete or fullscreen, for the ad's
   * first creative on a background thread.
   */
  private class TrackingReporter {
    private Ad ad;
    private TrackingEventType trackingEventType;
    public TrackingReporter(TrackingEventType trackingEventType, Ad ad) {
      this.trackingEventType = trackingEventType;
      this.ad = ad;
    }

    private Thread thread = new Thread(new SafeRunnable() {
      @Override
      public void safeRun() {
        Creative creative = ad.getInLine().getCreatives().get(0);
        List<TrackingEvent> events = null;
        // Only Linear and NonLinearAds creatives yield tracking events here; any other creative
        // type leaves events null and only logs.
        if(creative instanceof Linear) {
          events = ((Linear) creative).getTrackingEvents();
        }
        if(creative instanceof NonLinearAds) {
          events = ((NonLinearAds)creative).getTrackingEvents();
        }

        if(events != null) {
          for(TrackingEvent event : events) {
            // A creative may list several URLs for one type; each match is sent, so two complete
            // entries give two GETs.
            if(event.getEventType() == trackingEventType) {
              LOGGER.d("Reporting event: "+trackingEventType);
              reportTrackingEvent(event);
            }
          }
        } else {
          LOGGER.d("No events to be reported for: "+trackingEventType);
        }
      }
    });

    public void report() {
      thread.start();
    }
  }

  /**
   * Failures are logged, not thrown, so the remaining matching events still go out.
   */
  private void reportTrackingEvent(final TrackingEvent event) {
    HttpRequester requester = new HttpRequester();
    final String url = event.getUri();
    try {
      requester.performHttpGet(url,null);
      LOGGER.d("Tracking event reported successfully at URL: "+url);
    } catch(Exception e) {
      LOGGER.e("Tracking event reporting failed.",e);
    }
  }

  /**
   * Hits every impression URL of the ad; used when the ad video loads and when an overlay reports
   * creativeView.
   */
  private class ImpressionReporter {
    private Ad ad;
    public ImpressionReporter(Ad ad) {
      this.ad = ad;
    }

    private Thread thread = new Thread(new SafeRunnable() {
      @Override
      public void safeRun() {
        for(Impression impression : ad.getInLine().getImpressions()) {
          reportImpression(impression);
        }
      }
    });

    public void report() {
      thread.start();
    }
  }

  private void reportImpression(final Impression impression) {
    HttpRequester requester = new HttpRequester();
    final String url = impression.getUrl();
    try {
      requester.performHttpGet(url,null);
      LOGGER.d("Impression reported successfully at URL: "+url);
    } catch(Exception e) {
      LOGGER.e("Impression reporting failed.",e);
    }
  }

  /**
   * Hits every error URL of the ad; used when ad playback fails and when an overlay fails.
   */
  private class ErrorReporter {
    private Ad ad;
    public ErrorReporter(Ad ad) {
      this.ad = ad;
    }

    private Thread thread = new Thread(new SafeRunnable() {
      @Override
      public void safeRun() {
        for(String error : ad.getInLine().getErrors()) {
          reportAdError(error);
        }
      }
    });

    public void report() {
      thread.start();
    }
  }

  /**
   * The URL is requested as given; a failure is logged so the other error URLs are still tried.
   */
  private void reportAdError(final String errorUrl) {
    HttpRequester requester = new HttpRequester();
    try {
      requester.performHttpGet(errorUrl,null);
      LOGGER.d("Error reported successfully at URL: "+errorUrl);
    } catch(Exception e) {
      LOGGER.e("Error reporting failed.",e);
    }
  }

  {
    // This instance initializer runs before the constructor body, so every action and both
    // listeners exist before the constructor registers the listeners and before initFSM attaches
    // actions to rules. Actions that call each other, such as errorRunnable and
    // stopContentRunnable, read the field only when run, so their order in this block does not
    // matter.
    closeFullscreenRunnable = new ErrorHandlingSafeRunnable() {
      @Override
      public void safeRun() {
        callback.triggerFullscreen(false);
      }
    };
    // Error path for PRE_PLAYING, PLAYING_CONTENT and PAUSED_CONTENT: leaves any ad view, stops
    // content and tells the callback, while the machine moves to IDLE.
    errorRunnable = new ErrorHandlingSafeRunnable() {
      @Override
      public void safeRun() {
        callback.switchToContent(false);
        stopContentRunnable.run();
        callback.onError();
      }
    };
    // Same wait as waitForPreparedRunnable, used by setFullscreen(true); it also requests
    // fullscreen right after sending PLAY.
    waitForPreparedAndTriggerFullscreenRunnable = new ErrorHandlingSafeRunnable(){
      @Override
      public void safeRun() {
        // Registering listener to wait for "prepared" state.
        if(stateMachine.getCurrentState() != PREPARED) {
          LOGGER.d("Wait for prepared.");
          // The listener removes itself on PREPARED or IDLE, so it sends PLAY at most once and
          // does not outlive a STOP during fetching.
          stateMachine.registerStateChangedListener(new GarvevoVideoControllerFSM.StateChangedListener() {
            @Override
            public void onStateChanged(GarvevoVideoControllerFSM.GarvevoVideoControllerState newState) {
              if (PREPARED.equals(newState)) {
                LOGGER.d("Finished waiting for prepared.");
                stateMachine.removeStateChangedListener(this);

                stateMachine.processEvent(PLAY);
                callback.triggerFullscreen(true);
              } else if (IDLE.equals(newState)) {
                stateMachine.removeStateChangedListener(this);
              }
            }
          });
        } else {
          stateMachine.processEvent(PLAY);
          callback.triggerFullscreen(true);
        }
      }
    };
    // Registered by play() before PREPARE and also run by the FETCHING_ADS to WAITING_FOR_ADS
    // rule; if already PREPARED it sends PLAY at once, otherwise it defers PLAY until PREPARED is
    // reached.
    waitForPreparedRunnable = new ErrorHandlingSafeRunnable(){
      @Override
      public void safeRun() {
        // Registering listener to wait for "prepared" state.
        if(stateMachine.getCurrentState() != PREPARED) {
          LOGGER.d("Wait for prepared.");
          stateMachine.registerStateChangedListener(new GarvevoVideoControllerFSM.StateChangedListener() {
            @Override
            public void onStateChanged(GarvevoVideoControllerFSM.GarvevoVideoControllerState newState) {
              if (PREPARED.equals(newState)) {
                LOGGER.d("Finished waiting for prepared.");
                stateMachine.removeStateChangedListener(this);

                // PLAY from PREPARED moves to PRE_PLAYING, whose action then chooses pre-roll or
                // content.
                stateMachine.processEvent(PLAY);
              } else if (IDLE.equals(newState)) {
                stateMachine.removeStateChangedListener(this);
              }
            }
          });
        } else {
          stateMachine.processEvent(PLAY);
        }
      }
    };
    // Runs on ADS_DOWNLOADED from FETCHING_ADS or WAITING_FOR_ADS.
    onPreparedRunnable = new ErrorHandlingSafeRunnable(){
      @Override
      public void safeRun() {
        callback.onPrepared();
      }
    };
    // Chooses the first thing to play: with a pre-roll it sends PREROLL, leading to PLAYING_AD,
    // otherwise PLAY, leading to PLAYING_CONTENT. It is reached from IDLE, FETCHING_ADS,
    // WAITING_FOR_ADS and PREPARED, so also after a failed fetch.
    prePlayingRunnable = new ErrorHandlingSafeRunnable(){
      @Override
      public void safeRun() {
        if(adProvider.hasLinearAd(PRE_ROLL)) {
          LOGGER.d("Has PREROLL");
          stateMachine.processEvent(PREROLL);
        } else {
          LOGGER.d("No PREROLL");
          stateMachine.processEvent(PLAY);
        }
      }
    };
    // Starts the ad fetch; its callback feeds ADS_DOWNLOADED or ERROR back into the machine.
    prepareRunnable = new ErrorHandlingSafeRunnable(){
      @Override
      public void safeRun() {
        adProvider.loadAds(context, configuration, new VastAdProvider.VastAdProviderCallback() {
          @Override
          public void onAdsFetched() {
            // Overlay ads are handed to the callback before ADS_DOWNLOADED is sent, and mid-roll
            // settings are sent only when a mid-roll exists.
            callback.setNonLinearAds(adProvider.getNonLinearAds());

            if(adProvider.hasLinearAd(MID_ROLL)) {
              GarvevoExtension extension = adProvider.getLinearAd(MID_ROLL).getInLine().getGarvevoExtension();
              // -1 is passed when the mid-roll ad has no GarvevoExtension. The long duration is
              // narrowed to int.
              callback.setMidrollConfigs(true,extension==null?-1:(int)extension.getDurationInLong());
            }

            stateMachine.processEvent(ADS_DOWNLOADED);
          }
          @Override
          public void onError(Exception e) {
            LOGGER.e("Failed to load ads.",e);
            // ERROR from FETCHING_ADS or WAITING_FOR_ADS leads to PRE_PLAYING, so content can
            // still start.
            stateMachine.processEvent(ERROR);
          }
        });
      }
    };
    // Runs when an ad's click-through opens the browser: the ad view is left with
    // switchToContent(false) and the machine waits in PAUSED_CONTENT for PLAY.
    browserLaunchedRunnable = new ErrorHandlingSafeRunnable(){
      @Override
      public void safeRun() {
        callback.switchToContent(false);
      }
    };
    // Shared by ad completion and ad error: shows progress and switches back with
    // switchToContent(true), unlike the false used on the browser, stop and error paths.
    adFinishedRunnable = new ErrorHandlingSafeRunnable() {
      @Override
      public void safeRun() {
        callback.showProgress();
        callback.switchToContent(true);
      }
    };
    // Each roll action takes its ad from the provider by type; POSTROLL and MIDROLL are sent only
    // after hasLinearAd confirmed that ad in the progress listener.
    playPostrollRunnable = new ErrorHandlingSafeRunnable(){
      @Override
      public void safeRun() {
        Ad ad = adProvider.provideLinearAd(POST_ROLL);
        playAd(ad);
      }
    };
    playMidrollRunnable = new ErrorHandlingSafeRunnable() {
      @Override
      public void safeRun() {
        Ad ad = adProvider.provideLinearAd(MID_ROLL);
        playAd(ad);
      }
    };
    // PREROLL is sent by prePlayingRunnable only when hasLinearAd(PRE_ROLL) holds.
    playPrerollRunnable = new ErrorHandlingSafeRunnable() {
      @Override
      public void safeRun() {
        Ad ad = adProvider.provideLinearAd(PRE_ROLL);
        playAd(ad);
      }
    };
    // Used for PLAY from PRE_PLAYING and from PAUSED_CONTENT, so it both starts and resumes
    // content.
    playContentRunnable = new ErrorHandlingSafeRunnable() {
      @Override
      public void safeRun() {
        callback.playContent();
      }
    };
    // Ends a session in IDLE; a later play() sends PLAY from IDLE and replays through PRE_PLAYING
    // without a new fetch.
    onPlaybackCompleteRunnable = new ErrorHandlingSafeRunnable() {
      @Override
      public void safeRun() {
        callback.onCompletion();
      }
    };
    // Shared by PAUSE and by BROWSER during content, such as an overlay click.
    pauseContentRunnable = new ErrorHandlingSafeRunnable() {
      @Override
      public void safeRun() {
        callback.pauseContent();
      }
    };
    // STOP during an ad: stops content by running stopContentRunnable directly rather than through
    // an event, then stops the ad and leaves the ad view.
    stopAdRunnable = new ErrorHandlingSafeRunnable() {
      @Override
      public void safeRun() {
        stopContentRunnable.run();
        callback.stopAd();
        callback.switchToContent(false);
      }
    };
    // Used alone for STOP from the loading, content and paused states, and called directly by
    // errorRunnable and stopAdRunnable.
    stopContentRunnable = new ErrorHandlingSafeRunnable() {
      @Override
      public void safeRun() {
        callback.stopContent();
      }
    };
    // Turns ad player callbacks into HTTP reports and machine events.
    adVideoListener = new AdPlayer.AdPlayerListener() {


      @Override
      public void onError(Exception e, Ad ad) {
        // The null check covers a callback arriving before any machine exists; ERROR from
        // PLAYING_AD resumes content.
        if(stateMachine != null) {
          stateMachine.processEvent(ERROR);
        }

        LOGGER.e("Ad playback encountered an error.",e);
        new ErrorReporter(ad).report();

        callback.hideProgress();
      }

      @Override
      public void onTrackingEvent(TrackingEventType trackingEvent, Ad ad) {
        new TrackingReporter(trackingEvent,ad).report();
        // Only complete advances the machine; every other tracking type is just reported.
        switch (trackingEvent) {
          case complete:
            stateMachine.processEvent(PLAYBACK_COMPLETE);
            break;
          default:
            break;
        }
      }

      @Override
      public void onFullscreenStateChanged(Ad ad, boolean isFullscreen) {
        LOGGER.d("onFullscreenStateChanged: "+isFullscreen+"; stateMachine: "+stateMachine.getCurrentState());
        new TrackingReporter(isFullscreen?TrackingEventType.fullscreen : TrackingEventType.close,ad).report();
        // The fullscreen change is forwarded to the callback in every state except
        // PLAYING_CONTENT, for example PLAYING_AD.
        if(!stateMachine.getCurrentState().equals(PLAYING_CONTENT)) {
          callback.onAdFullscreenStateChanged(isFullscreen);
        }
      }

      @Override
      public void onVideoLoaded(Ad ad) {
        // Loading of the ad video counts as its impression and creativeView; hiding progress ends
        // the indicator shown by playAd.
        LOGGER.d("IMPRESSION!");
        new ImpressionReporter(ad).report();
        new TrackingReporter(TrackingEventType.creativeView,ad).report();

        callback.hideProgress();
      }

      @Override
      public void onVideoClicked(Ad ad) {
        // Click trackings are reported on every click; the browser opens only when a click-through
        // URL exists, using the first one. BROWSER is sent before launching so the ad gives way to
        // paused content.
        new VideoClickReporter(ad).report();
        VideoClicks videoClicks = ((Linear)ad.getInLine().getCreatives().get(0)).getVideoClicks();
        if(stateMachine != null && videoClicks!=null && videoClicks.getClickThroughs().size()>0) {
          stateMachine.processEvent(BROWSER);
          final VideoClicks.VideoClick click = videoClicks.getClickThroughs().get(0);
          callback.launchBrowser(click.getUri());
        }
      }
    };

    // Turns content player and overlay callbacks into machine events and HTTP reports.
    contentVideoListener = new VideoPlayerListener() {

      @Override
      public void onOverlayClicked(Ad ad) {
        // Reads the click-through of the first NonLinear of the first creative, which is cast to
        // NonLinearAds.
        NonLinearAds creative = (NonLinearAds) ad.getInLine().getCreatives().get(0);
        NonLinear nonLinear = creative.getNonLinears().get(0);
        stateMachine.processEvent(BROWSER);
        callback.launchBrowser(nonLinear.getNonLinearClickThrough());
      }

      @Override
      public void onProgressChanged(VideoProgress progress) {
        // Only MIDPOINT and END are acted on. Example with only a post-roll: MIDPOINT finds no
        // mid-roll and just logs; END sends POSTROLL, the ad plays, its complete event sends
        // PLAYBACK_COMPLETE and the machine returns to PLAYING_CONTENT.
        switch (progress) {
          case MIDPOINT:
            if(adProvider.hasLinearAd(MID_ROLL)) {
              LOGGER.d("Has MIDROLL");
              stateMachine.processEvent(MIDROLL);
            } else {
              LOGGER.d("No MIDROLL");
            }
            break;
          case END:
            if(adProvider.hasLinearAd(POST_ROLL)) {
              LOGGER.d("Has POSTROLL");
              stateMachine.processEvent(POSTROLL);
            } else {
              // Without a post-roll, END completes the session: PLAYBACK_COMPLETE moves
              // PLAYING_CONTENT to IDLE and runs onPlaybackCompleteRunnable.
              stateMachine.processEvent(PLAYBACK_COMPLETE);
              LOGGER.d("No POSTROLL");
              callback.hideProgress();
            }
            break;
        }
      }

      @Override
      public void onError(Exception e) {
        LOGGER.e("Content player stopped with error.",e);

        // ERROR from content states leads to IDLE through errorRunnable; before any machine exists
        // only progress is hidden.
        if(stateMachine != null) {
          stateMachine.processEvent(ERROR);
        }

        callback.hideProgress();
      }

      @Override
      public void onOverlayTrackingEvent(TrackingEventType trackingEvent, Ad ad) {
        // An overlay's creativeView also counts as its impression, so both the impression URLs and
        // the creativeView tracking URLs are sent.
        if(trackingEvent == TrackingEventType.creativeView) {
          new ImpressionReporter(ad).report();
        }
        new TrackingReporter(trackingEvent,ad).report();
      }

      @Override
      public void onOverlayFailed(Ad ad) {
        new ErrorReporter(ad).report();
      }

      @Override
      public void onPlaybackChanged(boolean playing, boolean changed) {
        // Only actual changes become events: playing maps to PLAY and paused to PAUSE, keeping the
        // machine in step with the content player.
        if(changed) {
          stateMachine.processEvent(playing? PLAY : PAUSE);
        }
      }

      @Override
      public void onImpression() {
        // Hides the progress shown by play() once the content reports an impression.
        callback.hideProgress();
      }

      @Override
      public void onFullscreenStateChanged(boolean isFullscreen) {
        // Nothing to do here.
      }
    };
  }
}
