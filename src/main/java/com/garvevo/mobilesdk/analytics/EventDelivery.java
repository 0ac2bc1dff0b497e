package com.garvevo.mobilesdk.analytics;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.log.SDKLogLevel;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the delivery of analytics events.
 * 
 * Events are persisted first and then sent as JSON via HTTP POST on a single background thread.
 * On failure the delivery is stopped and retried later, either at the time given by a
 * Retry-After header or after a randomized back-off interval that doubles on every retry and is
 * reset after a successful request.
 */
class EventDelivery {

  private static final SDKLogger LOGGER = SDKLogger.getInstance(EventDelivery.class);
  private static final long DEFAULT_CONNECTION_TIMEOUT_DURATION = 20000;
  /**
   * Number of persisted events fetched and queued each time the monitor finds nothing in flight.
   */
  private static final int DEFAULT_BATCH_SIZE = 20;
  /**
   * Starting back-off of 2 minutes. It doubles each time a retry timer fires, and is reset by a
   * successful send or retry().
   */
  private static final long DEFAULT_RESEND_TIME_MILLISECONDS = 120000;
  private static final int DURATION_INTERVAL_PERCENT = 20;

  /**
   * Static, so the back-off, retry timer and request counter are shared by every EventDelivery
   * instance.
   */
  private static long durationBetweenRetries = DEFAULT_RESEND_TIME_MILLISECONDS;
  private static Timer retryTimer = null;
  private static int requestCounter = 0;

  private ExecutorService requestThreadPool;
  private AtomicInteger numberOfScheduledRequests;
  private Timer connectionTimeoutTimer;
  private SQLAnalyticsEventsDAO analyticsEventsPersistence;
  private String url;

  public EventDelivery(final Context context, final String url) {
    this.url = url;
    analyticsEventsPersistence = new SQLAnalyticsEventsDAO(new AnalyticsDatabase(context));
    initThreadPool();
    removeExpiredEvents();
  }

