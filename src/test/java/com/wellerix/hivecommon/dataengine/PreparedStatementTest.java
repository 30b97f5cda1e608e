package com.wellerix.hivecommon.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.api.Trigger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;
import com.wellerix.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hivecommon.core.HiveJDBCStatement;
import com.wellerix.jdbc.common.JDBCConnection;
import com.wellerix.impala.querytranslation.ImpalaInsertQueryGenerator;
import com.wellerix.sqlengine.parser.DefaultLimitChecker;
import com.wellerix.sqlengine.parser.PTParser;

import standin.StandInServer;

/** Prepared statements and the optimized INSERT. */
public class PreparedStatementTest
{
    /** A value with what inlining must escape, and a question mark that is no parameter. */
    private static final String NAME = "a\\b'c\"?";

    private static StandInServer s_server;

    /** Counts the INSERT statements the server runs on table p. */
    public static final class InsertCounter implements Trigger
    {
        /**
         * Static because H2 creates the trigger instance itself from the class name, so the class
         * must stay public with a default constructor.
         */
        static final AtomicInteger s_count = new AtomicInteger();

        @Override
        public void fire(java.sql.Connection in_conn, Object[] in_old, Object[] in_new)
        {
            // FOR EACH STATEMENT fires once per INSERT statement, whatever its row count.
            s_count.incrementAndGet();
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // Ids inserted by other tests are all 10 or more, so queries with id < 10 see only rows 1
        // and 2 in any test order. Row 60 holds the non-ASCII name for the bytes check.
        s_server = new StandInServer().start().sql(
            "CREATE TABLE p (id INT, name VARCHAR(20), amount DECIMAL(10,2), ts TIMESTAMP)",
            "CREATE TABLE q (id INT, name VARCHAR(20))",
            "CREATE TRIGGER p_count AFTER INSERT ON p FOR EACH STATEMENT CALL '" + InsertCounter.class.getName() + "'",
            "INSERT INTO p VALUES (1, 'one', 1.50, TIMESTAMP '2020-01-01 00:00:00'), (2, 'two''s', 2.50, NULL), (60, '\u00e9', 0, NULL)");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_server.stop();
    }

    private static Connection open(boolean in_native) throws Exception
    {
        return ConnectionBehindLicenseCheck.open(s_server.getPort(), s -> s.m_useNativeQuery = in_native);
    }

    /** Checks the result columns: label (null: not checked) and JDBC type in turn. */
    private static void assertColumns(ResultSetMetaData in_md, Object... in_columns) throws SQLException
    {
        // Arguments come in pairs, so there are length / 2 columns.
        assertEquals(in_columns.length / 2, in_md.getColumnCount());
        for (int i = 0; i < in_columns.length; i += 2)
        {
            if (null != in_columns[i])
            {
                // Pair index i maps to column i / 2 + 1; for example, i = 2 gives column 2.
                assertEquals(in_columns[i], in_md.getColumnLabel(i / 2 + 1));
            }
            assertEquals(in_columns[i + 1], in_md.getColumnType(i / 2 + 1));
        }
    }

    /** @return the first column of the rows the statement gives, as a list. */
    private static String firstColumn(PreparedStatement in_ps) throws SQLException
    {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = in_ps.executeQuery())
        {
            while (rs.next())
            {
                values.add(rs.getString(1));
            }
        }
        // List.toString gives the "[a, b]" form the assertions compare against.
        return values.toString();
    }

    /** SQL-92: parameter types from the table, result metadata of a simple query before execution, inlined values. */
    @Test
    public void sql92SimpleQuery() throws Exception
    {
        try (Connection c = open(false);
            PreparedStatement ps = c.prepareStatement("SELECT id, name AS n FROM p WHERE id < 10 AND (name = ? OR amount > ?)"))
        {
            ParameterMetaData pmd = ps.getParameterMetaData();
            assertEquals(2, pmd.getParameterCount());
            assertEquals(Types.VARCHAR, pmd.getParameterType(1));
            assertEquals(Types.DECIMAL, pmd.getParameterType(2));
            assertColumns(ps.getMetaData(), "id", Types.INTEGER, "n", Types.VARCHAR);
            ps.setString(1, "two's");
            ps.setBigDecimal(2, new BigDecimal("100"));
            // "two's" matches row 2 only if its quote is escaped when the value is inlined; no
            // amount exceeds 100.
            assertEquals("[2]", firstColumn(ps));
            // The scale given to setObject rounds the value: 1.46 becomes 1.5.
            ps.setString(1, "none");
            ps.setObject(2, new BigDecimal("1.46"), Types.DECIMAL, 1);
            // Only 2.50 exceeds 1.5; left at 1.46, row 1 at 1.50 would match as well.
            assertEquals("[2]", firstColumn(ps));
            ps.clearParameters();
            try
            {
                // Executing after clearParameters must fail.
                ps.executeQuery();
                fail("unset parameters");
            }
            catch (SQLException expected)
            {
            }
            // Bytes go in as their UTF-8 text.
            PreparedStatement bytes = c.prepareStatement("SELECT id FROM p WHERE name = ?");
            // In UTF-8, "é" is two bytes; read one character per byte, it would not match row 60.
            bytes.setBytes(1, "\u00e9".getBytes(StandardCharsets.UTF_8));
            assertEquals("[60]", firstColumn(bytes));
        }
    }

