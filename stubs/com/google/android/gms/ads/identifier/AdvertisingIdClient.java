/*
 * STAND-IN: Google Play services' advertising-id client. The real one is a device service, served only
 * as an AAR with Play services, and cannot be had here. This plain replacement keeps the one call the SDK
 * makes (getAdvertisingIdInfo) and gives a real, stable id: a random UUID made on the first call and kept
 * in the app's SharedPreferences, so each app install keeps its own id. Limit-ad-tracking is off.
 * It is not part of the SDK and is left out of the packaged jar.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AdvertisingIdClient {

    private static final String PREFERENCES_NAME = "advertising_id_client_standin";
    private static final String KEY_ID = "advertising_id";

    private AdvertisingIdClient() {
    }

    /**
     * Returns this app's advertising id, making and storing one on the first call.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).commit();
        }
        return new Info(id, false);
    }

    /**
     * The advertising id and the user's limit-ad-tracking choice.
     */
    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
