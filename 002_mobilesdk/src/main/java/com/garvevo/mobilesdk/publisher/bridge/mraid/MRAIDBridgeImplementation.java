/*
 * Exposes MRAID 2 calls to ad JavaScript, passing layout work to the rich media view callback and
 * the display controller and turning calendar requests into a system calendar editor.
 * createCalendarEvent first asks the user through a dialog that cannot be cancelled. Only after
 * confirmation are the JSON strings mapped by ObjectMapper and an ACTION_EDIT intent started. A
 * user refusal and any mapping or launch failure reach the ad as an error event, injected as
 * JavaScript through the callback and tagged with the name of the failing call.
 */
package com.garvevo.mobilesdk.publisher.bridge.mraid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.webkit.JavascriptInterface;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeImplementation;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilderFactory;
import com.garvevo.mobilesdk.publisher.bridge.controllers.DisplayController;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.bridge.json.ObjectMapper;
import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.W3CCalendarEvent;
import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.W3CCalendarRepeatRule;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

public class MRAIDBridgeImplementation extends JSBridgeImplementation implements MRAID2Bridge {

  private static final SDKLogger LOGGER = SDKLogger.getInstance(MRAIDBridgeImplementation.class);

  private RichMediaViewCallback richMediaViewCallback;

  private Context context;

  /**
   * Constructor.
   * 
   * @param utilityController
   *          controller which has couple of utility functionalists to get access to device data;
   * @param displayController
   *          controller which allows control working state of ad container.
   * @param richMediaViewCallback
   *          callback of the rich media view showing the ad
   * @param context
   *          Context instance
   */
  public MRAIDBridgeImplementation(UtilityController utilityController, DisplayController displayController,
      RichMediaViewCallback richMediaViewCallback, Context context) {
    super(utilityController, displayController);
    this.richMediaViewCallback = richMediaViewCallback;
    this.context = context;
  }

