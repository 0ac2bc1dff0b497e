package com.garvevo.mobilesdk.publisher.compatibility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What the device can show: the installed Flash Player, hardware acceleration, and the image
 * formats a static creative may have.
 */
public final class DeviceCompatibilities {

    /**
     * Package name of the Flash Player app.
     */
    private static final String FLASH_PLAYER_PACKAGE = "com.adobe.flashplayer";

    /**
     * File extensions (lower case, without the dot) of the image formats the platform decodes.
     */
    public static final Set<String> SUPPORTED_IMAGE_EXTENSIONS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp")));

    private DeviceCompatibilities() {
    }

    /**
     * @return the version name of the installed Flash Player, or null when it is not installed.
     */
    public static String getFlashPlayerVersion(PackageManager packageManager) {
        try {
            PackageInfo info = packageManager.getPackageInfo(FLASH_PLAYER_PACKAGE, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the version name of the installed Flash Player, or null when it is not installed.
     */
    public static String getFlashPlayerVersion(Context context) {
        return getFlashPlayerVersion(context.getPackageManager());
    }

    /**
     * Hardware acceleration, which inline video in a web view needs, came with Android 3.0
     * (API 11).
     */
    public static boolean isHardwareAccelerationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
