/*
 * Converts rows from the SDK's SQLite tables into model objects, one row per call, reading each
 * column by name. The Sql*DAO classes move a cursor onto a row and pass it here, so every mapper
 * expects the cursor to be positioned on a valid row that has the named columns. mapAd is the read
 * side of SqlAdDAO.mapContentValues, and the two must agree on each encoding: enum names, -1 for
 * no refresh interval, 1/0 for the offline flag, and signals joined by INT_ARRAY_DELIMITER. The
 * other mappers read whole rows for caches, resources and offline events.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.database.Cursor;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdMetadata;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.model.internal.MediationAction;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEventType;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;

import java.util.StringTokenizer;

/**
 * Use to map SQL result to SDK Objects
 * 
 * 
 */
public class ObjectMapper {

	/**
	 * SqlAdDAO.serializeSignals writes with this delimiter and deserializeSignals splits on it, so
	 * changing it would make rows already stored unreadable. StringTokenizer treats each character
	 * of this string as a separate delimiter.
	 */
	public static final String INT_ARRAY_DELIMITER = "|";
	private static final SDKLogger LOGGER = SDKLogger.getInstance(ObjectMapper.class);

	
	/**
	 * Convert a result cursor to a ad object.
	 * 
	 * @param result
	 *            result cursor
	 * @return ad
	 */
	public static Ad mapAd(final Cursor result) {
		// The id, type, status and cache link all come from the row, so the returned ad can be
		// passed straight back to SqlAdDAO.update or deleteAd.
		final Ad responseAd = new Ad();

		responseAd.setId(result.getInt(result.getColumnIndex("_id")));
		
        String status = result.getString(result.getColumnIndex("status"));
        // A status name with no matching AdStatus constant is logged and the status is left unset,
        // so one bad value does not fail the whole row. The type, mediation partner and mediation
        // action fields below are handled the same way.
        if (status != null) {
            try {
                AdStatus ad = AdStatus.valueOf(status);
                responseAd.setAdStatus(ad);
            } catch (Exception e) {
                LOGGER.w("Invalid ad status: " + status);
            }
        }
		
		final String type = result.getString(result.getColumnIndex("type"));
		if(type != null) {
			try {
				final AdType adType = AdType.valueOf(type);
				responseAd.setAdType(adType);
			} catch(Exception e) {
				LOGGER.w("Invalid ad type: " + type);
			}
		}
       
        final String mediationPartner = result.getString(result.getColumnIndex("mediation_partner"));
        if(mediationPartner != null) {
            try {
                final MediationPartnerId mediationPartnerId = MediationPartnerId.create(mediationPartner);
                responseAd.setMediationPartnerId(mediationPartnerId);
            } catch(Exception e) {
                LOGGER.w("Invalid ad type: " + mediationPartner);
            }
        }
        
        final String mediationAction = result.getString(result.getColumnIndex("mediation_action"));
        if (mediationAction != null) {
            try {
            	final MediationAction action = MediationAction.valueOf(mediationAction);
                responseAd.setMediationAction(action);
            } catch (Exception e) {
                LOGGER.w("Invalid mediation action: " + mediationAction);
            }
        }

		// Unlike the enums above, this conversion is not guarded. A name with no AdAnimation
		// constant throws IllegalArgumentException out of mapAd, which the DAO callers wrap in a
		// DAOException.
		String animation = result.getString(result.getColumnIndex("animation"));
		responseAd.setAnimation(animation == null ? null : AdAnimation.valueOf(animation));
		responseAd.setCacheId(result.getInt(result.getColumnIndex("cache_id")));
        // Every ad loaded from the database is marked cacheable, whatever it was when it was
        // stored.
        responseAd.setCacheable(true);
		responseAd.setHtml5Content(result.getString(result.getColumnIndex("html_content")));
		
		final int interval = result.getInt(result.getColumnIndex("refresh_interval"));
		// -1 is the value mapContentValues stores when the interval is null, so it maps back to
		// null here. Any other number, including 0, is kept as is.
		responseAd.setRefreshInterval(interval == -1 ? null : interval);
		
		responseAd.setResourcesPath(result.getString(result.getColumnIndex("resources_path")));

		responseAd.setTimeStamp(result.getLong(result.getColumnIndex("timestamp")));
		responseAd.setExpirationDate(result.getLong(result.getColumnIndex("expiration_date")));

		final int allowOfflineDisplay = result.getInt(result.getColumnIndex("allow_offline_display"));
		// The column holds 1 or 0 as written by mapContentValues; any non-zero value reads as
		// true.
		responseAd.setAllowOfflineDisplay(allowOfflineDisplay == 0 ? false : true);

		responseAd.setHmlURI(result.getString(result.getColumnIndex("html_uri")));
		responseAd.setViewEvent(result.getString(result.getColumnIndex("ad_count_url")));
		responseAd.setDeliveryID(result.getString(result.getColumnIndex("delivery_id")));
		responseAd.setCacheSize(result.getInt(result.getColumnIndex("cache_size")));
		responseAd.setManifestUrl(result.getString(result.getColumnIndex("manifest_url")));
		responseAd.setFailedMediationProvidersCSV(result.getString(result.getColumnIndex("failed_mediation_providers")));
		
		final int serializedSignalIndex = result.getColumnIndex("metadata_signals");
		final String serializedSignals = result.getString(serializedSignalIndex);
		// The signals column is written only when the ad had at least one signal, so null means
		// none. Existing metadata is reused and is created only when the ad has none.
		if (serializedSignals != null) {
		    if (responseAd.getAdMetadata() == null) {
		        responseAd.setAdMetadata(new AdMetadata());
		    }
		    
		    responseAd.getAdMetadata().setSignals(deserializeSignals(serializedSignals));
		}
		
        final int debugValIndex = result.getColumnIndex("ad_debug_value");
        final String debugVal = result.getString(debugValIndex);
        responseAd.setAppDebugValue(debugVal);

		return responseAd;
	}

