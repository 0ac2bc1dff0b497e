/*
 * Serves the MRAID JavaScript calls an ad makes from its WebView: creating a calendar event,
 * resizing and expanding. The public createCalendarEvent shows a confirm dialog on the main
 * thread. On confirm it maps the argument strings to a W3CCalendarEvent, attaches an optional
 * repeat rule, and the private overload turns the event into a calendar edit intent and starts it.
 * Refusal and failures are reported back to the ad by injecting an error-event script through the
 * RichMediaViewCallback. Resize goes to the view callback, expand goes to the display controller
 * tagged as MRAID, and injection builders use DIP units.
 */
package com.garvevo.mobilesdk.publisher.bridge.mraid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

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
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

/**
 * MRAIDBridge implementation class. Class containing logic for handling the creation of a calendar event,
 * resizing and expanding of MRAID ads.
 * 
 */
public class MRAIDBridgeImplementation extends JSBridgeImplementation implements MRAID2Bridge {

    /**
     * Local logger instance.
     */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(MRAIDBridgeImplementation.class);

    /**
     * {@link RichMediaViewCallback} for calling the view.
     */
    private RichMediaViewCallback richMediaViewCallback;

    /**
     * Application context for the SDK.
     */
    private Context context;

    /**
     * Public constructor.
     * 
     * @param utilityController
     *            {@link UtilityController} for performing utility related operations.
     * @param displayController
     *            {@link DisplayController} for performing other advertisement presentation supporting operations.
     * @param richMediaViewCallback
     *            {@link RichMediaViewCallback} for call back on view.
     * @param context
     *            {@link Context} for application context for the SDK.
     */
    public MRAIDBridgeImplementation(final UtilityController utilityController,
        final DisplayController displayController, final RichMediaViewCallback richMediaViewCallback,
        final Context context) {
        super(utilityController, displayController);
        this.richMediaViewCallback = richMediaViewCallback;
        this.context = context;
    }

