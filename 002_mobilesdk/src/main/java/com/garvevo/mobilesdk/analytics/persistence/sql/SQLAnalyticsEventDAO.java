/*
 * Stores and loads whole analytics events across five tables. The event row goes into
 * analyticsEvents, and its generated id becomes the eventId of the rows that the four child DAOs
 * write. Reads first collect the matching event rows from a cursor, then fill each event from the
 * child DAOs by id. Deletes remove child rows by event id as well as the event rows. Public
 * methods are synchronized on the instance and rethrow failures as DAOException.
 */
package com.garvevo.mobilesdk.analytics.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvevo.mobilesdk.analytics.events.AnalyticsEvent;
import com.garvevo.mobilesdk.analytics.events.AnalyticsEventType;
import com.garvevo.mobilesdk.analytics.persistence.AbstractAnalyticsDAO;
import com.garvevo.mobilesdk.analytics.persistence.AnalyticsEventDAO;
import com.garvevo.mobilesdk.analytics.persistence.DevicePropertiesDAO;
import com.garvevo.mobilesdk.analytics.persistence.DeviceStateDAO;
import com.garvevo.mobilesdk.analytics.persistence.EventConfigurationDAO;
import com.garvevo.mobilesdk.analytics.persistence.KeyValuePairsDAO;
import com.garvevo.mobilesdk.analytics.persistence.metadata.AnalyticsEventMetadata;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.persistence.DAOException;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete implementation of the interface responsible for CRUD operation on {@link AnalyticsEvent}
 *
 */
public class SQLAnalyticsEventDAO extends AbstractAnalyticsDAO implements AnalyticsEventDAO
{
    private static final SDKLogger LOGGER = SDKLogger.getInstance(SQLAnalyticsEventDAO.class);

    /**
     * Child DAOs for the rows keyed by an event's id; they must share this DAO's database helper
     * for createEvent's transaction to cover their writes.
     */
    private DevicePropertiesDAO devicePropertiesDAO;
    private DeviceStateDAO deviceStateDAO;
    private KeyValuePairsDAO keyValuePairsDAO;
    private EventConfigurationDAO eventConfigurationDAO;

    /**
     * Constructor
     *
     * @param database - SQL database required by this DAO
     */
    public SQLAnalyticsEventDAO(AnalyticsDatabase database,
                                DevicePropertiesDAO devicePropertiesDAO,
                                DeviceStateDAO deviceStateDAO,
                                KeyValuePairsDAO keyValuePairsDAO,
                                EventConfigurationDAO eventConfigurationDAO)
    {
        super(database);
        this.devicePropertiesDAO = devicePropertiesDAO;
        this.deviceStateDAO = deviceStateDAO;
        this.keyValuePairsDAO = keyValuePairsDAO;
        this.eventConfigurationDAO = eventConfigurationDAO;
    }

