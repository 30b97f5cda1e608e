package com.wellerix.impala.querytranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * SQL-92 queries (the default mode) end to end: parsed, built against the tables the server
 * describes, translated to Impala SQL and run on the stand-in; on a parse or build failure the
 * text runs as is, with a warning.
 */
public class ImpalaQueryTranslatorTest
{
    private static StandInServer s_server;

    private static Connection s_conn;

    @BeforeClass
    public static void start() throws Exception
    {
        s_server = new StandInServer().start().sql(
            "CREATE TABLE emp (id INT, name VARCHAR(20), dept INT, salary DOUBLE, hired TIMESTAMP, mgr INT)",
            "INSERT INTO emp VALUES (1, 'Ann', 10, 100.5, '2015-03-01 08:00:00', NULL), "
                + "(2, 'Bob', 10, 80, '2016-07-15 00:00:00', 1), (3, 'Cid', 20, 90, '2017-01-20 12:30:00', 1), "
                + "(4, 'Dee', NULL, 70, '2018-11-05 00:00:00', 3)",
            "CREATE TABLE dept (id INT, dname VARCHAR(20))",
            "INSERT INTO dept VALUES (10, 'Sales'), (20, 'R&D'), (30, 'Ops')",
            "CREATE TABLE note (id INT, txt VARCHAR(10))", "INSERT INTO note VALUES (1, 'a'), (2, 'b')",
            "CREATE TABLE arr (id INT, a INT ARRAY)", "INSERT INTO arr VALUES (1, ARRAY[1])",
            "CREATE SCHEMA other", "CREATE TABLE other.o_t (x INT)", "INSERT INTO other.o_t VALUES (5)");
        s_conn = ConnectionBehindLicenseCheck.open(s_server.getPort());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_conn.close();
        s_server.stop();
    }

    /**
     * @return the rows as "v1|v2" joined by ", ", after checking that the query was translated
     *         (no fallback warning).
     */
    private static String query(String in_sql) throws SQLException
    {
        String rows = run(in_sql);
        // A fallback to the native text leaves a warning, so none may remain.
        assertNull(in_sql, s_conn.getWarnings());
        return rows;
    }

