package com.garvevo.mobilesdk.publisher.persistence;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.persistence.sql.DatabaseManager;
import com.garvevo.mobilesdk.publisher.persistence.sql.SqlAdDAO;
import com.garvevo.mobilesdk.publisher.persistence.sql.SqlCacheDAO;
import com.garvevo.mobilesdk.publisher.persistence.sql.SqlOfflineEventDAO;
import com.garvevo.mobilesdk.publisher.persistence.sql.SqlResouceDAO;

/**
 * This class will initiate all the internal singletons for the persistence and
 * publish them with static accessor methods.
 */
public class PersistenceClient {
	
	private final static SDKLogger log = SDKLogger.getInstance(PersistenceClient.class);
	
	private static FlagRepository flagRepository;
	private static CacheDAO cacheDAO;
	private static AdDAO adDAO;
	private static OfflineEventDAO offlineEventDAO;
	private static ResourceDAO resourceDAO;
	
	private static boolean connected = false;
	
	public static void connect(final Context applicationContext) {
		
		// Only the first call builds the repositories; later calls do nothing and their context is
		// ignored.
		if(connected == false){
			// initiate the manager of the persistence - up front
			final DatabaseManager databaseManager = new DatabaseManager(applicationContext);
			// get the repositories initiated and ready to know the
			// persistence manager
			flagRepository = new FlagRepository(applicationContext);
			// Built before cacheDAO because cacheDAO is given adDAO.
			adDAO = new SqlAdDAO(databaseManager);
			// All the SQL DAOs share the one DatabaseManager built above.
			cacheDAO = new SqlCacheDAO(databaseManager, adDAO);
			offlineEventDAO = new SqlOfflineEventDAO(databaseManager);
			resourceDAO = new SqlResouceDAO(databaseManager);
			
			log.d("PersistenceClient connected!");
			
			// Set last, so the getters return null until connect() has finished.
			connected = true;
		}
		
	}
	
	/**
	 * Get a singleton object of {@link FlagRepository}.
	 * 
	 * @return - {@link FlagRepository} instance.
	 */
	public static FlagRepository getFlagRepository() {
		// Null until connect() has been called; the same holds for every getter below.
		return flagRepository;
	}
	
	/**
	 * Get a singleton object of {@link CacheDAO}.
	 * 
	 * @return - {@link CacheDAO} instance.
	 */
	public static CacheDAO getCacheDAO() {
		return cacheDAO;
	}

	/**
	 * Get a singleton object of {@link AdDAO}.
	 * 
	 * @return - {@link AdDAO} instance.
	 */
	public static AdDAO getAdDAO() {
		return adDAO;
	}
	
	/**
	 * Get a singleton object of {@link OfflineEventDAO}.
	 * 
	 * @return {@link OfflineEventDAO} instance.
	 */
	public static OfflineEventDAO getOfflineEventDAO(){
		return offlineEventDAO;
	}
	
	/**
	 * Get a singleton object of {@link ResourceDAO}.
	 * 
	 * @return {@link ResourceDAO} instance.
	 */
	public static ResourceDAO getResourceDAO(){
		return resourceDAO;
	}
}
