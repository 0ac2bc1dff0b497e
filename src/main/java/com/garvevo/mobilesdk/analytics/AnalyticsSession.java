package com.garvevo.mobilesdk.analytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Use this class for keeping separate sessions for the analytics module. Sessions represent the
 * time the user spent while the app is active. Several sessions can be contained as separate
 * 'onStart' and 'onStop' pairs
 * 
 */
class AnalyticsSession {
  private static AnalyticsSession instance;
  private static int activeScreens = 0;
  private static final int WAIT_TIME = 10000;

  public interface AnalyticsSessionCallback {
    void onSessionStarted();

    void onSessionEnded();
  }

  public static AnalyticsSession getInstance() {
    if (instance == null) {
      instance = new AnalyticsSession();
    }
    return instance;
  }

  private Timer currentTimer;

  private AnalyticsSession() {
  }

  /**
   * A session starts only when no screen is active and no end timer is pending. An activity
   * started during the grace period cancels the timer and continues the same session without a new
   * start callback.
   */
  protected synchronized void onActivityStarted(final AnalyticsSessionCallback callback) {
    if (activeScreens == 0 && currentTimer == null) {
      callback.onSessionStarted();
    }
    if (currentTimer != null) {
      currentTimer.cancel();
      currentTimer = null;
    }
    activeScreens++;
  }

  /**
   * The session ends WAIT_TIME (10 s) after the last activity stops. The task re-checks
   * activeScreens when it fires.
   */
  protected synchronized void onActivityStopped(final AnalyticsSessionCallback callback) {
    activeScreens--;
    if (activeScreens == 0) {
      // wait slightly before closing, any new activity started will cancel the timer
      if (currentTimer != null) {
        currentTimer.cancel();
      }
      final Timer timer = new Timer();
      currentTimer = timer;
      currentTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          synchronized (AnalyticsSession.this) {
            if (activeScreens == 0 && currentTimer == timer) {
              callback.onSessionEnded();
              currentTimer = null;
            }
            timer.cancel();
          }
        }
      }, WAIT_TIME);
    }
  }
}
