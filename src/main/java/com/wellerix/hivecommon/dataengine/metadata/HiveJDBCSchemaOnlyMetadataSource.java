package com.wellerix.hivecommon.dataengine.metadata;

import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

/**
 * The schema-only list. It is given no client, so it has no rows; JDBC getSchemas is served by
 * HiveJDBCCatalogSchemaOnlyMetadataSource.
 */
public class HiveJDBCSchemaOnlyMetadataSource extends HiveJDBCListMetadataSource<String>
{
    /**
     * @param in_logger the logger.
     */
    public HiveJDBCSchemaOnlyMetadataSource(ILogger in_logger)
    {
        super(in_logger);
        LogUtilities.logFunctionEntrance(in_logger);
    }

    @Override
    protected String getValue(MetadataSourceColumnTag in_tag) throws ErrorException
    {
        // SCHEMA_NAME is the only column here, and each row is the schema name itself, so the row
        // is returned as it is. Any other tag is an error.
        if (MetadataSourceColumnTag.SCHEMA_NAME == in_tag)
        {
            return currentRow();
        }
        throw columnNotFound(in_tag);
    }
}
