/*
 * Reads the host app's own manifest once, at construction, to derive three caching flags: a
 * specific metadata value, a declared service class, and storage permissions. Each init step
 * catches lookup failures and falls back to false, so the getters only report the stored snapshot
 * and never throw.
 */
package com.garvevo.mobilesdk.publisher.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;

/**
 * Retrieves the Metadata entry in Android Manifest.xml stored in the default place.
 *
 */

public class ManifestInfo {

    private boolean isCachingServicePresent;
    private boolean isMetadataKeyPresent;
    private boolean areCachingPermissionsPresent;
    /**
     * Compared for exact string equality with the metadata entry named by CACHING_METADATA_NAME.
     */
    private static final String CACHING_ENABLED_UUID = "5164b968-e269-49d5-ba20-6ec37bd3aeb0";
    private static final String CACHING_METADATA_NAME = "cachingUuid";

    public ManifestInfo(Context context) {
        initMetadataPresence(context);
        initServicePresence(context);
        initPermissionsPresence(context);
    }

    /**
     * Checks if the manifest metadata holds the uuid that marks this app as "cacheable".
     * @param context
     */
    private void initMetadataPresence(Context context) {
        // Gives false when there is no metadata bundle, the key is absent, the value differs, or
        // the package lookup fails.
        boolean metadataIsPresent = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                String metadataValue = bundle.getString(CACHING_METADATA_NAME);
                if (CACHING_ENABLED_UUID.equals(metadataValue)) {
                    metadataIsPresent = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            metadataIsPresent = false;
        }
        isMetadataKeyPresent = metadataIsPresent;
    }

    /**
     * Checks if the storage permissions needed for caching are requested.
     * @param context
     */
    private void initPermissionsPresence(Context context) {
        // On this API level and above, the flag is true without inspecting the requested
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //From Version 4.4 on, you don't need them
            areCachingPermissionsPresent = true;
            return;
        }

        boolean readPermission = false;
        boolean writePermission = false;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            if (permissions != null && permissions.length >= 0) {
                // Both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE must appear. For example,
                // requesting only WRITE leaves readPermission false, so the result is false.
                for (String permission : permissions) {
                    if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        readPermission = true;
                    } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        writePermission = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any lookup failure clears both flags.
            writePermission = readPermission = false;
        }

        areCachingPermissionsPresent = readPermission && writePermission;
    }

    private void initServicePresence(Context context) {
        boolean present = false;

        try {
            // Any exception in this lookup, including one from a null services array, leaves the
            // flag false.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            ServiceInfo[] infos = info.services;
            if (infos.length >= 0) {
                for(ServiceInfo si: infos) {
                    // Requires an exact match on the fully qualified class name, so a subclass
                    // registered under another name does not count.
                    if(si.name.equals("com.garvevo.mobilesdk.publisher.vast.cache.VastCachingService")) {
                        present =  true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            present = false;
        }

        isCachingServicePresent = present;
    }

    public boolean isCachingServicePresent() {
        return isCachingServicePresent;
    }

    public boolean areCachingPermissionsPresent() {
        return areCachingPermissionsPresent;
    }

    public boolean isMetadataKeyPresent() {
        return isMetadataKeyPresent;
    }
}
