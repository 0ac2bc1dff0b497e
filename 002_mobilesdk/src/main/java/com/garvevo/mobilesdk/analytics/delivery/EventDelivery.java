/*
 * Sends analytics events on background threads, stores them in persistence when the device is
 * offline or a send fails, and resends stored events on reconnect, on app start or when a retry
 * timer fires. The public deliver starts the path: for app-start events it first triggers
 * expired-event cleanup and a persisted-events run, then waitAndDeliver waits up to three seconds
 * for that run to read the store before sending. A latch and an in-progress flag coordinate these
 * threads. The retry timer and its two flags are static, so every instance shares them, and
 * stopTimer halts retries until a new instance re-creates the timer.
 */
package com.garvevo.mobilesdk.analytics.delivery;

import com.garvevo.mobilesdk.analytics.configuration.GarvevoMobileAnalyticsConfiguration;
import com.garvevo.mobilesdk.analytics.events.AnalyticsEvent;
import com.garvevo.mobilesdk.analytics.events.AnalyticsEventType;
import com.garvevo.mobilesdk.analytics.persistence.AnalyticsEventDAO;
import com.garvevo.mobilesdk.analytics.persistence.AnalyticsPersistenceClient;
import com.garvevo.mobilesdk.analytics.report.EventReport;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventDelivery {
	private static final SDKLogger LOGGER = SDKLogger.getInstance(EventDelivery.class);
	private static final String PERSISTED_EVENTS_DELIVERY_THREAD = "PersistedEventsDeliveryThread";
	/**
	 * Five worker threads handle the persistEvent writes.
	 */
	private static final int PERSIST_EVENT_EXECUTORS_POOL_SIZE = 5;
	/**
	 * 120000 ms is two minutes, the retry delay used when a failed send carries no retry date.
	 */
	private static final int DEFAULT_RESEND_TIME_MILLISECONDS = 120000;

	private final EventReport eventReport;
	private final NetworkMonitor networkMonitor;
	/**
	 * Seeded from the monitor in the constructor and updated by the listener; every decision
	 * between sending and storing reads it.
	 */
	private AtomicBoolean isDeviceConnected = new AtomicBoolean(false);
	private ExecutorService persistEventThrottler = Executors.newFixedThreadPool(PERSIST_EVENT_EXECUTORS_POOL_SIZE);
	/**
	 * Set only while a persisted-events run has not yet read the store; waitAndDeliver waits on it
	 * so a new event is not sent before the stored ones are fetched.
	 */
	private CountDownLatch persistedEventsDeliveryLatch;
	/**
	 * Allows only one persisted-events run at a time.
	 */
	private AtomicBoolean isDeliveryInProgress;
	/**
	 * Shared by all instances; initTimer replaces it in each constructor, and onFailed replaces it
	 * under the class lock.
	 */
	private static Timer timer;
	private static AtomicBoolean timerOn;
	private static AtomicBoolean timerDestroyed;
	
	
	/**
	 * Constructor.
	 * 
	 * @param networkMonitor
	 *            NetworkMonitor
	 */
	public EventDelivery(NetworkMonitor networkMonitor) {
		this.networkMonitor = networkMonitor;
		eventReport = new EventReport();
		// The connectivity flag is read before the listener is registered, so sends made before
		// the first callback still use the current state.
		isDeviceConnected.set(this.networkMonitor.isDeviceConnected());
		this.networkMonitor.registerNetworkMonitorListener(networkMonitorListener);
		initTimer();
		isDeliveryInProgress = new AtomicBoolean(false);
	}
	
	private void initTimer() {
		LOGGER.v("Timer mechanism initialized (not scheduled)");
		timer = new Timer();
		timerOn = new AtomicBoolean(false);
		timerDestroyed = new AtomicBoolean(false);
	}

	/**
	 * Each reconnect starts a persisted-events run; if a run is already in progress, the call
	 * returns early.
	 */
	private NetworkMonitor.NetworkMonitorListener networkMonitorListener = new NetworkMonitor.NetworkMonitorListener() {

		public void onNetworkStateChanged(boolean deviceConnected) {
			isDeviceConnected.set(deviceConnected);
			if (isDeviceConnected.get()) {
				deliverPersistedEventsAndBlock();
			}
		}

	};

	/**
	 * Saves the event to persistence.
	 * 
	 * @param event
	 *            AnalyticsEvent
	 */
	public void persistEvent(final AnalyticsEvent event) {
		LOGGER.v("Trying to save event " + event + " to persistence.");
		LOGGER.d("Trying to save event " + event.getType() + " to persistence.");

		// Writes are queued on the fixed pool rather than each getting a thread; if the DAO
		// throws, the error is logged and the event is not stored.
		persistEventThrottler.execute(new SafeRunnable() {

			@Override
			public void safeRun() {
				try {
					AnalyticsPersistenceClient.getAnalyticsEventDAO().createEvent(event);
					LOGGER.d("Event " + event.getType() + " added to persistence.");
				} catch (DAOException daoException) {
					LOGGER.e("Could not persist the event.", daoException);
				}
			}

		});
	}

	/**
	 * Delete expired events.
	 */
	private void deleteExpiredEvents() {
		LOGGER.d("deleteExpiredEvents() called.");

		// deliver does not wait for this thread, so the cleanup can overlap the persisted-events
		// run that starts next.
		Thread deleteExpiredEventsThread = new Thread(new SafeRunnable() {

			@Override
			public void safeRun() {
				try {
					AnalyticsPersistenceClient.getAnalyticsEventDAO().deleteExpiredEvents();
				} catch (DAOException daoException) {
					LOGGER.e("Failed to clear up expired analytics events.", daoException);
				}
			}

		}, "ExpiredAnalyticsEventsCleanerThread");
		deleteExpiredEventsThread.start();
	}

	/**
	 * Delivers events from persistence in a blocking manner.
	 */
	private void deliverPersistedEventsAndBlock() {
		// Only the caller that flips the flag from false to true continues; the others return at
		// once without waiting, and the finally block clears the flag.
		if (!isDeliveryInProgress.compareAndSet(false, true)) {
			return;
		}

		LOGGER.d("deliverPersistedEvents() called.");
		// The latch is created before the worker starts, so a send queued right after this call
		// can find it and wait.
		persistedEventsDeliveryLatch = new CountDownLatch(1);
		LOGGER.d("persisted events delivery latch acquired.");

		Thread persistedEventsDeliveryThread = new Thread(new SafeRunnable() {

			@Override
			public void safeRun() {
				try {
					if (isDeviceConnected.get()) {
						LOGGER.d("Check for stored events.");
						AnalyticsEventDAO analyticsEventDAO = AnalyticsPersistenceClient.getAnalyticsEventDAO();

						List<AnalyticsEvent> events = analyticsEventDAO.getEvents();
						// The latch is released as soon as the events are read, not after they are
						// sent, so waiting senders resume while the stored events are resent in
						// parallel.
						persistedEventsDeliveryLatch.countDown();
						persistedEventsDeliveryLatch = null;

						if (events != null && events.size() > 0) {
							LOGGER.d("Found " + events.size() + " events waiting to be delivered.");
							for (AnalyticsEvent event : events) {
								// Each event is removed before its resend, which passes false, so
								// a stored app-start event starts no new cleanup or run. If a
								// resend fails or the device is offline by then, the event is
								// persisted again.
								analyticsEventDAO.deleteEvent(event);
								deliver(event, event.getConfiguration(), false);
							}
						} else {
							LOGGER.d("No events to deliver from the persistency.");
						}
					}
				} catch (DAOException daoException) {
					LOGGER.e("Could not read persisted events.", daoException);
				} finally {
					// Releases the latch on paths where the try block did not: the device was
					// offline when the thread ran, or getEvents threw.
					if (persistedEventsDeliveryLatch != null) {
						persistedEventsDeliveryLatch.countDown();
						persistedEventsDeliveryLatch = null;
					}
					
					isDeliveryInProgress.set(false);
				}
			}

		}, PERSISTED_EVENTS_DELIVERY_THREAD);
		persistedEventsDeliveryThread.start();
	}

	/**
	 * Deliver the given event.
	 * 
	 * @param event
	 *            AnalyticsEvent to send to server
	 * @param configuration
	 *            GarvevoMobileAnalyticsConfiguration
	 */
	private void deliver(AnalyticsEvent event, GarvevoMobileAnalyticsConfiguration configuration, boolean actOnAppStartEvent) {
		// Only the public overload passes true.
		if (actOnAppStartEvent && event.getType().equals(AnalyticsEventType.APP_START)) {
			LOGGER.d("Acting on app first start: calling expired events cleanup and delivering persisted events.");
			deleteExpiredEvents();
			if (isDeviceConnected.get()) {
				deliverPersistedEventsAndBlock();
			}
		}
		waitAndDeliver(event, configuration);
	}

	/**
	 * Wait for persistence delivery and deliver event.
	 * 
	 * @param event
	 *            AnalyticsEvent to send to server
	 * @param configuration
	 *            GarvevoMobileAnalyticsConfiguration
	 */
	private void waitAndDeliver(final AnalyticsEvent event, final GarvevoMobileAnalyticsConfiguration configuration) {
		Thread deliverEventThread = new Thread(new SafeRunnable() {

			@Override
			public void safeRun() {
				// The field is read once because the persisted-events thread nulls it
				// concurrently; the wait is capped at three seconds and an interrupt just ends it
				// early.
				final CountDownLatch latch = persistedEventsDeliveryLatch;
				if (latch != null) {
					LOGGER.d("Wait for persisted events delivery latch to release.");
					try {
						latch.await(3, TimeUnit.SECONDS);
					} catch (InterruptedException e) {}
					LOGGER.d("Wait for persisted events delivery over.");
				}

				if (isDeviceConnected.get()) {
					LOGGER.v("Trying to send event " + event);
					LOGGER.d("Trying to send event " + event.getType());

					eventReport.sendRequest(event, configuration, new EventReport.EventReportCallback() {

						public void onSuccess(AnalyticsEvent event, GarvevoMobileAnalyticsConfiguration configuration) {
							LOGGER.v("Event delivered: " + event);
							LOGGER.d("Event delivered: " + event.getType());
						}

						public void onFailed(AnalyticsEvent event, GarvevoMobileAnalyticsConfiguration configuration, Throwable throwable, final Date retryAfter) {

							// A server-given retry date replaces any pending retry: the old timer
							// is cancelled, a new one is created under the class lock, and a task
							// is scheduled at that date.
							if (retryAfter != null) {
								synchronized (EventDelivery.class) {
									timer.cancel();
									timerOn.set(true);
									timer = new Timer();
								}
								LOGGER.d("Old tasks have been canceled.");

								try {
									timer.schedule(new TimerTask() {

										@Override
										public void run() {
											if (!timerDestroyed.get()) {
												deliverPersistedEventsAndBlock();
											}
											timerOn.set(false);
										}

									}, retryAfter);
									LOGGER.d("Timer set for date: " + retryAfter);
								} catch (IllegalStateException ex) {}

							} else if (timerOn.compareAndSet(false, true)) {
								try {
									timer.schedule(new TimerTask() {

										@Override
										public void run() {
											if (!timerDestroyed.get()) {
												deliverPersistedEventsAndBlock();
											}
											timerOn.set(false);
										}

									}, DEFAULT_RESEND_TIME_MILLISECONDS);
									LOGGER.d("Timer set for default period (in milliseconds): " + DEFAULT_RESEND_TIME_MILLISECONDS);
								} catch (IllegalStateException ex) {}
							}

							// The failed event is stored whether or not a timer was scheduled.
							persistEvent(event);
							LOGGER.e("Failed to deliver event.", throwable);
						}
					});
				} else {
					// If the device is offline, the event is stored for the next reconnect or
					// timer run.
					persistEvent(event);
				}
			}

		}, "DeliverEventThread");
		deliverEventThread.start();
	}

	/**
	 * Deliver the given event.
	 * 
	 * @param event
	 *            AnalyticsEvent to send to server
	 * @param configuration
	 *            GarvevoMobileAnalyticsConfiguration
	 */
	public void deliver(AnalyticsEvent event, GarvevoMobileAnalyticsConfiguration configuration) {
		// Entry point for callers; it enables the app-start handling.
		deliver(event, configuration, true);
	}
	
	
	/**
	 * Setting the flag makes a task that is already running skip delivery, and cancel stops the
	 * later ones. The flag stays true until the next constructor's initTimer resets it.
	 */
	public void stopTimer() {
		timerDestroyed.set(true);
		timer.cancel();
		timerOn.set(false);
		LOGGER.v("Timer destroyed. All tasks are canceled.");
	}
}
