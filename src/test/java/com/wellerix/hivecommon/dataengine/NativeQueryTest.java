package com.wellerix.hivecommon.dataengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;

import standin.StandInServer;

/** Native queries, polled, fetched in blocks (V1 and V6 buffers), in the background. */
public class NativeQueryTest
{
    /**
     * The second row is all NULL; ORDER BY i NULLS LAST puts it after the row with values. CHAR(3)
     * pads 'ab' to three characters.
     */
    private static final String[] TYPES = { "CREATE TABLE types (b BOOLEAN, ti TINYINT, si SMALLINT, i INT,"
        + " bi BIGINT, f REAL, d DOUBLE, dec DECIMAL(10,2), s VARCHAR(100000), vc VARCHAR(20), c CHAR(3),"
        + " ts TIMESTAMP, bin VARBINARY(4))", "INSERT INTO types VALUES (TRUE, 1, 2, 3, 4, 1.5, 2.25, 12.34, 'str',"
        + " 'vc', 'ab', TIMESTAMP '2020-01-02 03:04:05.123', X'0102'), (NULL, NULL, NULL, NULL, NULL, NULL, NULL,"
        + " NULL, NULL, NULL, NULL, NULL, NULL)" };

    /** Version 2.7.0: sessions use protocol V6 and columnar row sets. */
    private static StandInServer s_server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Table n holds v = 1 to 1000, with s NULL when v is a multiple of 3, which gives 333
        // NULLs. Schema other is the target of USE.
        s_server = new StandInServer().start().sql(TYPES).sql("CREATE TABLE n AS SELECT x AS v, CASE WHEN"
            + " MOD(x, 3) = 0 THEN NULL ELSE CAST(x AS VARCHAR) END AS s FROM SYSTEM_RANGE(1, 1000)",
            "CREATE SCHEMA other", "CREATE TABLE other.o (x INT)", "INSERT INTO other.o VALUES (7)");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_server.stop();
    }

    private static Connection open(StandInServer in_server, int in_rowsPerBlock) throws Exception
    {
        return ConnectionBehindLicenseCheck.open(in_server.getPort(), s -> {
            s.m_useNativeQuery = true;
            // A short poll interval keeps the polled queries quick.
            s.m_asyncExecPollInterval = 5;
            // Sets how many rows each fetch brings back.
            s.m_rowsFetchedPerBlock = in_rowsPerBlock;
        });
    }

    /** Every type through the getters, and NULLs. */
    private static void checkTypes(StandInServer in_server, int in_charType) throws Exception
    {
        // 10000 rows per block brings both rows back in one block.
        try (Connection c = open(in_server, 10000); Statement st = c.createStatement())
        {
            ResultSet rs = st.executeQuery("SELECT * FROM types ORDER BY i NULLS LAST");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(13, md.getColumnCount());
            assertEquals(Types.BOOLEAN, md.getColumnType(1));
            assertEquals(Types.BIGINT, md.getColumnType(5));
            assertEquals(Types.DECIMAL, md.getColumnType(8));
            assertEquals(Types.VARCHAR, md.getColumnType(9));
            // CHAR reports as CHAR on the 2.7.0 server and as VARCHAR on 1.4.3, as the two callers
            // pass.
            assertEquals(in_charType, md.getColumnType(11));
            assertEquals(Types.TIMESTAMP, md.getColumnType(12));
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(1));
            assertEquals(1, rs.getByte(2));
            assertEquals(2, rs.getShort(3));
            assertEquals(3, rs.getInt("i"));
            assertEquals(4L, rs.getLong(5));
            assertEquals(1.5f, rs.getFloat(6), 0);
            assertEquals(2.25, rs.getDouble(7), 0);
            assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(8));
            assertEquals("str", rs.getString(9));
            assertEquals("vc", rs.getString(10));
            // CHAR(3) pads "ab" with a trailing blank.
            assertEquals("ab", rs.getString(11).trim());
            assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.123"), rs.getTimestamp(12));
            assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes(13));
            assertTrue(rs.next());
            for (int i = 1; i <= 13; i++)
            {
                assertNull(rs.getObject(i));
            }
            // On NULL, getBoolean gives false and getInt gives 0; only wasNull tells them from
            // real values.
            assertFalse(rs.getBoolean(1));
            assertEquals(0, rs.getInt(4));
            assertTrue(rs.wasNull());
            assertFalse(rs.next());
        }
    }

    @Test
    public void columnarBufferOnVersion2() throws Exception
    {
        checkTypes(s_server, Types.CHAR);
    }

    @Test
    public void rowBufferOnVersion1() throws Exception
    {
        // A separate 1.4.3 server, stopped in finally; TYPES is loaded into it after start.
        StandInServer server = new StandInServer().version("1.4.3").start();
        try
        {
            checkTypes(server.sql(TYPES), Types.VARCHAR);
        }
        finally
        {
            server.stop();
        }
    }

    /** Many small blocks fetched in the background arrive whole and in order, NULLs in place. */
    @Test
    public void backgroundFetchAcrossBlocks() throws Exception
    {
        // 7 rows per block: the 1000 rows come in 143 blocks, 142 of 7 and a last one of 6.
        try (Connection c = open(s_server, 7); Statement st = c.createStatement())
        {
            ResultSet rs = st.executeQuery("SELECT v, s FROM n ORDER BY v");
            long expected = 0;
            while (rs.next())
            {
                // Pre-increment expects v = 1, 2, …, 1000 with no gap or repeat.
                assertEquals(++expected, rs.getLong(1));
                // The null bitmaps of the columnar blocks do not start at a byte boundary.
                assertEquals(0 == expected % 3 ? null : String.valueOf(expected), rs.getString(2));
            }
            // Every row arrived, across all the blocks.
            assertEquals(1000, expected);
            // Closed while the fetcher runs ahead, the result set leaves the statement usable.
            rs = st.executeQuery("SELECT v FROM n ORDER BY v DESC");
            // Only the first of 1000 rows is read, so the fetcher is still ahead when the result
            // set is closed.
            assertTrue(rs.next() && 1000 == rs.getLong(1));
            rs.close();
            rs = st.executeQuery("SELECT COUNT(*) FROM n");
            assertTrue(rs.next() && 1000 == rs.getLong(1));
        }
    }

    /**
     * Result-set statements are told from row-count ones, max rows holds; USE moves the session;
     * errors leave the statement usable.
     */
    @Test
    public void statementKindsAndErrors() throws Exception
    {
        // Not in try-with-resources: it is closed explicitly below to check that closing cascades.
        Connection c = open(s_server, 10000);
        try (Statement st = c.createStatement())
        {
            // DDL and DML give a row count result; HiveServer2 does not report the count.
            assertFalse(st.execute("CREATE TABLE t2 (a INT)"));
            assertEquals(0, st.getUpdateCount());
            assertFalse(st.getMoreResults());
            // -1 after getMoreResults means there are no more results.
            assertEquals(-1, st.getUpdateCount());
            // Zero even though three rows go in.
            assertEquals(0, st.executeUpdate("INSERT INTO t2 VALUES (1), (2), (3)"));
            // Max rows 2 cuts the three rows of t2 down to 1 and 2.
            st.setMaxRows(2);
            ResultSet rs = st.executeQuery("SELECT a FROM t2 ORDER BY a");
            assertTrue(rs.next() && 1 == rs.getInt(1) && rs.next() && 2 == rs.getInt(1));
            assertFalse(rs.next());
            // Each must be recognised as giving a result set, including a leading parenthesis, SET
            // and a WITH query.
            for (String sql : new String[] { "SHOW TABLES", "DESCRIBE types", "(SELECT v FROM n)", "SET",
                "WITH w AS (SELECT v FROM n) SELECT v FROM w" })
            {
                assertTrue(sql, st.execute(sql));
            }
            // USE gives no result set and moves the session to schema other, where n cannot be
            // found unqualified.
            assertFalse(st.execute("USE other"));
            try
            {
                st.executeQuery("SELECT v FROM n");
                fail();
            }
            catch (SQLException e)
            {
                // The error carries the general SQLSTATE and the query text.
                assertEquals("HY000", e.getSQLState());
                assertTrue(e.getMessage(), e.getMessage().contains("SELECT v FROM n"));
            }
            // Unqualified o now resolves in schema other.
            rs = st.executeQuery("SELECT x FROM o");
            assertTrue(rs.next() && 7 == rs.getInt(1));
            // Closing the connection closes its statements and their results.
            c.close();
            assertTrue(st.isClosed() && rs.isClosed());
        }
    }
}
