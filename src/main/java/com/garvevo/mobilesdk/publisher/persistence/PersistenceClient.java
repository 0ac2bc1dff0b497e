/*
 * Holds static persistence objects for the whole process. connect builds one DatabaseManager and
 * shares it among the SQL-backed ad, cache, offline event and resource DAOs, and also creates a
 * FlagRepository; the getters hand these objects out. connect must run before any getter, because
 * until then each getter returns null.
 */
package com.garvevo.mobilesdk.publisher.persistence;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.persistence.sql.DatabaseManager;
import com.garvevo.mobilesdk.publisher.persistence.sql.SqlAdDAO;
import com.garvevo.mobilesdk.publisher.persistence.sql.SqlCacheDAO;
import com.garvevo.mobilesdk.publisher.persistence.sql.SqlOfflineEventDAO;
import com.garvevo.mobilesdk.publisher.persistence.sql.SqlResouceDAO;

/**
 * Static client of persistence layer.
 * 
 */
public class PersistenceClient {
	/**
	 * SdK logger instance.
	 */
	private static final SDKLogger log = SDKLogger.getInstance(PersistenceClient.class);
	/**
	 * Internal repository for SDK flags.
	 */
	private static FlagRepository flagRepository;
	private static CacheDAO cacheDAO;
	private static AdDAO adDAO;
	private static OfflineEventDAO offlineEventDAO;
	private static ResourceDAO resourceDAO;
	/**
	 * Guards connect so that only the first successful call builds the objects; later calls, even
	 * with another Context, keep the originals.
	 */
	private static boolean connected = false;

	public static void connect(Context applicationContext) {
		if (!connected) {
			DatabaseManager dm = new DatabaseManager(applicationContext);
			flagRepository = new FlagRepository(applicationContext);
			adDAO = new SqlAdDAO(dm);
			// The cache DAO receives the ad DAO, so adDAO has to be built first; otherwise it
			// would get null.
			cacheDAO = new SqlCacheDAO(dm, adDAO);
			offlineEventDAO = new SqlOfflineEventDAO(dm);
			resourceDAO = new SqlResouceDAO(dm);
			log.d("PersistenceClient connected!");
			connected = true;
		}
	}

	public static FlagRepository getFlagRepository() {
		return flagRepository;
	}

	public static CacheDAO getCacheDAO() {
		return cacheDAO;
	}

	public static AdDAO getAdDAO() {
		return adDAO;
	}

	public static OfflineEventDAO getOfflineEventDAO() {
		return offlineEventDAO;
	}

	public static ResourceDAO getResourceDAO() {
		return resourceDAO;
	}
}