    private static String run(String in_sql) throws SQLException
    {
        // Cleared first so the warnings read afterwards belong to this statement alone.
        s_conn.clearWarnings();
        try (Statement st = s_conn.createStatement(); ResultSet rs = st.executeQuery(in_sql))
        {
            StringBuilder out = new StringBuilder();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                out.append(0 == out.length() ? "" : ", ");
                for (int i = 1; i <= n; i++)
                {
                    // StringBuilder.append prints a SQL NULL as "null", as in "Dee|null".
                    out.append(1 == i ? "" : "|").append(rs.getString(i));
                }
            }
            return out.toString();
        }
    }

    /** @return the fallback warning of the last statement, after checking there is exactly one. */
    private static String warning()
    {
        try
        {
            SQLWarning warning = s_conn.getWarnings();
            assertNull(warning.getNextWarning());
            return warning.getMessage();
        }
        catch (SQLException e)
        {
            // Wrapped so warning() needs no throws clause and can sit inside assertion arguments.
            throw new AssertionError(e);
        }
    }

    @Test
    public void escapesAndScalarFunctions() throws SQLException
    {
        // Bob, Cid and Dee were hired after 2016-01-01, and the second condition excludes Cid's
        // exact timestamp.
        assertEquals("Bob, Dee", query("SELECT name FROM emp WHERE hired > {d '2016-01-01'} "
            + "AND hired <> {ts '2017-01-20 12:30:00'} ORDER BY name"));
        assertEquals("ANN|ann|3|An|A|Annx|Ann-x", query("SELECT {fn UCASE(name)}, {fn LCASE(name)}, "
            + "{fn LENGTH(name)}, {fn SUBSTRING(name, 1, 2)}, {fn LEFT(name, 1)}, {fn CONCAT(name, 'x')}, "
            + "name + '-x' FROM emp WHERE id = 1"));
        // FLOOR, POWER and TRUNCATE return doubles, hence 100.0 and 8.0 for salary 100.5.
        assertEquals("100.5|1|100.0|8.0|100.0", query("SELECT {fn ABS(-salary)}, {fn MOD(id, 3)}, "
            + "{fn FLOOR(salary)}, {fn POWER(2, 3)}, {fn TRUNCATE(salary, 0)} FROM emp WHERE id = 1"));
        // Ann was hired 2015-03-01. 2015 is not a leap year, so the day of year is 31 + 28 + 1 =
        // 60.
        assertEquals("2015|3|8|1|60|March|2020-02-03", query("SELECT {fn YEAR(hired)}, {fn MONTH(hired)}, "
            + "{fn HOUR(hired)}, {fn QUARTER(hired)}, {fn DAYOFYEAR(hired)}, {fn MONTHNAME(hired)}, "
            + "{d '2020-02-03'} FROM emp WHERE id = 1"));
        assertEquals("0|1, 1|2, 1|3, 3|4",
            query("SELECT {fn IFNULL(mgr, 0)}, {fn CONVERT(id, SQL_VARCHAR)} FROM emp ORDER BY id"));
        // The result columns are the translator's (label lower-cased, type of the expression).
        try (Statement st = s_conn.createStatement();
            ResultSet rs = st.executeQuery("SELECT {fn LENGTH(name)} AS Len, COUNT(*) FROM emp GROUP BY name"))
        {
            // The label is lower-cased although written Len. Every name has 3 letters, so the
            // first row's length is 3.
            assertEquals("len", rs.getMetaData().getColumnLabel(1));
            assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
            assertEquals(Types.BIGINT, rs.getMetaData().getColumnType(2));
            assertTrue(rs.next());
            assertEquals(Integer.valueOf(3), rs.getObject(1));
        }
    }

    @Test
    public void joinsAggregatesAndSubqueries() throws SQLException
    {
        assertEquals("Ann|Sales, Bob|Sales, Cid|R&D",
            query("SELECT e.name, d.dname FROM emp e INNER JOIN dept d ON e.dept = d.id ORDER BY e.name"));
        assertEquals("Cid|R&D, Dee|null", query("SELECT e.name, d.dname FROM {oj emp e LEFT OUTER JOIN dept d "
            + "ON e.dept = d.id} WHERE e.id > 2 ORDER BY e.name"));
        assertEquals("Ann|Ops, Bob|Ops",
            query("SELECT e.name, d.dname FROM emp e CROSS JOIN dept d WHERE d.id = 30 AND e.id < 3 ORDER BY 1"));
        assertEquals("Bob|Ann, Cid|Ann, Dee|Cid",
            query("SELECT a.name, b.name FROM emp a, emp b WHERE a.mgr = b.id ORDER BY a.name"));
        assertEquals("5|Ann", query("SELECT o.x, e.name FROM OTHER.O_T o, emp e WHERE e.id = 1"));
        // Only dept 10 has two rows: Ann and Bob, with 100.5 + 80 = 180.5 and MAX(name) Bob. Dee's
        // NULL dept forms a group of one.
        assertEquals("10|2|180.5|Bob",
            query("SELECT dept, COUNT(*), SUM(salary), MAX(name) FROM emp GROUP BY dept HAVING COUNT(*) > 1"));
        // Ops has no employees. COUNT(e.id) skips the NULL from the outer join and gives 0.
        assertEquals("Sales|2, R&D|1, Ops|0", query("SELECT d.dname, COUNT(e.id) FROM dept d LEFT OUTER JOIN emp e "
            + "ON e.dept = d.id GROUP BY d.dname ORDER BY 2 DESC, 1"));
        assertEquals("Ann, Cid",
            query("SELECT v.n FROM (SELECT name AS n, salary FROM emp WHERE salary > 85) v ORDER BY v.n"));
        assertEquals("Cid", query("SELECT p FROM (SELECT name, dept FROM emp) v (p, q) WHERE q = 20"));
        // Unlike HiveQL, the Impala translation accepts EXISTS and scalar subqueries.
        assertEquals("Ann, Bob", query("SELECT name FROM emp e WHERE EXISTS "
            + "(SELECT 1 FROM dept d WHERE d.id = e.dept AND d.dname = 'Sales') ORDER BY name"));
        // Dee has the lowest salary, 70, and the scalar subquery adds the highest, 100.5, to her
        // row.
        assertEquals("Dee|100.5", query("SELECT name, (SELECT MAX(salary) FROM emp) FROM emp "
            + "WHERE salary = (SELECT MIN(salary) FROM emp)"));
    }

    @Test
    public void unionsCasePredicatesAndTop() throws SQLException
    {
        // UNION drops duplicates, so emp's 10, 10, 20 and dept's 10, 20, 30 reduce to three
        // values. The UNION ALL below keeps all six.
        assertEquals("10, 20, 30",
            query("SELECT dept FROM emp WHERE dept IS NOT NULL UNION SELECT id FROM dept ORDER BY 1"));
        assertEquals("10, 10, 10, 20, 20, 30",
            query("SELECT dept FROM emp WHERE dept IS NOT NULL UNION ALL SELECT id FROM dept ORDER BY 1"));
        assertEquals("Ann|high|S, Bob|low|S, Cid|high|null, Dee|low|null", query("SELECT name, "
            + "CASE WHEN salary > 85 THEN 'high' ELSE 'low' END, CASE dept WHEN 10 THEN 'S' END FROM emp ORDER BY id"));
        // Bob matches LIKE, Cid the IN list and Ann mgr IS NULL; Dee matches none.
        assertEquals("Ann, Bob, Cid",
            query("SELECT name FROM emp WHERE name LIKE 'B%' OR dept IN (20, 30) OR mgr IS NULL ORDER BY name"));
        // Bob (80) and Cid (90) fall in the range, and NOT IN removes Cid.
        assertEquals("Bob", query("SELECT name FROM emp WHERE salary BETWEEN 75 AND 95 AND dept IS NOT NULL "
            + "AND name NOT IN ('Cid', 'O''Neil')"));
        // No name starts with a literal "A_", and '_e_' matches only Dee.
        assertEquals("Dee", query("SELECT name FROM emp WHERE name LIKE 'A!_%' ESCAPE '!' OR name LIKE '_e_'"));
        assertEquals("Ann, Cid", query("SELECT TOP 2 name FROM emp ORDER BY salary DESC"));
        assertEquals("20", query("SELECT DISTINCT TOP 1 dept FROM emp WHERE dept IS NOT NULL ORDER BY dept DESC"));
        // For Bob's salary 80: -80.0, then 80 * 2 - 1 = 159.0, then 80 / 2 = 40.0.
        assertEquals("-80.0|159.0|40.0|Bob-Sales", query("SELECT -salary, salary * 2 - 1, salary / 2, "
            + "name || '-' || dname FROM emp, dept WHERE emp.dept = dept.id AND emp.id = 2"));
        // UPDATE and DELETE are translated too.
        try (Statement st = s_conn.createStatement())
        {
            // These change the shared note table for the rest of the run, and the SELECT below
            // depends on both.
            st.executeUpdate("UPDATE note SET txt = {fn UCASE(txt)} WHERE id = 1");
            st.executeUpdate("DELETE FROM note WHERE id = 2");
        }
        assertEquals("1|A", query("SELECT * FROM note"));
    }

    @Test
    public void complexColumnsAreLeftOut() throws SQLException
    {
        s_conn.clearWarnings();
        try (Statement st = s_conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM arr"))
        {
            // The array column is left out of *, leaving only id, and no warning is raised.
            assertEquals(1, rs.getMetaData().getColumnCount());
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("id"));
        }
        assertNull(s_conn.getWarnings());
        try
        {
            // Selecting only the complex column is an error, not a fallback.
            run("SELECT a FROM arr");
            fail("complex only");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("complex type"));
        }
    }

    @Test
    public void fallsBackToNativeWithWarning() throws SQLException
    {
        // Not SQL-92: the parser fails, the text runs as is.
        assertEquals("Ann, Cid", run("SELECT name FROM emp ORDER BY salary DESC LIMIT 2"));
        // warning() is called three times, and each call checks that exactly one warning exists.
        assertTrue(warning(), warning().contains("Syntax error") && warning().contains("LIMIT"));
        // Parsed but not built: NativeSqlAndWarningsTest.
        // A translation failure at execution is an error, not a fallback.
        try
        {
            run("SELECT {fn SOUNDEX(name)} FROM emp");
            fail("SOUNDEX");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("SOUNDEX"));
        }
    }
}
