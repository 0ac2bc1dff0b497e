package com.garvevo.mobilesdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Persists referrer data or notifies registered interested parties upon data receipt from google play referrer BOT
 */
public class ReferrerWatcher {

	private static final String REFERRER_ID_KEY = "referrerID";

	/**
	 * Wait in milliseconds before a pending callback is answered from storage: 10000 is 10
	 * seconds.
	 */
	private static long DEFAULT_REFERRER_TIMEOUT = 10000;

	private ReferrerWatcherCallback uniqueCallback;

	private TimerTask timerTask;

	private static ReferrerWatcher INSTANCE;

	private ReferrerWatcher() {
	}

	public static final synchronized ReferrerWatcher getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ReferrerWatcher();
		}

		return INSTANCE;
	}


	/**
	 * Store referer data
	 *
	 * @param context from where this method has been called.
	 * @param referer value from bot
	 */
	public void setReferrer(Context context, String referer) {
		SharedPreferences settings = context.getSharedPreferences("com.garvevo.mobilesdk.analytics", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(REFERRER_ID_KEY, referer);
		// commit writes synchronously, so the value is stored before listeners are notified and
		// before any later timer read.
		editor.commit();

		notifyListeners(referer);
	}

	/**
	 * Notify all waiters
	 */
	private synchronized void notifyListeners(String referer) {
		if (uniqueCallback != null) {

			// if bot is setting value in time define, interested party becomes de-registered (and no more waiting for timeout).
			if (timerTask != null) {
				timerTask.cancel();
			}

			uniqueCallback.onResponse(referer);
			// Cleared under the lock so a callback is answered at most once, whether the referrer
			// or the timer arrives first.
			uniqueCallback = null;
		}
	}


	/**
	 * Calling this method, interested party may either received referrer as captured by bot, or may wait until timeout and will receive null value.
	 */
	public synchronized void provideReferrer(final Context context, ReferrerWatcherCallback callback) {

		String referer = getReferrerFromPersistence(context);

		// data already exist. So no waiting just call
		if (referer != null) {
			callback.onResponse(referer);
		} else {

			// Only one waiting callback is kept; a second caller replaces the first.
			uniqueCallback = callback;

			// register a new demand and wait until timer sends us expire command.
			final Timer timer = new Timer();

			timerTask = new TimerTask() {
				public void run() {
					// Storage is read again at expiry, so the callback gets null only if no
					// referrer was stored in the meantime.
					String referrerStr = getReferrerFromPersistence(context);
					notifyListeners(referrerStr);
					timer.cancel();
				}

				public boolean cancel() {
					timer.cancel();
					return super.cancel();
				}
			};

			timer.schedule(timerTask, DEFAULT_REFERRER_TIMEOUT);
		}

	}


	/**
	 * Get referrer from persistence.
	 */
	private String getReferrerFromPersistence(Context context) {
		SharedPreferences settings = context.getSharedPreferences("com.garvevo.mobilesdk.analytics", 0);
		String referer = settings.getString(REFERRER_ID_KEY, null);
		return referer;
	}


	public interface ReferrerWatcherCallback {
		void onResponse(String referrer);
	}


}
