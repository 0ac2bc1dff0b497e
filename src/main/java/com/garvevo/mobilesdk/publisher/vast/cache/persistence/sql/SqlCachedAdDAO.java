/*
 * Stores and loads cached VAST responses in the CachedAds table, one row per response. Each row
 * holds the response as a Java-serialized blob, next to its configuration signature and insertion
 * timestamp. Every public method goes through the private mapper, which turns a CachedVastResponse
 * into ContentValues and back, so column handling lives in one place. The database handle is
 * opened once in the constructor and shared by all methods. Only the two delete overloads are
 * synchronized, and only they run in a transaction. Add, update, query and delete failures are
 * rethrown as DAOException with cause UNDEFINED.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.CachedAdDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.columns.CachedAdMetadata;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SqlCachedAdDAO implements CachedAdDAO {

    private SQLiteDatabase db;

    /**
     * getWritableDatabase may create or upgrade the database through the helper, so constructing
     * this DAO can do disk work; the handle is kept for the object's lifetime.
     */
    public SqlCachedAdDAO(SQLiteOpenHelper helper) {
        this.db = helper.getWritableDatabase();
    }

    @Override
    public long addCachedAd(CachedVastResponse ad) throws DAOException {
        try {
            ContentValues values = mapper.toContentValues(ad);
            // Overwrites the timestamp the mapper copied from the ad, so the stored value is
            // always the insert time in epoch milliseconds; the ad object itself keeps its old
            // value.
            values.put(CachedAdMetadata.ADDED_TIMESTAMP, Long.valueOf(System.currentTimeMillis()));

            long result = db.insert(CachedAdMetadata.TABLE_NAME, null, values);

            // SQLiteDatabase.insert returns -1 on failure. This exception is raised inside the
            // try, so the catch below wraps it again as the cause of a second DAOException.
            if (result < 0) {
                throw new DAOException(ErrorCause.UNDEFINED, "Failed to cached ad.");
            }
            // The new row ID is only returned, not set on the ad, while updateCachedAd and
            // deleteCachedAd(ad) find their row through ad.getDatabaseId().
            return result;
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to cache ad.", e);
        }
    }

    @Override
    public void updateCachedAd(CachedVastResponse ad) throws DAOException {
        try {
            ContentValues values = mapper.toContentValues(ad);
            // Unlike addCachedAd, the timestamp stays the one held by the ad, so a row loaded
            // through fromCursor keeps its original insert time.
            values.put(BaseColumns._ID, Long.valueOf(ad.getDatabaseId()));

            // The count of changed rows is ignored, so an ad whose ID matches no row is a silent
            // no-op.
            db.update(CachedAdMetadata.TABLE_NAME, values, BaseColumns._ID + "=" + ad.getDatabaseId(), null);
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to update cached ad.", e);
        }
    }

    @Override
    public List<CachedVastResponse> getCachedAdsForSignature(String adConfigSignature) throws DAOException {
        Cursor cursor = null;
        try {
            // The signature is bound as a parameter. String.valueOf turns a null signature into
            // the text "null", so it matches rows holding that text, not rows with SQL NULL.
            cursor = db.query(CachedAdMetadata.TABLE_NAME,
                              null,
                              CachedAdMetadata.AD_CACHE_ID + "=?",
                              new String[] { String.valueOf(adConfigSignature) },
                              null,
                              null,
                              null);

            List<CachedVastResponse> result = new ArrayList<>();

            // An empty cursor skips the loop and the method returns an empty list, never null.
            if (cursor.moveToFirst()) {
                do {
                    result.add(mapper.fromCursor(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();

            return result;
        } catch (Exception e) {
            // The cursor is still null here when query itself threw.
            if (cursor != null) {
                cursor.close();
            }
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to retrieve cached ads for signature.", e);
        }
    }

    /**
     * synchronized locks this DAO instance. It orders the two delete overloads against each other
     * but not against the other methods, which take no lock.
     */
    @Override
    public synchronized void deleteCachedAd(CachedVastResponse ad) throws DAOException {
        // The delete commits only if setTransactionSuccessful is reached; endTransaction in
        // finally then commits, or rolls back after an exception.
        db.beginTransaction();
        try {
            db.delete(CachedAdMetadata.TABLE_NAME, BaseColumns._ID + "=" + ad.getDatabaseId(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to delete cached ad.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same as the overload above, for callers holding only the row ID; an ID with no row deletes
     * nothing and does not throw.
     */
    @Override
    public synchronized void deleteCachedAd(long id) throws DAOException {
        db.beginTransaction();
        try {
            db.delete(CachedAdMetadata.TABLE_NAME, BaseColumns._ID + "=" + id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to delete cached ad.", e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int getCachedAdCount() throws DAOException {
        // Counts by querying every row and taking the cursor size. Unlike the other methods, a
        // failure here propagates without being wrapped in DAOException.
        Cursor cursor = db.query(CachedAdMetadata.TABLE_NAME, null, null, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Although declared after the methods, this field is initialized with the instance before the
     * constructor body runs, so it is ready for every call.
     */
    private ObjectMapper<CachedVastResponse> mapper = new ObjectMapper<CachedVastResponse>() {
        @Override
        public CachedVastResponse fromCursor(Cursor cursor) throws Exception {

            byte[] serializedAdFromDb = cursor.getBlob(cursor.getColumnIndex(CachedAdMetadata.SERIALIZED_AD));
            VastResponse deserializedResponse = getVastResponse(serializedAdFromDb);

            // The blob is read back as a plain VastResponse and wrapped in a new
            // CachedVastResponse. The ID, signature and timestamp set below come from the columns,
            // not from the blob.
            CachedVastResponse ad = new CachedVastResponse(deserializedResponse);

            ad.setDatabaseId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
            ad.setConfigurationSignature(cursor.getString(cursor.getColumnIndex(CachedAdMetadata.AD_CACHE_ID)));
            ad.setAddDateTimestamp(cursor.getLong(cursor.getColumnIndex(CachedAdMetadata.ADDED_TIMESTAMP)));

            return ad;
        }

        @Override
        public ContentValues toContentValues(CachedVastResponse ad) throws Exception {
            ContentValues values = new ContentValues();
            values.put(CachedAdMetadata.AD_CACHE_ID, ad.getConfigurationSignature());
            values.put(CachedAdMetadata.ADDED_TIMESTAMP, Long.valueOf(ad.getAddDateTimestamp()));
            // The whole ad is serialized, so its class and everything it references must implement
            // Serializable, or writeObject throws NotSerializableException.
            byte[] serializedAd = getByteArray(ad);

            values.put(CachedAdMetadata.SERIALIZED_AD, serializedAd);
            return values;
        }

        private byte[] getByteArray(final VastResponse originalAd) throws Exception {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ObjectOutput objectOutput = new ObjectOutputStream(output);

            objectOutput.writeObject(originalAd);
            byte[] responseAsByteArray = output.toByteArray();
            objectOutput.close();
            output.close();
            return responseAsByteArray;
        }

        private VastResponse getVastResponse(final byte[] responseAsByteArray) throws Exception {
            ByteArrayInputStream input = new ByteArrayInputStream(responseAsByteArray);
            ObjectInput objectInput = new ObjectInputStream(input);

            // The cast throws ClassCastException if the blob holds another type; callers see any
            // such failure as DAOException.
            VastResponse vastResponse = (VastResponse) objectInput.readObject();
            input.close();
            objectInput.close();
            return vastResponse;
        }
    };
}