    /**
     * Sets the generated id on the passed event and returns that same object; the type is stored
     * as the enum name, which mapEvent turns back with valueOf.
     */
    @Override
    public synchronized AnalyticsEvent createEvent(AnalyticsEvent newEvent) throws DAOException
    {
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(AnalyticsEventMetadata.Columns.TYPE, newEvent.getType().name());
            // For a timestamp of 1,000 ms the row gets creationDate 1,000 and expirationDate
            // 604,801,000; getEvents and deleteExpiredEvents compare only the expiration column
            // against the clock.
            contentValues.put(AnalyticsEventMetadata.Columns.CREATION_DATE, newEvent.getTimeStamp());
            // Events expire seven days after creation
            contentValues.put(AnalyticsEventMetadata.Columns.EXPIRATION_DATE, newEvent.getTimeStamp() + 604800000L);

            // SQLiteOpenHelper hands back its one cached connection, so the child DAOs' own
            // getWritableDatabase calls run inside the transaction opened here.
            final SQLiteDatabase database = this.database.getWritableDatabase();
            database.beginTransaction();
            try
            {
                // insertOrThrow raises an exception instead of returning -1, so a failed insert
                // skips setTransactionSuccessful and endTransaction rolls back every row written
                // so far.
                long eventId = database.insertOrThrow(AnalyticsEventMetadata.TABLE_NAME, null, contentValues);
                newEvent.setId(eventId);

                devicePropertiesDAO.createProperties(newEvent.getDeviceData(), eventId);
                deviceStateDAO.createDeviceState(newEvent.getDeviceState(), eventId);

                // Parameters are optional; when they are null, no keyValuePairs rows are written
                // for the event.
                if (newEvent.getParameters() != null)
                    keyValuePairsDAO.createKeyValuePairs(newEvent.getParameters(), eventId);

                eventConfigurationDAO.createEventConfiguration(newEvent.getConfiguration(), eventId);

                // Reached only when every insert has succeeded; without this call endTransaction
                // would discard the event and all its child rows.
                database.setTransactionSuccessful();
                return newEvent;
            } finally
            {
                database.endTransaction();
            }
        } catch (Throwable t)
        {
            throw new DAOException("Could not create analytics event.", t);
        }
    }

    /**
     * Removes the event row and then each child table's rows for event.getId(). Each delete
     * commits on its own, so if a later one throws, the earlier ones stay done and the error
     * surfaces as DAOException.
     */
    @Override
    public synchronized void deleteEvent(AnalyticsEvent event) throws DAOException
    {
        try
        {
            final SQLiteDatabase database = this.database.getWritableDatabase();
            // The numeric id is concatenated into the where clause; an id with no matching row
            // deletes nothing and does not throw.
            database.delete(AnalyticsEventMetadata.TABLE_NAME, AnalyticsEventMetadata.Columns._ID + "=" + event.getId(), null);

            devicePropertiesDAO.deleteProperties(event.getId());
            deviceStateDAO.deleteDeviceState(event.getId());
            keyValuePairsDAO.deleteKeyValuePairs(event.getId());
            eventConfigurationDAO.deleteEventConfiguration(event.getId());

            LOGGER.d("Analytics event with id: " + event.getId() + " has been deleted");
        } catch (Exception e)
        {
            throw new DAOException("Failed to delete analytics event.", e);
        }
    }

    /**
     * Reads the ids of events whose expirationDate is before now, deletes their child rows, then
     * deletes the event rows with the same condition. Taking currentTime once keeps the selection
     * and the final delete on the same set of events.
     */
    @Override
    public synchronized void deleteExpiredEvents() throws DAOException
    {
        try
        {
            final long currentTime = System.currentTimeMillis();

            List<AnalyticsEvent> events = new ArrayList<>();

            Cursor eventCursor = null;
            try
            {
                // With currentTime 700,000,000, an event expiring at 604,801,000 is removed, while
                // one expiring at exactly 700,000,000 is kept because the test is strict;
                // getEvents uses >= for the exact complement.
                eventCursor = database.getReadableDatabase()
                        .query(true, AnalyticsEventMetadata.TABLE_NAME, null,
                                AnalyticsEventMetadata.Columns.EXPIRATION_DATE + "<" + currentTime,
                                null, null, null, null, null);

                // moveToFirst returns false on an empty result, so with no expired events the list
                // stays empty, the child loop does nothing and the delete reports 0.
                if (eventCursor.moveToFirst())
                {
                    do
                    {
                        events.add(mapEvent(eventCursor));
                    } while (eventCursor.moveToNext());
                }

                // Child rows are removed by the ids read above, before the parent rows, because
                // the schema does not cascade and these ids are only known from the event rows.
                for (AnalyticsEvent event : events)
                {
                    devicePropertiesDAO.deleteProperties(event.getId());
                    deviceStateDAO.deleteDeviceState(event.getId());
                    keyValuePairsDAO.deleteKeyValuePairs(event.getId());
                    eventConfigurationDAO.deleteEventConfiguration(event.getId());
                }

                int deletedCount = database.getWritableDatabase()
                        .delete(AnalyticsEventMetadata.TABLE_NAME,
                                AnalyticsEventMetadata.Columns.EXPIRATION_DATE + "<" + currentTime, null);

                LOGGER.d(deletedCount + " analytics events have been deleted.");
            } finally
            {
                if (eventCursor != null)
                    eventCursor.close();
            }
        } catch (Exception e)
        {
            throw new DAOException("Failed to delete expired analytics events.", e);
        }
    }

    /**
     * Returns only unexpired events, each with device data, state, parameters and configuration
     * loaded by id; an empty table yields an empty list rather than null.
     */
    @Override
    public synchronized List<AnalyticsEvent> getEvents() throws DAOException
    {
        try
        {
            final long currentTime = System.currentTimeMillis();

            List<AnalyticsEvent> events = new ArrayList<>();
            Cursor eventCursor = null;
            try
            {
                eventCursor = database.getReadableDatabase()
                        .query(true, AnalyticsEventMetadata.TABLE_NAME, null,
                                AnalyticsEventMetadata.Columns.EXPIRATION_DATE + ">=" + currentTime,
                                null, null, null, null, null);

                if (eventCursor.moveToFirst())
                {
                    do
                    {
                        events.add(mapEvent(eventCursor));
                    } while (eventCursor.moveToNext());
                }

                // Each event costs four more queries here, one per child DAO, so n events mean 4n
                // lookups after the first query.
                for (AnalyticsEvent event : events)
                {
                    event.setDeviceData(devicePropertiesDAO.getProperties(event.getId()));
                    event.setDeviceState(deviceStateDAO.getDeviceState(event.getId()));
                    event.setParameters(keyValuePairsDAO.getKeyValuePairs(event.getId()));
                    event.setConfiguration(eventConfigurationDAO.getEventConfiguration(event.getId()));
                }

            } finally
            {
                if (eventCursor != null)
                    eventCursor.close();
            }

            return events;
        } catch (Throwable t)
        {
            throw new DAOException("Could not read analytics events.", t);
        }
    }

    /**
     * Helper method for mapping database cursor to {@link AnalyticsEvent}
     *
     * @param eventCursor - Events cursor.
     * @return Event instance
     */
    private AnalyticsEvent mapEvent(final Cursor eventCursor)
    {
        // valueOf throws IllegalArgumentException for a stored name that matches no
        // AnalyticsEventType constant, and the calling method rethrows it as DAOException.
        final AnalyticsEventType type = AnalyticsEventType.valueOf(eventCursor.getString(eventCursor.getColumnIndex(AnalyticsEventMetadata.Columns.TYPE)));

        AnalyticsEvent event = new AnalyticsEvent(type);
        event.setId(eventCursor.getLong(eventCursor.getColumnIndex(AnalyticsEventMetadata.Columns._ID)));
        // Only id, type and creation time come from this table; expirationDate is not read back,
        // and the callers attach the child data.
        event.setTimeStamp(eventCursor.getLong(eventCursor.getColumnIndex(AnalyticsEventMetadata.Columns.CREATION_DATE)));

        return event;
    }
}