    @Override
    @JavascriptInterface
    public void createCalendarEvent(final String w3cCalendarObject, final String w3cCalendarRepeatRuleObject) {

        // A new provider is made on every call, and each button label and the message are looked
        // up against the stored context.
        LocalizedTextsProvider localizedTextsProvider = new LocalizedTextsProvider();

        LOGGER.d("createCalendarEvent: " + w3cCalendarObject + ", repeatRule: " + w3cCalendarRepeatRuleObject);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(localizedTextsProvider.getText(context,
            LocalizedTextsProvider.TextResources.TXT_CREATE_CALENDAR_EVENT_ALERT));
        builder.setNegativeButton(localizedTextsProvider.
                getText(context, LocalizedTextsProvider.TextResources.TXT_DONT_ALLOW),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Refusal is reported to the ad as an error event naming createCalendarEvent,
                    // so the ad's script learns that the call ended without an event.
                    richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS(
                        "Cancelled by user.", "createCalendarEvent"));
                    dialog.dismiss();
                }
            });
        builder.setPositiveButton(localizedTextsProvider.
                getText(context, LocalizedTextsProvider.TextResources.TXT_CONFIRM),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    try {

                        // Any exception from the mapping, from a missing start time or from
                        // starting the intent falls to the catch below, so a malformed argument
                        // reaches the ad as an "Invalid parameters." error event rather than
                        // crashing the dialog handler.
                        W3CCalendarEvent calendarEvent = ObjectMapper.mapW3CCalendarObject(w3cCalendarObject);

                        // The repeat rule is optional: a null string, or a mapped rule of null,
                        // leaves the event without recurrence, so no "rrule" extra is added later.
                        if (w3cCalendarRepeatRuleObject != null) {
                            W3CCalendarRepeatRule repeatRule = ObjectMapper
                                .mapW3CCalendarRepeatRule(w3cCalendarRepeatRuleObject);

                            if (repeatRule != null) {
                                calendarEvent.setRecurrence(repeatRule);
                            }

                        }

                        LOGGER.d("createCalendarEvent - created object: " + calendarEvent.toString());
                        createCalendarEvent(calendarEvent);

                    } catch (Exception e) {
                        LOGGER.e("Failed to create calendar event.", e);
                        richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS(
                            "Invalid parameters.",
                            "createCalendarEvent"));

                    } finally {
                        // Runs on both the success and the failure path, so the dialog closes
                        // whichever way the mapping ended.
                        dialog.dismiss();
                    }
                }
            });
        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // one of the two buttons, and each button ends in either the intent or an error event.
        builder.setCancelable(false);

        // The ad's script calls in on the WebView's own thread, so the dialog is shown on the main
        // thread.
        new Handler(context.getMainLooper()).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                builder.create().show();
            }
        });

    }

    /**
     * Private method for creating a calendar event intent based on the calendar object.
     * 
     * @param event
     *            {@link W3CCalendarEvent} to create calendar event based on it.
     */
    @JavascriptInterface
    private void createCalendarEvent(final W3CCalendarEvent event) {
        // Fills an edit intent for the calendar app, using the calendar provider's event column
        // names as extras. The start time is read unconditionally and sent both as beginTime and
        // dtstart, so an event without a start throws here, and the caller turns that into the
        // error event.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", event.getStart().getTimeInMillis());
        intent.putExtra("dtstart", event.getStart().getTimeInMillis());
        intent.putExtra("calendar_id", event.getId());
        intent.putExtra("eventTimezone", event.getStart().getTimeZone().getID());
        if (event.getLocation() != null) {
            intent.putExtra("eventLocation", event.getLocation());
        }
        // The end time is optional; without it, neither endTime nor dtend is sent.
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
            // PENDING and TENTATIVE become 0, CONFIRMED becomes 1 and CANCELLED becomes 2; any
            // other value keeps 0. For example, a CANCELLED event sends eventStatus 2.
            int status = 0; //tentative
            switch (event.getStatus()) {
            case PENDING:
            case TENTATIVE:
                status = 0;
                break;
            case CANCELLED:
                status = 2;
                break;
            case CONFIRMED:
                status = 1;
                break;
            default:
                break;

            }
            intent.putExtra("eventStatus", status);
        }
        // Stays 2 when the event has no transparency or an unmatched one; OPAQUE gives 0 and
        // TRANSPARENT gives 1.
        int transparency = 2;
        if (event.getTransparency() != null) {
            switch (event.getTransparency()) {
            case OPAQUE:
                transparency = 0;
                break;
            case TRANSPARENT:
                transparency = 1;
                break;
            default:
                break;
            }
        }
        intent.putExtra("availability", transparency);

        if (event.getRecurrence() != null) {
            // The recurrence is serialized to an RFC 5545 rule string, which is the form the
            // "rrule" extra carries.
            String rfc5545String = event.getRecurrence().toRFC5545();
            intent.putExtra("rrule", rfc5545String);
        }

        intent.putExtra("hasAttendeeData", false);

        // The stored context may not be an Activity, and starting an activity from a non-Activity
        // context requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    @JavascriptInterface
    public void resize(String properties) {
        try {
            // A property string that fails to map, or a failing resize, is caught. The ad then
            // gets an error event for "resize", and the view callback gets onError with the
            // exception message.
            this.richMediaViewCallback.resizeMRAID2(ObjectMapper.mapResizeProperties(properties));
        } catch (Exception e) {
            LOGGER.e("Failed to resize ad.", e);
            richMediaViewCallback.injectJavaScript(
                    JavaScriptLibrary.getFireErrorEventJS("Invalid parameters.", "resize"));
            richMediaViewCallback.onError("Error in expand: " + e.getMessage());
        }
    }

    /**
     * The jsBridgeInjectionBuilderFactory for creating JS injection strings builders.
     */
    private JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory = 
        new JSBridgeInjectionBuilderFactory(SizeUnitType.DIP);

    @Override
    @JavascriptInterface
    public JSBridgeInjectionBuilderFactory getJSBridgeInjectionBuilderFactory() {
        // Returns the same DIP-unit factory instance on every call, created once per bridge.
        return jsBridgeInjectionBuilderFactory;
    }

    @Override
    @JavascriptInterface
    public void expandMRAID2(String URL, String properties) {
        // The URL and raw property string go to the display controller unparsed; AdType.MRAID lets
        // the controller tell this path from the ORMMA one.
        this.getDisplayController().expand(URL, properties, AdType.MRAID);
    }
}
