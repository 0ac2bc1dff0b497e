/*
 * Bridges an ad's JavaScript in a WebView to device features. The constructor builds the asset,
 * display, location, network, sensor and keyboard controllers and registers each with the view
 * callback under a bridge name, so script can call them directly. activate and deactivate route an
 * event name to the matching controller's start or stop method. createEvent, makeCall, sendMail
 * and sendSMS build intents that open system apps for the user to finish. init injects a ready
 * event, then a state event built from the sub-controllers and a supports list derived from
 * permissions and hardware. getImageSize stores a callback that onImageSize later answers, and
 * storePicture hands work to a picture saver and reports save failures through the view callback.
 */
package com.garvevo.mobilesdk.mraid;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.mraid.js.MRAIDJavaScriptLibrary;
import com.garvevo.mobilesdk.view.internal.MRAIDViewCallback;

import java.util.Calendar;
import java.util.List;

/**
 * Controller for miscellaneous methods used by the MRAID client. Responds to
 * the: init activate deactivate storePicture
 */
public class MRAIDUtilityController extends MRAIDController {
    private static final LogUtil LOGGER = LogUtil.getInstance(MRAIDUtilityController.class);
    /**
     * Used only by calendarAvailable. API levels 8 to 13 query the com.android.calendar URI, and
     * levels below 8 query the older calendar URI.
     */
    private static final int FROYO_API_LEVEL = 8; // Android 2.2
    /**
     * Set by getImageSize and read by onImageSize. Only the latest callback is kept, so a second
     * request made before the answer replaces the first.
     */
    private OnImageSizeCallback onImageSizeCallback;
    private MRAIDAssetController mAssetController;
    private MRAIDDisplayController mDisplayController;
    private MRAIDLocationController mLocationController;
    private MRAIDNetworkController mNetworkController;
    private MRAIDSensorController mSensorController;
    private MRAIDKeyboardController mraidKeyboardController;
    /**
     * One saver is created per controller and reused for every storePicture call.
     */
    private MraidPictureSaver mraidPictureSaver = new MraidPictureSaver();
    private MRAIDViewCallback mraidViewCallback;
    private Monitors monitors;

    public MRAIDUtilityController(MRAIDViewCallback viewCallback, Context context, Monitors monitors) {
        super(context);
        this.monitors = monitors;
        this.mraidViewCallback = viewCallback;
        // Every sub-controller shares the same view callback and context. The display, location,
        // network and sensor controllers also receive the monitors.
        mAssetController = new MRAIDAssetController(viewCallback, context);
        mDisplayController = new MRAIDDisplayController(viewCallback, context, monitors);
        mLocationController = new MRAIDLocationController(viewCallback, context, monitors);
        mNetworkController = new MRAIDNetworkController(viewCallback, context, monitors);
        mSensorController = new MRAIDSensorController(viewCallback, context, monitors);
        mraidKeyboardController = new MRAIDKeyboardController(viewCallback, context);

        // Script reaches each controller only through these exact global names, so a script call
        // must use the same string as registered here.
        viewCallback.addJavascriptInterface(mAssetController, "ORMMAAssetsControllerBridge");
        viewCallback.addJavascriptInterface(mDisplayController, "ORMMADisplayControllerBridge");
        viewCallback.addJavascriptInterface(mLocationController, "ORMMALocationControllerBridge");
        viewCallback.addJavascriptInterface(mNetworkController, "ORMMANetworkControllerBridge");
        viewCallback.addJavascriptInterface(mSensorController, "ORMMASensorControllerBridge");
        viewCallback.addJavascriptInterface(mraidKeyboardController, "MRAIDKeyboardControllerBridge");
    }

    /**
     * Returns true only when the calendar provider query yields at least one row. A null cursor or
     * an empty result gives false. The URI and column names depend on the API level.
     */
    private boolean calendarAvailable() {
        Cursor c = null;
        ContentResolver cr = mContext.getContentResolver();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                c = cr.query(Calendars.CONTENT_URI, new String[]{Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE}, null, null, null);
            } else if (Build.VERSION.SDK_INT >= FROYO_API_LEVEL) {
                c = cr.query(Uri.parse("content://com.android.calendar/calendars"),
                        new String[]{"_id", "displayName", "_sync_account"}, null, null, null);
            } else {
                c = cr.query(Uri.parse("content://calendar/calendars"),
                        new String[]{"_id", "displayName", "_sync_account"}, null, null, null);
            }

            // The finally block closes the cursor both on this early false return and on the
            // fall-through to true.
            if (c == null || !c.moveToFirst()) {
                return false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return true;
    }

    /**
     * Null or empty input returns null, which makeCall treats as an error. Otherwise the input
     * gets a tel: prefix with no check of its characters, so 5551234 becomes tel:5551234.
     */
    private String createTelUrl(String num) {
        if (TextUtils.isEmpty(num)) {
            return null;
        }

        StringBuilder buf = new StringBuilder("tel:");
        buf.append(num);
        return buf.toString();
    }

