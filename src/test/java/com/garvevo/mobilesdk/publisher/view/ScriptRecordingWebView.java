package com.garvevo.mobilesdk.publisher.view;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeps only the last script it was asked to run; this one keeps them all, in order, so a
 * test can read every change and error event the SDK injected into the ad's page.
 */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {

	private final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
		super.evaluateJavascript(script, callback);
	}

	/** The scripts run so far, in order. */
	public List<String> getScripts() {
		synchronized (scripts) {
			return new ArrayList<String>(scripts);
		}
	}
}
