package com.wellerix.hivecommon.dataengine.metadata;

import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Lists the catalogs (getCatalogs): one row per catalog, with CATALOG_NAME.
 */
public class HiveJDBCCatalogOnlyMetadataSource extends HiveJDBCListMetadataSource<String>
{
    /**
     * @param in_logger the logger.
     * @param in_hiveClient the client the catalogs come from.
     * @throws ErrorException if the catalogs cannot be read.
     */
    public HiveJDBCCatalogOnlyMetadataSource(ILogger in_logger, IHiveClient in_hiveClient)
            throws ErrorException
    {
        super(in_logger);
        LogUtilities.logFunctionEntrance(in_logger, in_hiveClient);
        try
        {
            // The whole list is fetched here, so reading rows later never reaches the server, and
            // a failed fetch fails construction.
            m_rows = in_hiveClient.getCatalogs();
        }
        catch (Exception e)
        {
            // An ErrorException passes through unchanged; any other failure is wrapped under the
            // catalog key.
            throw fetchError(HiveJDBCMessageKey.HIVE_METADATA_CATALOG_ERR, e);
        }
    }

    @Override
    protected String getValue(MetadataSourceColumnTag in_tag) throws ErrorException
    {
        // CATALOG_NAME is the only column this source serves.
        if (MetadataSourceColumnTag.CATALOG_NAME != in_tag)
        {
            throw columnNotFound(in_tag);
        }
        return currentRow();
    }
}
