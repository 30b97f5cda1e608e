package com.wellerix.hivecommon.dataengine.metadata;

import static org.junit.Assert.assertEquals;

import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.api.IHiveClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HiveJDBCTablesMetadataSourceTest
{
    /** Calls the client received, such as "getTables(a)" or "getTables(map)". */
    private final List<String> m_calls = new ArrayList<String>();

    /** What getTables(Map, List) answers; null means the server has no table lookup. */
    private ArrayList<HiveCommonTablesMetadataSourceRow> m_serverTables;

    @Test
    public void pushdownUsesServerLookupUnlessItIsMissing() throws Exception
    {
        HiveJDBCSettings settings = settings(true);
        m_serverTables = new ArrayList<HiveCommonTablesMetadataSourceRow>(Arrays.asList(
                new HiveCommonTablesMetadataSourceRow("s", "v", "VIEW", "a view")));
        assertEquals(Arrays.asList("Impala|s|v|VIEW|a view"), rows(null, settings));
        assertEquals(Arrays.asList("getCatalogs", "getTables(map)"), m_calls);

        m_serverTables = null;
        m_calls.clear();
        Map<MetadataSourceColumnTag, String> schema =
                new EnumMap<MetadataSourceColumnTag, String>(MetadataSourceColumnTag.class);
        schema.put(MetadataSourceColumnTag.SCHEMA_NAME, "my\\_db");
        assertEquals(Arrays.asList("Impala|my_db|t_my_db|TABLE|null"), rows(schema, settings));
        assertEquals(Arrays.asList("getCatalogs", "getTables(map)", "getTables(my_db)"), m_calls);
    }

    @Test
    public void withoutPushdownListsSchemasOrNothing() throws Exception
    {
        HiveJDBCSettings settings = settings(false);
        assertEquals(Arrays.asList("Impala|a|t_a|TABLE|null", "Impala|b|t_b|TABLE|null"),
                rows(Collections.<MetadataSourceColumnTag, String>emptyMap(), settings));

        // A backslash that is not a wildcard escape cannot be handled.
        Map<MetadataSourceColumnTag, String> schema =
                new EnumMap<MetadataSourceColumnTag, String>(MetadataSourceColumnTag.class);
        schema.put(MetadataSourceColumnTag.SCHEMA_NAME, "a\\b");
        assertEquals(Collections.emptyList(), rows(schema, settings));

        // Another catalog than the platform's has no tables.
        settings.m_platformCatalog = "Hive";
        assertEquals(Collections.emptyList(), rows(null, settings));
    }

    private static HiveJDBCSettings settings(boolean pushdown)
    {
        HiveJDBCSettings settings = new HiveJDBCSettings();
        settings.m_platformCatalog = "Impala";
        settings.m_pushdownCatalogFunctionFilters = pushdown;
        return settings;
    }

    /**
     * @return the rows of the source as "catalog|schema|table|type|remarks".
     */
    private List<String> rows(Map<MetadataSourceColumnTag, String> restrictions,
            HiveJDBCSettings settings) throws Exception
    {
        HiveJDBCTablesMetadataSource source =
                new HiveJDBCTablesMetadataSource(null, restrictions, null, client(), settings);
        List<String> rows = new ArrayList<String>();
        MetadataSourceColumnTag[] tags = { MetadataSourceColumnTag.CATALOG_NAME,
                MetadataSourceColumnTag.SCHEMA_NAME, MetadataSourceColumnTag.TABLE_NAME,
                MetadataSourceColumnTag.TABLE_TYPE, MetadataSourceColumnTag.REMARKS };
        while (source.moveToNextRow())
        {
            StringBuilder row = new StringBuilder();
            for (MetadataSourceColumnTag tag : tags)
            {
                DataWrapper value = new DataWrapper();
                source.getMetadata(tag, 0, -1, value);
                row.append(0 == row.length() ? "" : "|").append(value.isNull() ? null : value.getVarChar());
            }
            rows.add(row.toString());
        }
        source.close();
        return rows;
    }

    private IHiveClient client()
    {
        return (IHiveClient)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IHiveClient.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    if ("getTables".equals(name) && args[0] instanceof Map)
                    {
                        m_calls.add("getTables(map)");
                        return m_serverTables;
                    }
                    m_calls.add(name + (null == args ? "" : "(" + args[0] + ")"));
                    if ("getCatalogs".equals(name))
                    {
                        return new ArrayList<String>(Arrays.asList("Impala"));
                    }
                    if ("getSchemas".equals(name))
                    {
                        return new ArrayList<String>(Arrays.asList("a", "b"));
                    }
                    return new ArrayList<HiveCommonTablesMetadataSourceRow>(Arrays.asList(
                            new HiveCommonTablesMetadataSourceRow((String)args[0],
                                    "t_" + args[0], "TABLE", null)));
                });
    }
}
