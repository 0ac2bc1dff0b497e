package com.garvevo.mobilesdk.publisher.utils;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestInfoTest {

	/** Video caching stays refused: no manifest of the project carries the caching key. */
	@Test
	public void cachingKeyIsAbsentFromTheManifest() {
		assertFalse(new ManifestInfo(RuntimeEnvironment.getApplication()).isMetadataKeyPresent());
	}
}
