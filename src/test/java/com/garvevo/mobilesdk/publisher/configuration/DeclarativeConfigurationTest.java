/*
 * Builds banner and interstitial views from Robolectric attribute sets and checks which
 * configuration each view derives from its layout attributes. An alias with network ids gives a
 * GarvevoAdConfiguration, an mpid gives a GenericAdConfiguration, and an app name alone gives
 * none. Each test reads the result through getAdConfiguration and casts it to the expected type,
 * so a wrong type fails with a ClassCastException before any assertion runs.
 */
package com.garvevo.mobilesdk.publisher.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;

import com.garvevo.mobilesdk.R;
import com.garvevo.mobilesdk.publisher.model.PlacementType;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerView;
import com.garvevo.mobilesdk.publisher.view.GarvevoInterstitialView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The configuration a view takes from its layout attributes. */
@RunWith(RobolectricTestRunner.class)
public class DeclarativeConfigurationTest {

	/**
	 * One activity, built through setup(), is the context of every view created here; JUnit makes
	 * a new test instance, and so a new activity, for each test method.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void bannerAttributesMakeAGarvevoConfiguration() {
		// Every attribute value is a string, as in XML, so the view must parse port and the three
		// ids to numbers and "true" to a boolean, which the assertions below check.
		AttributeSet attributes = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.app_name, "app").addAttribute(R.attr.alias, "top")
				.addAttribute(R.attr.schema, "http").addAttribute(R.attr.domain, "127.0.0.1")
				.addAttribute(R.attr.port, "8080").addAttribute(R.attr.network_id, "12")
				.addAttribute(R.attr.subnetwork_id, "34").addAttribute(R.attr.group_id, "5")
				.addAttribute(R.attr.hide_after_refresh_interval, "true").build();
		GarvevoAdConfiguration configuration = (GarvevoAdConfiguration) new GarvevoBannerView(activity, attributes)
				.getAdConfiguration();

		assertEquals("app", configuration.getAppName());
		assertEquals("top", configuration.getAlias());
		assertEquals("127.0.0.1", configuration.getDomain());
		assertEquals(8080, configuration.getPort());
		assertEquals(Integer.valueOf(12), configuration.getNetworkId());
		assertEquals(Integer.valueOf(34), configuration.getSubnetworkId());
		assertEquals(Integer.valueOf(5), configuration.getGroupId());
		assertTrue(configuration.isHideAfterRefreshIntervalEnabled());
		// No attribute names the placement type; the banner view sets INLINE itself.
		assertEquals(PlacementType.INLINE, configuration.getPlacementType());
		assertTrue(configuration.isValid());
	}

	@Test
	public void anMpidMakesAGenericConfigurationAndNeitherMakesNone() {
		AttributeSet generic = Robolectric.buildAttributeSet().addAttribute(R.attr.app_name, "app")
				.addAttribute(R.attr.mpid, "mp1").addAttribute(R.attr.domain, "127.0.0.1").build();
		// The same app name and domain as the banner case, but with an mpid in place of alias and
		// ids; the interstitial view sets INTERSTITIAL.
		GenericAdConfiguration configuration = (GenericAdConfiguration) new GarvevoInterstitialView(activity, generic)
				.getAdConfiguration();
		assertEquals("mp1", configuration.getMpID());
		assertEquals(PlacementType.INTERSTITIAL, configuration.getPlacementType());
		// No hide_after_refresh_interval attribute was given, so the flag reads false.
		assertFalse(configuration.isHideAfterRefreshIntervalEnabled());

		AttributeSet neither = Robolectric.buildAttributeSet().addAttribute(R.attr.app_name, "app").build();
		// With neither an alias nor an mpid, the view builds no configuration and
		// getAdConfiguration returns null.
		assertNull(new GarvevoBannerView(activity, neither).getAdConfiguration());
	}
}
