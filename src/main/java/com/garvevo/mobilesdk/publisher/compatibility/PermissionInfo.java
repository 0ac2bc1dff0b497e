/*
 * Records once, at construction, whether the app holds storage, location, calendar and network
 * access, and keeps the results in flags read by the getters. Subclasses supply the storage check
 * and calendar availability. The flags are never recomputed afterwards, so a permission granted
 * later is not seen by an existing instance.
 */
package com.garvevo.mobilesdk.publisher.compatibility;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class PermissionInfo {

    protected boolean locationPermissionGranted;
    protected boolean calendarPermissionGranted;
    protected boolean storagePermissionGranted;
    protected boolean networkPermissionGranted;
    
    /**
     * These initializers run inside this constructor, before any subclass field initializers.
     * Subclass overrides should therefore rely only on the context argument.
     */
    public PermissionInfo(Context context) {
        initializeStoragePermission(context);
        initializeLocationPermission(context);
        initializeCalendarPermission(context);
        initializeNetworkPermission(context);
    }
    
    protected abstract void initializeStoragePermission(Context context);
    protected abstract boolean calendarAvailable(Context context);
    
    protected void initializeCalendarPermission(Context ctx) {
        // Both write and read calendar permissions are required. The && short-circuits, so
        // calendarAvailable is called only when both are granted.
        this.calendarPermissionGranted = ctx.checkCallingOrSelfPermission("android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED && 
            ctx.checkCallingOrSelfPermission("android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED &&
            calendarAvailable(ctx); 
    }
    
    protected void initializeLocationPermission(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        
        // Either coarse or fine location permission is enough, but the device must also report
        // FEATURE_LOCATION.
        boolean permission = ctx.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                ctx.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        locationPermissionGranted = permission && packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION);
        
    }
    
    protected void initializeNetworkPermission(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        boolean permission = ctx.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
        // The permission alone is not enough: a device with neither telephony nor wifi reports
        // false even when ACCESS_NETWORK_STATE is granted.
        networkPermissionGranted = permission && (
                packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI));
        
    }
    
    /**
     * Set only by the subclass's initializeStoragePermission; it stays false if that method never
     * assigns it.
     */
    public boolean isStoragePermissionGranted() {
        return this.storagePermissionGranted;
    }


    public boolean isLocationPermissionGranted() {
        return this.locationPermissionGranted;
    }


    public boolean isCalendarPermissionGranted() {
        return this.calendarPermissionGranted;
    }


    public boolean isNetworkPermissionGranted() {
        return this.networkPermissionGranted;
    }
 

}
