/*
 * Base WebView for ad content. The constructor creates an offline tracking service from the
 * network monitor and a localized text provider; destroy shuts the tracking service down before
 * the WebView itself. The load helpers post work to the main looper so callers on other threads
 * can load content, and the intent helpers hand browser, dial and mail URLs to system activities.
 * showNoNetworkDialog combines the network monitor and localized texts to warn when the device is
 * offline.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;

public class SimpleAdView extends WebView {
	
	private static final SDKLogger LOGGER = SDKLogger.getInstance(SimpleAdView.class);
	protected LocalizedTextsProvider localizedTextsProvider;
	protected OfflineTrackingService offlineTrackingService;
	protected DeviceMonitors monitors;

	public SimpleAdView(Context context, DeviceMonitors monitors) {
		super(context);
		this.monitors = monitors;
		this.offlineTrackingService = new OfflineTrackingService(monitors.getNetworkMonitor());
		this.localizedTextsProvider = new LocalizedTextsProvider();
		LOGGER.d("New ad view created.");
	}

	/*
	* Initialize this view with the default settings.
	 */
	protected void initialize() {
		// Color 0 is fully transparent, so whatever lies behind the view shows through the ad's
		// empty areas.
		this.setBackgroundColor(0);

		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Content is always fetched from the network rather than the HTTP cache, and the
		// application cache is off as well.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);
		setScrollContainer(true);
	}

	protected void threadSafeLoadUrl(final String url){
		// A new Handler on the main looper per call; the load runs later on the UI thread, so this
		// returns before loading begins.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new SafeRunnable(){
			@Override
			public void safeRun(){
				loadUrl(url);
			}
		});
	}

	protected void threadSafeLoadData(final String data){
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new SafeRunnable(){
			@Override
			public void safeRun(){
				loadData(data, "text/html", "UTF-8");
			}
		});
	}
	
	@Override
	public void destroy() {
		LOGGER.d("Ad view destroyed.");
		offlineTrackingService.destroy();
		super.destroy();
	}

	protected void startDefaultBrowser(String url) {

		LOGGER.d("Will open default browser...");

		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		i.setData(uri);
		// Required because getContext() need not be an Activity, and starting an activity from
		// another context needs a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(i);
	}
	
	protected void openTelScreen(String url) {
		LOGGER.d("Will open dial screen...");
		// callto: links are rewritten to tel: so the dialer accepts them, e.g. callto:123 becomes
		// tel:123.
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace(SpecialLinkType.CALLTO.getPrefix(), SpecialLinkType.TEL.getPrefix())));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(i);		 
	
	}
	
	protected void openMailScreen(String url) {
		LOGGER.d("Will open mail screen...");
		Uri u = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, u);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(i);		 
	
	}
	
	/**
	 * Returns true only when the device is offline and the dialog was shown; returns false when
	 * connected or when building or showing the dialog throws, which is logged.
	 */
	protected boolean showNoNetworkDialog() {
		try {
			boolean isDeviceConnected = monitors.getNetworkMonitor().isDeviceConnected();
			if(!isDeviceConnected) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(localizedTextsProvider.getText(getContext(),
						LocalizedTextsProvider.TextResources.TXT_NO_NETWORK))
					   .setPositiveButton(localizedTextsProvider.getText(getContext(),
							   LocalizedTextsProvider.TextResources.TXT_CONFIRM), 
							   new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					            dialog.dismiss();
					           }
					       });
				
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		} catch (Exception e) {
            LOGGER.e("Failed to launch network notification alert.", e);
		}
        return false;
	}
}
