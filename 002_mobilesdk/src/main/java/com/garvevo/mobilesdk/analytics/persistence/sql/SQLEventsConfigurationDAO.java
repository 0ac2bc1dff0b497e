/*
 * Stores one copy of an event's connection settings (domain, port, scheme and a location flag) in
 * the eventConfigurations table and reads it back by event id. createEventConfiguration writes a
 * row for the eventId. getEventConfiguration queries that id and rebuilds a configuration through
 * its Builder from the first row. deleteEventConfiguration removes every row for the id. Writing
 * and reading share an inverted encoding of the location flag, so both sides must change together.
 * Failures are rethrown as DAOException: create and get catch any Throwable, delete only
 * Exception.
 */
package com.garvevo.mobilesdk.analytics.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvevo.mobilesdk.analytics.configuration.GarvevoMobileAnalyticsConfiguration;
import com.garvevo.mobilesdk.analytics.persistence.AbstractAnalyticsDAO;
import com.garvevo.mobilesdk.analytics.persistence.EventConfigurationDAO;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.persistence.DAOException;

/**
 * SQLite based implementation for {@link EventConfigurationDAO} interface.
 */
public class SQLEventsConfigurationDAO extends AbstractAnalyticsDAO implements EventConfigurationDAO {

    /**
     * One logger shared by all instances; in this class only the delete path writes to it.
     */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(SQLEventsConfigurationDAO.class);

	/**
	 * Initializes the <code>SQLEventsConfigurationDAO</code>.
	 * 
	 * @param database
	 *            the AnalyticsDatabase instance.
	 */
	public SQLEventsConfigurationDAO(final AnalyticsDatabase database) {
		// The base class keeps the database wrapper in the inherited database field that every
		// method below uses.
		super(database);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createEventConfiguration(final GarvevoMobileAnalyticsConfiguration configuration, final long eventId)
			throws DAOException {
		// Any Throwable, such as a NullPointerException for a null configuration or a failure from
		// insertOrThrow, is wrapped in a DAOException that keeps the cause.
		try {
			final ContentValues contentValues = new ContentValues();
			// Stored inverted: 0 means location is enabled.
			contentValues.put("allowLocation", !configuration.isLocationEnabled() ? 1 : 0);
			contentValues.put("domain", configuration.getDomain());
			contentValues.put("eventId", eventId);
			contentValues.put("port", configuration.getPort());
			contentValues.put("scheme", configuration.getScheme());
			// The writable database is opened only after the values are built, so a null
			// configuration fails before any database access.
			final SQLiteDatabase db = database.getWritableDatabase();
			// insertOrThrow throws on failure instead of returning -1, so the catch below is the
			// only error path. Calling this twice for the same eventId adds a second row unless
			// the table schema forbids it.
			db.insertOrThrow("eventConfigurations", null, contentValues);
		} catch (final Throwable t) {
			throw new DAOException("Could not create event configuration.", t);
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteEventConfiguration(final long eventId) throws DAOException {

        try {
            // The filter is built from the numeric id and removes all rows for it. An id with no
            // rows is not an error and still logs.
            database.getWritableDatabase().delete("eventConfigurations",
                    "eventId=" + eventId, null);
            LOGGER.d("Event configuration for event with id: " + eventId + " has been deleted");
        } catch (final Exception e) {
            throw new DAOException("Failed to delete event configuration.", e);
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GarvevoMobileAnalyticsConfiguration getEventConfiguration(final long eventId) throws DAOException {
		try {
			GarvevoMobileAnalyticsConfiguration configuration = null;
			// Declared outside the inner try so the finally block can close it even when mapping
			// throws.
			Cursor eventCursor = null;
			try {
				// The null column list selects all columns; if several rows share the eventId,
				// only the first is used.
				eventCursor = database.getReadableDatabase().query(true, "eventConfigurations", null, "eventId=" + eventId,
						null, null, null, null, null);
				// With an empty result, configuration stays null, so an unknown eventId returns
				// null rather than throwing.
				if (eventCursor.moveToFirst()) {
					configuration = mapEventConfiguration(eventCursor);
				}
			} finally {
				if (eventCursor != null) {
					eventCursor.close();
				}
			}
			return configuration;
		} catch (final Throwable t) {
			// Errors from the query, the mapping or close are all wrapped, so callers only see
			// DAOException.
			throw new DAOException("Could not read event configuration.", t);
		}
	}

	/**
	 * Creates an {@link GarvevoMobileAnalyticsConfiguration} from context provided by the given {@link Cursor}.
	 * 
	 * @param eventCursor
	 *            the <code>Cursor</code> used to extract the <code>GarvevoMobileAnalyticsConfiguration</code> from.
	 * @return the newly created <code>GarvevoMobileAnalyticsConfiguration</code>.
	 */
	private GarvevoMobileAnalyticsConfiguration mapEventConfiguration(final Cursor eventCursor) {
		// Columns are looked up by name, so their order in the table does not matter. A missing
		// column gives index -1 and the read then fails, which getEventConfiguration turns into a
		// DAOException.
		final GarvevoMobileAnalyticsConfiguration.Builder builder = new GarvevoMobileAnalyticsConfiguration.Builder();
		builder.setDomain(eventCursor.getString(eventCursor.getColumnIndex("domain")));
		// Undoes the stored inversion: a stored 0 becomes enabled, and any other value becomes
		// disabled.
		builder.setLocationEnabled(eventCursor.getInt(eventCursor.getColumnIndex("allowLocation")) == 0);
		builder.setPort(eventCursor.getInt(eventCursor.getColumnIndex("port")));
		builder.setScheme(eventCursor.getString(eventCursor.getColumnIndex("scheme")));
		return builder.build();
	}
}
