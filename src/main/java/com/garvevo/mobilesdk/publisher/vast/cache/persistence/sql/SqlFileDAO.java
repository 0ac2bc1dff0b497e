/*
 * Keeps the Files table, which maps a remote resource URL to the local path of its downloaded
 * copy. Records are added, updated and deleted by row ID, and looked up by ID, by path or all at
 * once, each through the private mapper that copies the path and URL columns. Lookup by path loads
 * every row and compares folder and file name in Java, so a stored file is found even when one
 * name has a 13-digit suffix and the other does not. The database handle is opened once in the
 * constructor and shared by all methods.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.FileDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.columns.FilesMetadata;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.ResourceFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SqlFileDAO implements FileDAO {

    private SQLiteDatabase db;

    public SqlFileDAO(SQLiteOpenHelper helper) {
        db = helper.getWritableDatabase();
    }

    @Override
    public long addFileRecord(ResourceFile file) throws DAOException {
        try {
            // insert returns -1 on failure and the new row ID otherwise.
            long result = db.insert(FilesMetadata.TABLE_NAME, null, mapper.toContentValues(file));

            // Raised inside the try, so the catch wraps it again in a second DAOException.
            if (result < 0) {
                throw new DAOException(ErrorCause.UNDEFINED, "Could not add file record.");
            }
            return result;
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not add file record.", e);
        }
    }

    @Override
    public void updateFileRecord(ResourceFile file) throws DAOException {
        try {
            ContentValues values = mapper.toContentValues(file);
            values.put(BaseColumns._ID, Long.valueOf(file.getDatabaseId()));

            // The count of updated rows is ignored, so an unknown ID is a silent no-op.
            db.update(FilesMetadata.TABLE_NAME, values, BaseColumns._ID + "=" + file.getDatabaseId(), null);

        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not update file record.", e);
        }
    }

    @Override
    public ResourceFile getFileRecordForId(long id) throws DAOException {
        Cursor cursor = null;
        try {
            // _ID is the table's row key, so at most one row can match.
            cursor = db.query(FilesMetadata.TABLE_NAME, null, BaseColumns._ID + "=" + id, null, null, null, null);

            ResourceFile result = null;
            // When no row has this ID, the method returns null rather than throwing.
            if (cursor.moveToFirst()) {
                result = mapper.fromCursor(cursor);
            }

            cursor.close();

            return result;
        } catch (Exception e) {
            if (cursor != null) { cursor.close(); }
            throw new DAOException(ErrorCause.UNDEFINED, "Could not retrieve file record.", e);
        }
    }

    @Override
    public ResourceFile getFileRecordForPath(String pathToFile) throws DAOException {
        /*
         * Finds a stored file in the same folder whose name matches the given one, where either
         * name may carry a trailing 13-digit timestamp suffix, such as "example.png" and
         * "example_1407851324796.png".
         */

        String folderFromPath = pathToFile.substring(0, pathToFile.lastIndexOf("/"));
        // These splits run before the try. A path with no slash, or a name with no dot, throws
        // StringIndexOutOfBoundsException unwrapped instead of DAOException, and a null path
        // throws NullPointerException.
        String fileName = pathToFile.substring(pathToFile.lastIndexOf("/") + 1);
        // The extension is what follows the last dot, so "clip.tar.gz" gives ext "gz" and short
        // name "clip.tar".
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        String shortName = fileName.substring(0, fileName.lastIndexOf("."));
        // Only a trailing 13-digit suffix after the last underscore is dropped. "example_1407851324796"
        // becomes "example".
        if (shortName.matches(".*_[0-9]{13}")) {
            // Drop the part after the last underscore, such as a timestamp suffix
            shortName = shortName.substring(0, shortName.lastIndexOf("_"));
        }
        // Pattern.quote keeps dots and other regex characters in the name literal. For shortName
        // "example" and ext "png", the pattern accepts "example.png" and
        // "example_1407851324796.png" but not "example_123.png".
        String regex = Pattern.quote(shortName) + "(_[0-9]{13})?\\." + Pattern.quote(ext);

        Pattern pattern = Pattern.compile(regex);

        Cursor cursor = null;
        try {

            // There is no where clause: every row is read and filtered in Java, so the cost grows
            // with the table size.
            cursor = db.query(FilesMetadata.TABLE_NAME, null, null, null, null, null, null);

            ResourceFile resultFile = null;
            if (cursor.moveToFirst()) {
                do {
                    ResourceFile currentFile = mapper.fromCursor(cursor);
                    // A stored path with no slash throws here, inside the try, and reaches the
                    // caller as DAOException.
                    String folderForFileFromDb = currentFile.getPathToFile().substring(0, currentFile.getPathToFile().lastIndexOf("/"));
                    String fileNameFromDb = currentFile.getPathToFile().substring(currentFile.getPathToFile().lastIndexOf("/") + 1);

                    // The folder must equal the requested one exactly as a string, with case and
                    // separators included.
                    if (folderForFileFromDb.equals(folderFromPath)) {
                        if (pattern.matcher(fileNameFromDb).matches()) {
                            // The first match in cursor order wins; with no match, the method
                            // returns null.
                            resultFile = currentFile;
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return resultFile;
        } catch (Exception e) {
            if (cursor != null) { cursor.close(); }
            throw new DAOException(ErrorCause.UNDEFINED, "Could not retrieve file record.", e);
        }
    }

    @Override
    public void deleteFileRecord(ResourceFile file) throws DAOException {
        try {
            // Removes only the table row; this method does nothing to the file at the stored path.
            db.delete(FilesMetadata.TABLE_NAME, BaseColumns._ID + "=" + file.getDatabaseId(), null);
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not delete file record.", e);
        }
    }

    @Override
    public List<ResourceFile> getAllFileRecords() throws DAOException {
        Cursor cursor = null;
        try {
            List<ResourceFile> result = new ArrayList<>();

            cursor = db.query(FilesMetadata.TABLE_NAME, null, null, null, null, null, null);

            // An empty table gives an empty list, not null.
            if (cursor.moveToFirst()) {
                do {
                    result.add(mapper.fromCursor(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();

            return result;
        } catch (Exception e) {
            if (cursor != null) { cursor.close(); }
            throw new DAOException(ErrorCause.UNDEFINED, "Could not retrieve file record.", e);
        }
    }

    @Override
    public void deleteAllFiles() throws DAOException {
        try {
            // A null where clause clears the whole table; this call does not touch the files on
            // disk.
            db.delete(FilesMetadata.TABLE_NAME, null, null);
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not delete file record.", e);
        }
    }

    @Override
    public int getFileCount() {
        // Reads every row only to count them. Failures propagate unwrapped, since the method
        // declares no DAOException.
        Cursor cursor = db.query(FilesMetadata.TABLE_NAME, null, null, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private ObjectMapper<ResourceFile> mapper = new ObjectMapper<ResourceFile>() {
        @Override
        public ResourceFile fromCursor(Cursor cursor) {
            ResourceFile file = new ResourceFile();

            // _ID is inherited from BaseColumns, so FilesMetadata._ID names the same column as the
            // BaseColumns._ID used in the queries above.
            file.setDatabaseId(cursor.getInt(cursor.getColumnIndex(FilesMetadata._ID)));
            file.setPathToFile(cursor.getString(cursor.getColumnIndex(FilesMetadata.PATH_TO_FILE)));
            file.setUri(cursor.getString(cursor.getColumnIndex(FilesMetadata.RESOURCE_URL)));

            return file;
        }

        @Override
        public ContentValues toContentValues(ResourceFile file) {
            ContentValues values = new ContentValues();

            values.put(FilesMetadata.PATH_TO_FILE, file.getPathToFile());
            // The row ID is not written, so insert lets SQLite assign it, and updateFileRecord
            // adds it back itself.
            values.put(FilesMetadata.RESOURCE_URL, file.getUri());

            return values;
        }
    };
}
