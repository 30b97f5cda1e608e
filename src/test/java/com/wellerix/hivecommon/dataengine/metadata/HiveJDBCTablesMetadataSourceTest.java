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
    /** Calls the client received, such as "getTables(a)". */
    private final List<String> m_calls = new ArrayList<String>();

    /**
     * The branches JDBCDatabaseMetaDataTest does not reach: a schema with escaped wildcards lists
     * that schema alone, other escapes and another catalog than the platform's list nothing.
     */
    @Test
    public void restrictedSchemaOrNothing() throws Exception
    {
        HiveJDBCSettings settings = new HiveJDBCSettings();
        // The client reports only the catalog Impala, so this setting matches it and schemas are
        // listed.
        settings.m_platformCatalog = "Impala";
        Map<MetadataSourceColumnTag, String> schema =
                new EnumMap<MetadataSourceColumnTag, String>(MetadataSourceColumnTag.class);
        // The escaped underscore matches only a literal underscore, so the source asks for the one
        // schema my_db, with the escape removed.
        schema.put(MetadataSourceColumnTag.SCHEMA_NAME, "my\\_db");
        assertEquals(Arrays.asList("my_db|t_my_db"), rows(schema, settings));
        // No schema listing is called. The catalogs are read first, then only that schema's
        // tables. m_calls is never cleared, so this list holds only after the first call of rows.
        assertEquals(Arrays.asList("getCatalogs", "getTables(my_db)"), m_calls);

        // A backslash before a character that is not a wildcard yields no rows.
        schema.put(MetadataSourceColumnTag.SCHEMA_NAME, "a\\b");
        assertEquals(Collections.emptyList(), rows(schema, settings));
        // This catalog differs from the client's Impala, so even an unrestricted source lists
        // nothing.
        settings.m_platformCatalog = "Hive";
        assertEquals(Collections.emptyList(), rows(null, settings));
    }

    /**
     * @return the rows of the source as "schema|table".
     */
    private List<String> rows(Map<MetadataSourceColumnTag, String> restrictions,
            HiveJDBCSettings settings) throws Exception
    {
        HiveJDBCTablesMetadataSource source =
                new HiveJDBCTablesMetadataSource(null, restrictions, null, client(), settings);
        List<String> rows = new ArrayList<String>();
        DataWrapper schema = new DataWrapper();
        DataWrapper table = new DataWrapper();
        while (source.moveToNextRow())
        {
            source.getMetadata(MetadataSourceColumnTag.SCHEMA_NAME, 0, -1, schema);
            source.getMetadata(MetadataSourceColumnTag.TABLE_NAME, 0, -1, table);
            rows.add(schema.getVarChar() + "|" + table.getVarChar());
        }
        source.close();
        return rows;
    }

    /** A client with catalog Impala and a table t_s in each schema s. */
    private IHiveClient client()
    {
        // Every method but getCatalogs reads args[0] as the schema, so each must get at least one
        // argument. Lists are copied into ArrayList rather than left as the fixed-size lists of
        // Arrays.asList.
        return (IHiveClient)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IHiveClient.class }, (proxy, method, args) -> {
                    m_calls.add(method.getName() + (null == args ? "" : "(" + args[0] + ")"));
                    return "getCatalogs".equals(method.getName())
                            ? new ArrayList<String>(Arrays.asList("Impala"))
                            : new ArrayList<HiveCommonTablesMetadataSourceRow>(Arrays.asList(
                                    new HiveCommonTablesMetadataSourceRow((String)args[0],
                                            "t_" + args[0], "TABLE", null)));
                });
    }
}