  @Override
  @JavascriptInterface
  public void createCalendarEvent(final String w3cCalendarObject, final String w3cCalendarRepeatRuleObject) {
    // A new provider per call supplies the localized message and button labels.
    LocalizedTextsProvider localizedTextsProvider = new LocalizedTextsProvider();
    LOGGER.d("createCalendarEvent: " + w3cCalendarObject + ", repeatRule: " + w3cCalendarRepeatRuleObject);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(localizedTextsProvider.getText(context,
        LocalizedTextsProvider.TextResources.TXT_CREATE_CALENDAR_EVENT_ALERT));
    builder.setNegativeButton(localizedTextsProvider.getText(context,
        LocalizedTextsProvider.TextResources.TXT_DONT_ALLOW), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Refusal is reported to the ad as a createCalendarEvent error rather than ignored, so the
        // ad learns the request ended.
        richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS("Cancelled by user.",
            "createCalendarEvent"));
        dialog.dismiss();
      }
    });
    builder.setPositiveButton(localizedTextsProvider.getText(context,
        LocalizedTextsProvider.TextResources.TXT_CONFIRM), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          // Mapping runs only after confirmation, so a malformed object surfaces only then; any
          // exception here, from mapping or from starting the activity, becomes an Invalid
          // parameters error event.
          W3CCalendarEvent calendarEvent = ObjectMapper.mapW3CCalendarObject(w3cCalendarObject);

          // The repeat rule is optional: a null string, or a rule that maps to null, leaves the
          // event non-recurring.
          if (w3cCalendarRepeatRuleObject != null) {
            W3CCalendarRepeatRule repeat = ObjectMapper.mapW3CCalendarRepeatRule(w3cCalendarRepeatRuleObject);
            if (repeat != null) {
              calendarEvent.setRecurrence(repeat);
            }
          }
          LOGGER.d("createCalendarEvent - created object: " + calendarEvent.toString());
          createCalendarEvent(calendarEvent);
        } catch (Exception e) {
          LOGGER.e("Failed to create calendar event.", e);
          richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS("Invalid parameters.",
              "createCalendarEvent"));
        } finally {
          // Dismissal sits in finally so the dialog closes on success and on failure alike.
          dialog.dismiss();
        }
      }
    });
    // With back-key and outside-touch cancel off, the dialog closes only through its two buttons,
    // so each request ends in either an intent attempt or an error event.
    builder.setCancelable(false);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  @JavascriptInterface
  private void createCalendarEvent(W3CCalendarEvent event) {
    // The start time is required, since its milliseconds and time zone are read without a null
    // check; the other fields are added only when present.
    Intent intent = new Intent(Intent.ACTION_EDIT);
    intent.setType("vnd.android.cursor.item/event");

    // Start and end are each put under two keys, beginTime/dtstart and endTime/dtend, carrying the
    // same millisecond value.
    intent.putExtra("beginTime", event.getStart().getTimeInMillis());
    intent.putExtra("dtstart", event.getStart().getTimeInMillis());
    intent.putExtra("calendar_id", event.getId());
    intent.putExtra("eventTimezone", event.getStart().getTimeZone().getID());
    if (event.getLocation() != null) {
      intent.putExtra("eventLocation", event.getLocation());
    }
    if (event.getEnd() != null) {
      intent.putExtra("endTime", event.getEnd().getTimeInMillis());
      intent.putExtra("dtend", event.getEnd().getTimeInMillis());
    }
    if (event.getSummary() != null) {
      intent.putExtra("title", event.getSummary());
    }
    if (event.getDescription() != null) {
      intent.putExtra("description", event.getDescription());
    }
    if (event.getStatus() != null) {
      // PENDING and TENTATIVE give tentative, CONFIRMED gives confirmed and CANCELLED gives
      // canceled; any other value keeps this default, and with no status no extra is added.
      int status = CalendarContract.Events.STATUS_TENTATIVE;
      switch (event.getStatus()) {
      case PENDING:
      case TENTATIVE:
        status = CalendarContract.Events.STATUS_TENTATIVE;
        break;
      case CONFIRMED:
        status = CalendarContract.Events.STATUS_CONFIRMED;
        break;
      case CANCELLED:
        status = CalendarContract.Events.STATUS_CANCELED;
        break;
      }
      intent.putExtra("eventStatus", status);
    }
    // Availability is always sent: OPAQUE maps to busy, TRANSPARENT to free, and a missing or
    // other transparency to tentative.
    int transparency = CalendarContract.Events.AVAILABILITY_TENTATIVE;
    if (event.getTransparency() != null) {
      switch (event.getTransparency()) {
      case OPAQUE:
        transparency = CalendarContract.Events.AVAILABILITY_BUSY;
        break;
      case TRANSPARENT:
        transparency = CalendarContract.Events.AVAILABILITY_FREE;
        break;
      }
    }
    intent.putExtra("availability", transparency);

    if (event.getRecurrence() != null) {
      // The recurrence is serialized by its own toRFC5545 method and passed as the rrule extra.
      String rrule = event.getRecurrence().toRFC5545();
      intent.putExtra("rrule", rrule);
    }

    intent.putExtra("hasAttendeeData", false);
    // FLAG_ACTIVITY_NEW_TASK lets startActivity run when the stored context is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  @JavascriptInterface
  public void resize(String properties) {
    try {
      // Mapping and resizing happen in one step, so a mapping error skips the resize and instead
      // fires an error event to the ad and reports it through onError.
      richMediaViewCallback.resizeMRAID2(ObjectMapper.mapResizeProperties(properties));
    } catch (Exception e) {
      LOGGER.e("Failed to resize ad.", e);
      richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS("Invalid parameters.", "resize"));
      richMediaViewCallback.onError("Error in expand: " + e.getMessage());
    }
  }

  /**
   * Created once per bridge with DIP units; each call returns this same instance.
   */
  private JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory = new JSBridgeInjectionBuilderFactory(
          SizeUnitType.DIP);

  @Override
  @JavascriptInterface
  public JSBridgeInjectionBuilderFactory getJSBridgeInjectionBuilderFactory() {
      return jsBridgeInjectionBuilderFactory;
  }
  
  @Override
  @JavascriptInterface
  public void expandMRAID2(String URL,String properties) {
      // Expansion is handed to the display controller, with the URL and properties strings not
      // parsed here and the ad type set to MRAID.
      getDisplayController().expand(URL, properties, AdType.MRAID);
  }
}
