/*
 * Writes, deletes and reads the deviceProperties row that records app version and OS for one
 * analytics event, keyed by eventId rather than by its own _id. SQLAnalyticsEventDAO calls these
 * methods with the id of the event row it has just inserted, is removing or is loading. Failures
 * are rethrown as DAOException.
 */
package com.garvevo.mobilesdk.analytics.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvevo.mobilesdk.analytics.deviceinfo.DeviceProperties;
import com.garvevo.mobilesdk.analytics.persistence.AbstractAnalyticsDAO;
import com.garvevo.mobilesdk.analytics.persistence.DevicePropertiesDAO;
import com.garvevo.mobilesdk.analytics.persistence.metadata.DevicePropertiesMetadata;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.persistence.DAOException;

public class SQLDevicePropertiesDAO extends AbstractAnalyticsDAO implements DevicePropertiesDAO
{
    private static final SDKLogger LOGGER = SDKLogger.getInstance(SQLDevicePropertiesDAO.class);

    public SQLDevicePropertiesDAO(AnalyticsDatabase database)
    {
        super(database);
    }

    /**
     * There is no unique key on eventId, so calling this twice for one event stores two rows and
     * getProperties returns only the first; a null properties object fails on its first getter and
     * is rethrown as DAOException.
     */
    @Override
    public synchronized void createProperties(DeviceProperties properties, long eventId) throws DAOException
    {
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(DevicePropertiesMetadata.Columns.EVENT_ID, eventId);
            contentValues.put(DevicePropertiesMetadata.Columns.APP_VERSION, properties.getAppVersion());
            contentValues.put(DevicePropertiesMetadata.Columns.OS, properties.getDeviceOS());

            final SQLiteDatabase database = this.database.getWritableDatabase();
            // Uses the helper's shared connection, so when called from
            // SQLAnalyticsEventDAO.createEvent the insert joins that method's open transaction.
            database.insertOrThrow(DevicePropertiesMetadata.TABLE_NAME, null, contentValues);

        } catch (Throwable t)
        {
            throw new DAOException("Could not create device properties.", t);
        }
    }

    @Override
    public synchronized void deleteProperties(long eventId) throws DAOException
    {
        try
        {
            final SQLiteDatabase db = this.database.getWritableDatabase();
            // Removes every row for the event id, duplicates included; finding no matching row is
            // not an error.
            db.delete(DevicePropertiesMetadata.TABLE_NAME, DevicePropertiesMetadata.Columns.EVENT_ID + "=" + eventId, null);

            LOGGER.d("Device properties for event with id: " + eventId + " has been deleted");
        } catch (Exception e)
        {
            throw new DAOException("Failed to delete device properties.", e);
        }
    }

    /**
     * Returns null when the event has no properties row, otherwise the first matching row mapped
     * by mapDeviceProperties.
     */
    @Override
    public DeviceProperties getProperties(long eventId) throws DAOException
    {
        try
        {
            DeviceProperties deviceProperties = null;

            Cursor eventCursor = null;
            try
            {
                eventCursor = database.getReadableDatabase()
                        .query(true, DevicePropertiesMetadata.TABLE_NAME, null,
                                DevicePropertiesMetadata.Columns.EVENT_ID + "=" + eventId,
                                null, null, null, null, null);

                if (eventCursor.moveToFirst())
                {
                    deviceProperties = mapDeviceProperties(eventCursor);
                }
            } finally
            {
                if (eventCursor != null)
                    eventCursor.close();
            }

            return deviceProperties;
        } catch (Throwable t)
        {
            throw new DAOException("Could not read device properties.", t);
        }
    }

    /**
     * Helper method for mapping database cursor to DeviceProperties object.
     *
     * @return DeviceProperties instance
     */
    private DeviceProperties mapDeviceProperties(final Cursor eventCursor)
    {
        // getColumnIndex looks columns up by name, which works because the query passes null as
        // the column list and so selects every column.
        final String os = eventCursor.getString(eventCursor.getColumnIndex(DevicePropertiesMetadata.Columns.OS));
        final String appVersion = eventCursor.getString(eventCursor.getColumnIndex(DevicePropertiesMetadata.Columns.APP_VERSION));

        // The stored app version and OS overwrite whatever values the object from
        // DeviceProperties.getProperties() already carried.
        final DeviceProperties deviceProperties = DeviceProperties.getProperties();
        deviceProperties.setAppVersion(appVersion);
        deviceProperties.setDeviceOS(os);

        return deviceProperties;
    }
}