    /**
     * Builds the same kind of send intent that sendMail uses, filled with placeholder extras. It
     * only asks the package manager whether any activity can handle it and never starts one.
     */
    private boolean emailAppAvailable() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"dummy@recipie.nt"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "dummy subject");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "dummy body");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager manager = mContext.getPackageManager();
        List resolveInfo = manager.queryIntentActivities(sendIntent, 0);
        if (resolveInfo.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the fragment "supports: [ ... ]", which init splices into the state event object.
     * Level-1, level-2, screen, orientation and keyboard are always listed first, and video, audio
     * and map are always listed last. Every other entry depends on permission and hardware checks.
     * For example, a device with network permission and a camera but no telephony lists network
     * and camera but neither sms nor phone.
     */
    private String getSupports() {
        StringBuilder supports = new StringBuilder();

        supports.append("supports: [ 'level-1', 'level-2', 'screen', 'orientation'," + " 'keyboard'");
        PackageManager pm = mContext.getPackageManager();

        // whether we have connectivity access
        boolean networkAccessState = (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED);
        // Below API level 8 only the permission decides. From level 8 on, telephony or Wi-Fi
        // hardware must also be present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            networkAccessState = (networkAccessState && (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                    || pm.hasSystemFeature(PackageManager.FEATURE_WIFI)));
        }

        if (networkAccessState) {
            supports.append(", 'network'");
        }

        // Heading defaults to true, so it is listed on levels below 8, where no feature check is
        // made.
        boolean compassState = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            compassState = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        }
        if (compassState) {
            supports.append(", 'heading'");
        }

        // whether we can get location
        boolean locationAccessState = ((mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) || (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        // Either coarse or fine location permission is enough. From API level 8 the location
        // feature must also exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            locationAccessState = (locationAccessState && pm.hasSystemFeature(PackageManager.FEATURE_LOCATION));
        }

        if (locationAccessState) {
            supports.append(", 'location'");
        }

        // The accelerometer result computed here also decides tilt further down.
        boolean sensorsState = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            sensorsState = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        }
        if (sensorsState) {
            supports.append(", 'shake'");
        }

        // whether we can send sms
        boolean smsAvailableState = (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && (mContext.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED));

        // SMS needs both telephony hardware and the SEND_SMS permission. Wi-Fi alone does not
        // qualify, unlike network.
        if (smsAvailableState) {
            supports.append(", 'sms'");
        }
        // This repeats the shake check, so tilt is listed exactly when shake is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            sensorsState = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        }
        if (sensorsState) {
            supports.append(", 'tilt'");
        }

        // Calling needs the CALL_PHONE permission and telephony hardware together.
        boolean telephonyAvailableState = (mContext.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        if (telephonyAvailableState) {
            supports.append(", 'phone'");
        }

        // Email depends only on an installed handler for the send intent, not on any permission.
        if (emailAppAvailable()) {
            supports.append(", 'email'");
        }

        // Because && short-circuits, the provider query in calendarAvailable runs only when both
        // calendar permissions are granted.
        boolean calendarAvailableState = ((mContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED)
                && (mContext.checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) && calendarAvailable());

        if (calendarAvailableState) {
            supports.append(", 'calendar'");
        }

        // Camera is reported from the hardware feature alone.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            supports.append(", 'camera'");
        }
        supports.append(", 'video'");

        supports.append(", 'audio'");

        // The array is closed here, so any entry appended after this line would fall outside the
        // brackets.
        supports.append(", 'map' ]");

        LOGGER.d("getSupports: " + supports.toString());
        return supports.toString();
    }

    /**
     * Turn on the requested MRAID listener.
     *
     * @param event - event listener to turn on
     */
    public void activate(String event) {
        // Names match case-insensitively, and an unknown name starts nothing. A null event throws
        // NullPointerException at the first comparison.
        LOGGER.d("activate: " + event);
        if (event.equalsIgnoreCase("networkChange")) {
            mNetworkController.startNetworkListener();
        } else if (monitors.getLocationMonitor().areLocationServicesAvailable() && event.equalsIgnoreCase("locationChange")) {
            mLocationController.startLocationListener();
        } else if (event.equalsIgnoreCase("shake")) {
            mSensorController.startShakeListener();
        } else if (event.equalsIgnoreCase("tiltChange")) {
            mSensorController.startTiltListener();
        } else if (event.equalsIgnoreCase("headingChange")) {
            mSensorController.startHeadingListener();
        } else if (event.equalsIgnoreCase("orientationChange") || event.equalsIgnoreCase("screenChange") || event.equalsIgnoreCase("sizeChange")) {
            // Orientation, screen and size changes share one configuration listener, so activating
            // any of them starts it for all three.
            mDisplayController.startConfigurationListener();
        } else if (event.equalsIgnoreCase("keyboardChange")) {
            mraidKeyboardController.startKeyboardListener();
        }
    }

    public String copyTextFromJarIntoAssetDir(String localFolderName, String fileName)
            throws MRAIDAssetControllerException {
        // Returns the asset controller's result unchanged, and its failures surface as
        // MRAIDAssetControllerException.
        return mAssetController.copyTextFromJarIntoAssetDir(localFolderName, fileName);
    }

    public String copyTextFromJarIntoDir(String jarFileLocation, String localFolderName)
            throws MRAIDAssetControllerException {
        return mAssetController.copyTextFromJarIntoDir(jarFileLocation, localFolderName);
    }

    /**
     * Open a calendar applet and prepopulate it with the parameters. User has to
     * choose to save.
     *
     * @param date  - as Long
     * @param title - of event
     * @param body  - of event
     */
    public void createEvent(String date, String title, String body) {
        LOGGER.d("createEvent: date: " + date + " title: " + title + " body: "
                + body);

        Calendar cal = Calendar.getInstance();
        // date must be epoch milliseconds as a decimal string. Long.parseLong throws
        // NumberFormatException on null or non-numeric input, before any intent is built.
        cal.setTimeInMillis(Long.parseLong(date));

        Intent calEvent;
        // From API level 14 an insert intent targets the events URI and sets only a begin time.
        // Older levels use an edit intent with an explicit end time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            calEvent = new Intent(Intent.ACTION_INSERT)
                    .setData(Events.CONTENT_URI)
                    .putExtra("beginTime", cal.getTimeInMillis())
                    .putExtra(Events.TITLE, title)
                    .putExtra(Events.DESCRIPTION, body);
        } else {
            calEvent = new Intent(Intent.ACTION_EDIT);
            calEvent.setType("vnd.android.cursor.item/event");
            calEvent.putExtra("beginTime", cal.getTimeInMillis());
            calEvent.putExtra("allDay", false);
            // 1000 * 60 * 60 is 3,600,000 ms, so the event ends one hour after it begins. For
            // example, a begin of 1,000,000 gives an end of 4,600,000.
            calEvent.putExtra("endTime", cal.getTimeInMillis() + 1000 * 60
                    * 60);
            calEvent.putExtra("title", title);
            calEvent.putExtra("description", body);
        }
        // No exception is caught here, so an ActivityNotFoundException reaches the caller.
        mContext.startActivity(calEvent);
    }

    /**
     * Turn off the requested MRAID listener.
     *
     * @param event - event listener to turn off
     */
    public void deactivate(String event) {
        LOGGER.d("deactivate: " + event);
        if (event.equalsIgnoreCase("networkChange")) {
            mNetworkController.stopNetworkListener();
        } else if (event.equalsIgnoreCase("locationChange")) {
            // Unlike activate, this stops every location listener without consulting the location
            // monitor.
            mLocationController.stopAllListeners();
        } else if (event.equalsIgnoreCase("shake")) {
            mSensorController.stopShakeListener();
        } else if (event.equalsIgnoreCase("tiltChange")) {
            mSensorController.stopTiltListener();
        } else if (event.equalsIgnoreCase("headingChange")) {
            mSensorController.stopHeadingListener();
        } else if (event.equalsIgnoreCase("orientationChange") || event.equalsIgnoreCase("screenChange") || event.equalsIgnoreCase("sizeChange")) {
            // Because the configuration listener is shared, deactivating any one of these three
            // names stops updates for the other two as well.
            mDisplayController.stopConfigurationListener();
        } else if (event.equalsIgnoreCase("keyboardChange")) {
            mraidKeyboardController.stopKeyboardListener();
        }
    }

    public void deleteOldAds() {
        mAssetController.deleteOldAds();
    }

    public void getImageSize(OnImageSizeCallback onImageSizeCallback) {
        // The callback is stored before the script is asked to measure, so an answer that arrives
        // through onImageSize finds it in place.
        this.onImageSizeCallback = onImageSizeCallback;
        mraidViewCallback.injectJavaScript("window.ormmaview.getImageSize();");
    }

    public MRAIDKeyboardController getMraidKeyboardController() {
        return mraidKeyboardController;
    }

    /**
     * Fires the ready event and the initial state of the ad into the WebView.
     */
    public void init(float density, Dimensions mParentDimensions) {
        // The ready event is injected before the state event, so script sees ready first.
        String jsString = MRAIDJavaScriptLibrary.getFireChangeEventJS("{ready:''}");
        mraidViewCallback.injectJavaScript(jsString);

        // Sizes and orientation come from the display controller as JavaScript literals.
        // defaultPosition divides the parent's pixel values by density and truncates: x 300 at
        // density 2.0 gives 150, and width 481 gives 240.
        jsString = MRAIDJavaScriptLibrary
                .getFireChangeEventJS("{ state: 'default', network: '"
                        + mNetworkController.getNetwork()
                        + "',"
                        + " size: "
                        + mDisplayController.getSize()
                        + ","
                        + " maxSize: "
                        + mDisplayController.getMaxSize()
                        + ","
                        + " screenSize: "
                        + mDisplayController.getScreenSize()
                        + ","
                        + " defaultPosition: { x:"
                        + (int) (mParentDimensions.x / density)
                        + ", y: "
                        + (int) (mParentDimensions.y / density)
                        + ", width: "
                        + (int) (mParentDimensions.width / density)
                        + ", height: "
                        + (int) (mParentDimensions.height / density)
                        + " },"
                        + " orientation:"
                        + mDisplayController.getOrientation()
                        + ","
                        + getSupports() + " }");

        LOGGER.d("init: injection: " + jsString);
        mraidViewCallback.injectJavaScript(jsString);
    }

    /**
     * Open a phone applet and prepopulate it with the phone number.
     *
     * @param phoneNum
     */
    public void makeCall(String phoneNum) {
        LOGGER.d("makeCall: number: " + phoneNum);
        // A null or empty number reports an error through the view callback and starts nothing.
        String url = createTelUrl(phoneNum);
        if (url == null) {
            mraidViewCallback.onError("Bad Phone Number in makeCall: " + phoneNum);
            return;
        }
        // ACTION_DIAL only opens the dialer with the number filled in, and the user must place the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url.toString()));
        // NEW_TASK lets the activity start even when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void onImageSize(int height, int width) {
        // Does nothing if getImageSize never stored a callback. The callback is not cleared after
        // use, so repeated answers reach it again.
        if (onImageSizeCallback != null) onImageSizeCallback.onImageSize(height, width);
    }

    /**
     * Fire ready event
     */
    public void ready() {
        // The state is set before ORMMAReady runs, so a ready handler in script reads the current
        // view state.
        mraidViewCallback.injectJavaScript("Ormma.setState(\""
                + mraidViewCallback.getViewState() + "\");");
        mraidViewCallback.injectJavaScript("ORMMAReady();");
    }

    /**
     * Send an email by opening a mail applet and prepopulate it with the params
     * given. The user must choose to send.
     *
     * @param recipient
     * @param subject
     * @param body
     */
    public void sendMail(String recipient, String subject, String body) {
        // Only a missing mail handler is caught and logged, and the ad receives no error callback
        // in that case.
        try {
            LOGGER.d("sendMail: recipient: " + recipient + " subject: "
                    + subject + " body: " + body);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("plain/text");
            sendIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{recipient});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            LOGGER.e("Email activity not found. Skipping email.", ex);
        }
    }

    /**
     * Open the phone's SMS application and populate it with the given fields.
     * The user must choose to send these. The SMS must be queued up and sent
     * manually.
     *
     * @param recipient
     * @param body
     */
    public void sendSMS(String recipient, String body) {
        LOGGER.d("sendSMS: recipient: " + recipient + " body: " + body);
        // The mms-sms type with address and sms_body extras opens a messaging app with those
        // fields filled. No message is sent from here, and an ActivityNotFoundException is not
        // caught.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("address", recipient);
        sendIntent.putExtra("sms_body", body);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(sendIntent);
    }

    public void setMaxSize(int width, int height) {
        mDisplayController.setMaxSize(width, height);
    }

    /**
     * Show the alert.
     *
     * @param message
     */
    public void showAlert(String message) {
        // Only logs the message at error level and shows nothing to the user.
        LOGGER.e(message);
    }

    @Override
    public void stopAllListeners() {
        // A single try wraps every stop, so an exception from one controller skips all those after
        // it, and any earlier failure leaves the network listener running.
        try {
            mAssetController.stopAllListeners();
            mDisplayController.stopAllListeners();
            mLocationController.stopAllListeners();
            mSensorController.stopAllListeners();
            mraidKeyboardController.stopKeyboardListener();
            mNetworkController.stopAllListeners();
        } catch (Exception e) {
            LOGGER.e("Failed to stop listeners.", e);
        }
    }

    public void storePicture(String url) {
        try {
            // Save failures are logged and reported to the ad through onError with the URL. Other
            // runtime exceptions, such as a failed Activity cast on the screenshot path, propagate
            // unchanged.
            mraidPictureSaver.storePicture(url, mContext);
        } catch (MraidPictureSaver.CannotSavePictureException e) {
            LOGGER.e("An exception occurred during storePicture", e);
            mraidViewCallback.onError("Failed to store picture: " + url);
        }
    }
}
