/*
 * Interstitial controller that passes events to a GarvevoInterstitialViewCallback and closes the
 * interstitial once its refresh interval runs out. When an ad is displayed,
 * onAdSuccessfullyDisplayed starts an AdTimer. On expiry its InterstitialRefreshExecutor dismisses
 * the interstitial instead of loading another ad. Dismissal, by timer or through
 * onInterstitialDismiss, clears the container on the main thread and calls onAdDismiss. The
 * suspend, resume, keep and resize hooks do nothing here.
 */
package com.garvevo.mobilesdk.publisher.controller;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.view.GarvevoInterstitialViewCallback;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

import java.lang.ref.WeakReference;

public class InterstitialAdController extends AdController {

	private GarvevoInterstitialViewCallback garvevoInterstitialViewCallback = new GarvevoInterstitialViewCallback() {
	};

	private AdTimer adTimer;

	public InterstitialAdController(Context context,
			BaseAdConfiguration adConfiguration, DeviceMonitors deviceMonitors) {
		super(context, adConfiguration, deviceMonitors);
	}

	public void setAdViewInterstitialCallback(GarvevoInterstitialViewCallback garvevoInterstitialViewCallback) {
		this.garvevoInterstitialViewCallback = garvevoInterstitialViewCallback;
	}

	@Override
	public void onInterstitialDismiss(View adView) {
		// The timer is cancelled first so it cannot dismiss the interstitial a second time after a
		// manual dismiss.
		if (adTimer != null) {
			adTimer.cancel();
		}
		dismissInterstitialAd();
	}
	
	public void dismissInterstitialAd() {
		// View removal is posted to the main looper, so it runs on the main thread whichever
		// thread calls this. onAdDismiss is called right away, before the views are actually
		// removed.
		Handler handler = new Handler(container.getContext().getMainLooper());
		handler.post(new SafeRunnable() {
			@Override
			public void safeRun() {
				container.removeAllViews();
			}
		});
		garvevoInterstitialViewCallback.onAdDismiss();
	}

	@Override
	public void onLeave() {
		garvevoInterstitialViewCallback.onAdLeave();
	}

	@Override
	protected void notifyFailure(ErrorCause cause, Ad ad) {
		notifyFailureAndCheckForSignals(cause, ad, garvevoInterstitialViewCallback);
	}

	@Override
	protected void notifySuccess(Ad ad) {
		notifySuccessAndCheckForSignals(ad, garvevoInterstitialViewCallback);
	}

	@Override
	protected void notifyCustomUserEvent(String customEvent) {
		this.garvevoInterstitialViewCallback.onCustomMediation();
	}
	
	@Override
	protected void notifyAdSuspend() {
		// nothing
	}

	@Override
	protected void notifyAdResume() {
		// nothing
	}

	@Override
	protected void onAdSuccessfullyDisplayed() {
		AdView adView = null;
		// Only direct AdView children count; Resizable wrappers are not unwrapped as in the banner
		// controller. With no AdView found, no timer is started and any existing timer is left
		// running.
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof AdView) {
				adView = (AdView) container.getChildAt(i);
				break;
			}
		}
		if (adView != null) {
			if (adTimer != null) {
				adTimer.cancel();
			}
			
			long refreshInterval = getRefreshInterval(adView);
			
			// With a zero interval the old timer has already been cancelled and no new one starts,
			// so the interstitial is not dismissed automatically.
			if (refreshInterval != 0) {
				adTimer = new AdTimer(getRefreshInterval(adView),
						new InterstitialRefreshExecutor(this));
				
				adTimer.run();
			}
		}
	}

	@Override
	protected void pause() {
		// Only the timer is paused and restarted. No suspend or resume notification is sent, since
		// those hooks are empty here.
		if (adTimer != null) {
			adTimer.pause();
		}
	}

	@Override
	protected void resume() {
		if (adTimer != null) {
			adTimer.run();
		}
	}

	@Override
	protected void keep() {
		// nothing
	}

	@Override
	protected void destroyController() {
		if (adTimer != null) {
			adTimer.cancel();
		}
	}
	
	@Override
	public boolean shouldInterceptLandingPageOpening(String url, OpenLandingPageListener.NonModalLandingPageHandlerCallback callback) {
		return this.garvevoInterstitialViewCallback.shouldInterceptLandingPageOpening(url, callback);
	}

	@Override
	protected BannerResizeBehavior notifyAdWillResize(BannerResizeProperties bannerResizeProperties) {
		// Interstitials return no resize behaviour and ignore resize notifications.
		return null;
	}

	@Override
	protected void notifyAdDidResize(BannerResizeProperties bannerResizeProperties) {
		
	}
	
	/**
	 * Holds the controller through a weak reference, so a pending timer does not keep it alive.
	 * Once it is collected, expiry does nothing.
	 */
	private static class InterstitialRefreshExecutor implements AdTimer.OnTimeUpListener {
		WeakReference<InterstitialAdController> weakController;

		public InterstitialRefreshExecutor(InterstitialAdController controller) {
			this.weakController = new WeakReference<InterstitialAdController>(
					controller);
		}

		@Override
		public void onTimeUp() {
			InterstitialAdController controller = weakController.get();
			if (controller != null) {
				// Dismisses only when there is no current ad or the current ad is a View. Any
				// other current ad is left in place when the timer expires.
				if (controller.getCurrentAd() == null
						|| controller.getCurrentAd() instanceof View) {
					controller.dismissInterstitialAd();
				}
			}
		}
	}

}
