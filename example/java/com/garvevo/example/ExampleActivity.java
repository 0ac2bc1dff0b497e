package com.garvevo.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvevo.mobilesdk.analytics.GarvevoMobileAnalytics;
import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVastModelProvider;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVastModelProviderCallback;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.VastModelBitMaskFlags;
import com.garvevo.mobilesdk.publisher.vast.cache.IncompleteConfigurationException;
import com.garvevo.mobilesdk.publisher.vast.cache.VideoAdsCache;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerView;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerViewCallback;
import com.garvevo.mobilesdk.publisher.view.GarvevoInterstitialView;
import com.garvevo.mobilesdk.publisher.view.GarvevoInterstitialViewCallback;
import com.pelleren.PellerenSDK;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The example host app: one screen that places the SDK's views and calls its public API as an app would.
 * Every callback it hears is printed and kept in {@link #events}.
 */
public class ExampleActivity extends Activity {

	/**
	 * Intent extra keys for the ports. getIntExtra falls back to 0 when an extra is absent.
	 */
	public static final String EXTRA_AD_PORT = "adPort";
	public static final String EXTRA_ANALYTICS_PORT = "analyticsPort";

	/**
	 * Written by say and read by the test runner. The synchronizedList wrapper locks single calls
	 * only, so any code that iterates it must hold the list's own lock, as ExampleApp.heard does.
	 */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Holds each banner passed to start, in start order, so onDestroy can stop all of them.
	 */
	private final List<GarvevoBannerView> banners = new ArrayList<GarvevoBannerView>();
	private GarvevoInterstitialView interstitial;
	private PellerenSDK pelleren;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example_activity);
		int adPort = getIntent().getIntExtra(EXTRA_AD_PORT, 0);

		// The banner of the layout
		GarvevoBannerView banner = (GarvevoBannerView) findViewById(R.id.example_banner);
		// Only the port of the layout banner's existing configuration is changed, in place, before
		// start loads it.
		banner.getAdConfiguration().setPort(adPort);
		start(banner, "banner");

		// A banner made in code whose key-values ask the server for custom mediation
		GarvevoAdConfiguration mediated = configuration(adPort, "example-mediated");
		// When the server honours this key-value, the banner reports onCustomMediation, which
		// start's callback prints as "mediated banner: onCustomMediation".
		mediated.addKeyValueParameter("mediation", "custom");
		start(bannerInCode(mediated), "mediated banner");

		// an alias the server has no ad for
		start(bannerInCode(configuration(adPort, "no-such-alias")), "unknown banner");

		// The interstitial, over the content
		interstitial = new GarvevoInterstitialView(this);
		// Added to the content frame with MATCH_PARENT in both directions, so the interstitial
		// covers the whole content area.
		content().addView(interstitial, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		interstitial.setAdConfiguration(configuration(adPort, "example-interstitial"));
		interstitial.setViewCallback(new GarvevoInterstitialViewCallback() {
			@Override
			public void onAdSuccess() {
				say("interstitial: onAdSuccess");
			}

			@Override
			public void onAdFailure(ErrorCause cause) {
				say("interstitial: onAdFailure " + cause);
			}

			@Override
			public void onAdDismiss() {
				say("interstitial: onAdDismiss");
			}
		});
		// Called only after the configuration and callback are set, so the load uses this
		// configuration and its outcome reaches the callback.
		interstitial.load();

		// The VAST model of a pre-roll, for the app's own player
		GarvevoVideoConfiguration video = new GarvevoVideoConfiguration("Example");
		video.setDomain("127.0.0.1");
		video.setPort(adPort);
		video.setNetworkId(1234);
		video.setSubnetworkId(5678);
		video.setAlias("example-video");
		video.setLinearAdTypes(AdType.PRE_ROLL);
		// The flags are combined with bitwise OR into one mask that asks for the pre-roll and the
		// bottom companion.
		new GarvevoVastModelProvider(this).fetchVastModel(video, VastModelBitMaskFlags.FLAG_PREROLL
				| VastModelBitMaskFlags.FLAG_COMPANION_BOTTOM, new GarvevoVastModelProviderCallback() {
			@Override
			public void onVastModelProvided(VastResponse response) {
				// Takes the first InLine and its first Linear creative. A response with neither
				// would make get(0) throw inside the callback.
				Linear linear = response.getAllInLines().get(0).getCreativesOfType(Linear.class).get(0);
				say("video model: onVastModelProvided, VAST " + response.getVersion() + ", linear ad of "
						+ linear.getDuration() + " ms, " + linear.getMediaFiles().size() + " media files");
			}

			@Override
			public void onError() {
				say("video model: onError");
			}
		});

		// Caching video ads, which needs a key in the manifest
		try {
			// Used only as a probe: the instance is discarded. getInstance throws
			// IncompleteConfigurationException when the manifest key is absent, and that path
			// prints the refusal.
			VideoAdsCache.getInstance(this);
			say("video caching: available");
		} catch (IncompleteConfigurationException e) {
			say("video caching: refused, " + e.getMessage());
		}

		// Analytics, pointed at its server
		GarvevoMobileAnalytics.getInstance().setScheme("http").setDomain("127.0.0.1")
				.setPort(getIntent().getIntExtra(EXTRA_ANALYTICS_PORT, 0));

		// Pelleren, whose server was set with PellerenNetworkUtils.setServerBaseUrl before
		pelleren = PellerenSDK.getPellerenSDKInstance(getApplicationContext(), "example-secret-key");
		// Each click opens a new feedback dialog. The listener reports either an error or
		// completion through say, where the test waits on the "feedback: on" prefix.
		findViewById(R.id.example_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pelleren.openFeedbackDialog(ExampleActivity.this, new PellerenListener() {
					@Override
					public void onPellerenError(PellerenError error) {
						say("feedback: onPellerenError " + error.getMessage());
					}

					@Override
					public void onPellerenActionCompleted() {
						say("feedback: onPellerenActionCompleted");
					}
				});
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		GarvevoMobileAnalytics analytics = GarvevoMobileAnalytics.getInstance();
		// Registers the activity before logging. Each onStart logs a register and a purchase, so
		// starting twice sends both events twice.
		analytics.onActivityStarted(this);
		analytics.logRegisterEvent();
		analytics.logPurchaseEvent("coins", "starter pack", 4.99, "EUR");
	}

	@Override
	protected void onStop() {
		// Runs before super.onStop, mirroring onStart, where the SDK hears of the activity after
		// super.onStart.
		GarvevoMobileAnalytics.getInstance().onActivityStopped(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the layout banner and both code-made banners, because start added each of them.
		for (GarvevoBannerView banner : banners) {
			banner.stop();
		}
		// interstitial is assigned in onCreate, so this relies on onCreate having completed.
		interstitial.stop();
		super.onDestroy();
	}

	/** The app closes its interstitial. */
	public void closeInterstitial() {
		// Dismissing leads to onAdDismiss on the interstitial's callback, which the test awaits
		// after calling this.
		interstitial.dismiss();
	}

	/**
	 * Each call returns a new object for the local server, so banners never share a configuration.
	 * Only the alias differs between calls.
	 */
	private GarvevoAdConfiguration configuration(int port, String alias) {
		GarvevoAdConfiguration configuration = new GarvevoAdConfiguration("Example");
		configuration.setSchema("http");
		configuration.setDomain("127.0.0.1");
		configuration.setPort(port);
		configuration.setNetworkId(1234);
		configuration.setSubnetworkId(5678);
		configuration.setAlias(alias);
		return configuration;
	}

	/**
	 * The banner is added to example_root at a fixed 320 by 50 pixels, and its configuration is
	 * set before start calls load.
	 */
	private GarvevoBannerView bannerInCode(GarvevoAdConfiguration configuration) {
		GarvevoBannerView banner = new GarvevoBannerView(this);
		((ViewGroup) findViewById(R.id.example_root)).addView(banner, new ViewGroup.LayoutParams(320, 50));
		banner.setAdConfiguration(configuration);
		return banner;
	}

	/**
	 * The name prefixes every event this banner reports, for example "unknown banner: onAdFailure
	 * ...", so waiting for "unknown banner: on" matches success and failure alike.
	 */
	private void start(GarvevoBannerView banner, final String name) {
		banners.add(banner);
		banner.setViewCallback(new GarvevoBannerViewCallback() {
			@Override
			public void onAdSuccess() {
				say(name + ": onAdSuccess");
			}

			@Override
			public void onAdFailure(ErrorCause cause) {
				say(name + ": onAdFailure " + cause);
			}

			@Override
			public void onCustomMediation() {
				say(name + ": onCustomMediation");
			}
		});
		banner.load();
	}

	/**
	 * The platform's content frame, the parent into which setContentView placed the layout.
	 */
	private FrameLayout content() {
		return (FrameLayout) findViewById(android.R.id.content);
	}

	/**
	 * The event is stored before it is printed, so a poller never sees a printed callback that is
	 * missing from events.
	 */
	private void say(String event) {
		events.add(event);
		System.out.println("  callback  " + event);
	}
}
