/*
 * Stores and loads the network, carrier and location snapshot attached to one analytics event, in
 * the deviceState table keyed by eventId. createDeviceState encodes the location flag as an
 * integer and mapDeviceState decodes it, so the two must agree. SQLAnalyticsEventDAO drives
 * create, delete and read with the event row's id, and exceptions are rethrown as DAOException.
 */
package com.garvevo.mobilesdk.analytics.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvevo.mobilesdk.analytics.deviceinfo.DeviceState;
import com.garvevo.mobilesdk.analytics.persistence.AbstractAnalyticsDAO;
import com.garvevo.mobilesdk.analytics.persistence.DeviceStateDAO;
import com.garvevo.mobilesdk.analytics.persistence.metadata.DeviceStateMetadata;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.persistence.DAOException;

/**
 * Concrete implementation of the interface responsible for CRUD operation on {@link DeviceState}
 *
 */
public class SQLDeviceStateDAO extends AbstractAnalyticsDAO implements DeviceStateDAO
{
    private static final SDKLogger LOGGER = SDKLogger.getInstance(SQLDeviceStateDAO.class);

    /**
     * Constructor
     *
     * @param database - SQL database required by this DAO
     */
    public SQLDeviceStateDAO(AnalyticsDatabase database)
    {
        super(database);
    }

    /**
     * There is no unique key on eventId, so a second call for the same event adds another row and
     * getDeviceState reads only the first; a null deviceState fails at getCarrier and is rethrown
     * as DAOException.
     */
    @Override
    public synchronized void createDeviceState(DeviceState deviceState, long eventId) throws DAOException
    {
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(DeviceStateMetadata.Columns.EVENT_ID, eventId);
            contentValues.put(DeviceStateMetadata.Columns.CARRIER, deviceState.getCarrier());
            contentValues.put(DeviceStateMetadata.Columns.NETWORK, deviceState.getNetwork());
            // Coordinates go into the REAL columns as the getters return them, whatever the
            // location flag says; the flag is stored alongside them in the same row.
            contentValues.put(DeviceStateMetadata.Columns.LATITUDE, deviceState.getLatitude());
            contentValues.put(DeviceStateMetadata.Columns.LONGITUDE, deviceState.getLongitude());
            // mapDeviceState decodes this with hasLocation == 0, so a device with a location
            // stores 0 here and reads back true; change both places together.
            contentValues.put(DeviceStateMetadata.Columns.HAS_LOCATION, deviceState.hasLocation() ? 0 : 1); // 0=true, 1=false

            final SQLiteDatabase database = this.database.getWritableDatabase();
            database.insertOrThrow(DeviceStateMetadata.TABLE_NAME, null, contentValues);

        } catch (Throwable t)
        {
            throw new DAOException("Could not create device state.", t);
        }
    }

    @Override
    public synchronized void deleteDeviceState(long eventId) throws DAOException
    {
        try
        {
            final SQLiteDatabase db = this.database.getWritableDatabase();
            // Deletes all rows for the event id, including any duplicates; a missing row deletes
            // nothing and is not an error.
            db.delete(DeviceStateMetadata.TABLE_NAME, DeviceStateMetadata.Columns.EVENT_ID + "=" + eventId, null);

            LOGGER.d("Device state for event with id: " + eventId + " has been deleted");
        } catch (Exception e)
        {
            throw new DAOException("Failed to delete device state.", e);
        }
    }

    /**
     * Returns null when no row exists for the event, otherwise the first matching row mapped by
     * mapDeviceState.
     */
    @Override
    public DeviceState getDeviceState(long eventId) throws DAOException
    {
        try
        {
            DeviceState deviceState = null;

            Cursor eventCursor = null;
            try
            {
                eventCursor = database.getReadableDatabase()
                        .query(true, DeviceStateMetadata.TABLE_NAME, null,
                                DeviceStateMetadata.Columns.EVENT_ID + "=" + eventId,
                                null, null, null, null, null);

                if (eventCursor.moveToFirst())
                {
                    deviceState = mapDeviceState(eventCursor);
                }
            } finally
            {
                if (eventCursor != null)
                    eventCursor.close();
            }

            return deviceState;
        } catch (Throwable t)
        {
            throw new DAOException("Could not read device state.", t);
        }
    }

    /**
     * Helper method for mapping database cursor to DeviceState object.
     *
     * @return DeviceState instance
     */
    private DeviceState mapDeviceState(final Cursor eventCursor)
    {
        // Columns are found by name, which works because the query passes null as the column list
        // and so returns every column created in AnalyticsDatabase.
        final int hasLocation = eventCursor.getInt(eventCursor.getColumnIndex(DeviceStateMetadata.Columns.HAS_LOCATION));
        final String carrier = eventCursor.getString(eventCursor.getColumnIndex(DeviceStateMetadata.Columns.CARRIER));
        final String network = eventCursor.getString(eventCursor.getColumnIndex(DeviceStateMetadata.Columns.NETWORK));
        final double latitude = eventCursor.getDouble(eventCursor.getColumnIndex(DeviceStateMetadata.Columns.LATITUDE));
        final double longitude = eventCursor.getDouble(eventCursor.getColumnIndex(DeviceStateMetadata.Columns.LONGITUDE));

        // The constructor receives longitude before latitude, so this argument order must follow
        // the DeviceState constructor rather than the table's column order.
        return new DeviceState(network, carrier, hasLocation == 0, longitude, latitude); // 0=true, 1=false
    }
}
