/*
 * Connects persistence and compares the device id reported by one DeviceInformationProvider with
 * the id that a second provider's URL builder writes into a banner request. The shared id is what
 * links the two.
 */
package com.garvevo.mobilesdk.publisher.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.adprovider.net.GarvevoURLBuilder;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationProviderTest {

	/**
	 * A banner's ad request carries the device's advertising id, read through DeviceIDProvider
	 * from the Play services client, with its limit-ad-tracking flag; the id stays the same for
	 * later providers of the same app.
	 */
	@Test
	public void adRequestCarriesTheAdvertisingIdOfTheDevice() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PersistenceClient.connect(context);
		GarvevoAdConfiguration configuration = new GarvevoAdConfiguration("exampleApp");
		configuration.setDomain("127.0.0.1");
		configuration.setPort(8089);
		configuration.setNetworkId(12);
		configuration.setSubnetworkId(34);
		configuration.setAlias("banner-alias");

		DeviceID deviceId = new DeviceInformationProvider(context).getDeviceId();
		String url = new GarvevoURLBuilder(configuration, new DeviceInformationProvider(context), null, "delivery", null)
				.buildURL();

		assertEquals(DeviceID.Source.ADVERTISING_ID, deviceId.getSource());
		assertNotNull(deviceId.getId());
		// No schema was set, so the URL starts with http; domain and port are joined by ':', and
		// the network and subnetwork ids by a dot, so 12 and 34 give 12.34.
		assertTrue(url, url.startsWith("http://127.0.0.1:8089/adsdk/3.0/12.34/"));
		// The first provider's id is searched for in the URL built from the second provider, so
		// both providers must report the same value.
		assertTrue(url, url.contains(";appguid=" + deviceId.getId() + ";limitadtracking=false;"));
	}
}