    /** SQL-92, not a simple query: result metadata from the translated LIMIT 0 query. */
    @Test
    public void sql92LimitZero() throws Exception
    {
        try (Connection c = open(false);
            PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) AS n, MAX(amount) FROM p WHERE id < ?"))
        {
            // MAX(amount) has no alias, so its label is not checked.
            assertColumns(ps.getMetaData(), "n", Types.BIGINT, null, Types.DECIMAL);
            ps.setInt(1, 10);
            try (ResultSet rs = ps.executeQuery())
            {
                assertTrue(rs.next());
                // COUNT(*) is 2 from rows 1 and 2; MAX keeps scale 2, giving 2.50.
                assertEquals(2, rs.getLong(1));
                assertEquals(new BigDecimal("2.50"), rs.getBigDecimal(2));
            }
        }
        // A WITH list stays in front; the main query takes the TOP 0.
        assertEquals("WITH w AS (SELECT 1) SELECT TOP 0 x FROM w ", HiveJDBCLimitZeroPreparedStatementMetadataUtils
            .translationLimitZeroQueryBuilder("WITH w AS (SELECT 1) SELECT x FROM w", null));
    }

    /** Native: result metadata through the LIMIT 0 query before execution; parameters typed VARCHAR, values inlined. */
    @Test
    public void nativeLimitZeroAndParameters() throws Exception
    {
        try (Connection c = open(true);
            PreparedStatement ps = c.prepareStatement("SELECT name, amount FROM p WHERE id = 1");
            PreparedStatement params = c.prepareStatement("SELECT name FROM p WHERE id = ? AND ts < ?"))
        {
            // The metadata comes back before any execution.
            assertColumns(ps.getMetaData(), "name", Types.VARCHAR, "amount", Types.DECIMAL);
            // The LIMIT 0 operation is closed and the query itself runs, on each execution.
            assertEquals("[one]", firstColumn(ps));
            assertEquals("[one]", firstColumn(ps));
            ParameterMetaData pmd = params.getParameterMetaData();
            assertEquals(2, pmd.getParameterCount());
            // The second parameter is a timestamp but is still typed VARCHAR.
            assertEquals(Types.VARCHAR, pmd.getParameterType(2));
            params.setInt(1, 1);
            params.setTimestamp(2, Timestamp.valueOf("2021-01-01 00:00:00"));
            // Row 1's ts of 2020-01-01 is below 2021-01-01.
            assertEquals("[one]", firstColumn(params));
            // A byte array goes in as its text, and a line comment may end the query.
            try (PreparedStatement bytes = c.prepareStatement("SELECT id FROM p WHERE name = ? -- by name"))
            {
                bytes.setBytes(1, "two's".getBytes(StandardCharsets.UTF_8));
                assertEquals("[2]", firstColumn(bytes));
            }
            // The LIMIT 0 form of a WITH query ending in LIMIT n keeps its WITH list, so it runs without a warning.
            c.clearWarnings();
            assertEquals("[one]", firstColumn(c.prepareStatement("WITH w AS (SELECT name FROM p) SELECT name FROM w LIMIT 1")));
            assertNull(c.getWarnings());
        }
    }

    /** The executor that prepare builds with a parse tree also runs a result-set query, with and without LIMIT 0. */
    @Test
    public void parseTreeExecutorRunsResultSetQuery() throws Exception
    {
        // Reflection reaches the private m_connection field of JDBCConnection; renaming that field
        // breaks this test.
        Field dsi = JDBCConnection.class.getDeclaredField("m_connection");
        dsi.setAccessible(true);
        // Runs once with LIMIT 0 metadata and once without.
        for (boolean limitZero : new boolean[] { true, false })
        {
            try (JDBCConnection c = ConnectionBehindLicenseCheck.open(s_server.getPort(),
                s -> s.m_preparedStmtGetMetadataLimitZero = limitZero))
            {
                HiveJDBCCommonConnection conn = (HiveJDBCCommonConnection) dsi.get(c);
                HiveJDBCStatement st = (HiveJDBCStatement) conn.createStatement();
                HiveJDBCNativeQueryExecutor executor = new HiveJDBCNativeQueryExecutor(st.getLog(),
                    conn.getHiveClient(), st, "SELECT name FROM p WHERE id = 1", null, conn, false, null, false);
                executor.execute(new ExecutionContexts(), null);
                // The first result must be a HiveJDBCResultSet holding at least one row, or the
                // cast or the assertion fails.
                assertTrue(((HiveJDBCResultSet) executor.getResults().getResults().get(0).getResult()).moveToNextRow());
            }
        }
    }

