/*
 * Resolves user-facing prompt texts through one shared instance. init stores the first context it
 * gets. getText looks up a string resource named by the enum in the host app's generated R$string
 * class, and falls back to a built-in English text.
 */
package com.garvevo.mobilesdk.locale;

import android.content.Context;

import java.lang.reflect.Field;

public class LocalizedTextsProvider
{

	/**
	 * Each constant pairs a string resource name with the text used when that resource can't be
	 * read.
	 */
	public enum TextResources
	{
		TXT_NO_NETWORK("garvevo_no_network", "Please check your Internet connectivity."),
		TXT_CONFIRM("garvevo_confirm", "OK"),
		TXT_DONT_ALLOW("garvevo_dont_allow", "Don't Allow"),
		TXT_LOCATION_PERMISSION_PROMPT("garvevo_location_permission_prompt", "Do you want to allow the ad to use your current location?"),
		TXT_STORE_PICTURE_ALERT("garvevo_store_picture_prompt", "Do you want to allow the ad to store a picture in your gallery?"),
		TXT_STORE_SCREENSHOT_ALERT("garvevo_store_screenshot_prompt", "Do you want to allow the ad to take a screenshot and store it in your gallery?"),
		TXT_TAKE_PHOTO_ALERT("garvevo_take_picture_prompt", "Do you want to allow the ad to take a picture with your camera and store it in your gallery?"),
		TXT_CREATE_CALENDAR_EVENT_ALERT("garvevo_create_calendar_event", "Do you want to allow the ad to create an event in your calendar?"),
		;
		
		private String resourceName;
		private String defaultText;
		
		private TextResources(String resourceName, String defaultText)
		{
			this.resourceName = resourceName;
			this.defaultText = defaultText;
		}
		
		
		
	}

	private Context ctx;

	private static LocalizedTextsProvider INSTANCE;

	private LocalizedTextsProvider(Context ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * Only the first call's context is kept, and later calls change nothing; getInstance throws
	 * until this has run.
	 */
	public static void init(Context ctx)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new LocalizedTextsProvider(ctx);
		}
	}

	public static LocalizedTextsProvider getInstance()
	{
		if (INSTANCE == null)
		{
			throw new IllegalStateException(
					"UITexts must be initiliazied first!");
		}
		return INSTANCE;
	}
	
	public String getText(TextResources text)
	{
		try
		{
			// Looking the name up by reflection lets an app replace a text just by defining a
			// string with the same name.
			Class<?> strings = Class.forName(ctx.getPackageName() + ".R$string");
			Field resourceName = strings.getField(text.resourceName);
			Integer resourceValue = (Integer) resourceName.get(null);
			return (String) ctx.getResources().getText(resourceValue);
		}
		catch (Exception e)
		{
			// Any failure lands here: a missing R class or field, an unknown resource id, or text
			// that is not a plain String.
			return text.defaultText;
		}
	}


}
