package com.garvevo.mobilesdk.publisher.deviceinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;

/**
 * Handles the device information like device id, connection, carrier, screen resolution, etc.
 */
public class DeviceInformationProvider {

    private static final String OS_NAME = "Android";

    /**
     * Field obtained after read measures returned from operation system.
     * ADExchange specification: model        device model string     String("GT-I9300")
     */
    private String deviceModel;

    /**
     * ADExchange specification: make         device manufacturer     String("SAMSUNG")
     */
    private String deviceManufacturer;

    /**
     * Obtain from OS.
     */
    private String deviceOS;

    /**
     * Field obtained after read measures returned from operation system.
     */
    private int screenWidth;

    /**
     * Field obtained after read measures returned from operation system.
     */
    private int screenHeight;

    /**
     * Field obtained after read measures returned from operation system.
     * ADExchange specification:  pixelRatio     pixel ratio of client   Double(1.5)
     */
    private float screenDensity;

    /**
     * Application context.
     */
    private Context context;

    /**
     * Device Id provider.
     */
    private DeviceIDProvider deviceIdManager;

    /**
     * Manager who has the responsibility to determine the network type.
     */
    private NetworkMonitor networkMonitor;


    /**
     * Constructor without a network observer, for callers that take the network type from their
     * own monitors and never call {@link #getNetworkType()}.
     *
     * @param context Application Context.
     */
    public DeviceInformationProvider(Context context) {
        this.context = context;
        this.deviceIdManager = new DeviceIDProvider(context);
        initDeviceProperties();
    }

    /**
     * Constructor
     *
     * @param context        Application Context.
     * @param networkMonitor Network connection observer.
     */
    public DeviceInformationProvider(Context context, NetworkMonitor networkMonitor) {
        this.context = context;
        this.deviceIdManager = new DeviceIDProvider(context);
        // The monitor is assigned before listening starts, and listening begins as soon as the
        // provider is built.
        this.networkMonitor = networkMonitor;
        // Start to listen the network property
        this.networkMonitor.startListeningNetworkState();
        // Initialize device properties such as resolution of the screen, manufacturer and model.
        initDeviceProperties();
    }

    /**
     * Initialize device properties such as resolution of the screen, manufacturer and model.
     */
    private void initDeviceProperties() {
        // Screen values are read once here and not refreshed; width and height follow the
        // orientation at construction time.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        this.screenWidth = outMetrics.widthPixels;
        this.screenHeight = outMetrics.heightPixels;
        // Scale from dp to pixels, e.g. 1.5 means 1.5 pixels per dp.
        this.screenDensity = outMetrics.density;
        this.deviceManufacturer = Build.MANUFACTURER;
        this.deviceModel = Build.MODEL;
        this.deviceOS = Build.VERSION.RELEASE;
    }

    /**
     * Get the state of the network.
     *
     * @return The string representation of the network type.
     */
    public String getNetworkType() {
        return networkMonitor.getNetworkType();
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public float getScreenDensity() {
        return screenDensity;
    }

    /**
     * @return the screen as a rectangle from (0, 0), sized as read at construction time.
     */
    public Rect getScreenRect() {
        return new Rect(0, 0, screenWidth, screenHeight);
    }

    public String getCarrier() {
        // Read on every call, not cached like the screen and build values.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String result = manager.getNetworkOperatorName();

        // Only null is replaced; any other value, empty or not, is kept and filtered below.
        if (result == null) {
            result = "NO_CARRIER";
            SDKLogger.getInstance(DeviceInformationProvider.class).d("No carrier has found!");
        }

        // Need to remove non Printable control characters from carrier names.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < result.length(); ++i) {
            char c = result.charAt(i);
            // Only characters of category CONTROL are dropped, e.g. "Carrier\n" becomes "Carrier";
            // format and other characters are kept.
            switch (Character.getType(c)) {
                case Character.CONTROL:
                    break;

                default:
                    builder.append(c);
                    break;
            }
        }

        return builder.toString();
    }

    /**
     * Not cached: each call runs a new Advertising ID lookup and may block for up to one second.
     */
    public DeviceID getDeviceId() {
        return this.deviceIdManager.getDeviceId();
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    /**
     * @return the application version name, or null if the package information
     * cannot be found.
     */
    public String getApplicationVersion() {
        try {
            // Flags 0 request only the basic package information, which includes versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The id of your application (the same as the package name).
     *
     * @return getPackageName()
     */
    public String getApplicationId() {
        return context.getPackageName();
    }

    /**
     * This value will be always "os"
     *
     * @return "os"
     */
    public String getApplicationIdSource() {
        return "os";
    }

    /**
     * @return the string denotes de value "Android"
     */
    public String getDeviceOSName() {
        return OS_NAME;
    }

}
