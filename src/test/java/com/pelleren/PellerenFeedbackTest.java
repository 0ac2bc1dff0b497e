/*
 * Checks the feedback dialog and the direct submitFeedback call: their validation, the JSON sent
 * to the "supportdesk" endpoint, the listener's result and the toasts shown. It also checks when
 * the SDK registers. Form fields are found by their tags. The listener, whose events read
 * "completed" or "error: <message>", comes from PellerenTestSupport, along with the server and the
 * process helpers.
 */
package com.pelleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelleren.PellerenSDK.PellerenFeedbackCategory;
import com.pelleren.utils.PellerenUtils;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PellerenServer;

@RunWith(RobolectricTestRunner.class)
public class PellerenFeedbackTest extends PellerenTestSupport {


	@Test
	public void feedbackDialogSendsFeedbackAndShowsTheReply() throws Exception {
		PellerenSDK sdk = start(KEY);
		Activity activity = activity();

		sdk.openFeedbackDialog(activity, listener);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View form = dialog.getWindow().getDecorView();
		((EditText) form.findViewWithTag("pelleren_feedback")).setText("The map is slow");
		((EditText) form.findViewWithTag("pelleren_email")).setText("ann@example.com");
		form.findViewWithTag("pelleren_send").performClick();

		// A valid send closes the dialog at once; the listener hears back only after the request.
		assertFalse(dialog.isShowing());
		waitForEvents(1);
		assertEquals(Arrays.asList("completed"), events());
		PellerenServer.Received request = server.getReceived("supportdesk").get(0);
		JSONObject feedback = new JSONObject(request.message()).getJSONObject("feedback");
		assertEquals("The map is slow", feedback.getString("text"));
		assertEquals("ann@example.com", feedback.getString("email"));
		assertEquals("feedback", feedback.getString("tag"));
		// The uuid is the one the SDK stored in preferences. The key travels in the request
		// parameters, not in the feedback object.
		assertEquals(PellerenUtils.readPreference(app, "uuid"), feedback.getString("uuid"));
		assertEquals(KEY, new JSONObject(request.parameters()).getString("secret_key"));
		String reply = new JSONObject(request.answer).getJSONObject("body").getString("message");
		// Two toasts are shown: the message from the server's answer body and the SDK's own
		// success text.
		assertTrue(ShadowToast.showedToast(reply));
		assertTrue(ShadowToast.showedToast("Feedback submitted successfully"));
	}

	@Test
	public void emptyFeedbackIsRefusedWithTheCodesText() throws Exception {
		PellerenSDK sdk = start(KEY);
		sdk.openFeedbackDialog(activity(), listener);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View form = dialog.getWindow().getDecorView();
		form.findViewWithTag("pelleren_send").performClick();

		// Empty text keeps the dialog open, marks the field and also tells the listener.
		assertTrue(dialog.isShowing());
		assertEquals("Please enter valid feedback.",
				((EditText) form.findViewWithTag("pelleren_feedback")).getError().toString());
		assertEquals(Arrays.asList("error: Please enter valid feedback."), events());

		sdk.submitFeedback(listener, "ann@example.com", "", PellerenFeedbackCategory.BUG, false);
		waitForEvents(2);
		// The direct call refuses empty text with the same words but without the final period.
		assertEquals("error: Please enter valid feedback", events().get(1));
		assertTrue(server.getReceived("supportdesk").isEmpty());
	}

