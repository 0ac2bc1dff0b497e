/*
 * Turns the current row of a Cursor into the SDK's model objects, one static method per table:
 * ads, resources, cache placements and offline events. Columns are looked up by the names in the
 * metadata classes, so the producing query must include every column a method reads, and the
 * cursor must already sit on a row. Enum values are stored as their names; for ad status, type,
 * mediation partner and action a bad value is logged and the field left unset. The animation and
 * offline event type are parsed without a guard, so an unknown name propagates as an exception.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.model.internal.MediationAction;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEventType;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;
import com.garvevo.mobilesdk.publisher.persistence.metadata.AdMetadata;
import com.garvevo.mobilesdk.publisher.persistence.metadata.CacheMetadata;
import com.garvevo.mobilesdk.publisher.persistence.metadata.OfflineEventMetadata;
import com.garvevo.mobilesdk.publisher.persistence.metadata.ResourceMetadata;

import java.util.StringTokenizer;

public class ObjectMapper {
    /**
     * Separator for the serialized signal column: 3|7|12 stands for the ints 3, 7 and 12.
     */
    public static final String INT_ARRAY_DELIMITER = "|";
    private static final SDKLogger LOGGER = SDKLogger.getInstance(ObjectMapper.class);

    /**
     * Builds an Ad from one row of the ads table: plain columns are copied as read, and the
     * enum-backed ones are applied only when their text parses.
     */
    public static Ad mapAd(Cursor cursor) {
        Ad ad = new Ad();
        ad.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        String adStatus = cursor.getString(cursor.getColumnIndex(AdMetadata.STATUS));
        if (adStatus != null)
            try {
                AdStatus status = AdStatus.valueOf(adStatus);
                ad.setAdStatus(status);
            } catch (Exception e) {
                LOGGER.w("Invalid ad status: " + adStatus);
            }

        String adType = cursor.getString(cursor.getColumnIndex(AdMetadata.TYPE));
        if (adType != null)
            try {
                AdType type = AdType.valueOf(adType);
                ad.setAdType(type);
            } catch (Exception e) {
                LOGGER.w("Invalid ad type: " + adType);
            }

        String mediationPartner = cursor.getString(cursor.getColumnIndex(AdMetadata.MEDIATION_PARTNER));
        if (mediationPartner != null)
            try {
                ad.setMediationPartnerId(MediationPartnerId.create(mediationPartner));
            } catch (Exception e) {
                LOGGER.w("Invalid ad type: " + mediationPartner);
            }

        String mediationAction = cursor.getString(cursor.getColumnIndex(AdMetadata.MEDIATION_ACTION));
        if (mediationAction != null) {
            try {
                ad.setMediationAction(MediationAction.valueOf(mediationAction));
            } catch (Exception e) {
                LOGGER.w("Invalid mediation action: " + mediationAction);
            }
        }

        String animationText = cursor.getString(cursor.getColumnIndex(AdMetadata.ANIMATION));
        // No guard here: a name that AdAnimation does not define throws IllegalArgumentException
        // out of mapAd.
        ad.setAnimation((animationText == null) ? null : AdAnimation.valueOf(animationText));
        ad.setCacheId(cursor.getInt(cursor.getColumnIndex(AdMetadata.CACHE_ID)));

        //there cannot be ads in the DB if they cannot be cached
        ad.setCacheable(true);

        ad.setHtml5Content(cursor.getString(cursor.getColumnIndex(AdMetadata.HTML_CONTENT)));

        // get refresh interval
        int refreshInterval = cursor.getInt(cursor.getColumnIndex(AdMetadata.REFRESH_INTERVAL));
        // -1 is the stored marker for no refresh interval and becomes null; any other value,
        // including 0, is kept as is.
        ad.setRefreshInterval((refreshInterval == -1) ? null : Integer.valueOf(refreshInterval));

        ad.setResourcesPath(cursor.getString(cursor.getColumnIndex(AdMetadata.RESOURCES_PATH)));
        ad.setTimeStamp(cursor.getLong(cursor.getColumnIndex(AdMetadata.TIMESTAMP)));
        ad.setExpirationDate(cursor.getLong(cursor.getColumnIndex(AdMetadata.EXPIRATION_DATE)));
        int allowOfflineDisplay = cursor.getInt(cursor.getColumnIndex(AdMetadata.ALLOW_OFFLINE_DISPLAY));
        // Stored as an integer flag: 0 reads as false, any other value as true.
        ad.setAllowOfflineDisplay(allowOfflineDisplay != 0);
        ad.setHmlURI(cursor.getString(cursor.getColumnIndex(AdMetadata.HTML_URI)));
        ad.setViewEvent(cursor.getString(cursor.getColumnIndex(AdMetadata.AD_COUNT_URL)));
        ad.setDeliveryID(cursor.getString(cursor.getColumnIndex(AdMetadata.DELIVERY_ID)));
        ad.setCacheSize(cursor.getInt(cursor.getColumnIndex(AdMetadata.CACHE_SIZE)));
        ad.setManifestUrl(cursor.getString(cursor.getColumnIndex(AdMetadata.MANIFEST_URL)));
        ad.setFailedMediationProvidersCSV(cursor.getString(cursor.getColumnIndex(AdMetadata.FAILED_MEDIATION_PROVIDERS)));
        String serializedSignals = cursor.getString(cursor.getColumnIndex(AdMetadata.METADATA_SIGNALS));
        // A NULL column leaves the ad's metadata untouched; otherwise a model AdMetadata is
        // created if the ad has none, then given the parsed signal array.
        if (serializedSignals != null) {
            if (ad.getAdMetadata() == null) {
                // Fully qualified because the imported AdMetadata is the column-name class, not
                // this model type.
                ad.setAdMetadata(new com.garvevo.mobilesdk.publisher.model.internal.AdMetadata());
            }
            ad.getAdMetadata().setSignals(deserializeSignals(serializedSignals));
        }
        ad.setAppDebugValue(cursor.getString(cursor.getColumnIndex(AdMetadata.AD_DEBUG_VALUE)));
        return ad;
    }

    /**
     * Counts tokens first to size the array, then parses them in order; StringTokenizer skips
     * empty tokens, so 3||7 yields {3, 7}, and a non-numeric token throws NumberFormatException up
     * through mapAd.
     */
    private static int[] deserializeSignals(String serializedSignals) {
        StringTokenizer stringTokenizer = new StringTokenizer(serializedSignals, INT_ARRAY_DELIMITER);
        int[] signals = new int[stringTokenizer.countTokens()];
        int position = 0;
        while (stringTokenizer.hasMoreTokens()) {
            signals[position++] = Integer.parseInt(stringTokenizer.nextToken());
        }
        return signals;
    }

    public static Resource mapResource(Cursor cursor) {
        // Passes the owning ad id, the source URL and the local file path, in that order.
        return new Resource(cursor.getInt(cursor.getColumnIndex(ResourceMetadata.ADID)),
                cursor.getString(cursor.getColumnIndex(ResourceMetadata.ORIGINAL_URL)),
                cursor.getString(cursor.getColumnIndex(ResourceMetadata.LOCAL_FILE)));
    }

    public static Cache mapCache(Cursor cursor) {
        // The placement id goes to the constructor and the row's _id is set afterwards, the same
        // way migrateToDB3 builds its Cache objects.
        Cache cache = new Cache(cursor.getString(cursor.getColumnIndex(CacheMetadata.PLACEMENT_ID)));
        cache.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        return cache;
    }

    public static OfflineEvent mapOfflineEvent(Cursor cursor) {
        OfflineEvent offlineEvent = new OfflineEvent();
        offlineEvent.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        // The type column must hold an OfflineEventType name; a null or unknown value throws,
        // unlike the guarded enum columns in mapAd.
        offlineEvent.setOfflineEventType(OfflineEventType.valueOf(cursor.getString(cursor.getColumnIndex(OfflineEventMetadata.TYPE))));
        offlineEvent.setTimestamp(cursor.getLong(cursor.getColumnIndex(OfflineEventMetadata.TIMESTAMP)));
        offlineEvent.setUrl(cursor.getString(cursor.getColumnIndex(OfflineEventMetadata.URL)));
        return offlineEvent;
    }
}
