/*
 * Offers the public analytics API as a lazily built singleton that keeps a configuration and
 * creates an AnalyticsController once the first context arrives. The log methods pack their
 * arguments into a string map and pass it to the controller. Activity start and stop calls go to
 * AnalyticsSession, whose callback logs APP_START and APP_CLOSE. onActivityStarted should run
 * first because it sets the context; until then every log call finds no controller and only warns.
 * On the first start ever recorded in shared preferences, the referrer is fetched and logged as an
 * APP_DOWNLOADED event.
 */
package com.garvevo.mobilesdk.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.garvevo.mobilesdk.publisher.log.SDKLogLevel;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.commons.utils.NumberConverter;
import com.garvevo.mobilesdk.publisher.utils.UserAgentProvider;

import java.util.HashMap;

/**
 * GarvevoMobileAnalytics is a singleton that provides API to create, configure, and use Mobile Analytics.
 */
public final class GarvevoMobileAnalytics {

    /**
     * Warning written by each log method when no context, and therefore no controller, has been
     * given.
     */
    private static final String NULL_CONTROLLER_MESSAGE = "Event can not be logged, because the context was not provided.";
    private static final String ERROR_MESSAGE_KEY = "errorMessage";
    private static final String PURCHASE_CURRENCY_KEY = "currency";
    private static final String PURCHASE_AMOUNT_KEY = "amount";
    private static final String PURCHASE_LABEL_KEY = "label";
    private static final String PURCHASE_CATEGORY_KEY = "category";
    /**
     * Parameter key under which the referrer value is sent with APP_DOWNLOADED.
     */
    private static final String CLICK_ID_KEY = "ctId";

    private static final SDKLogger LOGGER = SDKLogger
            .getInstance(GarvevoMobileAnalytics.class);

    private static GarvevoMobileAnalytics INSTANCE;

    private GarvevoMobileAnalyticsConfiguration configuration;

    private AnalyticsController controller;

    private Context context;

    /**
     * Handler that was installed before this class replaced it; uncaught exceptions are passed on
     * to it after logging.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Static and set to true by onActivityStarted; nothing here resets it, so it only governs the
     * warning given before the first start.
     */
    private static boolean startActivityCalled = false;

    protected static final String FIRST_START_KEY = "isFirstStart";

    /**
     * Makes reading and clearing the first-start flag a single step across threads of this
     * process.
     */
    private static final Object FIRST_START_LOCK = new Object();

    protected static final String SHARED_PREFERENCES_NAME = "com.garvevo.mobilesdk.analytics";

    private GarvevoMobileAnalytics() {
        this.configuration = new GarvevoMobileAnalyticsConfiguration();
    }

