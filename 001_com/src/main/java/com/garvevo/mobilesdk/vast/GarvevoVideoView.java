/*
 * Wires a content player and an ad player, both filling the view, to a controller that decides
 * when ads run. Public play, pause, prepare, stop and setFullscreen calls go to the controller,
 * which answers through the inner callback. That callback moves player work onto the Activity's UI
 * thread, swaps which player is visible and tracked as current, and carries fullscreen state
 * across each switch. It also passes prepared, completion and error events to the registered
 * VideoViewListener, and shows a spinner over the players while the controller reports loading.
 */
package com.garvevo.mobilesdk.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.adprovider.UserAgentProvider;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.vast.configuration.GarvevoVideoConfigurationFactory;
import com.garvevo.mobilesdk.vast.controller.GarvevoVideoController;
import com.garvevo.mobilesdk.vast.controller.GarvevoVideoControllerCallback;
import com.garvevo.mobilesdk.vast.model.Ad;
import com.garvevo.mobilesdk.vast.player.AdPlayer;
import com.garvevo.mobilesdk.vast.player.ContentPlayer;
import com.garvevo.mobilesdk.vast.player.VideoPlayer;
import com.garvevo.mobilesdk.vast.player.VideoPlayerListener;
import com.garvevo.mobilesdk.vast.player.VideoProgress;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

import java.util.List;
import java.util.Map;

/**
 * Stacks a ContentPlayer and an AdPlayer at full size, with one visible at a time;
 * GarvevoVideoController drives the switching through ControllerCallback.
 */
public class GarvevoVideoView extends RelativeLayout {
	
	/**
	 * Each method here that touches the players casts the view's context to Activity for
	 * runOnUiThread, so the view must be created with an Activity context or these calls throw
	 * ClassCastException.
	 */
	private class ControllerCallback implements
	GarvevoVideoControllerCallback {

		@Override
		public void hideProgress() {
			GarvevoVideoView.this.hideProgress();
			
		}

		@Override
		public void launchBrowser(String url) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // The new-task flag lets startActivity run from the view's context even when that
            // context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
			
		}

		@Override
		public void onAdFullscreenStateChanged(final boolean b) {
			((Activity) context).runOnUiThread(new SafeRunnable() {
				
				@Override
				public void safeRun() {
					// Only leaving ad fullscreen is acted on, by taking the content player out of
					// fullscreen; entering fullscreen is ignored here.
					if (!b){
						contentPlayer.setFullscreen(false);
					}
				}
			});
			
		}
		
		

		/**
		 * These listener calls run on the controller's calling thread with no hop to the UI
		 * thread, and do nothing while no listener is set.
		 */
		@Override
		public void onCompletion() {
			if (videoViewListener != null) {
				videoViewListener.onCompletion();
			}

		}

		@Override
		public void onError() {
			hideProgress();
			if (videoViewListener != null) {
				videoViewListener.onError();
			}

		}

		@Override
		public void onPrepared() {
			if (videoViewListener != null) {
				videoViewListener.onPrepared();
			}

		}

		@Override
		public void pauseContent() {
			((Activity) context).runOnUiThread(new SafeRunnable() {
				
				@Override
				public void safeRun() {
					contentPlayer.pause();
					
				}
			});

		}

		@Override
		public void playAd() {
			((Activity) context).runOnUiThread(new SafeRunnable() {
				
				@Override
				public void safeRun() {
					adPlayer.play();
					
				}
			});
		}

		@Override
		public void playContent() {
			((Activity) context).runOnUiThread(new SafeRunnable() {
				
				@Override
				public void safeRun() {
					contentPlayer.play();
					
				}
			});
		}

		@Override
		public void registerAdVideoListener(AdPlayer.AdPlayerListener videoListener) {
			adPlayer.setAdPlayerListener(videoListener);

		}

		@Override
		public void registerContentVideoListener(
				VideoPlayerListener videoListener) {
			contentPlayer.setVideoPlayerListener(videoListener);

		}

		@Override
		public void setMidrollConfigs(boolean midrollEnabled, int midrollStartTime) {
			// When midroll is disabled nothing is sent, so a start time set earlier on the content
			// player stays as it was.
			if (midrollEnabled) {
				contentPlayer.setMidrollEnabled();
				contentPlayer.setMidrollStartTime(midrollStartTime);
			}
		}

		@Override
		public void setNonLinearAds(Map<Long, List<Ad>> nonLinearAds) {
			contentPlayer.setNonLinearAds(nonLinearAds);
		}

		@Override
		public void showProgress() {
			GarvevoVideoView.this.showProgress();
		}

		@Override
		public void stopAd() {
			((Activity) context).runOnUiThread(new SafeRunnable() {
				@Override
				public void safeRun() {
					adPlayer.stop();
				}
			});

		}

		@Override
		public void stopContent() {
			((Activity) context).runOnUiThread(new SafeRunnable() {
				@Override
				public void safeRun() {
					contentPlayer.stop();
				}
			});

		}

