/*
 * Resolves an SDK text so the host app can override it. getText uses reflection to look for a
 * string field with the constant's name in the app's own R$string class and reads that resource.
 * If the class or field is missing, or any step fails, it falls back to the SDK's bundled resource
 * id stored in the enum constant.
 */
package com.garvevo.mobilesdk.publisher.locale;

import android.content.Context;

import com.garvevo.mobilesdk.R;

import java.lang.reflect.Field;

public class LocalizedTextsProvider {
	
	public String getText(Context ctx, TextResources text) {
		String result = "";
		try {
			// Built from the app's package name, so this finds the host app's generated R class
			// and not the SDK's com.garvevo.mobilesdk.R.
			Class<?> stringClz = Class.forName(ctx.getPackageName() + ".R$string");
			Field resField = stringClz.getField(text.resourceName);
			// The R field is static, so get(null) is enough; its value is the app's resource id
			// for that name.
			Integer resValue = (Integer) resField.get(null);
			result = ctx.getResources().getText(resValue).toString();
		} catch (Exception e) {
			// Fallback for any failure above, using the id compiled into the SDK.
			result = ctx.getResources().getString(text.resId);
		}
		return result;
	}
	
	/**
	 * resourceName must match a field name in the app's R$string; it is the fallback resource's name.
	 */
	public enum TextResources {
		TXT_NO_NETWORK("garvevo_no_network", R.string.garvevo_no_network),
		TXT_CONFIRM("garvevo_confirm", R.string.garvevo_confirm),
		TXT_DONT_ALLOW("garvevo_dont_allow", R.string.garvevo_dont_allow),
		TXT_LOCATION_PERMISSION_PROMPT("garvevo_location_permission_prompt", R.string.garvevo_location_permission_prompt),
		TXT_STORE_PICTURE_ALERT("garvevo_store_picture_prompt", R.string.garvevo_store_picture_prompt),
		TXT_STORE_SCREENSHOT_ALERT("garvevo_store_screenshot_prompt", R.string.garvevo_store_screenshot_prompt),
		TXT_TAKE_PHOTO_ALERT("garvevo_take_picture_prompt", R.string.garvevo_take_picture_prompt),
		TXT_CREATE_CALENDAR_EVENT_ALERT("garvevo_create_calendar_event", R.string.garvevo_create_calendar_event),
		TXT_COUNTDOWN_LABEL("garvevo_label_format", R.string.garvevo_label_format),
		TXT_DEBUG_LANDING_PAGE("garvevo_debug_mode_description_title", R.string.garvevo_debug_mode_description_title);

		private String resourceName;
		private int resId;

		TextResources(String resourceName, int resId) {
			this.resourceName = resourceName;
			this.resId = resId;
		}
	}

}
