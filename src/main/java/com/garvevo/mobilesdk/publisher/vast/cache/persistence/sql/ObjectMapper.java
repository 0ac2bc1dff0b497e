package com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * ObjectMapper must be subclassed and will handle the conversions between the table representations and entities in the sdk.
 * @param <Mappable> the type of the entity being mapped
 */
public abstract class ObjectMapper<Mappable> {

    public abstract ContentValues toContentValues(Mappable object) throws Exception;

    /**
     * Reads only the row the cursor points at. Callers move and close the cursor.
     */
    public abstract Mappable fromCursor(Cursor cursor) throws Exception;

}