	/**
	 * Reverses SqlAdDAO.serializeSignals: "3|7|12" gives {3, 7, 12}. StringTokenizer skips empty
	 * tokens, so "3||7" gives {3, 7} and an empty string gives a zero-length array. A non-numeric
	 * token throws NumberFormatException, which is not caught here.
	 */
	private static int[] deserializeSignals(final String serializedSignals) {
	    final StringTokenizer tokenizer = new StringTokenizer(serializedSignals, INT_ARRAY_DELIMITER);
	    final int[] intArray = new int[tokenizer.countTokens()];
        
	    int index = 0;
        while (tokenizer.hasMoreTokens()) {
            intArray[index++] = Integer.parseInt(tokenizer.nextToken());
        }
        
        return intArray;
    }
	
	/**
	 * Convert a result cursor to a resource object.
	 * 
	 * @param result
	 *            result cursor
	 * @return resource
	 */
	public static Resource mapResource(final Cursor result) {
		// The constructor takes the ad id, the original URL and the local file path, in that
		// order. These are the same columns SqlResouceDAO.add writes.
		return new Resource(result.getInt(result.getColumnIndex("adid")), result.getString(result
				.getColumnIndex("orginal_url")), result.getString(result
				.getColumnIndex("local_file")));
	}
	
	/**
	 * Map result cursor to a cache object.
	 * @param result result cursor
	 * @return cache cache object
	 */
	public static Cache mapCache(final Cursor result) {
		// The placement id goes to the constructor and the row id is set afterwards, so the
		// returned cache matches what SqlCacheDAO.createCache produced.
		final Cache cache  = new Cache(result.getString(result.getColumnIndex("placement_ID")));
		cache.setId(result.getInt(result.getColumnIndex("_id")));
		return cache;
	}

	/**
	 * Map result cursor to an offline event.
	 * @param result result cursor
	 * @return offline event
	 */
	public static OfflineEvent mapOfflineEvent(final Cursor result) {
	    final OfflineEvent event = new OfflineEvent();
	    event.setId(result.getLong(result.getColumnIndex("_id")));
	    // The type is stored by SqlOfflineEventDAO.save as the enum name. A null or unknown name
	    // makes Enum.valueOf throw, which fails the whole row.
	    event.setOfflineEventType(OfflineEventType.valueOf((result.getString(result.getColumnIndex("type")))));
	    event.setTimestamp(result.getLong(result.getColumnIndex("timestamp")));
	    event.setUrl(result.getString(result.getColumnIndex("url")));
	    
	    return event;
	}
	
	
}
