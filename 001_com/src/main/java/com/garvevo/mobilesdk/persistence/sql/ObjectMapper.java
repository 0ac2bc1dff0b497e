/*
 * Static converters that turn the current row of a SQLite cursor into an Ad, Cache, OfflineEvent
 * or Resource, reading each column by the names DatabaseManager defines. The caller positions the
 * cursor first; each method reads only that row and neither moves nor closes the cursor. Enum
 * columns are parsed with valueOf on the stored name. mapAd logs and skips bad text for status,
 * type, mediation partner and mediation action, but lets bad animation text throw. mapOfflineEvent
 * has no such guard for its type column.
 */
package com.garvevo.mobilesdk.persistence.sql;

import android.database.Cursor;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdStatus;
import com.garvevo.mobilesdk.model.internal.AdType;
import com.garvevo.mobilesdk.model.internal.Cache;
import com.garvevo.mobilesdk.model.internal.MediationAction;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.model.internal.OfflineEventType;
import com.garvevo.mobilesdk.model.internal.Resource;

/**
 * This class will map SQL cursor entities onto proper DTO's.
 */
public class ObjectMapper {
    private static final LogUtil LOGGER = LogUtil.getInstance(ObjectMapper.class);

    public static Ad mapAd(Cursor cursor) {
        Ad ad = new Ad();

        // The cursor must include every column named in this method, because getColumnIndex
        // returns -1 for a column that is absent.
        ad.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        final String adStatusString = cursor.getString(cursor.getColumnIndex("status"));
        // A null status leaves the field at the Ad default. Text naming no AdStatus constant is
        // logged and skipped, so one bad value does not fail the whole row.
        if (adStatusString != null) {
            try {
                final AdStatus status = AdStatus.valueOf(adStatusString);
                ad.setAdStatus(status);
            } catch (Exception e) {
                LOGGER.w("Invalid ad status: " + adStatusString);
            }
        }
        final String adTypeString = cursor.getString(cursor.getColumnIndex("type"));
        if (adTypeString != null) {
            try {
                final AdType adType = AdType.valueOf(adTypeString);
                ad.setAdType(adType);
            } catch (Exception e) {
                LOGGER.w("Invalid ad type: " + adTypeString);
            }
        }
        // Parsed with the same tolerance as status and type: null is skipped, and an unknown name
        // is logged without failing the row.
        final String mediationPartnerString = cursor.getString(cursor.getColumnIndex("mediation_partner"));
        if (mediationPartnerString != null) {
            try {
                final MediationPartnerId mediationPartnerId = MediationPartnerId.valueOf(mediationPartnerString);
                ad.setMediationPartnerId(mediationPartnerId);
            } catch (Exception e) {
                LOGGER.w("Invalid ad type: " + mediationPartnerString);
            }
        }
        final String mediationActionString = cursor.getString(cursor.getColumnIndex("mediation_action"));
        if (mediationActionString != null) {
            try {
                final MediationAction mediationAction = MediationAction.valueOf(mediationActionString);
                ad.setMediationAction(mediationAction);
            } catch (Exception e) {
                LOGGER.w("Invalid mediation action: " + mediationActionString);
            }
        }
        final String animationString = cursor.getString(cursor.getColumnIndex("animation"));
        // Unlike the four fields above, animation is parsed outside a try block. Text naming no
        // AdAnimation constant throws IllegalArgumentException out of mapAd, while a null column
        // yields a null animation.
        final AdAnimation adAnimation = (animationString == null) ? null : AdAnimation.valueOf(animationString);
        ad.setAnimation(adAnimation);
        ad.setCacheId(cursor.getInt(cursor.getColumnIndex("cache_id")));
        // Every ad read back from storage is marked cacheable, whatever was stored.
        ad.setCacheable(true);
        ad.setHtml5Content(cursor.getString(cursor.getColumnIndex("html_content")));
        int rawRefreshInterval = cursor.getInt(cursor.getColumnIndex("refresh_interval"));
        // A stored -1 means no interval and maps to null; any other value passes through, so 30
        // stays 30.
        final Integer refreshInterval = (rawRefreshInterval == -1) ? null : rawRefreshInterval;
        ad.setRefreshInterval(refreshInterval);
        ad.setResourcesPath(cursor.getString(cursor.getColumnIndex("resources_path")));
        ad.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        ad.setExpirationDate(cursor.getLong(cursor.getColumnIndex("expiration_date")));
        // Any non-zero integer means true and only 0 means false; for example, a stored 2 reads as
        // true.
        ad.setAllowOfflineDisplay((cursor.getInt(cursor.getColumnIndex("allow_offline_display")) == 0) ? false : true);
        ad.setHmlURI(cursor.getString(cursor.getColumnIndex("html_uri")));
        // The ad_count_url column becomes the ad's view event URL.
        ad.setViewEvent(cursor.getString(cursor.getColumnIndex("ad_count_url")));
        ad.setDeliveryID(cursor.getString(cursor.getColumnIndex("delivery_id")));
        ad.setCacheSize(cursor.getInt(cursor.getColumnIndex("cache_size")));
        ad.setManifestUrl(cursor.getString(cursor.getColumnIndex("manifest_url")));
        ad.setFailedMediationProvidersCSV(cursor.getString(cursor.getColumnIndex("failed_mediation_providers")));
        return ad;
    }

    public static Cache mapCache(Cursor cursor) {
        Cache cache = new Cache();
        cache.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        cache.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
        cache.setDomain(cursor.getString(cursor.getColumnIndex("domain")));
        cache.setNetworkId(cursor.getInt(cursor.getColumnIndex("network_id")));
        cache.setSubNetworkId(cursor.getInt(cursor.getColumnIndex("subnetwork_id")));

        return cache;
    }

    public static OfflineEvent mapOfflineEvent(Cursor cursor) {
        OfflineEvent event = new OfflineEvent();

        // OfflineEvent ids are read as long, while ad and cache ids are read as int.
        event.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        // This column has no guard: a null makes valueOf throw NullPointerException, and an
        // unknown name throws IllegalArgumentException, so the row must hold the name of an
        // OfflineEventType constant.
        event.setOfflineEventType(OfflineEventType.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
        event.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        event.setUrl(cursor.getString(cursor.getColumnIndex("url")));

        return event;
    }

    public static Resource mapResource(Cursor cursor) {
        // The columns are passed to the Resource constructor in the order adid, orginal_url,
        // local_file.
        Resource resource = new Resource(cursor.getInt(cursor.getColumnIndex("adid")),
                cursor.getString(cursor.getColumnIndex("orginal_url")),
                cursor.getString(cursor.getColumnIndex("local_file")));

        return resource;
    }
}
