/*
 * Wraps Android logging so each message is tagged with the calling class's simple name and
 * prefixed with the SDK version in brackets. One static level, shared by every instance, decides
 * which calls reach the log, and each getInstance call builds a new wrapper.
 */
package com.garvevo.mobilesdk.log;

import android.util.Log;

import com.garvevo.mobilesdk.utils.VersionProvider;

public class LogUtil {

    private String prefix = null;

    /**
     * Shared across all instances, so changing it through setLogLevel affects every logger at
     * once.
     */
    private static LogLevel logLevel = LogLevel.V;

    private String className;

    private LogUtil(final Class<?> errorSource) {
        className = errorSource.getSimpleName();
        // Built once per instance, so the version read here stays fixed for that logger's
        // lifetime.
        prefix = "[" + VersionProvider.getSDKVersion() + "] ";
    }

    public static LogUtil getInstance(final Class<?> errorSource) {

        return new LogUtil(errorSource);
    }

    /**
     * Getter. WARNING: static
     * 
     * @return
     */
    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Setter for log level. WARNING: Static
     * 
     * @param logLevel
     */
    public static void setLogLevel(final LogLevel logLevel) {
        // A null level is ignored and the current one kept.
        if (logLevel != null) {
            LogUtil.logLevel = logLevel;
        }
    }

    public void d(final String message) {
        // A message passes when the current level's number is at most the message's own level
        // number, so setting a higher-numbered level silences the lower-numbered methods. Every
        // other method uses the same test.
        if (logLevel.getLevel() <= LogLevel.D.getLevel()) {
            Log.d(className, prefix + message);
        }
    }

    public void d(final String message, final Throwable throwable) {
        if (logLevel.getLevel() <= LogLevel.D.getLevel()) {
            Log.d(className, prefix + message, throwable);
        }
    }

    public void e(final String message) {
        if (logLevel.getLevel() <= LogLevel.E.getLevel()) {
            Log.e(className, prefix + message);
        }
    }

    public void e(final String message, final Throwable throwable) {
        if (logLevel.getLevel() <= LogLevel.E.getLevel()) {
            Log.e(className, prefix + message, throwable);
        }
    }

    public void i(final String message) {
        if (logLevel.getLevel() <= LogLevel.I.getLevel()) {
            Log.i(className, prefix + message);
        }
    }

    public void v(final String message) {
        if (logLevel.getLevel() <= LogLevel.V.getLevel()) {
            Log.v(className, prefix + message);
        }
    }

    public void w(final String message) {
        if (logLevel.getLevel() <= LogLevel.W.getLevel()) {
            Log.w(className, prefix + message);
        }
    }

    public void w(final String message, final Throwable throwable) {
        if (logLevel.getLevel() <= LogLevel.W.getLevel()) {
            Log.w(className, prefix + message, throwable);
        }
    }

}
