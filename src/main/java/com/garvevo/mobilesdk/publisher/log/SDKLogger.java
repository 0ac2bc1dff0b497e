/*
 * Wraps android.util.Log so that every message is tagged with the calling class's simple name,
 * prefixed with the SDK version, and written only when one process-wide threshold allows it. The
 * threshold is a single static field, so setLogLevel changes what every logger instance emits at
 * once. Each output method compares the threshold's rank with the rank of its own level and writes
 * only when the threshold's rank is less than or equal. getInstance builds a new logger on every
 * call.
 */
package com.garvevo.mobilesdk.publisher.log;

import android.util.Log;

import com.garvevo.mobilesdk.publisher.utils.LongString;
import com.garvevo.mobilesdk.publisher.utils.SDKVersionProvider;

import java.util.ArrayList;
import java.util.Locale;

public class SDKLogger
{
    private String className;
    /**
     * Shared by all instances; with the default V (rank 1), every method logs except a(), which
     * needs rank 0.
     */
    private static SDKLogLevel logLevel = SDKLogLevel.V;
    private String prefix = null;

    /**
     * Piece length limit handed to LongString when a() splits long messages.
     */
    private static final int MAXIMUM_MESSAGE_LENGTH = 2048;

    private SDKLogger(Class<?> clazz)
    {
        className = clazz.getSimpleName();
        String pubV = SDKVersionProvider.getSDKVersion();
        // The version is read once per instance, so each logger keeps the prefix from the time it
        // was created.
        prefix = "[PUBLISHER_" + pubV + "] ";
    }

    public static void setLogLevel(SDKLogLevel logLevel)
    {
        // A null level is ignored and the previous threshold stays in force.
        if (logLevel != null)
        {
            SDKLogger.logLevel = logLevel;
        }
    }

    public static SDKLogLevel getLogLevel()
    {
        return logLevel;
    }

    /**
     * @param message
     *            Warning, this message will be split into few pieces before it is displayed. Note, that using this way of logging simple
     *            strings may be very inefficient. It is recommended to use this method only when you actually need to print long
     *            messages
     */
    public void a(String message)
    {
        // Only the A threshold has a rank of 0 or below, so a() writes nothing under any other
        // setting.
        if (logLevel.getLevel() <= SDKLogLevel.A.getLevel())
        {
            LongString ls = new LongString(message);
            ArrayList<String> pieces = ls.splitOriginalString(MAXIMUM_MESSAGE_LENGTH);
            String stringFormat = "%d/%d - %s";
            for (int i = 0; i < pieces.size(); i++)
            {
                // Pieces are written at verbose priority with a counter ahead of the prefix, for
                // example "2/3 - [PUBLISHER_…] text" for the second of three pieces.
                Log.v(className, String.format(Locale.ENGLISH, stringFormat, i+1, pieces.size(), prefix + pieces.get(i)));
            }
        }
    }

    public void d(String message)
    {
        // Example: at the default V, rank 1 <= 2, so debug output is written; at W, rank 4 > 2, so
        // it is dropped.
        if (logLevel.getLevel() <= SDKLogLevel.D.getLevel())
        {
            Log.d(className, prefix + message);
        }
    }

    public void v(String message)
    {
        if (logLevel.getLevel() <= SDKLogLevel.V.getLevel())
        {
            Log.v(className, prefix + message);
        }
    }

    public void i(String message)
    {
        if (logLevel.getLevel() <= SDKLogLevel.I.getLevel())
        {
            Log.i(className, prefix + message);
        }
    }

    public void w(String message)
    {
        if (logLevel.getLevel() <= SDKLogLevel.W.getLevel())
        {
            Log.w(className, prefix + message);
        }
    }

    public void e(String message)
    {
        if (logLevel.getLevel() <= SDKLogLevel.E.getLevel())
        {
            Log.e(className, prefix + message);
        }
    }

    public void d(String message, Throwable exception)
    {
        if (logLevel.getLevel() <= SDKLogLevel.D.getLevel())
        {
            Log.d(className, prefix + message, exception);
        }
    }

    public void e(String message, Throwable exception)
    {
        if (logLevel.getLevel() <= SDKLogLevel.E.getLevel())
        {
            Log.e(className, prefix + message, exception);
        }
    }

    public void w(String message, Throwable exception)
    {
        if (logLevel.getLevel() <= SDKLogLevel.W.getLevel())
        {
            Log.w(className, prefix + message, exception);
        }
    }

    /**
     * Each call builds a new logger and reads the SDK version again; callers usually keep the
     * result in a static field.
     */
    public static SDKLogger getInstance(Class<?> clazz)
    {
        SDKLogger logger = new SDKLogger(clazz);
        return logger;
    }
}
