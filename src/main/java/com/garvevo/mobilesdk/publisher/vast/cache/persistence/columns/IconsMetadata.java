package com.garvevo.mobilesdk.publisher.vast.cache.persistence.columns;

import android.provider.BaseColumns;

/**
 * Defines the table that stores the Icons associated with Linear ads.
 */
public class IconsMetadata implements BaseColumns {

    /**
     * The name of the Icons table.
     */
    public static final String TABLE_NAME = "Icons";

    /**
     * The name of the column that stores the ID of the Linear ad to which the icon is attached to.
     */
    public static final String LINEAR_ID = "LinearAdId";

    /**
     * The name of the column that stores the serialized icon.
     */
    public static final String SERIALIZED_ICON = "Icon";

    /**
     * The name of the column that stores the URL of the remotely hosted resource.
     */
    public static final String URL = "Url";

    /**
     * The name of the column that stores the ID of the record from the files table that contains the URL locally.
     */
    public static final String FILE_ID = "FileId";
}
