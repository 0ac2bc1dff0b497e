package com.pelleren.interfaces;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Receives the uncaught exceptions that PellerenCrashReporter catches, with the handler that was installed
 * before it, so that the report can be sent and the exception handed on.
 */
public interface PellerenCallback {

	void submitLogs(UncaughtExceptionHandler ehandler, Thread t, Throwable e);
}
