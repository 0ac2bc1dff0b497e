/*
 * Wraps android.util.Log, tagging each message with the caller's simple class name and prefixing
 * it with the SDK version in brackets. A single static level is shared by all loggers, so
 * setLogLevel changes filtering everywhere at once. Each instance only holds its tag and prefix.
 */
package com.garvevo.mobilesdk.log;

import android.util.Log;

import com.garvevo.mobilesdk.utils.VersionProvider;

public class GarvevoLogger
{
    private String className;

    /**
     * Shared by every logger instance; starts at V until setLogLevel is called.
     */
    private static GarvevoLogLevel logLevel = GarvevoLogLevel.V;

    private String prefix = null;

    private GarvevoLogger(Class<?> clazz)
    {
        className = clazz.getSimpleName();
        prefix = "[" + VersionProvider.getSDKVersion() + "] ";
    }

    /**
     * A null level is ignored and the current one kept.
     */
    public static void setLogLevel(GarvevoLogLevel logLevel)
    {
        if (logLevel != null)
        {
            GarvevoLogger.logLevel = logLevel;
        }
    }
    
    public static GarvevoLogLevel getLogLevel(){
    	return logLevel;
    }

    /**
     * Each method logs only when the global level's number is at most its own level's number, so
     * raising the global level silences the lower-numbered calls.
     */
    public void d(String text)
    {
        if (logLevel.getLevel() <= GarvevoLogLevel.D.getLevel())
        {
            Log.d(className, prefix + text);
        }
    }

    public void v(String text)
    {
        if (logLevel.getLevel() <= GarvevoLogLevel.V.getLevel())
        {
            Log.v(className, prefix + text);
        }
    }

    public void i(String text)
    {
        if (logLevel.getLevel() <= GarvevoLogLevel.I.getLevel())
        {
            Log.i(className, prefix + text);
        }
    }

    public void w(String text)
    {
        if (logLevel.getLevel() <= GarvevoLogLevel.W.getLevel())
        {
            Log.w(className, prefix + text);
        }
    }

    public void e(String text)
    {
        if (logLevel.getLevel() <= GarvevoLogLevel.E.getLevel())
        {
            Log.e(className, prefix + text);
        }
    }

    public void d(String text, Throwable throwable)
    {
        if (logLevel.getLevel() <= GarvevoLogLevel.D.getLevel())
        {
            Log.d(className, prefix + text, throwable);
        }
    }

    public void e(String text, Throwable throwable)
    {
        if (logLevel.getLevel() <= GarvevoLogLevel.E.getLevel())
        {
            Log.e(className, prefix + text, throwable);
        }
    }

    public void w(String text, Throwable throwable)
    {
        if (logLevel.getLevel() <= GarvevoLogLevel.W.getLevel())
        {
            Log.w(className, prefix + text, throwable);
        }
    }

    /**
     * Builds a new logger on each call; callers keep one in a static field, as
     * ActivityFinishReporter does.
     */
    public static GarvevoLogger getInstance(Class<?> clazz)
    {
        return new GarvevoLogger(clazz);
    }
}
