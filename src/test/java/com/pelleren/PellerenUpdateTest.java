/*
 * Robolectric tests of the SDK's update flow, with the server told what version to offer before
 * the SDK starts. checkForUpdate registers the activity and waits for sdk.updateTask to finish;
 * the tests then inspect the latest AlertDialog, the intents the activity started and the requests
 * the server recorded. They cover an accepted update that downloads an APK and starts its install,
 * no dialog without an offer, a declined update that is not shown again, and a forced update. The
 * forced update cannot be cancelled, hides its negative button, opens the download URL and
 * finishes the activity.
 */
package com.pelleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PellerenUpdateTest extends PellerenTestSupport {

	/** Asks the server for an update and waits until the answer was handled. */
	void checkForUpdate(final PellerenSDK sdk, Activity activity) throws Exception {
		sdk.registerUpdateReceiver(activity);
		waitUntil("the update check", new Callable<Boolean>() {
			public Boolean call() {
				// AsyncTask sets FINISHED only after onPostExecute has run, so the answer,
				// including any dialog it shows, has been handled on the main thread by then.
				return sdk.updateTask.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
	}

	@Test
	public void updateCheckShowsTheDialogDownloadsAndStartsTheInstall() throws Exception {
		server.offerUpdate(2, "New version", "Version 2 is out", true, false);
		PellerenSDK sdk = start(KEY);
		final Activity activity = activity();

		checkForUpdate(sdk, activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("New version", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 2 is out", shadowOf(dialog).getMessage().toString());
		// The body of the first config request is JSON whose request_type is "config".
		assertEquals("config", new JSONObject(server.getReceived("config").get(0).parameters()).getString("request_type"));

		// The download runs in the background, so the install intent is awaited rather than read
		// at once.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the install intent", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(1, server.getReceived("download").size());
		// The intent's data is a local file path; the APK is opened as a zip, and its manifest
		// entry must name <package>-2.apk, tying the saved file to offered version 2.
		ZipFile apk = new ZipFile(install.getData().getPath());
		try {
			String manifest = new String(apk.getInputStream(apk.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
			assertTrue(manifest, manifest.contains(app.getPackageName() + "-2.apk"));
		} finally {
			apk.close();
		}
	}

	@Test
	public void updateIsOfferedOnlyWhenNewerAndShownOnce() throws Exception {
		PellerenSDK sdk = start(KEY);
		Activity activity = activity();
		checkForUpdate(sdk, activity);
		// Without an offer, the check shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		server.offerUpdate(2, "New version", "Version 2 is out", true, false);
		checkForUpdate(sdk, activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Declining closes the optional dialog but leaves the activity running.
		assertFalse(activity.isFinishing());

		checkForUpdate(sdk, activity);
		// The same dialog object is still the latest, so the declined version was not shown again,
		// even though three checks sent three config requests.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, server.getReceived("config").size());
		assertTrue(server.getReceived("download").isEmpty());
	}

	@Test
	public void forcedUpdateIsShownAgainOpensTheUrlAndFinishesTheActivity() throws Exception {
		server.offerUpdate(2, "New version", "Version 2 is out", false, false);
		PellerenSDK sdk = start(KEY);
		Activity activity = activity();
		checkForUpdate(sdk, activity);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

		server.offerUpdate(3, "Required update", "Version 3 is required", false, true);
		checkForUpdate(sdk, activity);
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		// The forced offer brings up a new dialog object, even though version 2 was already shown.
		assertFalse(forced == first);
		assertEquals("Required update", shadowOf(forced).getTitle().toString());
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:" + server.getPort() + "/download/" + app.getPackageName() + "-3.apk",
				browser.getDataString());
		assertTrue(activity.isFinishing());
		// The SDK itself downloads nothing; it only hands the URL on and finishes the activity.
		assertTrue(server.getReceived("download").isEmpty());
	}
}
