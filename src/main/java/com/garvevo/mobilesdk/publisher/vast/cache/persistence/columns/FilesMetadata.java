package com.garvevo.mobilesdk.publisher.vast.cache.persistence.columns;

import android.provider.BaseColumns;

/**
 * Defines the table that stores local media files.
 */

public class FilesMetadata implements BaseColumns {

    /**
     * The name of the Files table.
     */
    public static final String TABLE_NAME = "Files";

    /**
     * The name of the column that stores the remote URL, in order to map to a locally available copy of the resource.
     */
    public static final String RESOURCE_URL = "ResourceURL";

    /**
     * The name of the column that stores the local file path of the media resource.
     */
    public static final String PATH_TO_FILE = "PathToFile";
}
