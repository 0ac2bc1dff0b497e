package com.garvevo.mobilesdk.publisher.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeResolverTest {

	/**
	 * Cached ad resources are named after the URL's last segment, query string included, and a
	 * name already taken gets "_1", "_2", ...: the type still follows the extension.
	 */
	@Test
	public void typeFollowsTheExtensionOfTheDownloadedFileName() {
		assertEquals("text/html", MimeTypeResolver.resolveMimeType("/data/data/app/cache/ad/index.HTML"));
		assertEquals("image/png", MimeTypeResolver.resolveMimeType("/data/data/app/cache/ad/logo.png_2"));
		assertEquals("application/javascript", MimeTypeResolver.resolveMimeType("/data/data/app/cache/ad/ad.js?v=3_1"));
		assertNull(MimeTypeResolver.resolveMimeType("/data/data/app/cache/ad.d/README"));
	}
}