  private void removeExpiredEvents() {
    // execute in an independent thread
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
          LOGGER.d("Trying to remove expired events.");
        }
        analyticsEventsPersistence.deleteExpiredEvents();
      }
    }, "DeleteExpiredEventsThread").start();
  }

  /**
   * Creates a new single threaded pool and resets the number of scheduled requests.
   */
  private void initThreadPool() {
    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
      LOGGER.d("Thread pool initialized.");
    }
    requestThreadPool = Executors.newSingleThreadExecutor();
    numberOfScheduledRequests = new AtomicInteger(0);
  }

  protected void setUrl(String url) {
    this.url = url;
  }

  /**
   * Resets the retry interval, cancels the scheduled retry {@link TimerTask}, restarts the thread
   * pool if it was stopped and triggers the delivery of the persisted events.
   */
  protected void retry() {
    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
      LOGGER.d("Retry called.");
    }
    // An explicit retry starts again from the shortest back-off.
    durationBetweenRetries = DEFAULT_RESEND_TIME_MILLISECONDS;
    stopRetryTimer();

    // check if the previous request left the pool stopped
    if (requestThreadPool.isShutdown()) {
      initThreadPool();
    }

    notifyMonitor();
  }

  /**
   * Persists an {@link AnalyticsEvent} on a background thread and triggers the delivery of the
   * persisted events.
   * 
   * @param event The event to deliver
   */
  protected void deliver(final AnalyticsEvent event) {
    // perform in different thread, otherwise we may occupy the UI thread
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject eventAsJSON = event.toJSONObject();
          if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
            LOGGER.d("Trying to save event " + eventAsJSON);
          }
          // The event is stored before any send is attempted, so it survives a failed request.
          // notifyMonitor then sends it only if no batch is in flight.
          analyticsEventsPersistence.saveEvent(eventAsJSON);
          notifyMonitor();
        } catch (JSONException e) {
          if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.E.getLevel()) {
            LOGGER.e("Error delivering: " + event);
          }
        }
      }
    }).start();
  }

  private void reportAndRemoveEvent(final JSONObject body) {
    execute(new SafeRunnable() {
      @Override
      public void safeRun() {
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.V.getLevel()) {
          LOGGER.v("Trying to send event " + body);
        }
        try {
          int response = sendRequest(body, url);
          // A 200 or any 4xx counts as final, and the event is deleted, since resending the same
          // body would not change a client error. Any other code, including other 2xx codes, keeps
          // the event and stops delivery with the randomized back-off, unless a Retry-After header
          // has already stopped it and set the retry time.
          if (!(response == HttpURLConnection.HTTP_OK || response >= 400 && response < 500)) {
            if (!requestThreadPool.isShutdown()) {
              stopThreadPoolAndSchedule(null);
            }
          } else {
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.V.getLevel()) {
              LOGGER.v("Trying to remove event " + body + " from persistence.");
            }
            analyticsEventsPersistence.deleteEvent(body);
            durationBetweenRetries = DEFAULT_RESEND_TIME_MILLISECONDS;
          }
        } catch (IOException e) {
          if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.E.getLevel()) {
            LOGGER.e("Error sending event " + body);
          }
          stopThreadPoolAndSchedule(null);
        }
      }
    });
  }

  /**
   * Executes an HTTP POST request with the provided information. This call is blocking and should
   * never execute on the UI Thread.
   * 
   * @param body The data (or body) to send
   * @param url The http URL where the data is to be sent to.
   * @return The HTTP response code
   * @throws IOException
   */
  private int sendRequest(final JSONObject body, final String url) throws IOException {
    // Used only to pair the request and response log lines.
    int requestId = ++requestCounter;
    String requestLog = "HTTP POST @ " + url + (body != null ? " content: " + body : "");
    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
      LOGGER.d("RQ" + requestId + " - Executing http request: " + requestLog);
    }
    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Watchdog: after 20 s the connection is disconnected, so a blocked write or read fails
    // instead of hanging the single delivery thread.
    connectionTimeoutTimer = new Timer();
    connectionTimeoutTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
          LOGGER.d("Connection timeout timer triggered.");
        }
        // Close the connection to trigger the blocked IO call.
        closeConnection(connection);
      }
    }, DEFAULT_CONNECTION_TIMEOUT_DURATION);

    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestMethod("POST");
    connection.setDoInput(true);
    connection.setDoOutput(true);
    OutputStream os = null;
    try {
      os = connection.getOutputStream();
      // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
      os.write(body.toString().getBytes());
    } catch (IOException e) {
      connectionTimeoutTimer.cancel();
      closeConnection(connection);
      throw e;
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (Exception e) {
      }
    }

    int responseCode;
    try {
      connection.connect();
      responseCode = connection.getResponseCode();
    } catch (IOException e) {
      connectionTimeoutTimer.cancel();
      closeConnection(connection);
      throw e;
    }
    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
      LOGGER.d("RQ" + requestId + " - Received response: HTTP" + responseCode);
    }
    // A valid Retry-After stops delivery even on a 200 response. If the caller then sees a failing
    // code, it keeps this timer instead of the random back-off.
    Date retryAfter = getRetryAfterHeaderValue(connection.getHeaderFields());
    connectionTimeoutTimer.cancel();
    closeConnection(connection);
    if (retryAfter != null) {
      if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
        LOGGER.d("Obtained retry-after header: " + retryAfter);
      }
      stopThreadPoolAndSchedule(retryAfter);
    }

    return responseCode;
  }

  private void closeConnection(HttpURLConnection connection) {
    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
      LOGGER.d("Connection closed.");
    }
    if (connection != null) {
      connection.disconnect();
    }
  }

  /**
   * Stops the delivery and schedules a retry. The delivery thread pool (executor service) is
   * reinitialized when the timer fires, and the back-off duration is doubled.
   * 
   * @param retryAfter The Date to retry at, or null to use the randomized back-off duration.
   */
  private void stopThreadPoolAndSchedule(final Date retryAfter) {
    stop();
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        // Doubling happens when the timer fires, so a following failure waits longer. For example,
        // 120000 becomes 240000, and the next wait falls between 240000 and 285600 ms.
        durationBetweenRetries *= 2;
        initThreadPool();
        notifyMonitor();
      }
    };
    retryTimer = new Timer();
    if (retryAfter != null) {
      retryTimer.schedule(task, retryAfter);
      if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
        LOGGER.d("Timer scheduled for date: " + retryAfter);
      }
    } else {
      long randomDuration = getRandomDuration(durationBetweenRetries);
      retryTimer.schedule(task, randomDuration);

      if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
        LOGGER.d("Timer scheduled to start after: " + randomDuration);
      }
    }
  }

  /**
   * Returns a random number between duration and duration * 1.19.
   * 
   * @param duration duration in millis.
   * @return random duration in millis.
   */
  private long getRandomDuration(long duration) {
    // nextInt(20) gives 0..19, so the factor is 1.00..1.19. For example, 120000 with 7 gives
    // 128400 ms.
    float randomPercent = (new Random()).nextInt(DURATION_INTERVAL_PERCENT);
    randomPercent = (randomPercent + 100.0f) / 100.0f;
    return (long) (duration * randomPercent);
  }

  /**
   * Extracts the retry-after header and returns the Date it represents. If the date (value for the
   * header) is invalid, returns null
   * 
   * @param headers Map of header names to their list of values
   * @return The date to retry after, null if not available or if it is invalid
   */
  private Date getRetryAfterHeaderValue(final Map<String, List<String>> headers) {
    // The key match ignores case, as HTTP header names do, and only the first value is used.
    for (String currentKey : headers.keySet()) {
      if ("Retry-After".equalsIgnoreCase(currentKey)) {
        List<String> retryAfterValues = headers.get(currentKey);
        if (retryAfterValues.size() > 0) {
          return createDate(retryAfterValues.get(0), System.currentTimeMillis());
        }
      }
    }
    return null;
  }

  /**
   * Creates a date with the provided information.
   * 
   * @param dateAsString The input string to format
   * @param currentTime A Reference to the time of Date used when the Retry-After header is
   *        specified in seconds
   * @return A Date instance that corresponds to the input, or null if the input was malformed
   */
  protected Date createDate(final String dateAsString, final long currentTime) {
    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.V.getLevel()) {
      LOGGER.v("Trying to parse: " + dateAsString);
    }
    Date date = null;
    try {
      try {
        // An HTTP-date is tried first, then delta-seconds. For example, "120" with currentTime t
        // gives t + 120000 ms. Text that is neither throws NumberFormatException, which yields
        // null.
        date = DateUtils.parseDate(dateAsString);
      } catch (DateParseException ex) {
      }
      if (date == null) {
        date = new Date(currentTime + Long.parseLong(dateAsString) * 1000L);
      }
      // A retry date cannot occur before now, so we ignore dates before the current time
      if (date.before(new Date())) {
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.V.getLevel()) {
          LOGGER.v("Obtained date " + DateFormat.getInstance().format(date)
              + " is before current date.");
        }
        date = null;
      } else {
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.V.getLevel()) {
          LOGGER.v("Obtained date" + DateFormat.getInstance().format(date));
        }
      }
    } catch (Exception ex) {
      if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.V.getLevel()) {
        LOGGER.v("Error parsing " + dateAsString);
      }
      date = null;
    }
    return date;
  }

  /**
   * Stops the Retry Timer, Shuts down all currently executing tasks and prevents them from being
   * executed
   */
  protected void stop() {
    stopRetryTimer();
    stopThreadPool();
    stopConnectionTimeoutTimer();
  }

  /**
   * Re initializes Thread pool and removes any expired events
   */
  protected void reinit() {
    initThreadPool();
    removeExpiredEvents();
  }

  private void stopThreadPool() {
    // Interrupts the running send. The counter is zeroed so that isTaskRunning is false once the
    // pool is reinitialized.
    requestThreadPool.shutdownNow();
    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
      LOGGER.d("Delivery stopped with " + numberOfScheduledRequests.get() + " tasks incomplete.");
    }
    numberOfScheduledRequests.set(0);
  }

  private void stopRetryTimer() {
    if (retryTimer != null) {
      if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
        LOGGER.d("Retry timer stopped.");
      }
      retryTimer.cancel();
    }
  }

  private void stopConnectionTimeoutTimer() {
    if (connectionTimeoutTimer != null) {
      LOGGER.d("Connection timeout timer stopped.");
      connectionTimeoutTimer.cancel();
    }
  }

  /**
   * Schedules the runnable on the request thread pool. The runnable counts as a scheduled request
   * until it finishes, after which the monitor is notified.
   */
  private void execute(final Runnable runnable) {
    // Counted before submission. If the pool is already shut down, the task is dropped but the
    // count stays until stopThreadPool or initThreadPool resets it.
    numberOfScheduledRequests.addAndGet(1);
    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.V.getLevel()) {
      LOGGER.v("Execute method called. Current number of tasks: " + numberOfScheduledRequests.get());
    }
    final ExecutorService pool = requestThreadPool;
    final AtomicInteger counter = numberOfScheduledRequests;
    final Runnable overridenRunnable = new Runnable() {
      @Override
      public void run() {
        runnable.run();
        // After a shutdown of this task's pool the count has already been reset to zero, so it is
        // not decremented again and no new batch is started.
        if (!pool.isShutdown()) {
          counter.addAndGet(-1);
          notifyMonitor();
        }
      }
    };
    // The threadpool should not execute anything if it's in a shutdown state.
    if (!requestThreadPool.isShutdown()) {
      try {
        requestThreadPool.execute(overridenRunnable);
      } catch (RejectedExecutionException e) {
        LOGGER
            .d("The request thread pool is in a shut down state. No events will be sent to the server until the state changes.");
      }
    }
  }

  private synchronized boolean isTaskRunning() {
    return numberOfScheduledRequests.get() > 0;
  }

  private synchronized void notifyMonitor() {
    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.V.getLevel()) {
      LOGGER.v("Monitor notified with running threads: " + numberOfScheduledRequests.get()
          + "; threadPool stopped: " + requestThreadPool.isShutdown());
    }
    // A new batch is fetched only when every task of the previous one has finished. The task that
    // brings the count to zero triggers the next fetch. Failed events stay persisted and are
    // fetched again.
    if (!isTaskRunning() && !requestThreadPool.isShutdown()) {
      ArrayList<JSONObject> persistedEvents =
          analyticsEventsPersistence.getFirstEvents(DEFAULT_BATCH_SIZE);
      if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
        LOGGER.d("Obtained " + persistedEvents.size() + " events from persistence.");
      }
      for (JSONObject currentEvent : persistedEvents) {
        reportAndRemoveEvent(currentEvent);
      }
    }
  }
}
