package com.pelleren.utils;

import android.content.Context;

import com.pelleren.interfaces.PellerenCallback;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * The default uncaught-exception handler while crash reporting is on. It hands each uncaught exception, with
 * the handler that was the default before it, to the callback, which reports it and then passes it on.
 */
public class PellerenCrashReporter implements UncaughtExceptionHandler {

	private static PellerenCrashReporter sInstance;

	private PellerenCallback callback;

	private UncaughtExceptionHandler previousHandler;

	private PellerenCrashReporter() {
	}

	public static synchronized PellerenCrashReporter getInstance() {
		if (sInstance == null) {
			sInstance = new PellerenCrashReporter();
		}
		return sInstance;
	}

	/**
	 * Installs this reporter as the default uncaught-exception handler. Called again, it keeps the handler it
	 * found the first time and takes the new callback.
	 */
	public synchronized void init(Context context, PellerenCallback callback) {
		this.callback = callback;
		UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		UncaughtExceptionHandler previous;
		PellerenCallback target;
		synchronized (this) {
			previous = previousHandler != null ? previousHandler : new SystemHandler();
			target = callback;
		}
		if (target != null) {
			target.submitLogs(previous, t, e);
		} else {
			previous.uncaughtException(t, e);
		}
	}

	/** What the VM does when no default handler is set: print the stack trace to System.err. */
	private static class SystemHandler implements UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			System.err.print("Exception in thread \"" + t.getName() + "\" ");
			e.printStackTrace(System.err);
		}
	}
}
