package com.garvevo.mobilesdk.publisher.bridge.controllers;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page of a rich ad as GarvevoHtmlBuilder writes it from the raw html stub: the three bridge scripts,
 * copied out of the raw resources, load before the ad's script.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlStubTest {

	@Test
	public void pageLoadsTheBridgeScriptsBeforeTheAd() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Ad ad = new Ad();
		ad.setHtml5Content("document.write('<b>{ad}</b>');");

		String url = new GarvevoHtmlBuilder(new GarvevoAdConfiguration("HtmlStubTest"), null)
				.buildMraidHtml(context, ad, 1);
		String html = new String(Files.readAllBytes(Paths.get(URI.create(url))), StandardCharsets.UTF_8);

		int bridge = html.indexOf("ormma_bridge.js\"");
		int ormma = html.indexOf("/ormma.js\"");
		int mraid = html.indexOf("/mraid.js\"");
		int script = html.indexOf("<script type=\"text/javascript\">document.write('<b>{ad}</b>');</script>");
		assertTrue(html, bridge >= 0 && bridge < ormma && ormma < mraid && mraid < script);
		for (String name : new String[] {"ormma_bridge.js\"", "/ormma.js\"", "/mraid.js\""}) {
			int end = html.indexOf(name) + name.length() - 1;
			String path = html.substring(html.lastIndexOf("file://", end) + 7, end);
			assertTrue(path, new File(path).length() > 0);
		}
		// the pattern's own braces come out as text, not as arguments
		assertTrue(html, html.contains("{ margin: 0;"));
	}
}
