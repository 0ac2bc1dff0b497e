/*
 * Keeps ad configurations in the VideoAdCaches table, one row per configuration signature,
 * together with each configuration's ad limit and caching flag. The private mapper Java-serializes
 * the configuration object to a blob and deserializes it when rows are read. Writes and single-row
 * reads are synchronized on the DAO instance, so addOrUpdateConfiguration looks a signature up and
 * then inserts or updates under one lock. getAllConfigurations and getCachedConfigurationCount run
 * without that lock. Every failure, except one in the count query, is rethrown as DAOException
 * with ErrorCause.UNDEFINED.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.VideoAdConfigurationDAO;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SqlVideoAdConfigurationDAO implements VideoAdConfigurationDAO {

    private SQLiteDatabase db;

    public SqlVideoAdConfigurationDAO(final SQLiteOpenHelper helper) {
        db = helper.getWritableDatabase();
    }

    @Override
    public synchronized long addConfiguration(final CacheableConfig cachedConfig) throws DAOException {
        try {
            // The signature is the table's primary key, so inserting a signature already stored
            // fails. insert reports that as -1, which becomes the DAOException below, and the
            // catch then wraps it again.
            final long ret = db.insert("VideoAdCaches", null, mapper.toContentValues(cachedConfig));
            if (ret < 0) {
                throw new DAOException(ErrorCause.UNDEFINED, "Failed to cache VAST configuration to DB. Result was " + ret);
            }
            return ret;
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to cache VAST configuration to DB.", e);
        }
    }

    @Override
    public synchronized void addOrUpdateConfiguration(final CacheableConfig cachedConfig) throws DAOException {
        try {
            // A null result means no row holds this signature. The lookup, update and insert are
            // synchronized on the same monitor, which this thread already holds, so the nested
            // calls do not block.
            final CacheableConfig configInDb = getConfigurationBySignature(cachedConfig.getAdConfigSignature());
            if (configInDb != null) {
                updateConfiguration(cachedConfig);
            } else {
                addConfiguration(cachedConfig);
            }
        } catch (final Exception e) {
            // DAOExceptions from the nested calls are wrapped once more here.
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to update VAST config in DB.", e);
        }
    }

    @Override
    public synchronized void updateConfiguration(final CacheableConfig cachedConfig) throws DAOException {
        try {
            final ContentValues values = mapper.toContentValues(cachedConfig);
            // The row is matched by signature, and the mapper's values include that signature, so
            // the key is rewritten with its own value. Zero matched rows are not reported.
            db.update("VideoAdCaches", values, "AdConfigurationSignature=?",
                    new String[] { String.valueOf(cachedConfig.getAdConfigSignature()) });
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to update VAST config in DB.", e);
        }
    }
    
    @Override
    public synchronized void updateConfigurations(final CacheableConfig... cachedConfigs) throws DAOException {
        // Each configuration is updated separately, with no enclosing transaction. If one update
        // throws, the configurations before it stay updated and the rest are skipped.
        for (CacheableConfig cachedConfig : cachedConfigs) {
            updateConfiguration(cachedConfig);
        }
    }
    
    @Override
    public synchronized void stopConfigurations(final List<String> configSignatures) throws DAOException {
        try {
            for (String configSignature : configSignatures) {
                // Only the caching flag is set to 0; the serialized configuration and the ad limit
                // are left as they are. A signature with no row changes nothing and raises no
                // error.
                db.execSQL("UPDATE VideoAdCaches SET CachingEnabledForConfig=0 WHERE AdConfigurationSignature=?;",
                        new Object[] { String.valueOf(configSignature) });
            }
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not update configurations' caching enabled flag.", e);
        }
    }

    @Override
    public synchronized CacheableConfig getConfigurationBySignature(final String signature) throws DAOException {
        Cursor cursor = null;
        try {
            cursor = db.query("VideoAdCaches", null, "AdConfigurationSignature=?",
                    new String[] { String.valueOf(signature) }, null, null, null);
            cursor.moveToFirst();
            CacheableConfig ret = null;
            // On an empty result, moveToFirst leaves the cursor after the last row, so this check
            // returns null for an unknown signature. Because the signature is the primary key, at
            // most one row can match.
            if (!cursor.isAfterLast()) {
                ret = mapper.fromCursor(cursor);
            }
            cursor.close();
            return ret;
        } catch (final Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            throw new DAOException(ErrorCause.UNDEFINED, "Could not retrieve configuration by signature.", e);
        }
    }
    
    @Override
    public List<CacheableConfig> getAllConfigurations() throws DAOException {
        Cursor cursor = null;
        try {
            cursor = db.query("VideoAdCaches", null, null, null, null, null, null);
            final List<CacheableConfig> allConfigs = new ArrayList<CacheableConfig>();
            if (cursor.moveToFirst()) {
                do {
                    // One row whose blob cannot be deserialized fails the whole listing, not just
                    // that entry.
                    allConfigs.add(mapper.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return allConfigs;
        } catch (final Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            throw new DAOException(ErrorCause.UNDEFINED, "Could not retrieve configuration by signature.", e);
        }
    }

    @Override
    public synchronized void deleteConfiguration(final CacheableConfig cachedConfig) throws DAOException {
        try {
            // Only the configuration row is deleted; no trigger is defined on VideoAdCaches, so
            // nothing else is removed with it.
            db.delete("VideoAdCaches", "AdConfigurationSignature=?",
                    new String[] { String.valueOf(cachedConfig.getAdConfigSignature()) });
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not delete configuration.", e);
        }
    }

    @Override
    public synchronized void deleteAllConfigurations() throws DAOException {
        try {
            db.delete("VideoAdCaches", null, null);
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not delete configurations.", e);
        }
    }

    @Override
    public int getCachedConfigurationCount() throws DAOException {
        final Cursor cursor = db.query("VideoAdCaches", null, null, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private ObjectMapper<CacheableConfig> mapper = new ObjectMapper<CacheableConfig>() {
        @Override
        public CacheableConfig fromCursor(final Cursor cursor) throws IOException, ClassNotFoundException {
            final CacheableConfig config = new CacheableConfig();
            config.setAdConfigSignature(cursor.getString(cursor.getColumnIndex("AdConfigurationSignature")));
            // The blob holds a Java-serialized GarvevoVideoConfiguration. Changing that class's
            // serialized form can make stored rows unreadable, and reading them then throws.
            final byte[] configurationContent = cursor.getBlob(cursor.getColumnIndex("SerializedAdConfiguration"));
            config.setConfiguration(deserializeConfiguration(configurationContent));
            config.setMaxNumberOfCachedAds(cursor.getInt(cursor.getColumnIndex("MaxNrOfAdsForConfig")));
            // The flag is read as an integer, so any positive value means active. toContentValues
            // writes a Boolean, which SQLite stores as 1 or 0.
            config.setIsCachingActive(cursor.getInt(cursor.getColumnIndex("CachingEnabledForConfig")) > 0);
            return config;
        }

        @Override
        public ContentValues toContentValues(final CacheableConfig config) throws IOException {
            final ContentValues values = new ContentValues();
            values.put("AdConfigurationSignature", config.getAdConfigSignature());
            values.put("SerializedAdConfiguration", serializeConfiguration(config.getConfiguration()));
            values.put("MaxNrOfAdsForConfig", config.getMaxNumberOfCachedAds());
            values.put("CachingEnabledForConfig", config.isCachingActive());
            return values;
        }

        // Produces the bytes that fromCursor later hands to deserializeConfiguration. writeObject
        // throws NotSerializableException if the object graph holds a class that is not
        // Serializable.
        private byte[] serializeConfiguration(final GarvevoVideoConfiguration configuration) throws IOException {
            final ByteArrayOutputStream serializationStream = new ByteArrayOutputStream();
            ObjectOutput output = new ObjectOutputStream(serializationStream);
            output.writeObject(configuration);
            final byte[] outputAsByteArray = serializationStream.toByteArray();
            output.close();
            serializationStream.close();
            return outputAsByteArray;
        }

        private GarvevoVideoConfiguration deserializeConfiguration(final byte[] serializedConfiguration) throws IOException, ClassNotFoundException {
            final ByteArrayInputStream bis = new ByteArrayInputStream(serializedConfiguration);
            ObjectInput in = new ObjectInputStream(bis);
            // The cast throws ClassCastException if the blob holds a different type, and callers
            // wrap that in a DAOException.
            final GarvevoVideoConfiguration configuration = (GarvevoVideoConfiguration) in.readObject();
            bis.close();
            in.close();
            return configuration;
        }
    };
}
