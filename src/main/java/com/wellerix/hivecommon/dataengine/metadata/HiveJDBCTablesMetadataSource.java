package com.wellerix.hivecommon.dataengine.metadata;

import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the tables (getTables) with CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, TABLE_TYPE and
 * REMARKS. The rows may be a superset of the restrictions; the caller filters by pattern.
 */
public class HiveJDBCTablesMetadataSource
        extends HiveJDBCListMetadataSource<HiveCommonTablesMetadataSourceRow>
{
    private String m_catalog;

    /**
     * @param in_logger the logger.
     * @param in_literalRestrictions exact restrictions by tag; may be null.
     * @param in_restrictionPatterns the catalog, schema, table and column patterns; may be null.
     * @param in_hiveClient the client the tables come from.
     * @param in_settings the connection settings.
     * @throws ErrorException if the tables cannot be read.
     */
    public HiveJDBCTablesMetadataSource(ILogger in_logger,
            Map<MetadataSourceColumnTag, String> in_literalRestrictions,
            ArrayList<String> in_restrictionPatterns, IHiveClient in_hiveClient,
            HiveJDBCSettings in_settings) throws ErrorException
    {
        super(in_logger);
        LogUtilities.logFunctionEntrance(in_logger, in_literalRestrictions, in_restrictionPatterns);
        try
        {
            // Only the first catalog the client reports is used. An empty list throws here, and
            // the catch below reports that as HIVE_METADATA_TABLE_ERR.
            m_catalog = in_hiveClient.getCatalogs().get(0);
            // When the catalog differs from the configured platform catalog, m_rows is not set
            // here, so no tables are listed. A null platform catalog never matches.
            if (m_catalog.equals(in_settings.m_platformCatalog))
            {
                m_rows = fetchTables(in_literalRestrictions, in_restrictionPatterns, in_hiveClient,
                        in_settings);
            }
        }
        catch (Exception e)
        {
            // Every failure, including an ErrorException from fetchTables, is reported as
            // HIVE_METADATA_TABLE_ERR with the cause attached.
            throw fetchError(HiveJDBCMessageKey.HIVE_METADATA_TABLE_ERR, e);
        }
    }

    /**
     * Asks the server's table lookup when pushdown is on and the server has one; otherwise lists
     * the tables of the restricted schema, or of every schema.
     */
    private static List<HiveCommonTablesMetadataSourceRow> fetchTables(
            Map<MetadataSourceColumnTag, String> in_restrictions, ArrayList<String> in_patterns,
            IHiveClient in_client, HiveJDBCSettings in_settings) throws ErrorException
    {
        if (in_settings.m_pushdownCatalogFunctionFilters)
        {
            // A null restriction map is replaced by an empty one, so the client always receives a
            // map.
            List<HiveCommonTablesMetadataSourceRow> rows = in_client.getTables(
                    (null == in_restrictions)
                            ? new HashMap<MetadataSourceColumnTag, String>()
                            : in_restrictions,
                    in_patterns);
            // A null result means the server gave no answer through its lookup, so the tables are
            // listed schema by schema instead.
            if (null != rows)
            {
                return rows;
            }
        }
        List<HiveCommonTablesMetadataSourceRow> rows =
                new ArrayList<HiveCommonTablesMetadataSourceRow>();
        // The schema restriction is used as a literal name once its escaped wildcards are
        // unescaped. A null or empty value means there is no schema restriction.
        String schema = MetadataUtils.UnescapeWildCards(MetadataUtils.GetRestriction(
                in_restrictions, MetadataSourceColumnTag.SCHEMA_NAME));
        if (null != schema && schema.contains("\\"))
        {
            // Escapes other than \_ and \% cannot be handled.
            return rows;
        }
        // The table-name restriction is not applied on this path. The rows are the schema's whole
        // table list, and the caller filters them.
        if (null != schema && !schema.isEmpty())
        {
            rows.addAll(in_client.getTables(schema));
        }
        else
        {
            // There is one getTables call per schema, and the rows keep the client's schema order.
            for (String s : in_client.getSchemas())
            {
                rows.addAll(in_client.getTables(s));
            }
        }
        return rows;
    }

    @Override
    protected String getValue(MetadataSourceColumnTag in_tag) throws ErrorException
    {
        switch (in_tag)
        {
            case CATALOG_NAME:
                return m_catalog;
            case SCHEMA_NAME:
                return currentRow().getSchemaName();
            case TABLE_NAME:
                return currentRow().getTableName();
            case TABLE_TYPE:
                return currentRow().getTableType();
            case REMARKS:
                return currentRow().getRemarks();
            default:
                throw columnNotFound(in_tag);
        }
    }
}
