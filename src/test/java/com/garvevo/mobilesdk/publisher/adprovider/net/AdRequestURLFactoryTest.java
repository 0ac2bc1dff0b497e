/*
 * Builds ad request URLs through AdRequestURLFactory.createAdURL and checks their text. Garvevo
 * configurations give a path built from network and subnetwork with ';'-separated parameters, and
 * generic ones call adcall with an mpid. setUp connects PersistenceClient and creates the device
 * information and location monitor that every url call passes along. Other tests check the
 * required fields that make the factory throw AdRequestURLException, and the encoding and length
 * limits of key-value parameters.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.monitors.LocationMonitor;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRequestURLFactoryTest {

	private Context context;
	private DeviceInformationProvider deviceInformation;
	private LocationMonitor locationMonitor;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		PersistenceClient.connect(context);
		deviceInformation = new DeviceInformationProvider(context);
		locationMonitor = new LocationMonitor(context);
	}

	/**
	 * Port is the only variable, because port 0 is the case where the URL has no port; the alias
	 * contains a space to exercise encoding.
	 */
	private GarvevoAdConfiguration garvevo(int port) {
		GarvevoAdConfiguration configuration = new GarvevoAdConfiguration("My App");
		configuration.setSchema("http");
		configuration.setDomain("127.0.0.1");
		configuration.setPort(port);
		configuration.setNetworkId(12345);
		configuration.setSubnetworkId(6789);
		configuration.setAlias("top banner");
		return configuration;
	}

	/**
	 * Takes Object and casts to BaseAdConfiguration, so Garvevo and generic configurations can
	 * share one loop; the third argument is always null here.
	 */
	private String url(Object configuration, String deliveryId) throws AdRequestURLException {
		return new AdRequestURLFactory().createAdURL((com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration) configuration,
				deviceInformation, null, deliveryId, locationMonitor);
	}

	@Test
	public void garvevoUrlCarriesPlacementAndAppParameters() throws Exception {
		GarvevoAdConfiguration configuration = garvevo(8080);
		configuration.setGroupId(4711);
		String url = url(configuration, "d1");

		// Network and subnetwork are joined by a dot (12345.6789), and spaces in alias and app
		// name are percent-encoded as %20.
		assertTrue(url, url.startsWith("http://127.0.0.1:8080/adsdk/3.0/12345.6789/0/0/-1/GARVEVO;alias=top%20banner;kvappn=My%20App;"));
		assertTrue(url, url.contains(";kvmversion=5;sdkversion=3_8_3;"));
		// Group id and delivery id follow the other parameters, just before tagType=banner.
		assertTrue(url, url.contains(";grp=4711;deliveryID=d1;tagType=banner"));
		// No trailing separator after the last parameter.
		assertFalse(url, url.endsWith(";"));
		// port 0: no port in the host part
		assertTrue(url(garvevo(0), null).startsWith("http://127.0.0.1/adsdk/3.0/12345.6789/"));
	}

	@Test
	public void missingRequiredFieldsFail() {
		// Each of these lacks exactly one required field: an empty alias, a null network id, and a
		// generic configuration with no mpID.
		GarvevoAdConfiguration noAlias = garvevo(0);
		noAlias.setAlias("");
		GarvevoAdConfiguration noNetwork = garvevo(0);
		noNetwork.setNetworkId(null);
		GenericAdConfiguration noMpid = new GenericAdConfiguration("app");
		noMpid.setDomain("127.0.0.1");
		for (Object configuration : new Object[] {noAlias, noNetwork, noMpid}) {
			try {
				url(configuration, null);
				fail("built a URL without a required field");
			} catch (AdRequestURLException expected) {
				// the ad request is not made
			}
		}
	}

	/** Key-values: encoded, several values of a key joined by ':', keys over 16 and values over 48 characters dropped. */
	@Test
	public void keyValueParametersKeepTheirLimits() throws Exception {
		// red is given twice, the second key has 17 characters (over 16), and the size value is 49
		// characters (over 48).
		GarvevoAdConfiguration configuration = garvevo(0);
		configuration.addKeyValueParameter("color", "red", "dark blue", "red");
		configuration.addKeyValueParameter("abcdefghijklmnopq", "x");
		// Builds 49 'a' characters: the new char array is all '\0', and each '\0' is replaced.
		configuration.addKeyValueParameter("size", new String(new char[49]).replace('\0', 'a'));
		configuration.addKeyValueParameter("bad<key>", "x");
		String url = url(configuration, null);

		// Only color survives, after tagType. The duplicate red is dropped, values are joined by
		// ':', and the space in a value is encoded as '+', unlike the %20 used in the alias. The
		// long key, the long value and bad<key> do not appear.
		assertTrue(url, url.endsWith(";tagType=banner;kvcolor=red:dark+blue"));

	}

	@Test
	public void genericUrlCallsAdcallWithTheMpid() throws Exception {
		// Port 8443 is kept in the host part, and the space in the mpID comes out as %20.
		GenericAdConfiguration configuration = new GenericAdConfiguration("app");
		configuration.setSchema("https");
		configuration.setDomain("127.0.0.1");
		configuration.setPort(8443);
		configuration.setMpID("mp 1");
		String url = url(configuration, null);

		assertTrue(url, url.startsWith("https://127.0.0.1:8443/adcall?mpid=mp%201;"));
		assertTrue(url, url.contains(";kvappn=app;"));
	}
}
