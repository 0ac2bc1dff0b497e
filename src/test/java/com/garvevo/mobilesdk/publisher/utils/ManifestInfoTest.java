package com.garvevo.mobilesdk.publisher.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestInfoTest {

	/**
	 * The SDK's manifest declares the caching service, but video caching stays refused: no manifest
	 * of the project carries the caching key.
	 */
	@Test
	public void cachingServiceIsDeclaredWhileTheCachingKeyIsAbsent() {
		ManifestInfo manifestInfo = new ManifestInfo(RuntimeEnvironment.getApplication());

		assertTrue(manifestInfo.isCachingServicePresent());
		assertFalse(manifestInfo.isMetadataKeyPresent());
	}
}