    /**
     * A parameterised INSERT batch reaches the server as one multi-row INSERT, from the
     * insert generator (SQL-92 and native) and, without OptimizedInsert, from the translator.
     */
    @Test
    public void insertBatches() throws Exception
    {
        // First ids 10, 20 and 30, in rising order, keep each call's rows apart from earlier ones.
        insertBatch(10, s -> { });
        insertBatch(20, s -> s.m_useNativeQuery = true);
        insertBatch(30, s -> s.m_optimizedInsert = false);

        // The generator serves the whole driver: each set of a batch fills the markers of all the
        // rows of VALUES, and each execution stores exactly its own values.
        try (Connection c = open(false);
            PreparedStatement rows = c.prepareStatement("INSERT INTO q (id, name) VALUES (?, 'lit'), (?, ?)");
            PreparedStatement row = c.prepareStatement("INSERT INTO p (id, name) VALUES (?, ?)"))
        {
            // Two sets, 600 and 610, each fill three markers across two VALUES rows.
            for (int id = 600; id <= 610; id += 10)
            {
                rows.setInt(1, id);
                rows.setInt(2, id + 1);
                rows.setString(3, "a" + (id + 1));
                rows.addBatch();
            }
            rows.executeBatch();
            row.setInt(1, 620);
            row.setString(2, "a620");
            row.executeUpdate();
            // 'lit' fills the first row of each set, so ids 600, 601, 610, 611 read lit, a601,
            // lit, a611.
            assertEquals("[lit, a601, lit, a611]", firstColumn(c.prepareStatement("SELECT name FROM q ORDER BY id")));
            // Only id 620 in p is above 600; the 600s went into q.
            assertEquals("[a620]", firstColumn(c.prepareStatement("SELECT name FROM p WHERE id > 600")));
        }
        // Concatenation and schema-qualified columns are written in Impala's form.
        try (Connection c = open(true); Statement st = c.createStatement())
        {
            // "||" concatenation must reach the server in a form it runs.
            st.executeUpdate("INSERT INTO p (id, name) VALUES (50, 'a' || 'b')");
            assertEquals("[ab]", firstColumn(c.prepareStatement("SELECT name FROM p WHERE id = 50")));
        }
        // The schema-qualified column comes out quoted part by part in backticks.
        assertEquals("INSERT INTO `p`(`id`) VALUES (`s`.`p`.`id`)", new ImpalaInsertQueryGenerator().generate(
            PTParser.parse("INSERT INTO p (id) VALUES (s.p.id)", new DefaultLimitChecker()), null, null));
    }

    private static void insertBatch(int in_first, ConnectionBehindLicenseCheck.SettingsEditor in_editor)
        throws Exception
    {
        // Three rows per call, for example ids 10 to 12.
        int last = in_first + 3;
        try (Connection c = ConnectionBehindLicenseCheck.open(s_server.getPort(), in_editor);
            PreparedStatement ps = c.prepareStatement("INSERT INTO p (id, name, amount, ts) VALUES (?, ?, ?, ?)"))
        {
            for (int i = in_first; i < last; i++)
            {
                ps.setInt(1, i);
                ps.setString(2, NAME + i);
                // For example, 10 gives 10.25.
                ps.setBigDecimal(3, new BigDecimal(i + ".25"));
                ps.setTimestamp(4, Timestamp.valueOf("2022-03-04 05:06:07"));
                ps.addBatch();
            }
            int before = InsertCounter.s_count.get();
            // One update count per set in the batch.
            assertEquals(3, ps.executeBatch().length);
            // One trigger firing means the three sets went to the server as a single INSERT.
            assertEquals(1, InsertCounter.s_count.get() - before);
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT id, name, amount, ts FROM p WHERE id >= " + in_first + " AND id < 40 ORDER BY id"))
            {
                for (int i = in_first; i < last; i++)
                {
                    assertTrue(rs.next());
                    assertEquals(i, rs.getInt(1));
                    assertEquals(NAME + i, rs.getString(2));
                    assertEquals(new BigDecimal(i + ".25"), rs.getBigDecimal(3));
                    assertEquals(Timestamp.valueOf("2022-03-04 05:06:07"), rs.getTimestamp(4));
                }
                assertFalse(rs.next());
            }
        }
    }
}
