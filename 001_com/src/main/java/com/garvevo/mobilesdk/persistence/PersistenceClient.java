/*
 * Holds one set of SQLite-backed DAOs for the whole process, and all of them share a single
 * DatabaseManager. connect builds the DAOs on its first call and ignores later calls; each getter
 * returns null until then.
 */
package com.garvevo.mobilesdk.persistence;

import android.content.Context;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.persistence.sql.DatabaseManager;
import com.garvevo.mobilesdk.persistence.sql.SqlAdDAO;
import com.garvevo.mobilesdk.persistence.sql.SqlCacheDAO;
import com.garvevo.mobilesdk.persistence.sql.SqlOfflineEventDAO;
import com.garvevo.mobilesdk.persistence.sql.SqlResouceDAO;

public class PersistenceClient {

    private static final LogUtil log = LogUtil.getInstance(PersistenceClient.class);

    private static boolean connected = false;

    private static CacheDAO cacheDAO;
    private static AdDAO adDAO;
    private static OfflineEventDAO offlineEventDAO;
    private static ResourceDAO resourceDAO;

    public static void connect(Context context) {
        if (!connected) {
            final DatabaseManager db = new DatabaseManager(context);

            adDAO = new SqlAdDAO(db);
            // The ad DAO is built first because the cache DAO is given it as a collaborator.
            cacheDAO = new SqlCacheDAO(db, adDAO);
            offlineEventDAO = new SqlOfflineEventDAO(db);
            resourceDAO = new SqlResouceDAO(db);
            log.d("PersistenceClient connected!");
            // The flag is set only after every DAO is assigned, so a second connect call cannot
            // skip any of them.
            connected = true;
        }
    }

    public static AdDAO getAdDAO() {
        return adDAO;
    }

    public static CacheDAO getCacheDAO() {
        return cacheDAO;
    }

    public static OfflineEventDAO getOfflineEventDAO() {
        return offlineEventDAO;
    }

    public static ResourceDAO getResourceDAO() {
        return resourceDAO;
    }

}
