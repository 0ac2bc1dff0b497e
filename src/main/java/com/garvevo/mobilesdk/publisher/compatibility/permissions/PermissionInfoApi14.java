/*
 * Reports storage and calendar permission state on devices below API 23. The storage check asks
 * PackageManager whether this package holds WRITE_EXTERNAL_STORAGE and stores the answer in the
 * inherited storagePermissionGranted field. The calendar check returns true only when
 * READ_CALENDAR is granted and a query of the calendars table returns at least one row.
 */
package com.garvevo.mobilesdk.publisher.compatibility.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

import com.garvevo.mobilesdk.publisher.compatibility.PermissionInfo;

@SuppressWarnings("squid:S00101")
@TargetApi(14)
public class PermissionInfoApi14 extends PermissionInfo {


    public PermissionInfoApi14(Context context) {
        super(context);
    }

    @Override
    protected void initializeStoragePermission(Context context) {
        String appPackageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // Before API 23, permissions are granted at install time, so a PackageManager check
        // against this package name is enough to set the flag.
        storagePermissionGranted = pm.checkPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE",
                appPackageName) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected boolean calendarAvailable(Context context) {
        final ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            // checkCallingOrSelfPermission also passes when an IPC caller holds the permission.
            // Without the permission the query is skipped, cursor stays null, and the method
            // returns false.
            if (context.checkCallingOrSelfPermission(
                    Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                String[] projection = new String[] {
                        Calendars._ID,
                        Calendars.CALENDAR_DISPLAY_NAME,
                        Calendars.ACCOUNT_NAME,
                        Calendars.ACCOUNT_TYPE
                };
                cursor = cr.query(Calendars.CONTENT_URI, projection, null, null, null);
            }
            // moveToFirst is false on an empty cursor, so a device with no calendars reports
            // false. The finally block closes the cursor on both the return path and the exception
            // path.
            return (cursor != null) && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