    /**
     * Gets an instance of GarvevoMobileAnalytics object.
     *
     * @return GarvevoMobileAnalytics object
     */
    public static final synchronized GarvevoMobileAnalytics getInstance() {
        // The method is synchronized, so concurrent first calls cannot build two instances.
        if (GarvevoMobileAnalytics.INSTANCE == null) {
            GarvevoMobileAnalytics.INSTANCE = new GarvevoMobileAnalytics();
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.I
                    .getLevel()) {
                LOGGER.i(GarvevoMobileAnalytics.class.getSimpleName()
                        + " has been initialized.");
            }
        }
        return GarvevoMobileAnalytics.INSTANCE;
    }

    /**
     * Sets log level.
     *
     * @param logLevel SDKLogLevel object to set a minimal log level.
     */
    public static void setLogLevel(SDKLogLevel logLevel) {
        // Every log check in these classes reads SDKLogger.getLogLevel(), so this changes which of
        // those messages are written.
        SDKLogger.setLogLevel(logLevel);
    }

    /**
     * Sets the
     * {@link java.lang.Thread.UncaughtExceptionHandler UncaughtExceptionHandler}
     * to catch and log all uncaught exceptions.
     */
    public static void setCaptureUncaughtExceptions() {
        // The previous handler is saved only once. On a second call the current default is
        // exceptionHandler itself, and saving it would make the handler forward to itself.
        if (GarvevoMobileAnalytics.defaultHandler == null) {
            GarvevoMobileAnalytics.defaultHandler = Thread
                    .getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.I.getLevel()) {
            LOGGER.i("Uncaught Exception Handler was set.");
        }
    }

    /**
     * Logs a register event with no params.
     */
    public void logRegisterEvent() {
        checkStartActivity();
        if (this.controller != null) {
            // A register event carries no parameters, so an empty map is sent.
            HashMap<String, String> map = new HashMap<String, String>();

            this.controller.logEvent(
                    AnalyticsEvent.AnalyticsEventType.REGISTER, map);
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.I.getLevel()) {
                LOGGER.i("Register event logged.");
            }
        } else {
            logNullControllerMessage();
        }
    }

    /**
     * Logs a purchase event.
     *
     * @param category purchase category
     * @param label    label
     * @param amount   amount of a purchase
     * @param currency currency in which the purchase has been made
     */
    public void logPurchaseEvent(String category, String label,
                                 double amount, String currency) {
        checkStartActivity();
        if (this.controller != null) {
            HashMap<String, String> map = new HashMap<String, String>();

            map.put(PURCHASE_CATEGORY_KEY, category);
            map.put(PURCHASE_LABEL_KEY, label);
            // NumberConverter turns the double into a string, since every parameter value is a
            // string.
            map.put(PURCHASE_AMOUNT_KEY, NumberConverter.convert(amount));
            map.put(PURCHASE_CURRENCY_KEY, currency);

            this.controller.logEvent(
                    AnalyticsEvent.AnalyticsEventType.PURCHASE, map);
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.I.getLevel()) {
                LOGGER.i("Purchase event logged.");
            }
        } else {
            logNullControllerMessage();
        }
    }

    /**
     * Logs an error event.
     *
     * @param message message that will be logged
     */
    public void logError(String message) {
        checkStartActivity();
        if (this.controller != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(ERROR_MESSAGE_KEY, message);

            // Errors are logged under the APP_CRASH type, with the message as their only
            // parameter.
            controller.logEvent(AnalyticsEvent.AnalyticsEventType.APP_CRASH,
                    map);
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.I.getLevel()) {
                LOGGER.i("Error event logged.");
            }
        } else {
            logNullControllerMessage();
        }
    }

    /**
     * Sets context.
     *
     * @param context current context
     * @return GarvevoMobileAnalytics object
     */
    public GarvevoMobileAnalytics setContext(Context context) {
        // Only the first context counts; later calls, even with another context, return without
        // change. Storing the application context means an activity passed in is not kept.
        if (this.context == null) {
            this.context = context.getApplicationContext();
            this.initController();
        }
        return this;
    }

    /**
     * Called when activity is started.
     *
     * @param activity current activity
     */
    public void onActivityStarted(Activity activity) {
        startActivityCalled = true;

        UserAgentProvider.init(activity);
        // The context is set before the session is told of the start, because the session callback
        // logs through the controller that setContext creates.
        setContext(activity.getApplicationContext());
        AnalyticsSession.getInstance().onActivityStarted(this.callback);

        // Uses this.context, the application context kept by setContext.
        checkFirstStart(this.context);
    }

    /**
     * Called when activity is stopped.
     *
     * @param context current context
     */
    public void onActivityStopped(Context context) {
        // This only warns when no start was seen; the stop is forwarded regardless.
        checkStartActivity();
        setContext(context);
        AnalyticsSession.getInstance().onActivityStopped(this.callback);
    }

    /**
     * Sets the domain.
     *
     * @param domain desired domain
     * @return GarvevoMobileAnalytics object
     */
    public GarvevoMobileAnalytics setDomain(String domain) {
        this.configuration.setDomain(domain);
        // The controller computes its URL once, so each setter pushes the configuration to it.
        // Before a controller exists, the change is picked up when initController passes this same
        // configuration.
        refreshControllerConfig();
        return this;
    }

    /**
     * Sets the port.
     *
     * @param port desired port
     * @return GarvevoMobileAnalytics object
     */
    public GarvevoMobileAnalytics setPort(int port) {
        this.configuration.setPort(port);
        refreshControllerConfig();
        return this;
    }

    /**
     * Sets whether location is enabled.
     *
     * @param isLocationEnabled value of permission for location usage
     * @return GarvevoMobileAnalytics object
     */
    public GarvevoMobileAnalytics setLocationEnabled(boolean isLocationEnabled) {
        this.configuration.setLocationEnabled(isLocationEnabled);
        refreshControllerConfig();
        return this;
    }

    /**
     * Sets the scheme.
     *
     * @param scheme desired scheme
     * @return GarvevoMobileAnalytics object
     */
    public GarvevoMobileAnalytics setScheme(String scheme) {
        this.configuration.setScheme(scheme);
        refreshControllerConfig();
        return this;
    }

    /**
     * Gets the scheme.
     *
     * @return scheme that has been set
     */
    public String getScheme() {
        return this.configuration.getScheme();
    }

    /**
     * Gets the domain.
     *
     * @return domain that has been set
     */
    public String getDomain() {
        return this.configuration.getDomain();
    }

    /**
     * Gets the port.
     *
     * @return port that has been set
     */
    public int getPort() {
        return this.configuration.getPort();
    }

    /**
     * Returns whether location is enabled.
     *
     * @return whether location is enabled or not
     */
    public boolean isLocationEnabled() {
        return this.configuration.isLocationEnabled();
    }

    private void refreshControllerConfig() {
        if (this.controller != null) {
            this.controller.setConfiguration(this.configuration);
        }
    }

    /**
     * Both events are logged without parameters, and these methods dereference controller
     * directly, relying on setContext having run in onActivityStarted.
     */
    private AnalyticsSession.AnalyticsSessionCallback callback = new AnalyticsSession.AnalyticsSessionCallback() {
        public void onSessionStarted() {
            GarvevoMobileAnalytics.this.controller.logEvent(
                    AnalyticsEvent.AnalyticsEventType.APP_START, null);
        }

        public void onSessionEnded() {
            GarvevoMobileAnalytics.this.controller.logEvent(
                    AnalyticsEvent.AnalyticsEventType.APP_CLOSE, null);
        }
    };

    private static Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Only the exception's class name is logged as the error message; the message text
            // goes to the local log below.
            getInstance().logError(throwable.getClass().getName());

            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.W.getLevel()) {
                LOGGER.w("Exception caught on thread "
                        + thread
                        + " with message: "
                        + throwable.getMessage());
            }
            // Forwarding keeps the usual crash handling going once the event has been handed to
            // the controller.
            GarvevoMobileAnalytics.defaultHandler.uncaughtException(thread,
                    throwable);
        }
    };

    private void logNullControllerMessage() {
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.W.getLevel()) {
            LOGGER.w(NULL_CONTROLLER_MESSAGE);
        }
    }

    private void initController() {
        // Runs once: later calls find a controller and do nothing.
        if (this.controller == null && this.context != null
                && this.configuration != null) {
            this.controller = new AnalyticsController(this.configuration,
                    this.context);
        }
    }

    private void checkStartActivity() {
        // Only warns; the event is still logged if a controller exists.
        if (!startActivityCalled) {
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.W.getLevel()) {
                LOGGER.w("onActivityStarted() method should be called, before logging any other event!");
            }
        }
    }

    private void checkFirstStart(final Context context) {
        // Shared preference access and the referrer lookup run on a background thread, off the
        // caller's thread.
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Mode 0 is Context.MODE_PRIVATE.
                final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
                final boolean isFirst;
                synchronized (FIRST_START_LOCK) {
                    // A missing key counts as a first start. The flag is written as false with a
                    // synchronous commit inside the lock, so a second concurrent check reads
                    // false.
                    isFirst = settings.getBoolean(FIRST_START_KEY, true);
                    if (isFirst) {
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(FIRST_START_KEY, false);
                        editor.commit();
                    }
                }
                if (isFirst) {

                    ReferrerWatcher.getInstance().provideReferrer(context,
                            new ReferrerWatcher.ReferrerWatcherCallback() {
                                public void onResponse(String referreUrl) {
                                    // If no controller exists when the referrer arrives, the
                                    // download event is dropped, and the stored flag means it is
                                    // never tried again.
                                    if (controller != null) {
                                        HashMap<String, String> parameters = new HashMap<String, String>();
                                        parameters.put(CLICK_ID_KEY,
                                                referreUrl);
                                        controller
                                                .logEvent(
                                                        AnalyticsEvent.AnalyticsEventType.APP_DOWNLOADED,
                                                        parameters);
                                    }
                                }
                            });
                }
            }
        }).start();
    }
}