		@Override
		public void switchToAd(final Ad ad) {
			((Activity) context).runOnUiThread(new SafeRunnable() {
				@Override
				public void safeRun() {
					// The ad player is stacked above the content player, so hiding content and
					// showing the ad swaps them; currentVideo then routes triggerFullscreen to the
					// ad.
					contentPlayer.setVisibility(View.INVISIBLE);
	                adPlayer.setVisibility(View.VISIBLE);
	                
	                currentVideo = adPlayer;
	                adPlayer.setAd(ad);
	                
	                // Fullscreen is carried from content to the ad, so the switch does not drop
	                // the viewer out of fullscreen.
	                if (contentPlayer.isFullscreen()) {
	                    adPlayer.setFullscreen(true);
	                }
	                adPlayer.play();
				}
			});
			
		}

		@Override
		public void switchToContent(final boolean play) {
			((Activity) context).runOnUiThread(new SafeRunnable() {
				@Override
				public void safeRun() {
					// This is the reverse carry: content goes fullscreen only if the ad was
					// fullscreen and content is not already.
					if (adPlayer.isFullscreen() && !contentPlayer.isFullscreen()) {
		                contentPlayer.setFullscreen(true);
		            }
					
					contentPlayer.setVisibility(View.VISIBLE);
		            adPlayer.setVisibility(View.INVISIBLE);
		            adPlayer.stop();
		            currentVideo = contentPlayer;
		            // If content had already reached its end, END is re-sent to the content
		            // listener instead of playing again; otherwise content resumes only when play
		            // is true.
		            if (contentPlayer.getCurrentVideoProgress() == VideoProgress.END){
		            	contentPlayer.getVideoPlayerListener().onProgressChanged(VideoProgress.END);


		            } else if (play){
		            	contentPlayer.play();
		            }
				}
			});

		}

		@Override
		public void triggerFullscreen(final boolean fullscreen) {
			((Activity) context).runOnUiThread(new SafeRunnable() {
				@Override
				public void safeRun() {
					// Applies to whichever player is current when the runnable executes, not when
					// the call was made.
					currentVideo.setFullscreen(fullscreen);
				}
			});
			
		}
	}
	
	
	private static final LogUtil LOGGER = LogUtil.getInstance(GarvevoVideoView.class);
	private VideoPlayer currentVideo; 
	private AdPlayer adPlayer;
	private GarvevoVideoConfiguration configuration ;
	private Context context;
	private GarvevoVideoController controller;
	/**
	 * Field initializers run before the constructor body, so this exists when initVideoView passes
	 * it to the controller.
	 */
	private ControllerCallback controllerCallback = new ControllerCallback();
	private ContentPlayer contentPlayer;
	private ProgressBar progressBar;
	private VideoViewListener videoViewListener;

	public GarvevoVideoView(Context context) {
		super(context);
		initVideoView(context);

	}

	public GarvevoVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoView(context);

	}

	public GarvevoVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView(context);

	}
	
	private void showProgress() {
		// post runs the work on the view's UI thread, and the null check keeps repeated shows from
		// stacking spinners.
		post(new Runnable() {
			 public void run () {
				 if (progressBar == null) {
						initProgressBar();
						LOGGER.d("Showing progress.");			 
				}
			 }
		});
	}
	
	private void hideProgress(){
		post(new Runnable() {
			 public void run () {
				 if (progressBar != null) {
		            	// Clearing the field lets the next showProgress create a fresh spinner.
		            	removeView(progressBar);
		            	progressBar = null;
		            	LOGGER.d("Hiding progress.");
		            }
			 }
		});
	}

	private void initProgressBar() {
		progressBar = new ProgressBar(context);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setMinimumWidth(50);
		progressBar.setMinimumHeight(50);
		addView(progressBar, params);
        progressBar.bringToFront();
	}

	private void initVideoView(Context context) {
		this.context = context;
		UserAgentProvider.init(context);
		configuration = GarvevoVideoConfigurationFactory.createConfiguration(context);
		contentPlayer = new ContentPlayer(context);
		adPlayer = new AdPlayer(context);
		currentVideo = contentPlayer;
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_IN_PARENT);
		// Content is added before the ad player, so the ad player sits above it; both fill the
		// view, the ad starts invisible, and content starts as current.
		addView(contentPlayer, params);
		params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_IN_PARENT);
		addView(adPlayer, params);
		adPlayer.setVisibility(View.INVISIBLE);
		// The controller is built last, after both players its callback acts on already exist.
		controller = new GarvevoVideoController(context, configuration, controllerCallback);
	}

	
		
	public GarvevoVideoConfiguration getConfiguration() {
		return configuration;
	}
	
	public boolean isFullscreen() {

        // Reports the state of whichever player is currently shown.
        return currentVideo.isFullscreen();
    }
	
	public void pause() {
		controller.pause();
		
	}
	public void play() {
		controller.play();
	}
	
	public void prepare() {
		controller.prepare();
	}

	public void setFullscreen(boolean fullscreen) {
		controller.setFullscreen(fullscreen);
	}

	public void setVideoURI(String url) {
		// Each URI gets a new controller that replaces the old one, so later play, pause and stop
		// calls reach only the new controller.
		controller = new GarvevoVideoController(context, configuration, controllerCallback);
		contentPlayer.setVideoURI(url);
	}	
	
	public void setVideoViewListener(VideoViewListener listener) {
		this.videoViewListener = listener;
	}

	public void stop() {
		controller.stop();
	}
}
