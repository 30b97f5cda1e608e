package com.wellerix.hivecommon.dataengine.metadata;

import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Lists the schemas (getSchemas): one row per schema of the connection's catalog, with
 * CATALOG_NAME and SCHEMA_NAME.
 */
public class HiveJDBCCatalogSchemaOnlyMetadataSource extends HiveJDBCListMetadataSource<String>
{
    private final String m_catalog;

    /**
     * @param in_logger the logger.
     * @param in_hiveClient the client the schemas come from.
     * @throws ErrorException if the schemas cannot be read.
     */
    public HiveJDBCCatalogSchemaOnlyMetadataSource(ILogger in_logger, IHiveClient in_hiveClient)
            throws ErrorException
    {
        super(in_logger);
        LogUtilities.logFunctionEntrance(in_logger, in_hiveClient);
        try
        {
            // The first catalog is used for every row. An empty catalog list throws here and is
            // reported as a schema error.
            m_catalog = in_hiveClient.getCatalogs().get(0);
            // Fetched after the catalog; if either fetch fails, construction fails.
            m_rows = in_hiveClient.getSchemas();
        }
        catch (Exception e)
        {
            throw fetchError(HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR, e);
        }
    }

    @Override
    protected String getValue(MetadataSourceColumnTag in_tag) throws ErrorException
    {
        if (MetadataSourceColumnTag.SCHEMA_NAME == in_tag)
        {
            return currentRow();
        }
        if (MetadataSourceColumnTag.CATALOG_NAME == in_tag)
        {
            // The same value is returned for every row.
            return m_catalog;
        }
        throw columnNotFound(in_tag);
    }
}
