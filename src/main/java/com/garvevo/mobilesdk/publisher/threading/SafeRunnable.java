package com.garvevo.mobilesdk.publisher.threading;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

/**
 * Executes safe the code provided by overwriting {@link #safeRun()}. Exceptions
 * are logged (if no custom exception handling is implemented by overwriting
 * {@link #onException(Exception)})
 * 
 */
public abstract class SafeRunnable implements Runnable {

	private final static SDKLogger LOGGER = SDKLogger
			.getInstance(SafeRunnable.class);

	/**
	 * Only Exception is caught; Errors still propagate out of run().
	 */
	public final void run() {
		try {
			safeRun();
		} catch (Exception ex) {
			throwException(ex);
		}
	}

	protected final void throwException(Exception ex) {
		try {
			// The declaring class differs from SafeRunnable only when a subclass overrides
			// onException.
			if(!getClass().getMethod("onException", Exception.class).getDeclaringClass().equals(SafeRunnable.class)) {
				// Subclass implements onException so call it 
				onException(ex);
				return;
			}
		} catch (Exception e) {
			// Reached when reflection fails or onException throws; the original exception is still
			// logged below.
			LOGGER.e("Runnable encountered an exception.", e);
		}
		// subclass does not override onException (or handling it failed), so we just log it
		LOGGER.e("Runnable encountered an exception.", ex);
	} 

	public abstract void safeRun();

	/**
	 * To customize exception handling overwrite this method.
	 * 
	 * @param ex
	 *            The Exception being thrown while executing safeRun
	 */
	public void onException(Exception ex) {
		// Just do nothing
	}
}
