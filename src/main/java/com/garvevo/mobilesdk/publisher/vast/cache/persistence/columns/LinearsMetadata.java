package com.garvevo.mobilesdk.publisher.vast.cache.persistence.columns;

import android.provider.BaseColumns;

/**
 * Table that stores linear ad metadata.
 */
public class LinearsMetadata implements BaseColumns {

    /**
     * The name of the Linears table.
     */
    public static final String TABLE_NAME = "Linears";

    /**
     * The name of the column that stores the foreign key to the cached ad ID, as assigned by Android.
     */
    public static final String CACHED_AD_ID = "CachedAdId";

    /**
     * The name of the column that lists the URL of the Linear media file resource, used to map to the location on file.
     */
    public static final String URL = "Url";

    /**
     * The name of the column that stores the type of linear spot.
     */
    public static final String LINEAR_TYPE = "LinearType";

    /**
     * The name of the column that stores the ID of the record from the files table that contains the Linear's URL locally.
     */
    public static final String FILE_ID = "FileId";

    /**
     * The name of the column that stores the SkipOffset attribute value, as specified in the VAST schema.
     */
    public static final String SKIP_OFFSET_TIME = "SkipOffsetTime";

    /**
     * The name of the column that stores the Linear ad.
     */
    public static final String SERIALIZED_LINEAR = "SerializedLinear";
}
