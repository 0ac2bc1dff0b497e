/*
 * Acts as the native side of a rich media ad's JavaScript bridge. It builds the feature
 * controllers, creates the bridge, gives the bridge's injection builder factory to every
 * controller, and registers the bridge in the view as GarvevoBridge. After construction, init
 * sends the initial state, network, sizes, orientation and feature list to the page in one
 * injection, then fires a ready change event. The public methods start platform activities (SMS,
 * mail, phone, calendar), delegate to a controller (pictures, listeners, old ads) or drive the
 * vibrator. Listener requests are routed by event name, and the email lookup result is cached in a
 * static field shared by all instances.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.garvevo.mobilesdk.publisher.bridge.JSBridge;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeFactory;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilderFactory;
import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.compatibility.DeviceCompatibilities;
import com.garvevo.mobilesdk.publisher.compatibility.PermissionInfo;
import com.garvevo.mobilesdk.publisher.compatibility.permissions.PermissionInfoFactory;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.view.internal.ExternalApplications;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaView;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;
import com.garvevo.mobilesdk.publisher.view.internal.ViewState;

import java.util.Calendar;
import java.util.List;

public class UtilityController extends Controller {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(UtilityController.class);
    private static final int FROYO_API_LEVEL = 8;
    private static final int HONEYCOMB_API_LEVEL = 11;

    private AssetController mAssetController;
    private DisplayController mDisplayController;
    private LocationController mLocationController;
    private NetworkController mNetworkController;
    private SensorController mSensorController;
    private KeyboardController mraidKeyboardController;
    private PictureSaver mraidPictureSaver;
    private Vibrator vibrator;

    private RichMediaViewCallback richMediaViewCallback;
    /**
     * Tri-state cache for emailAppAvailable: null until the first lookup that does not throw, then
     * reused. Because the field is static, the cached answer is shared by every instance in the
     * process.
     */
    private static Boolean isEmailAvailable = null;

    /**
     * Bounds that putVibrationNumberInRange applies to the requested count of vibrations.
     * VIBRATE_DURATION is the length in milliseconds of each pause and of each buzz in the
     * pattern.
     */
    private static final int VIBRATIONS_MAX_LIMIT = 10;
    private static final int VIBRATIONS_MIN_LIMIT = 1;
    private static final int VIBRATE_DURATION = 500;

    private JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory;

    private DeviceMonitors monitors;
    /**
     * Holds only the latest getImageSize requester, so a second request replaces the first before
     * its answer arrives.
     */
    private OnImageSizeCallback onImageSizeCallback;

    private boolean isVibrationPermitted;

    public UtilityController(final AdType adType, RichMediaViewCallback richMediaViewCallback, Context context,
                             final DeviceMonitors monitors) {
        super(context);
        this.monitors = monitors;
        this.richMediaViewCallback = richMediaViewCallback;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The VIBRATE permission is checked once, at construction; vibrate relies on the stored
        // flag and never checks again.
        int vibratePermission = context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE);
        isVibrationPermitted = (vibratePermission == PackageManager.PERMISSION_GRANTED);

        // All sub-controllers receive the same view callback, so their JavaScript goes into the
        // same view; the display controller is also handed to the bridge below.
        mraidPictureSaver = new PictureSaver(richMediaViewCallback);
        mAssetController = new AssetController(richMediaViewCallback, context);
        mDisplayController = new DisplayController(richMediaViewCallback, context, monitors);
        mLocationController = new LocationController(richMediaViewCallback, context, monitors);
        mNetworkController = new NetworkController(richMediaViewCallback, context, monitors);
        mSensorController = new SensorController(richMediaViewCallback, context, monitors);
        mraidKeyboardController = new KeyboardController(richMediaViewCallback, context);

        // create bridge and make controllers ready for communication with JavaScript:
        final JSBridge bridge = JSBridgeFactory.createBridge(adType, this, mDisplayController, context, richMediaViewCallback);
        // The bridge is built from this controller and the display controller. Its injection
        // builder factory is then handed to each sub-controller, so they all build JavaScript
        // through one shared factory.
        jsBridgeInjectionBuilderFactory = bridge.getJSBridgeInjectionBuilderFactory();
        mDisplayController.setJSBridgeInjectionBuilderFactory(jsBridgeInjectionBuilderFactory);
        mAssetController.setJSBridgeInjectionBuilderFactory(jsBridgeInjectionBuilderFactory);
        mLocationController.setJSBridgeInjectionBuilderFactory(jsBridgeInjectionBuilderFactory);
        mNetworkController.setJSBridgeInjectionBuilderFactory(jsBridgeInjectionBuilderFactory);
        mSensorController.setJSBridgeInjectionBuilderFactory(jsBridgeInjectionBuilderFactory);
        mraidKeyboardController.setJSBridgeInjectionBuilderFactory(jsBridgeInjectionBuilderFactory);


        // Registration comes last, after every controller has received the factory, and exposes
        // the bridge to the page under the name GarvevoBridge.
        richMediaViewCallback.addJavascriptInterface(bridge, "GarvevoBridge");
    }

    public JSBridgeInjectionBuilderFactory getJsBridgeInjectionBuilderFactory() {
        return jsBridgeInjectionBuilderFactory;
    }

    /**
     * Sends to javascript informations about ad size, max size, screen size, network, orientation, supported
     * features and state, then fires the ready event.
     *
     * @param density       screen density (not used).
     * @param adDimensions  ad dimensions (not used; the sizes are read from the view).
     * @param richMediaView the view providing ad size, max size and screen size.
     */
    public void init(final float density, final Dimensions adDimensions, RichMediaView richMediaView) {
        // One builder collects every initial value, so the page receives them in a single
        // injection rather than one injection per value.
        final JSBridgeInjectionBuilder builder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
        final SizeUnitFactory factory = SizeUnitFactory.getInstance();

        // initial state:
        builder.appendState(ViewState.DEFAULT);

        // network:
        builder.appendNetwork(mNetworkController.getNetwork());

        // ad size:
        final Dimensions adSize = richMediaView.getAdSize();
        // Sizes are read from the view and all tagged as pixels; for example, a 320 x 50 ad
        // becomes the pixel units 320 and 50.
        builder.appendSize(factory.getNewSizeUnit(adSize.width, SizeUnitType.PIXEL), factory.getNewSizeUnit(adSize.height, SizeUnitType.PIXEL));

        // max size:
        final Dimensions maxSize = richMediaView.getMaxSize();
        builder.appendMaxSize(factory.getNewSizeUnit(maxSize.width, SizeUnitType.PIXEL), factory.getNewSizeUnit(maxSize.height, SizeUnitType.PIXEL));

        // screen size:
        final Dimensions screenSize = richMediaView.getScreenSize();
        builder.appendScreenSize(factory.getNewSizeUnit(screenSize.width, SizeUnitType.PIXEL), factory.getNewSizeUnit(screenSize.height, SizeUnitType.PIXEL));

        // orientation:
        builder.appendOrientation(mDisplayController.getOrientation());

        // supports:
        builder.appendSupports(getSupports());

        // build JavaScript injection:
        final String injection = builder.buildInjectionString();
        // The combined state injection goes in before the ready event below, so the page already
        // has these values when ready fires.
        richMediaViewCallback.injectJavaScript(injection);

        // fire the READY event from the controller
        final String readyInjection = JavaScriptLibrary.getFireChangeEventJS("{ready:''}");
        richMediaViewCallback.injectJavaScript(readyInjection);
    }

    /**
     * Creates JavaScript array representing different MRAID functionalities and their support in current SDK version:
     *
     * @return String with JavaScript array with properties names (eg. "[ 'level-1', 'level-2' ...]")
     */
    private String getSupports() {
        // The list is built in a fixed order. Nine entries are always present: the two levels,
        // screen, orientation, keyboard, storePicture, video, audio and map. The rest depend on
        // granted permissions, system features, an installed email app and hardware acceleration.
        final PermissionInfo permissionInfo = PermissionInfoFactory.getPermissionInfo(mContext);
        final StringBuilder supportsStringBuilder = new StringBuilder();

        final String levels = "'level-1', 'level-2'";

        // -- BEGIN
        supportsStringBuilder.append("[ ");
        // The string opens with the bracket and the always-present entries, and every later entry
        // is prefixed with a comma. For example, a device with only network permission and an
        // accelerometer yields [ 'level-1', 'level-2', 'screen', 'orientation', 'keyboard',
        // 'network', 'shake', 'tilt', 'storePicture', 'video', 'audio', 'map' ].
        supportsStringBuilder.append(levels).append(", 'screen'").append(", 'orientation'").append(", 'keyboard'");

        // -- MAY HAVE
        final PackageManager packageManager = mContext.getPackageManager();

        boolean supportsNetwork = permissionInfo.isNetworkPermissionGranted();
        if (supportsNetwork)
            supportsStringBuilder.append(", 'network'");

        boolean supportsHeading = packageManager
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        if (supportsHeading)
            supportsStringBuilder.append(", 'heading'");

        boolean supportsLocation = permissionInfo.isLocationPermissionGranted();
        if (supportsLocation) {
            supportsStringBuilder.append(", 'location'");
        }

        // Shake and tilt both test only the accelerometer feature, so a device reports either both
        // of them or neither.
        boolean supportsShake = packageManager
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        if (supportsShake)
            supportsStringBuilder.append(", 'shake'");

        // SMS, phone and tel all test the telephony feature, so a device with telephony always
        // gets 'sms', 'phone' and 'tel' together.
        boolean supportsSMS = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (supportsSMS)
            supportsStringBuilder.append(", 'sms'");

        boolean supportsTilt = packageManager
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        if (supportsTilt)
            supportsStringBuilder.append(", 'tilt'");

        // if device supports phone - both "tel" and "phone" parameters are used
        boolean supportsPhone = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (supportsPhone) {
            supportsStringBuilder.append(", 'phone'");
            supportsStringBuilder.append(", 'tel'");
        }

        // Uses the cached lookup, so the package manager is queried at most once per process when
        // the query succeeds.
        if (emailAppAvailable()) {
            supportsStringBuilder.append(", 'email'");
        }

        // calendar supported only if calendar permission granted
        boolean supportsCalendar = permissionInfo.isCalendarPermissionGranted();
        if (supportsCalendar) {
            supportsStringBuilder.append(", 'calendar'");
        }

        boolean supportsCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (supportsCamera)
            supportsStringBuilder.append(", 'camera'");

        supportsStringBuilder.append(", 'storePicture'");

        // Inline video is listed only when the device compatibility check reports hardware
        // acceleration.
        boolean supportsInlineVideo = DeviceCompatibilities.isHardwareAccelerationSupported();
        if (supportsInlineVideo) {
            supportsStringBuilder.append(", 'inlineVideo'");
        }

        supportsStringBuilder.append(", 'video'");
        supportsStringBuilder.append(", 'audio'");
        // The closing bracket is appended together with the last fixed entry, which keeps the
        // array well formed whatever optional entries were added.
        supportsStringBuilder.append(", 'map' ]");

        LOGGER.d("getSupports: " + supportsStringBuilder.toString());
        return supportsStringBuilder.toString();
    }

    /**
     * @return <code>true</code> if SEND ACTION is supported for mime PLAIN/TEXT
     */
    private boolean emailAppAvailable() {
        // Only a lookup that does not throw is cached; if the query throws, the field stays null
        // and the next call queries again.
        if (isEmailAvailable != null) {
            return isEmailAvailable;
        }
        boolean result = false;
        // Action and MIME type match those used by sendMail, so the activities resolved here are
        // ones able to take sendMail's intent. The placeholder extras play no part in intent
        // resolution.
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"dummy@recipie.nt"});
        i.putExtra(Intent.EXTRA_SUBJECT, "dummy subject");
        i.putExtra(Intent.EXTRA_TEXT, "dummy body");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            final PackageManager pm = mContext.getPackageManager();
            final List<ResolveInfo> activities = pm.queryIntentActivities(i, 0);
            // An empty list means no activity handles the intent, and false is cached.
            isEmailAvailable = activities.size() > 0;
            result = isEmailAvailable;
        } catch (Exception ex) {
            LOGGER.d("Failed to read wich e-mail applications are available.");
            result = false;
        }
        return result;
    }

    /**
     * Sends the current view state to JavaScript and calls ORMMAReady().
     */
    public void ready() {
        // The view state's string form is placed inside a double-quoted JavaScript string, and
        // ORMMAReady is called on the page right after.
        richMediaViewCallback.injectJavaScript("Ormma.setState(\"" + richMediaViewCallback.getViewState() + "\");");
        richMediaViewCallback.injectJavaScript("ORMMAReady();");
    }

    public void getImageSize(OnImageSizeCallback onImageSizeCallback) {
        this.onImageSizeCallback = onImageSizeCallback;
        // The size is requested from the page's script; the result comes back later through
        // onImageSize, not as a return value.
        this.richMediaViewCallback.injectJavaScript("window.ormmaview.getImageSize();");
    }

    public void onImageSize(int width, int height) {
        // An answer that arrives when no requester was registered is dropped.
        if (onImageSizeCallback != null) {
            onImageSizeCallback.onImageSize(width, height);
        }
    }

    public void sendSMS(final String recipient, final String body) {
        LOGGER.d("sendSMS: recipient: " + recipient + " body: " + body);
        final Intent sendIntent;
        // From KitKat on, the message goes through SENDTO with an smsto: URI. Older versions use
        // VIEW with the SMS MIME type and an address extra. Both put the text in the sms_body
        // extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("smsto:" + recipient));
            sendIntent.putExtra("sms_body", body);
            // mContext may not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK when
            // starting an activity from a non-Activity context.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else{
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("address", recipient);
            sendIntent.putExtra("sms_body", body);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            LOGGER.e("SMS activity not found. Skipping SMS.", e);
        }
    }

    /**
     * Open an activity to send email to given recipient with given subject and body (no e-mail is sent yet).
     *
     * @param recipient the email address.
     * @param subject   the email subject.
     * @param body      the email body.
     */
    public void sendMail(final String recipient, final String subject, final String body) {
        // Only ActivityNotFoundException is caught; the recipient is wrapped in a one-element
        // array because EXTRA_EMAIL expects an array of addresses.
        try {
            LOGGER.d("sendMail: recipient: " + recipient + " subject: " + subject + " body: " + body);
            final Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("plain/text");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, body);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        } catch (ActivityNotFoundException e) {
            LOGGER.e("Email activity not found. Skipping email.", e);
        }
    }

    /**
     * Create tel: URL from number.
     *
     * @param number the number to be called.
     * @return the tel: URL.
     */
    private String createTelUrl(final String number) {
        // A null or empty number yields null, which makeCall turns into an error report.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // The number is appended as given, with no cleanup; for example, "5551234" becomes
        // "tel:5551234".
        final StringBuilder buf = new StringBuilder("tel:");
        buf.append(number);
        return buf.toString();
    }

    /**
     * Start a phone call to requested number.
     *
     * @param number the number to be dialed.
     */
    public void makeCall(final String number) {
        LOGGER.d("makeCall: number: " + number);
        final String url = createTelUrl(number);
        // A missing number is reported to the view through onError instead of opening the dialer.
        if (url == null) {
            richMediaViewCallback.onError("Bad Phone Number in makeCall: " + number);
        } else {
            ExternalApplications.openTelScreen(mContext, url);
        }
    }

    /**
     * Stores the picture designated by the passed url.
     *
     * @param url the picture url.
     */
    public void storePicture(final String url) {
        try {
            // Only CannotSavePictureException is caught; it is logged and reported to the view
            // with the failing URL.
            mraidPictureSaver.storePicture(url, mContext);
        } catch (PictureSaver.CannotSavePictureException e) {
            LOGGER.e("An exception occurred during storePicture", e);
            richMediaViewCallback.onError("Failed to store picture: " + url);
        }
    }

    /**
     * Open a calendar window with an event prefilled with the passed object.
     *
     * @param date  the date of calendar event.
     * @param title the title of calendar event.
     * @param body  the body of calendar event.
     */
    public void createEvent(final String date, final String title, final String body) {
        LOGGER.d("createEvent: date: " + date + " title: " + title + " body: " + body);
        Calendar beginTime = Calendar.getInstance();
        // The date must be a decimal string of epoch milliseconds. Long.parseLong throws
        // NumberFormatException for anything else, and that exception is not caught in this
        // method.
        beginTime.setTimeInMillis(Long.parseLong(date));

        // The insert intent carries a begin time, title and description but no end time.
        final Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOGGER.e("Calendar activity not found. Skipping event.", e);
        }
    }

    public void activate(final String event) {
        LOGGER.d("activate: " + event);
        // Routes a start request by event name, ignoring case. Short and "Change" forms map to the
        // same listener, and unknown names start nothing. The event must be non-null, since a
        // method is called on it.
        if (event.equalsIgnoreCase("networkChange")
                || event.equalsIgnoreCase("network")) {
            mNetworkController.startNetworkListener();
        } else if (monitors.getLocationMonitor().areLocationServicesAvailable() &&
                (event.equalsIgnoreCase("locationChange") || event.equalsIgnoreCase("location"))) {
            // Reached only when the location monitor reports location services available.
            // Otherwise location names match none of the later tests, so nothing starts.
            mLocationController.startLocationListener();
        } else if (event.equalsIgnoreCase("shake")) {
            mSensorController.startShakeListener();
        } else if (event.equalsIgnoreCase("tiltChange") || event.equalsIgnoreCase("tilt")) {
            mSensorController.startTiltListener();
        } else if (event.equalsIgnoreCase("headingChange")
                || event.equalsIgnoreCase("heading")) {
            mSensorController.startHeadingListener();
        } else if (event.equalsIgnoreCase("orientationChange")
                || event.equalsIgnoreCase("orientation") || event.equalsIgnoreCase("screenChange")
                || event.equalsIgnoreCase("screen") || event.equalsIgnoreCase("sizeChange")
                || event.equalsIgnoreCase("size")){
            // Orientation, screen and size names all share one configuration listener, so stopping
            // any one of them in deactivate also stops updates for the others.
            mDisplayController.startConfigurationListener();
        } else if (event.equalsIgnoreCase("keyboardChange")
                || event.equalsIgnoreCase("keyboard")) {
            mraidKeyboardController.startKeyboardListener();
        }
    }

    public void deactivate(final String event) {
        LOGGER.d("deactivate: " + event);
        if (event.equalsIgnoreCase("networkChange")
                || event.equalsIgnoreCase("network")) {
            mNetworkController.stopNetworkListener();
        } else if (event.equalsIgnoreCase("locationChange")
                || event.equalsIgnoreCase("location")) {
            // Unlike in activate, stopping location is not gated on location services being
            // available.
            mLocationController.stopAllListeners();
        }

        else if (event.equalsIgnoreCase("shake")) {
            mSensorController.stopShakeListener();
        }

        else if (event.equalsIgnoreCase("tiltChange")
                || event.equalsIgnoreCase("tilt")) {
            mSensorController.stopTiltListener();
        }

        else if (event.equalsIgnoreCase("headingChange")
                || event.equalsIgnoreCase("heading")) {
            mSensorController.stopHeadingListener();
        }

        else if (event.equalsIgnoreCase("orientationChange")
                || event.equalsIgnoreCase("orientation") || event.equalsIgnoreCase("screenChange")
                || event.equalsIgnoreCase("screen") || event.equalsIgnoreCase("sizeChange")
                || event.equalsIgnoreCase("size")){
            mDisplayController.stopConfigurationListener();
        } else if (event.equalsIgnoreCase("keyboardChange")
                || event.equalsIgnoreCase("keyboard")) {
            mraidKeyboardController.stopKeyboardListener();
        }
    }

    /**
     * Deletes old ads
     */
    public void deleteOldAds() {
        // Deleting is delegated entirely to the asset controller.
        mAssetController.deleteOldAds();
    }

    @Override
    public void stopAllListeners() {
        // All stops share one try block, so if one call throws, the stops after it are skipped and
        // the failure is only logged.
        try {
            mAssetController.stopAllListeners();
            mDisplayController.stopAllListeners();
            mLocationController.stopAllListeners();
            mSensorController.stopAllListeners();
            // The keyboard controller is stopped through its single listener stop rather than a
            // stopAllListeners call.
            mraidKeyboardController.stopKeyboardListener();
            mNetworkController.stopAllListeners();

        } catch (Exception e) {
            LOGGER.e("Failed to stop listeners.", e);
        }
    }

    public DisplayController getDisplayController() {
        return mDisplayController;
    }

    public void showAlert(String message) {
        // The message is only written to the log at error level; nothing is shown to the user.
        LOGGER.e(message);
    }

    public KeyboardController getMraidKeyboardController() {
        return mraidKeyboardController;
    }

    public void vibrate(String repeat) {
        // Without the permission no pattern is played and only a warning is logged.
        if (isVibrationPermitted) {
            int repeatAsInt = putVibrationNumberInRange(repeat);
            // The pattern alternates wait and buzz durations. For example, repeat "3" gives six
            // entries of 500 ms: three 500 ms buzzes, each after a 500 ms pause.
            long[] pattern = new long[2 * repeatAsInt];
            for (int i = 0; i < 2 * repeatAsInt; i++) {
                pattern[i] = VIBRATE_DURATION;
            }
            // A repeat index of -1 plays the pattern once without looping.
            vibrator.vibrate(pattern, -1);
        } else {
            LOGGER.w("Vibration permission is required!");
        }
    }

    private int putVibrationNumberInRange(String repeat) {
        try {
            // Parsing as long lets very large inputs clamp to the maximum without int overflow;
            // for example, "25" gives 10, "0" gives 1 and "4" gives 4.
            long repeatAsLong = Long.parseLong(repeat);
            if (repeatAsLong > VIBRATIONS_MAX_LIMIT) {
                return VIBRATIONS_MAX_LIMIT;
            } else if (repeatAsLong < VIBRATIONS_MIN_LIMIT) {
                return VIBRATIONS_MIN_LIMIT;
            } else {
                return (int) repeatAsLong;
            }
        } catch (Exception ex) {
            // Any parse failure, including null or non-numeric input, falls back to a single
            // vibration.
            return VIBRATIONS_MIN_LIMIT;
        }
    }
}
