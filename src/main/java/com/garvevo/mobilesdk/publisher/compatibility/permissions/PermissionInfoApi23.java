/*
 * Reports storage and calendar state on API 23 and above. Storage is marked granted without
 * consulting PackageManager. Calendar availability is true only when this app itself holds
 * READ_CALENDAR and the calendars query yields at least one row.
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
@TargetApi(23)
public class PermissionInfoApi23 extends PermissionInfo {

    public PermissionInfoApi23(Context context) {
        super(context);
    }

    @Override
    protected void initializeStoragePermission(Context context) {
        storagePermissionGranted = true;
    }

    @Override
    protected boolean calendarAvailable(Context context) {
        final ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            // checkSelfPermission exists only from API 23 and checks only this app's own grant.
            // The factory creates this class only when SDK_INT is at least 23.
            if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                String[] projection = new String[] {
                        Calendars._ID,
                        Calendars.CALENDAR_DISPLAY_NAME,
                        Calendars.ACCOUNT_NAME,
                        Calendars.ACCOUNT_TYPE
                };
                cursor = cr.query(Calendars.CONTENT_URI, projection, null, null, null);
            }
            // A null cursor (permission missing) or an empty one both give false. The finally
            // block closes any cursor that was opened.
            return (cursor != null) && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
