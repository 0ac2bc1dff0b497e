package com.garvevo.mobilesdk.publisher.vast.cache.persistence.columns;

import android.provider.BaseColumns;

/**
 * Defines the table that stores companion ads.
 */
public class CompanionsMetadata implements BaseColumns {

    /**
     * The name of the Companions table.
     */
    public static final String TABLE_NAME = "Companions";

    /**
     * The name of the column that stores the ID of the linear to which the companion is attached.
     */
    public static final String LINEAR_ID = "LinearID";

    /**
     * The column that stores the URL of the static resource to be displayed when the ad enables this companion.
     */
    public static final String URL = "Url";

    /**
     * The column that stores the ID of the record from the files table that contains the Companion's URL locally.
     */
    public static final String FILE_ID = "FileId";

    /**
     * The column that stores the companion ad.
     */
    public static final String SERIALIZED_COMPANION = "SerializedCompanion";
}
