/*
 * Builds a vertical white form entirely in the constructor: a title, a category spinner, a
 * multi-line feedback field, an optional e-mail field, a device-information checkbox and a row
 * with Cancel and Send. It sets no listeners and keeps no fields, so other code can reach the
 * inputs and buttons only through the view tree, by their string tags.
 */
package com.pelleren;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import com.pelleren.PellerenSDK.PellerenFeedbackCategory;

/**
 * The feedback form that PellerenSDK shows in its dialog, built in code. PellerenSDK finds its parts by tag:
 * the feedback text and the e-mail address, the category (in the order of PellerenFeedbackCategory), whether
 * to add the device's state, and the send and cancel buttons.
 */
public class PellerenView extends LinearLayout {

	public PellerenView(Activity activity) {
		super(activity);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		// 16 dp is converted to pixels for the current screen, e.g. 32 px at a density of 2.0.
		int padding = dp(16);
		setPadding(padding, padding, padding, padding);

		TextView title = new TextView(activity);
		title.setText("Send feedback");
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		addView(title, wide());

		PellerenFeedbackCategory[] categories = PellerenFeedbackCategory.values();
		String[] labels = new String[categories.length];
		for (int i = 0; i < categories.length; i++) {
			// Turns each enum name into a label: FOO_BAR becomes "foo bar", then "Foo bar".
			// Locale.US keeps the lower-casing independent of the user's language. The labels keep
			// enum order, so a spinner position is an index into
			// PellerenFeedbackCategory.values().
			String name = categories[i].name().replace('_', ' ').toLowerCase(Locale.US);
			labels[i] = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}
		Spinner category = new Spinner(activity);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		category.setAdapter(adapter);
		category.setTag("pelleren_feedback_category");
		addView(category, wide());

		EditText feedback = new EditText(activity);
		feedback.setHint("Your feedback");
		// The multi-line flag lets Enter add line breaks, and TOP|START gravity keeps the text at
		// the top-left of the four-line box.
		feedback.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		feedback.setMinLines(4);
		feedback.setGravity(Gravity.TOP | Gravity.START);
		feedback.setTag("pelleren_feedback");
		addView(feedback, wide());

		EditText email = new EditText(activity);
		email.setHint("Your e-mail (optional)");
		email.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		email.setSingleLine(true);
		email.setTag("pelleren_email");
		addView(email, wide());

		CheckBox addinfo = new CheckBox(activity);
		addinfo.setText("Add device information");
		addinfo.setTextColor(Color.BLACK);
		addinfo.setTag("pelleren_addinfo_checkbox");
		addView(addinfo, wide());

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(HORIZONTAL);
		// END gravity pushes both buttons to the trailing edge, with Cancel placed before Send.
		buttons.setGravity(Gravity.END);
		Button cancel = new Button(activity);
		cancel.setText("Cancel");
		cancel.setTag("pelleren_cancel");
		buttons.addView(cancel);
		Button send = new Button(activity);
		send.setText("Send");
		send.setTag("pelleren_send");
		buttons.addView(send);
		addView(buttons, wide());
	}

	/**
	 * Builds new params on each call, filling the form's width and wrapping the child's height.
	 */
	private LinearLayout.LayoutParams wide() {
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				value, getResources().getDisplayMetrics());
	}
}
