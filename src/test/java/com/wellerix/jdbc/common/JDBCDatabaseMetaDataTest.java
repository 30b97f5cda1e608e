package com.wellerix.jdbc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * DatabaseMetaData from the stand-in: server 2.7.0 with the catalog-function filters pushed down
 * (GetTables) and not (SHOW TABLES), and server 1.2.4 (with a build suffix), which has no GetTables and takes the SHOW path.
 */
public class JDBCDatabaseMetaDataTest
{
    /**
     * Both servers get the same objects, so an expectation can differ between connections only by
     * server version or listing path. txt is wider than the 32767 that columns() reports for it.
     */
    private static final String[] SETUP = {
        "CREATE TABLE emp (id INT NOT NULL, name VARCHAR(20), amt DECIMAL(10,2), hired TIMESTAMP, flag BOOLEAN, "
            + "c CHAR(3), txt VARCHAR(100000))",
        "CREATE TABLE dept (id INT, dname VARCHAR(20))", "CREATE VIEW v_emp AS SELECT id FROM emp",
        "CREATE SCHEMA other", "CREATE TABLE other.o_t (x INT)", "CREATE SCHEMA other2"};

    private static StandInServer s_server;

    private static StandInServer s_old;

    private static DatabaseMetaData s_pushdown;

    private static DatabaseMetaData s_show;

    private static DatabaseMetaData s_oldShow;

    @BeforeClass
    public static void start() throws Exception
    {
        s_server = new StandInServer().start().sql(SETUP);
        // The suffix after '-' checks that only the leading numbers become the major and minor
        // version.
        s_old = new StandInServer().version("1.2.4-build7").start().sql(SETUP);
        s_pushdown = ConnectionBehindLicenseCheck.open(s_server.getPort()).getMetaData();
        // Turns off the filter pushdown for this connection only, so s_show lists through SHOW
        // TABLES on the same 2.7.0 server as s_pushdown.
        s_show = ConnectionBehindLicenseCheck.open(s_server.getPort(), s -> s.m_pushdownCatalogFunctionFilters = false)
            .getMetaData();
        s_oldShow = ConnectionBehindLicenseCheck.open(s_old.getPort()).getMetaData();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Every connection must end without warnings. A warning raised in any test fails here, not
        // in the test that caused it.
        for (DatabaseMetaData metadata : new DatabaseMetaData[] {s_pushdown, s_show, s_oldShow})
        {
            assertNull(metadata.getConnection().getWarnings());
            metadata.getConnection().close();
        }
        s_server.stop();
        s_old.stop();
    }

    /** @return the given columns of the rows as "v1|v2" joined by ", ". */
    private static String rows(ResultSet in_rs, String... in_columns) throws SQLException
    {
        StringBuilder out = new StringBuilder();
        while (in_rs.next())
        {
            out.append(0 == out.length() ? "" : ", ");
            for (int i = 0; i < in_columns.length; i++)
            {
                // getString gives null for SQL NULL and append writes "null", which the expected
                // strings rely on.
                out.append(0 == i ? "" : "|").append(in_rs.getString(in_columns[i]));
            }
        }
        // Closed here, so each result set can be read only once.
        in_rs.close();
        return out.toString();
    }

    @Test
    public void productDriverAndConnectionProperties() throws SQLException
    {
        assertEquals("Impala 2.7.0 2.7", s_pushdown.getDatabaseProductName() + " " + s_pushdown.getDatabaseProductVersion()
            + " " + s_pushdown.getDatabaseMajorVersion() + "." + s_pushdown.getDatabaseMinorVersion());
        // A suffix after '-' stays in the product version and out of the version number.
        assertEquals("1.2.4-build7 1.2", s_oldShow.getDatabaseProductVersion() + " "
            + s_oldShow.getDatabaseMajorVersion() + "." + s_oldShow.getDatabaseMinorVersion());
        assertEquals("`", s_pushdown.getIdentifierQuoteString());
        assertEquals("User", s_pushdown.getSchemaTerm());
        // The connection's catalog is the single name that getCatalogs lists.
        assertEquals("Impala", s_pushdown.getConnection().getCatalog());
    }

