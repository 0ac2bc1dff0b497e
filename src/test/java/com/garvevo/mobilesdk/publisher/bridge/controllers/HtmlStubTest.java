package com.garvevo.mobilesdk.publisher.bridge.controllers;

import static org.junit.Assert.assertTrue;

import com.garvevo.mobilesdk.R;
import com.garvevo.mobilesdk.publisher.io.IOUtils;

import java.text.MessageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The raw html stub filled as GarvevoHtmlBuilder fills it: {0} ormma_bridge.js, {1} ormma.js,
 * {2} mraid.js, {3} the ad's script tag.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlStubTest {

	@Test
	public void stubFormatsIntoAPageLoadingTheBridgeScriptsBeforeTheAd() throws Exception {
		String stub = IOUtils.toString(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.garvevo_html_stub));
		String adScript = "<script type=\"text/javascript\">document.write('<b>{ad}</b>');</script>";

		String html = MessageFormat.format(stub, "file:///sdk/ormma_bridge.js", "file:///sdk/ormma.js",
				"file:///sdk/mraid.js", adScript);

		int bridge = html.indexOf("src=\"file:///sdk/ormma_bridge.js\"");
		int ormma = html.indexOf("src=\"file:///sdk/ormma.js\"");
		int mraid = html.indexOf("src=\"file:///sdk/mraid.js\"");
		int ad = html.indexOf(adScript);
		assertTrue(html, bridge >= 0 && bridge < ormma && ormma < mraid && mraid < ad);
		// the pattern's own braces come out as text, not as arguments
		assertTrue(html, html.contains("{ margin: 0;") && !html.contains("'"  + "{'"));
	}
}
