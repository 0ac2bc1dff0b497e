/*
 * Picks the PermissionInfo implementation for the running device: SDK 23 or higher gets the Api23
 * variant, and anything lower gets Api14. Each call builds a new instance.
 */
package com.garvevo.mobilesdk.publisher.compatibility.permissions;

import android.content.Context;
import android.os.Build;

import com.garvevo.mobilesdk.publisher.compatibility.PermissionInfo;

public class PermissionInfoFactory {

    private static final int MINIMUM_SDK_VERSION_FOR_RUN_TIME_PERMISSIONS = 23;

    private PermissionInfoFactory() {
    }

    public static PermissionInfo getPermissionInfo(Context context) {
        if (Build.VERSION.SDK_INT >= MINIMUM_SDK_VERSION_FOR_RUN_TIME_PERMISSIONS) {
            return new PermissionInfoApi23(context);
        }
        else {
            return new PermissionInfoApi14(context);
        }
    }
}