    @Test
    public void catalogsSchemasAndTableTypes() throws SQLException
    {
        assertEquals("Impala", rows(s_pushdown.getCatalogs(), "TABLE_CAT"));
        assertEquals("default|Impala, other|Impala, other2|Impala",
            rows(s_pushdown.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG"));
        // Schema patterns match in any case: "OTH%" finds both lower-case schemas.
        assertEquals("other, other2", rows(s_pushdown.getSchemas(null, "OTH%"), "TABLE_SCHEM"));
        // The catalog matches in any case too. A pattern without wildcards matches only the exact
        // name, so other2 is left out.
        assertEquals("other", rows(s_oldShow.getSchemas("impala", "Other"), "TABLE_SCHEM"));
        // An unknown catalog gives an empty result, not an error.
        assertEquals("", rows(s_pushdown.getSchemas("Hive", null), "TABLE_SCHEM"));
        assertEquals("TABLE, VIEW", rows(s_pushdown.getTableTypes(), "TABLE_TYPE"));
    }

    @Test
    public void tables() throws SQLException
    {
        // Pushed-down rows come ordered by type, then schema, then name, so the view sorts after
        // the other schema's table.
        String[] columns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"};
        // GetTables tells views from tables; type names match in any case.
        assertEquals("Impala|default|dept|TABLE, Impala|default|emp|TABLE, Impala|other|o_t|TABLE, "
            + "Impala|default|v_emp|VIEW", rows(s_pushdown.getTables(null, null, null, null), columns));
        // dept, emp and v_emp all match %E%, and only v_emp is a view. The catalog, schema and
        // type name match in any case.
        assertEquals("v_emp", rows(s_pushdown.getTables("Impala", "DEFAULT", "%E%", new String[] {"view"}), "TABLE_NAME"));
        // '_' matches one character, so oth_r finds other but not other2.
        assertEquals("o_t", rows(s_pushdown.getTables(null, "oth_r", "%", new String[] {"TABLE"}), "TABLE_NAME"));
        // SHOW TABLES lists every table as a TABLE.
        for (DatabaseMetaData metadata : new DatabaseMetaData[] {s_show, s_oldShow})
        {
            // With every row typed TABLE, the order is by schema and then name.
            assertEquals("Impala|default|dept|TABLE, Impala|default|emp|TABLE, Impala|default|v_emp|TABLE, "
                + "Impala|other|o_t|TABLE", rows(metadata.getTables(null, null, null, null), columns));
            // No row is a VIEW on this path, so v_emp is not found either.
            assertEquals("", rows(metadata.getTables(null, null, "%", new String[] {"VIEW"}), "TABLE_NAME"));
            assertEquals("emp", rows(metadata.getTables(null, "Default", "EMP", new String[] {"TABLE"}), "TABLE_NAME"));
            // A null name and null types apply no filter.
            assertEquals("o_t", rows(metadata.getTables(null, "oth_r", null, null), "TABLE_NAME"));
        }
    }

    @Test
    public void columns() throws SQLException
    {
        String[] columns = {"COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS", "NULLABLE",
            "IS_NULLABLE", "ORDINAL_POSITION"};
        assertEquals("id|4|INT|10|0|1|YES|1, name|12|VARCHAR|20|0|1|YES|2, amt|3|DECIMAL|10|2|1|YES|3, "
            + "hired|93|TIMESTAMP|29|9|1|YES|4, flag|16|BOOLEAN|1|0|1|YES|5, c|1|CHAR|3|0|1|YES|6, "
            + "txt|12|STRING|32767|0|1|YES|7", rows(s_pushdown.getColumns(null, "default", "emp", null), columns));
        // "%A%" matches in any case. ORDINAL_POSITION is the column's position in its own table.
        assertEquals("default|dept|dname|2, default|emp|name|2, default|emp|amt|3, default|emp|flag|5",
            rows(s_pushdown.getColumns(null, null, "%", "%A%"), "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
                "ORDINAL_POSITION"));
        // The older server names fewer types.
        assertEquals("id|4|INT, name|12|STRING, amt|8|DOUBLE, hired|93|TIMESTAMP, flag|16|BOOLEAN, c|12|STRING, "
            + "txt|12|STRING", rows(s_oldShow.getColumns(null, "Default", "EMP", null), "COLUMN_NAME", "DATA_TYPE",
                "TYPE_NAME"));
        // A column the source writes nothing for, and one no source fills, are NULL.
        assertEquals("x|null|null",
            rows(s_show.getColumns(null, "other", "o\\_t", "%"), "COLUMN_NAME", "IS_GENERATEDCOLUMN", "SCOPE_CATALOG"));
    }

    @Test
    public void typeInfo() throws SQLException
    {
        // Rows are ordered by DATA_TYPE. The older server's list below has no CHAR, DECIMAL,
        // VARCHAR or complex types.
        assertEquals("TINYINT|-6|3, BIGINT|-5|19, CHAR|1|255, DECIMAL|3|38, INT|4|10, SMALLINT|5|5, FLOAT|7|7, REAL|7|7, "
            + "DOUBLE|8|15, STRING|12|510, VARCHAR|12|510, ARRAY|12|32767, MAP|12|32767, STRUCT|12|32767, BOOLEAN|16|1, "
            + "TIMESTAMP|93|29", rows(s_pushdown.getTypeInfo(), "TYPE_NAME", "DATA_TYPE", "PRECISION"));
        // Flags are BOOLEAN columns; a flag the type does not have is NULL.
        assertEquals("TINYINT|false|false, BIGINT|false|false, INT|false|false, SMALLINT|false|false, "
            + "FLOAT|false|false, REAL|false|false, DOUBLE|false|false, STRING|true|null, BOOLEAN|false|null, "
            + "TIMESTAMP|false|null", rows(s_oldShow.getTypeInfo(), "TYPE_NAME", "CASE_SENSITIVE", "UNSIGNED_ATTRIBUTE"));
    }
}
