/*
 * Holds the process-wide analytics persistence wiring. connect builds one AnalyticsDatabase and
 * gives it to every SQL DAO, then wraps those DAOs in the event DAO that callers reach through
 * getAnalyticsEventDAO. All state is static and guarded by the class lock, so connect must run
 * before any getter. Later connect calls do nothing, even with a different Context.
 */
package com.garvevo.mobilesdk.analytics.persistence;

import android.content.Context;

import com.garvevo.mobilesdk.analytics.persistence.sql.AnalyticsDatabase;
import com.garvevo.mobilesdk.analytics.persistence.sql.SQLAnalyticsEventDAO;
import com.garvevo.mobilesdk.analytics.persistence.sql.SQLDevicePropertiesDAO;
import com.garvevo.mobilesdk.analytics.persistence.sql.SQLDeviceStateDAO;
import com.garvevo.mobilesdk.analytics.persistence.sql.SQLEventsConfigurationDAO;
import com.garvevo.mobilesdk.analytics.persistence.sql.SQLKeyValuePairsDAO;
import com.garvevo.mobilesdk.commons.log.SDKLogger;

public class AnalyticsPersistenceClient
{
    private static final SDKLogger LOGGER = SDKLogger.getInstance(AnalyticsPersistenceClient.class);

    /**
     * Set once by connect and then reused for the life of the process; the child DAOs built
     * alongside it are reachable only through it.
     */
    private static AnalyticsEventDAO analyticsEventDAO;
    private static AnalyticsDatabase database;

    /**
     * Flipped only after every DAO has been constructed, so an exception while building them
     * leaves it false and connect can run again.
     */
    private static boolean connected = false;

    public static synchronized void connect(Context context)
    {
        if (!connected)
        {
            database = new AnalyticsDatabase(context);
            DevicePropertiesDAO devicePropertiesDAO = new SQLDevicePropertiesDAO(database);
            DeviceStateDAO deviceStateDAO = new SQLDeviceStateDAO(database);
            KeyValuePairsDAO keyValuePairsDAO = new SQLKeyValuePairsDAO(database);
            EventConfigurationDAO eventConfigurationDAO = new SQLEventsConfigurationDAO(database);

            analyticsEventDAO = new SQLAnalyticsEventDAO(database, devicePropertiesDAO, deviceStateDAO, keyValuePairsDAO, eventConfigurationDAO);

            LOGGER.d("AnalyticsPersistenceClient connected.");
            connected = true;
        }
    }

    /**
     * Acts as a guard rather than a query: it throws IllegalStateException when connect has not
     * run yet and returns normally otherwise.
     */
    private static synchronized void isConnected()
    {
        if (!connected)
            throw new IllegalStateException("Please call connect()!");
    }

    public static synchronized AnalyticsEventDAO getAnalyticsEventDAO()
    {
        isConnected();
        return analyticsEventDAO;
    }
}
