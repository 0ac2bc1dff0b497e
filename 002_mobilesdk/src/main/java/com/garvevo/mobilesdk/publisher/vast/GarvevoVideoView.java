package com.garvevo.mobilesdk.publisher.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.commons.utils.UserAgentProvider;
import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoController;
import com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerCallback;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.player.AdPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.ContentPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.VideoPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.VideoPlayerListener;
import com.garvevo.mobilesdk.publisher.vast.player.VideoProgress;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;
import com.garvevo.mobilesdk.publisher.view.internal.DefaultCloseArea;
import com.garvevo.mobilesdk.publisher.view.internal.LandingPageDetective;
import com.garvevo.mobilesdk.publisher.view.internal.SpecialLinkType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The video player used to display content videos together with their ads.
 * 
 */
public class GarvevoVideoView extends RelativeLayout {

	/** The logger. */
	private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoVideoView.class);
	
	/** The context instance. */
	private Context context;
	
	/** The video player currently displayed. */
	private VideoPlayer currentVideo;
	
	/** The content player. */
	private ContentPlayer contentPlayer;
	
	/** The ad player. */
	private AdPlayer adPlayer;
	
	/** The video configuration. */
	private BaseVideoConfiguration configuration;
	
	/** The controller of the video playback. */
	private GarvevoVideoController controller;
	
	/** The controller callback for callback from the controller. */
	private ControllerCallback controllerCallback = new ControllerCallback();
	
	/** The video view listener used for loading related callbacks. */
	private VideoViewListener videoViewListener;
	
	/** The on completion listener. */
	private MediaPlayer.OnCompletionListener onCompletionListener;
	
	/** The progress bar (if no one is provided by the developer). */
	private View progressBar;
	
	/** The loading view provided by the developer*/
	private View loadingView;
	
	/** The skip ad button. */
	private DefaultCloseArea skipAdBtn;
	
	/** The device monitor. Will be passed into the controller. */
	private DeviceMonitors deviceMonitors;
	
	/** The handler of the main thread. Some UI operations will be delegated to it. */
	private Handler handler;
	
	/**
	 * Instantiates a new garvevo video view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public GarvevoVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView(context);
	}
	
	/**
	 * Instantiates a new garvevo video view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public GarvevoVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoView(context);
	}
	
	/**
	 * Instantiates a new garvevo video view.
	 *
	 * @param context the context
	 */
	public GarvevoVideoView(Context context) {
		super(context);
		initVideoView(context);
	}

	/**
	 * Sets the video configuration. Needs to be called before using the video view.
	 *
	 * @param videoConfiguration the new video configuration
	 */
	public void setVideoConfiguration(BaseVideoConfiguration videoConfiguration) {
		// The configuration must be stored first, because initController and initSkipAdBtn both
		// read the field. Each call adds another skip button to the layout.
		this.configuration = videoConfiguration;
		initController();
		initSkipAdBtn();
		adPlayer.setVideoConfiguration(videoConfiguration);
		contentPlayer.setVideoConfiguration(videoConfiguration);
	}

	/**
	 * Gets the video configuration.
	 *
	 * @return the configuration
	 */
	public BaseVideoConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Sets the video view listener.
	 *
	 * @param videoViewListener the new video view listener
	 */
	public void setVideoViewListener(VideoViewListener videoViewListener) {
		this.videoViewListener = videoViewListener;
	}

	/**
	 * Sets the on prepared listener.
	 *
	 * @param onPreparedListener the new on prepared listener
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
		contentPlayer.setOnPreparedListener(onPreparedListener);
	}
	
	/**
	 * Sets the on completion listener.
	 *
	 * @param onCompletionListener the new on completion listener
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener)
	{
		contentPlayer.setOnCompletionListener(onCompletionListener);
	}
	
	/**
	 * Sets the on error listener.
	 *
	 * @param onErrorListener the new on error listener
	 */
	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener)
	{
		contentPlayer.setOnErrorListener(onErrorListener);
	}

	/**
	 * Inits the video view.
	 *
	 * @param context the context
	 */
	private void initVideoView(Context context)
	{
		// Bound to the main looper so the count-down updates posted from controller callbacks run
		// on the UI thread.
		handler = new Handler(context.getMainLooper());
		this.context = context;
		
		UserAgentProvider.init(context);
		deviceMonitors = new DeviceMonitors(context);
		// The configuration is still null during construction. The players receive it later
		// through setVideoConfiguration.
		contentPlayer = new ContentPlayer(context, configuration);
		adPlayer = new AdPlayer(context, configuration);
		// The content player starts as current. isFullscreen and canPause follow currentVideo
		// through ad switches.
		currentVideo = contentPlayer;
		
		// adding the content player
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(contentPlayer, lp);
		
		// adding the ad player
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Added after the content player so it stacks above it. It stays invisible until
		// switchToAd.
		addView(adPlayer, lp2);
		
		adPlayer.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Destroy.
	 */
	public void destroy()
	{
		// Only the device monitors are released here. Players and controller are left as they are.
		deviceMonitors.destroy();
	}
	
	/**
	 * Inits the controller.
	 */
	private void initController()
	{
		controller = new GarvevoVideoController(context, configuration, controllerCallback, deviceMonitors);
	}

	/**
	 * Inits the skip ad button.
	 */
	private void initSkipAdBtn()
	{
		skipAdBtn = new DefaultCloseArea(context, configuration, true);
		skipAdBtn.setVisibility(View.INVISIBLE);
		// Added after both players so the button draws above the video.
		addView(skipAdBtn);
		skipAdBtn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// Hidden before skipping so a second tap cannot reach an ad already being skipped.
				skipAdBtn.setVisibility(View.INVISIBLE);
				adPlayer.skip();
				
			}
			
		});
	}

	/**
	 * Inits the progress bar. Either the one defined by the developer or a default one.
	 */
	private void initProgressBar()
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// The loading view is picked up only on the first showProgress. setLoadingView after that
		// does not replace the view already added.
		if (loadingView != null)
		{
			progressBar = loadingView; 
		}
		else
		{
			progressBar = new ProgressBar(context);
			// setMinimumWidth and setMinimumHeight take pixels, not dp.
			progressBar.setMinimumWidth(50);
			progressBar.setMinimumHeight(50);
		}
		
		addView(progressBar, lp);
		// Keeps the indicator above the players and the skip button added earlier.
		progressBar.bringToFront();
	}
	
	/**
	 * Show the progress bar.
	 */
	private void showProgress(){
		// Posted to the main looper so the controller can call this from any thread. The bar is
		// created lazily on first use.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable(){
			public void run() {
				if (progressBar == null)
				{
					initProgressBar();
					LOGGER.d("Showing progress.");
				}
				else
				{
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});		
	}
	
	/**
	 * Hide the progress bar.
	 */
	private void hideProgress()
	{
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable(){
			public void run() {
				// Hiding before any show is a no-op, since no bar exists yet.
				if (progressBar != null)
				{
					progressBar.setVisibility(View.GONE);
					LOGGER.d("Hiding progress.");
				}
			}
		});	
	}
	
	/**
	 * Sets the video uri and prepares the whole video process.
	 *
	 * @param url the url
	 */
	public void setVideoURI(String url)
	{
		// Every new URI replaces the controller, dropping its previous state. The configuration
		// should already be set, since the new controller reads it.
		controller = new GarvevoVideoController(context, configuration, controllerCallback, deviceMonitors);
		contentPlayer.setVideoURI(url);
	}
	
	/**
	 * Starts the playback.
	 */
	public void play()
	{
		// The controller is null until setVideoConfiguration or setVideoURI has run. These
		// delegating calls depend on that order.
		controller.play();
	}
	
	/**
	 * Pauses the playback.
	 */
	public void pause()
	{
		controller.pause();
	}
	
	/**
	 * Stops and releases all related resources.
	 */
	public void stop()
	{
		controller.stop();
		// The ad player is reset after the controller stops so a later session starts without a
		// leftover ad.
		adPlayer.reset();
	}
	
	/**
	 * Prepare the ads. It can take some time in order for all the ads to load.
	 * Best practice is to wait for {@link VideoViewListener#onAdsPrepared()} to hide the progress bar and start the playback.
	 */
	public void prepareAds()
	{
		controller.prepareAds();
	}
	
	/**
	 * Triggers fullscreen.
	 *
	 * @param fullscreen the fullscreen
	 */
	public void setFullscreen(boolean fullscreen)
	{
		controller.setFullscreen(fullscreen);
	}
	
	/**
	 * Checks if is full screen.
	 *
	 * @return true, if is full screen
	 */
	public boolean isFullscreen()
	{
		return currentVideo.isFullscreen();
	}
	
	/**
	 * Gets the buffer percentage of the content.
	 */
	public int getBufferPercentage()
	{
		// Position, duration, buffering and seeking all refer to the content only, never to a
		// running ad.
		return contentPlayer.getBufferPercentage();
	}
	
	/**
	 * Gets the current position of the content.
	 */
	public int getCurrentPosition() {
		return contentPlayer.getCurrentPosition();
	}

	/**
	 * Gets the duration of the content.
	 */
	public int getDuration()
	{
		return contentPlayer.getDuration();
	}

	/**
	 * Checks if the content can seek forward.
	 */
	public boolean canSeekForward() {
		return contentPlayer.canSeekForward();
	}
	
	/**
	 * Checks if the content can seek backward.
	 */
	public boolean canSeekBackward()
	{
		return contentPlayer.canSeekBackward();
	}
	
	/**
	 * Seeks the content to the given position.
	 */
	public void seekTo(int msec) {
		contentPlayer.seekTo(msec);
	}
	
	/**
	 * Checks if either the content or an ad is playing.
	 */
	public boolean isPlaying()
	{
		// True while either player runs, including during an ad break.
		return contentPlayer.isPlaying() || adPlayer.isPlaying();
	}
	
	/**
	 * Sets the media controller of the content.
	 */
	public void setMediaController(MediaController controller)
	{
		contentPlayer.setMediaController(controller);
	}
	
	/**
	 * Checks if the current video can be paused.
	 */
	public boolean canPause()
	{
		return currentVideo.canPause();
	}
	
	/**
	 * Sets the loading view.
	 *
	 * @param loadingView the new loading view
	 */
	public void setLoadingView(View loadingView)
	{
		this.loadingView = loadingView;
	}
	
	/**
	 * The Class ControllerCallback.
	 */
	private class ControllerCallback implements GarvevoVideoControllerCallback
	{
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void registerAdVideoListener(AdPlayer.AdPlayerListener adPlayerListener) {
			adPlayer.setAdPlayerListener(adPlayerListener);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void registerContentVideoListener(VideoPlayerListener videoPlayerListener)
		{
			contentPlayer.setVideoPlayerListener(videoPlayerListener);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void playContent()
		{
			((Activity)context).runOnUiThread(new SafeRunnable()
			{

				// The hosting context must be an Activity. The cast throws ClassCastException
				// before anything is posted to the UI thread.
				@Override
				public void safeRun() {
					contentPlayer.play();
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void pauseContent()
		{
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					contentPlayer.pause();
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void pauseAd() {
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					adPlayer.pause();
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void stopContent() {
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					contentPlayer.stop();
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void playAd() {
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					adPlayer.play();
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void switchToAd(final Ad ad) {
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					// The order matters: the ad player is shown and becomes currentVideo before
					// play, so isFullscreen, canPause and triggerFullscreen act on the ad.
					contentPlayer.setVisibility(View.INVISIBLE);
					adPlayer.setVisibility(View.VISIBLE);
					currentVideo = adPlayer;
					if (contentPlayer.isFullscreen())
					{
						adPlayer.setFullscreen(true);
					}
					
					// set the next ad
					if (adPlayer.canReceiveNewAd() && ad != null)
					{
						LOGGER.v("Ad was set while switching since no ad was set before.");
						adPlayer.setAd(ad);
					}
					adPlayer.play();
					
				}
				
			});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void switchToContent(final boolean playContent) {
			
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					// Read before the swap, because the ended state decides both the fullscreen
					// hand-back and whether content resumes.
					final boolean isContentEnded = contentPlayer.getCurrentVideoProgress() == VideoProgress.END;
					
					// Fullscreen is carried back from the ad only when content will keep playing.
					// An ended content stays in its own mode.
					if (adPlayer.isFullscreen() && ! contentPlayer.isFullscreen() && ! isContentEnded)
					{
						// view could be in non-fullscreen mode
						contentPlayer.setFullscreen(true);
					}
					contentPlayer.setVisibility(View.VISIBLE);
					adPlayer.setVisibility(View.INVISIBLE);
					adPlayer.stop();
					
					currentVideo = contentPlayer;
					
					// Ended content is not restarted. END is re-reported to the listener
					// registered through registerContentVideoListener.
					if (isContentEnded)
					{
						// Content has ended -> notify listener
						contentPlayer.getVideoPlayerListener().onProgressChanged(VideoProgress.END);
					}
					else
					{
						if (playContent)
						{
							// play the content
							contentPlayer.play();
						}
					}
				}
				
			});
			
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setMidrollConfigs(boolean isMidrollEnabled, int startTime)
		{
			// When disabled, nothing is changed, so any earlier midroll setting on the content
			// player stays.
			if (isMidrollEnabled)
			{
				contentPlayer.setMidrollEnabled();
				contentPlayer.setMidrollStartTime(startTime);
			}
		}
		
		/**
		 * Opens the given url, unless the video view listener intercepts the landing page opening.
		 */
		private void launchURLInBrowser(final String finalURL)
		{
			try
			{
				OpenLandingPageListener.NonModalLandingPageHandlerCallback callback = new OpenLandingPageListener.NonModalLandingPageHandlerCallback() {
					
					@Override
					public void onLandingPageOpened() {
						GarvevoVideoView.this.pause();
					}
					
					@Override
					public void onLandingPageClosed() {
						GarvevoVideoView.this.play();
					}
				};
				// A listener returning true takes over the opening. The callback then pauses and
				// resumes this view around the landing page.
				if (videoViewListener == null || ! videoViewListener.shouldInterceptLandingPageOpening(finalURL, callback))
				{
					// pause video
					GarvevoVideoView.this.pause();
					
					// start the intent
					Intent intent = new Intent();
			        intent.setAction(Intent.ACTION_VIEW); 
			        Uri uri = Uri.parse(finalURL);
			        intent.setData(uri); 
			        // NEW_TASK lets the intent start even when the context is not an Activity.
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        getContext().startActivity(intent);
				}
			}
			catch (Exception e)
			{
				// Failures such as no matching activity are logged, not propagated to the
				// controller.
				LOGGER.w("Failed to handle url: "+ finalURL, e);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void launchBrowser(final String finalURL)
		{
			// check if it points to somewhere else
			LandingPageDetective landingPageDetective = new LandingPageDetective(configuration.openLandingPagesThroughBrowserAllowed(), null, null);
			// Resolution is asynchronous. Both callbacks end in some attempt to open a URL.
			landingPageDetective.detectLandingPageAsync(finalURL, new LandingPageDetective.LandingPageDetectiveCallback() {

				@Override
				public void onLandingPage(String url) {
					try
					{
						// enable default behaveur for landing page specific protocols
						if (url.startsWith(SpecialLinkType.TEL.getPrefix()) || url.startsWith(SpecialLinkType.CALLTO.getPrefix()))
						{
							// The callto prefix is rewritten to the tel prefix so ACTION_DIAL
							// receives a tel URI. Unlike browser links, tel and mailto do not
							// pause the video.
							url = url.replace(SpecialLinkType.CALLTO.getPrefix(), SpecialLinkType.TEL.getPrefix());
							// start some activity for handling "tel" link
		    	            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		    	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		        getContext().startActivity(intent);
		    		        
		    		        return;
						}
						if (url.startsWith(SpecialLinkType.MAILTO.getPrefix()))
						{
							// start some activity for handling "mailto" link
					        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					        getContext().startActivity(intent);
					        
					        return;
						}
						
						// Any failure with the resolved link falls back to the URL originally
						// passed in.
						launchURLInBrowser(url);
					}
					catch (Exception e)
					{
						// we have an issue with the link. Try the original url
						launchURLInBrowser(finalURL);
					}
				}

				@Override
				public void onError(String finalURL) {
					LOGGER.w("Failed to handle url: "+ finalURL);
					// If detection fails, the original URL is still opened.
					launchURLInBrowser(finalURL);
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onError() {
			// On error the progress indicator is hidden, with no other cleanup.
			hideProgress();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void hideProgress()
		{
			GarvevoVideoView.this.hideProgress();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void showProgress() {
			GarvevoVideoView.this.showProgress();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void triggerFullscreen(final boolean fullscreen)
		{
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					currentVideo.setFullscreen(fullscreen);
				}
				
			});
			
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setNonLinearAds(Map<Long, List<Ad>> nonLinearAds)
		{
			contentPlayer.setNonLinearAds(nonLinearAds);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void stopAd() {
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					adPlayer.stop();
					adPlayer.reset();
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onAdFullscreenStateChanged(final boolean isFullscreen) {
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					if (! isFullscreen)
					{
						contentPlayer.setFullscreen(false);
					}
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onPrepared()
		{
			if (videoViewListener != null)
			{
				videoViewListener.onAdsPrepared();
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onCompletion() {
			if (onCompletionListener != null)
			{
				// No MediaPlayer instance is available here, so the listener receives null.
				onCompletionListener.onCompletion(null);
			}
			
			// Resets the ad player once the whole sequence has completed.
			adPlayer.reset();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void showSkipControl(final boolean show)
		{
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					skipAdBtn.setVisibility(show ? View.VISIBLE: View.INVISIBLE);
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onAdStarted(AdType adType, Map<AdType, CompanionView> companions) {
			if (videoViewListener != null)
			{
				videoViewListener.onLinearAdStarted(adType, companions);
			}
			
			if (configuration.isLinearAdCountDownEnabled())
			{
				// enable count down label
				handler.post(new SafeRunnable(){

					@Override
					public void safeRun() {
						adPlayer.getCounterLabel().setVisibility(View.VISIBLE);
					}
					
				});
			}
			
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onAdStopped(AdType adType)
		{
			if (videoViewListener != null)
			{
				videoViewListener.onLinearAdStopped(adType);
			}
			
			// hide count down 
			handler.post(new SafeRunnable(){

				@Override
				public void safeRun() {
					// Hidden whether or not the count-down is enabled, so a label cannot outlive
					// its ad.
					adPlayer.getCounterLabel().setVisibility(View.GONE);
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setNextAd(final Ad linearAd) {
			((Activity)context).runOnUiThread(new SafeRunnable(){

				@Override
				public void safeRun() {
					// The next ad is taken only while the player is free. A null ad or a busy
					// player leaves the queue unchanged.
					if (adPlayer.canReceiveNewAd() && linearAd != null)
					{
						adPlayer.setAd(linearAd);
					}
				}
				
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onAdProgressChanged(final AdType adType, final int currentVideoPosition,
				final int duration)
		{
			if (videoViewListener != null)
			{
				videoViewListener.onAdProgressChanged(adType, currentVideoPosition, duration);
			}
			
			if (configuration.isLinearAdCountDownEnabled())
			{
				// enable count down label
				handler.post(new SafeRunnable(){

					@Override
					public void safeRun() {
						// Worked example: duration 95000 ms and position 10000 ms give 85000 ms
						// remaining, so min 1 and sec 25. The label then reads 1:25.
						int remainingTime = duration - currentVideoPosition;
						
						// A position past the duration leaves the label showing its last value
						// instead of a negative time.
						if (remainingTime < 0)
						{
							LOGGER.v("Received errornous data regarding remaining time. Will not update the count-down label");
							return;
						}
						// update count down label
						int sec = (remainingTime / 1000) % 60;
						int min = (remainingTime / 1000) / 60;
						
						String countdownMessage = getCountdownText(min, sec);
						
						adPlayer.getCounterLabel().setVisibility(View.VISIBLE);
						adPlayer.getCounterLabel().bringToFront();
						adPlayer.getCounterLabel().setText(countdownMessage);
					}
					
					private String getCountdownText(int min, int sec)
					{
						// The localized template must contain the literal "$mm:$ss" placeholder.
						// Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
						String messageFormat = new LocalizedTextsProvider().getText(context, LocalizedTextsProvider.TextResources.TXT_COUNTDOWN_LABEL);
						
						if (min == 0)
						{
							// replace with simpler format (without minutes)
							messageFormat = messageFormat.replace("$mm:$ss", "%d");
							return String.format(Locale.ENGLISH, messageFormat, sec);
						}

						// %02d pads the seconds, so 1 minute 5 seconds renders as 1:05. Under a
						// minute, 42 seconds renders as plain 42.
						messageFormat = messageFormat.replace("$mm:$ss", "%d:%02d");
						
						return String.format(Locale.ENGLISH, messageFormat, min, sec);
						
					}
				});
			}
		}
		
	}
}
