/*
 * Returns user-facing SDK text, preferring a string resource the host app defines under a fixed
 * name and falling back to built-in English text when it does not.
 */
package com.garvevo.mobilesdk.publisher.locale;

import android.content.Context;

import java.lang.reflect.Field;

public class LocalizedTextsProvider {

	/**
	 * Each constant pairs the R.string field name looked up in the app with the text used when
	 * that lookup fails.
	 */
	public enum TextResources {
		TXT_NO_NETWORK("garvevo_no_network", "Please check your Internet connectivity."),
		TXT_CONFIRM("garvevo_confirm", "OK"),
		TXT_DONT_ALLOW("garvevo_dont_allow", "Don't Allow"),
		TXT_LOCATION_PERMISSION_PROMPT("garvevo_location_permission_prompt", "Do you want to allow the ad to use your current location?"),
		TXT_STORE_PICTURE_ALERT("garvevo_store_picture_prompt", "Do you want to allow the ad to store a picture in your gallery?"),
		TXT_STORE_SCREENSHOT_ALERT("garvevo_store_screenshot_prompt", "Do you want to allow the ad to take a screenshot and store it in your gallery?"),
		TXT_TAKE_PHOTO_ALERT("garvevo_take_picture_prompt", "Do you want to allow the ad to take a picture with your camera and store it in your gallery?"),
		TXT_CREATE_CALENDAR_EVENT_ALERT("garvevo_create_calendar_event", "Do you want to allow the ad to create an event in your calendar?"),
		TXT_COUNTDOWN_LABEL("garvevo_label_format", "Ad: $mm:$ss");

		TextResources(String resourceName, String defaultText) {
			this.resourceName = resourceName;
			this.defaultText = defaultText;
		}

		private String resourceName;
		private String defaultText;
	}

	public String getText(Context ctx, TextResources text) {
		try {
			// Resolves the resource id by reflection on the app's generated R$string class, named
			// from the context's package name, reading the static field with get(null); if that
			// class, field or resource is absent, the exception path returns defaultText.
			Class<?> strings = Class.forName(ctx.getPackageName() + ".R$string");
			Field resourceName = strings.getField(text.resourceName);
			Integer resourceValue = (Integer) resourceName.get(null);
			// getText returns a CharSequence. Styled text is not a String, so it is converted to
			// plain text.
			return ctx.getResources().getText(resourceValue).toString();
		} catch (Exception e) {
			// Fall back to the built-in text when the app does not define the resource.
			return text.defaultText;
		}
	}

}