	@Test
	public void formSendsTheChosenCategoryAndTheDeviceStateWhenTicked() throws Exception {
		PellerenSDK sdk = start(KEY);
		sdk.openFeedbackDialog(activity(), listener);
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) form.findViewWithTag("pelleren_feedback")).setText("Dark mode, please");
		EditText email = (EditText) form.findViewWithTag("pelleren_email");
		email.setText("ann@");
		((Spinner) form.findViewWithTag("pelleren_feedback_category"))
				.setSelection(PellerenFeedbackCategory.FEATURE_REQUEST.ordinal());
		((CheckBox) form.findViewWithTag("pelleren_addinfo_checkbox")).setChecked(true);
		// The spinner is set by the enum's ordinal, which works only while it lists the categories
		// in enum order. The ticked box adds the device state.
		form.findViewWithTag("pelleren_send").performClick();

		assertEquals("Please enter valid email.", email.getError().toString());
		// A malformed email keeps the dialog open and sends nothing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		email.setText("ann@example.com");
		form.findViewWithTag("pelleren_send").performClick();
		waitForEvents(1);
		assertEquals(1, server.getReceived("supportdesk").size());
		JSONObject feedback = new JSONObject(server.getReceived("supportdesk").get(0).message())
				.getJSONObject("feedback");
		// FEATURE_REQUEST is sent as the tag "feature".
		assertEquals("feature", feedback.getString("tag"));
		assertEquals("ann@example.com", feedback.getString("email"));
		JSONObject deviceState = feedback.getJSONObject("device_state");
		assertTrue(deviceState.getJSONObject("device_info").has("model"));
		assertTrue(deviceState.getJSONObject("network_state").has("connected"));
	}

	@Test
	public void submitFeedbackWithoutTheDialogSendsAndTellsTheListener() throws Exception {
		PellerenSDK sdk = start(KEY);
		sdk.submitFeedback(listener, "", "It crashed on login", PellerenFeedbackCategory.BUG, false);

		waitForEvents(1);
		assertEquals(Arrays.asList("completed"), events());
		JSONObject feedback = new JSONObject(server.getReceived("supportdesk").get(0).message())
				.getJSONObject("feedback");
		assertEquals("It crashed on login", feedback.getString("text"));
		assertEquals("bug", feedback.getString("tag"));
		// An empty email is sent as "unknown", and the false last argument leaves device_state
		// out.
		assertEquals("unknown", feedback.getString("email"));
		assertFalse(feedback.has("device_state"));
	}

	@Test
	public void failedSubmissionTellsTheListenerAndShowsTheNetworkError() throws Exception {
		PellerenSDK sdk = start(KEY);
		server.refuseSecretKey(KEY);
		sdk.submitFeedback(listener, "", "Hello", PellerenFeedbackCategory.OTHER, false);
		waitForEvents(1);
		// A refused key reaches the listener as the server's message.
		assertEquals(Arrays.asList("error: invalid secret_key"), events());

		server.stop();
		sdk.openFeedbackDialog(activity(), listener);
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) form.findViewWithTag("pelleren_feedback")).setText("Hello again");
		form.findViewWithTag("pelleren_send").performClick();
		waitForEvents(2);
		// With the server gone, the listener gets a generic error and the user sees a network
		// toast.
		assertEquals(Arrays.asList("error: invalid secret_key", "error: Internal error occurred"), events());
		assertTrue(ShadowToast.showedToast("Error occured, please check network connection"));
	}

	@Test
	public void sdkRegistersOnFirstStartAndWhenTheKeyChangesAndStaysClosedWhenRefused() throws Exception {
		start(KEY);
		JSONObject registration = new JSONObject(server.getReceived("register").get(0).message());
		// The first start registers with new_install true, the app's version code and the stored
		// uuid.
		assertTrue(registration.getBoolean("new_install"));
		assertEquals(PellerenUtils.getAppVersionCode(app), registration.getString("app_version_code"));
		assertEquals(PellerenUtils.readPreference(app, "uuid"), registration.getJSONObject("init").getString("uuid"));

		newProcess();
		PellerenSDK again = PellerenSDK.getPellerenSDKInstance(app, KEY);
		again.openFeedbackDialog(activity(), listener);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The same key in a new process causes no second registration, and the dialog still opens.
		assertEquals(1, server.getReceived("register").size());

		newProcess();
		start("app-secret-2");
		// A different key registers again.
		assertEquals(2, server.getReceived("register").size());

		newProcess();
		server.refuseSecretKey("app-secret-3");
		PellerenSDK refused = PellerenSDK.getPellerenSDKInstance(app, "app-secret-3");
		waitUntil("the refusal to be kept", new Callable<Boolean>() {
			public Boolean call() {
				// The refusal is kept as init false.
				return !PellerenUtils.readPreference(app, "init", true);
			}
		});
		assertEquals(3, server.getReceived("register").size());
		int dialogs = ShadowDialog.getShownDialogs().size();
		refused.openFeedbackDialog(activity(), listener);
		// Once the key is refused, openFeedbackDialog shows nothing.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
