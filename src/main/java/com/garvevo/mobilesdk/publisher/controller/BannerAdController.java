/*
 * Banner controller that passes lifecycle events to a publisher-supplied GarvevoBannerViewCallback
 * and drives automatic refresh. After an ad is displayed, or on keep, scheduleNextLoad finds the
 * ad view in the container, gets its refresh interval and starts an AdTimer. When the timer fires,
 * BannerRefreshExecutor sends AUTO_HIDE or LOAD to the ad's state machine, depending on the
 * configuration. pause and resume stop and restart that timer and tell the callback.
 */
package com.garvevo.mobilesdk.publisher.controller;

import android.content.Context;
import android.view.View;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerViewCallback;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.Resizable;

import java.lang.ref.WeakReference;

public class BannerAdController extends AdController {

	private static final SDKLogger LOGGER = SDKLogger
			.getInstance(BannerAdController.class);

	/**
	 * Starts as an empty implementation, so the notify methods have a callback to call before
	 * setAdViewCallback is used.
	 */
	private GarvevoBannerViewCallback garvevoBannerViewCallback = new GarvevoBannerViewCallback() {
	};

	/**
	 * At most one active refresh timer. Each reschedule cancels the one before it.
	 */
	private AdTimer adTimer;


	public BannerAdController(Context context,
			BaseAdConfiguration adConfiguration, DeviceMonitors deviceMonitors) {
		super(context, adConfiguration, deviceMonitors);
	}

	public void setAdViewCallback(GarvevoBannerViewCallback garvevoBannerViewCallback) {
		this.garvevoBannerViewCallback = garvevoBannerViewCallback;
	}

	@Override
	public void onInterstitialDismiss(View adView) {
		//nothing for the banner 
	}
	
	@Override
	public void onLeave() {
		garvevoBannerViewCallback.onAdLeave();
	}

	@Override
	protected void notifyFailure(ErrorCause cause, Ad ad) {
		notifyFailureAndCheckForSignals(cause, ad, garvevoBannerViewCallback);
	}

	@Override
	protected void notifySuccess(Ad ad) {
		notifySuccessAndCheckForSignals(ad, garvevoBannerViewCallback);
	}

	@Override
	protected void notifyAdSuspend() {
		garvevoBannerViewCallback.onAdSuspend();
	}

	@Override
	protected void notifyAdResume() {
		garvevoBannerViewCallback.onAdResume();
	}

	@Override
	protected void onAdSuccessfullyDisplayed() {
		LOGGER.d("TST - onAdSuccessfullyDisplayed");
		scheduleNextLoad();
	}

	private void scheduleNextLoad() {
		LOGGER.d("TST - scheduleNextLoad");
		long refreshInterval;
		AdView adView = null;
		// The loop stops at the first direct AdView child. A Resizable child's rich media view is
		// taken but the loop goes on, so a later direct AdView child wins. The cast assumes the
		// rich media view is an AdView.
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof AdView) {
				adView = (AdView) container.getChildAt(i);
				break;
			} else if (container.getChildAt(i) instanceof Resizable) {
				adView = (AdView) ((Resizable) container.getChildAt(i)).getRichMediaView();
			}
		}
		if (adView != null) {
			refreshInterval = getRefreshInterval(adView);
		} else { // default refresh interval when the adView is null
			// With no ad view found, refresh falls back to a fixed 30000.
			refreshInterval = 30000L;
		}
		LOGGER.d("TST - refreshInterval: " + refreshInterval);
		
		// The old timer is cancelled before it is replaced, so two timers never both fire a
		// refresh.
		if (adTimer != null) {
			adTimer.cancel();
		}
		// A zero interval leaves no timer running, because the old one was just cancelled. Refresh
		// then stops until something schedules again.
		if (refreshInterval != 0) {
			adTimer = new AdTimer(refreshInterval, new BannerRefreshExecutor(adFSM, adConfiguration));
			adTimer.run();
		}
	}

	@Override
	protected void pause() {
		// Suspend is reported only when a timer exists. With no timer, pausing does nothing and
		// tells the callback nothing.
		if (adTimer != null) {
			adTimer.pause();
			notifyAdSuspend();
		}
	}
	
	@Override
	protected void resume() {
		// Restarts the existing timer with run() and reports resume, mirroring pause. With no
		// timer, it does nothing.
		if (adTimer != null) {
			adTimer.run();
			notifyAdResume();
		}
	}

	@Override
	protected void keep() {
		LOGGER.d("TST - keep");
		scheduleNextLoad();
	}

	@Override
	protected void destroyController() {
		if (adTimer != null) {
			adTimer.cancel();
		}
	}

	@Override
	protected void notifyCustomUserEvent(String customEvent) {
		garvevoBannerViewCallback.onCustomMediation();
	}
	
	@Override
	public boolean shouldInterceptLandingPageOpening(String url, OpenLandingPageListener.NonModalLandingPageHandlerCallback callback) {
		return this.garvevoBannerViewCallback.shouldInterceptLandingPageOpening(url,callback);
	}

	@Override
	protected BannerResizeBehavior notifyAdWillResize(BannerResizeProperties bannerResizeProperties) {
		return this.garvevoBannerViewCallback.onAdWillResize(bannerResizeProperties);
	}

	@Override
	protected void notifyAdDidResize(BannerResizeProperties bannerResizeProperties) {
		this.garvevoBannerViewCallback.onAdDidResize(bannerResizeProperties);
	}
	
	/**
	 * Holds the state machine through a weak reference, so a pending timer does not keep it alive.
	 * Once it is collected, a timer tick does nothing.
	 */
	private static class BannerRefreshExecutor implements AdTimer.OnTimeUpListener {
		WeakReference<AdFSM> weakAdFSM;
		BaseAdConfiguration adConfiguration;

		public BannerRefreshExecutor(AdFSM fsm,
				BaseAdConfiguration adConfiguration) {
			this.weakAdFSM = new WeakReference<AdFSM>(fsm);
			this.adConfiguration = adConfiguration;
		}

		@Override
		public void onTimeUp() {
			AdFSM adFSM = weakAdFSM.get();
			if (adFSM != null) {
				// The configuration decides whether expiry hides the banner (AUTO_HIDE) or loads
				// the next ad (LOAD).
				if (adConfiguration.isHideAfterRefreshIntervalEnabled()) {
					adFSM.processEvent(AdFSM.AdEvent.AUTO_HIDE);
				} else {
					adFSM.processEvent(AdFSM.AdEvent.LOAD);
				}
			}
		}
	}

}
