/*
 * Names for the resource table and for its index over adid and orginal_url, which DatabaseManager
 * creates and drops along with the table.
 */
package com.garvevo.mobilesdk.publisher.persistence.metadata;

import android.provider.BaseColumns;

public class ResourceMetadata implements BaseColumns {

    public static final String TABLE_NAME = "resource";
    public static final String ORIGINAL_URL = "orginal_url";
    public static final String ADID = "adid";
    public static final String LOCAL_FILE = "local_file";
    public static final String RESOURCE_INDEX = "RESOURCE_INDEX";
}
