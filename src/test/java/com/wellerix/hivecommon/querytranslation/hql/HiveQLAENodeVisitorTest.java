package com.wellerix.hivecommon.querytranslation.hql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.dsi.dataengine.utilities.ParameterType;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;
import com.wellerix.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hivecommon.core.HiveJDBCStatement;
import com.wellerix.hivecommon.dataengine.HiveJDBCDataEngine;
import com.wellerix.jdbc.common.JDBCConnection;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.support.exceptions.ErrorException;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The HiveQL dialect: statements built by the driver's own data engine (tables described by the
 * stand-in) and translated by the HiveQL visitor.
 */
public class HiveQLAENodeVisitorTest
{
    private static StandInServer s_server;

    private static JDBCConnection s_conn;

    private static HiveJDBCSettings s_settings;

    private static HiveJDBCDataEngine s_engine;

    /** The statements of the latest prepare. */
    private static AEStatements s_statements;

    @BeforeClass
    public static void start() throws Exception
    {
        // The engine builds statements against these declared types; flag holds the only BOOLEAN
        // column.
        s_server = new StandInServer().start().sql(
            "CREATE TABLE emp (id INT, name VARCHAR(20), dept INT, salary DOUBLE, hired TIMESTAMP, mgr INT)",
            "CREATE TABLE dept (id INT, dname VARCHAR(20))", "CREATE TABLE flag (id INT, ok BOOLEAN)");
        // INSERT ... VALUES goes through the engine only without the optimized insert.
        s_conn = ConnectionBehindLicenseCheck.open(s_server.getPort(), s -> s.m_optimizedInsert = false);
        // The settings are reached through the private m_connection field. Renaming that field
        // makes this throw NoSuchFieldException.
        Field field = JDBCConnection.class.getDeclaredField("m_connection");
        field.setAccessible(true);
        HiveJDBCCommonConnection connection = (HiveJDBCCommonConnection) field.get(s_conn);
        s_settings = connection.getSettings();
        // The override records each statement tree before execution, so hql can translate it after
        // prepare.
        s_engine = new HiveJDBCDataEngine((HiveJDBCStatement) connection.createStatement(), null)
        {
            @Override
            protected SqlQueryExecutor createQueryExecutor(AEStatements in_statements) throws ErrorException
            {
                s_statements = in_statements;
                return super.createQueryExecutor(in_statements);
            }
        };
        s_engine.setDirectExecute();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_conn.close();
        s_server.stop();
    }

    /**
     * @param in_params none, one parameter set, or a batch.
     * @return the HiveQL of the statement.
     */
    private static String hql(String in_sql, ExecutionContext... in_params) throws Exception
    {
        // Cleared so that a prepare which never reaches createQueryExecutor fails at the visit
        // instead of translating the previous statement.
        s_statements = null;
        SqlQueryExecutor executor = (SqlQueryExecutor) s_engine.prepare(in_sql);
        HiveQLAENodeVisitor visitor;
        // Several sets go in as one ExecutionContexts batch, a single set as itself, and none as
        // null.
        if (1 < in_params.length)
        {
            ExecutionContexts batch = new ExecutionContexts();
            for (ExecutionContext params : in_params)
            {
                batch.addContext(params);
            }
            visitor = new HiveQLAENodeVisitor(batch, executor, s_settings.m_platformVersionUtils, s_settings.m_serverVersion);
        }
        else
        {
            visitor = new HiveQLAENodeVisitor((0 == in_params.length) ? null : in_params[0], executor,
                s_settings.m_platformVersionUtils, s_settings.m_serverVersion);
        }
        // Only the first statement of the tree is translated.
        return s_statements.getStatementItr().next().acceptVisitor(visitor);
    }

    /** @return a parameter set of an INTEGER and a VARCHAR value. */
    private static ExecutionContext params(int in_id, String in_name) throws Exception
    {
        DataWrapper id = new DataWrapper();
        id.setInteger(in_id);
        DataWrapper name = new DataWrapper();
        name.setVarChar(in_name);
        ArrayList<ParameterInputValue> inputs = new ArrayList<ParameterInputValue>();
        inputs.add(new ParameterInputValue(new ParameterMetadata(1, ParameterType.INPUT, Types.INTEGER), id));
        inputs.add(new ParameterInputValue(new ParameterMetadata(2, ParameterType.INPUT, Types.VARCHAR), name));
        return new ExecutionContext(inputs);
    }

    /** @return a parameter set of one value. */
    private static ExecutionContext param(int in_type, Object in_value) throws Exception
    {
        DataWrapper value = new DataWrapper();
        // in_value takes the form the callers use for in_type: Boolean for BOOLEAN, byte[] for
        // BINARY.
        value.setData(in_type, in_value);
        ArrayList<ParameterInputValue> inputs = new ArrayList<ParameterInputValue>();
        inputs.add(new ParameterInputValue(new ParameterMetadata(1, ParameterType.INPUT, in_type), value));
        return new ExecutionContext(inputs);
    }

    @Test
    public void selectListsPredicatesAndOrdering() throws Exception
    {
        // Unnamed tables get generated aliases; an unchanged select list becomes *.
        assertEquals("SELECT * FROM `emp` `T1`", hql("SELECT * FROM emp"));
        // NOT BETWEEN becomes a negated range and IS NOT NULL a negated IS NULL. The doubled quote
        // in 'O''x' becomes a backslash escape.
        assertEquals("SELECT `T1`.`name` FROM `emp` `T1` WHERE ( ( (NOT ( `T1`.`salary`>=1 AND `T1`.`salary`<=2 )) "
            + "AND (NOT (`T1`.`mgr` IS NULL)) ) AND (`T1`.`name` IN ('a', 'O\\'x')) )", hql("SELECT name FROM emp "
            + "WHERE NOT (salary BETWEEN 1 AND 2) AND mgr IS NOT NULL AND name IN ('a', 'O''x')"));
        // The ESCAPE clause is dropped and its escape character is rewritten as a backslash.
        assertEquals("SELECT `T1`.`name` FROM `emp` `T1` WHERE `T1`.`name` LIKE 'a\\_%'",
            hql("SELECT name FROM emp WHERE name LIKE 'a!_%' ESCAPE '!'"));
        // Sort keys name the select list's aliases; a sort key not selected needs an outer query.
        assertEquals("SELECT `T1`.`name` `T1name`, `T1`.`id` `T1id` FROM `emp` `T1` ORDER BY `T1`.`T1name` ASC LIMIT 2",
            hql("SELECT TOP 2 name, id FROM emp ORDER BY name"));
        // The outer query's alias is generated, so it is matched by pattern, and the backreference
        // requires the same alias at both uses. The doubled spaces belong to the expected text.
        assertTrue(hql("SELECT TOP 3 name FROM emp ORDER BY salary DESC").matches("SELECT `(ORDERBYLIST_\\w+)`.`T1name` "
            + "FROM \\( SELECT `T1`.`name` `T1name`, `T1`.`salary` `T1salary` FROM `emp` `T1` ORDER BY  `T1salary`  DESC \\) "
            + "`\\1` LIMIT 3"));
        // Only the grouped column gets a generated alias, and ORDER BY names the user alias a
        // unquoted.
        assertEquals("SELECT `T1`.`dept` `T1dept`, COUNT(DISTINCT `T1`.`name`), AVG(`T1`.`salary`) `a` FROM `emp` `T1` "
            + "GROUP BY `T1`.`dept` HAVING COUNT(*)>1 ORDER BY a ASC", hql("SELECT dept, COUNT(DISTINCT name), "
            + "AVG(salary) AS a FROM emp GROUP BY dept HAVING COUNT(*) > 1 ORDER BY a"));
        // The derived table's alias stays unquoted in FROM.
        assertEquals("SELECT `v`.`n` FROM (SELECT `T1`.`name` `n`, `T1`.`salary` FROM `emp` `T1`) v WHERE `v`.`salary`>1",
            hql("SELECT v.n FROM (SELECT name AS n, salary FROM emp) v WHERE v.salary > 1"));
        assertEquals("SELECT `T1`.`id` FROM `emp` `T1` UNION ALL SELECT `T2`.`id` FROM `dept` `T2`",
            hql("SELECT id FROM emp UNION ALL SELECT id FROM dept"));
        // Each wrapper lists its own columns.
        assertTrue(hql("SELECT a.n FROM (SELECT TOP 2 name AS n, id FROM emp ORDER BY salary) a UNION ALL "
            + "SELECT b.m FROM (SELECT TOP 1 dept AS m FROM emp ORDER BY salary) b").matches(".* UNION ALL SELECT `b`.`m` "
            + "FROM \\(SELECT `ORDERBYLIST_\\w+`.`m` FROM .*"));
    }

    @Test
    public void joins() throws Exception
    {
        // The {oj} escape is removed, INNER JOIN is written as JOIN, and each ON condition is
        // parenthesized.
        assertEquals("SELECT `e`.`name`, `d`.`dname`, `x`.`dname` FROM `emp` `e` JOIN `dept` `d` ON ( `e`.`dept`=`d`.`id` ) "
            + "LEFT OUTER JOIN `dept` `x` ON ( ( `x`.`id`=`e`.`mgr` AND `x`.`id`>5 ) )",
            hql("SELECT e.name, d.dname, x.dname FROM {oj emp e INNER JOIN dept d ON e.dept = d.id "
                + "LEFT OUTER JOIN dept x ON x.id = e.mgr AND x.id > 5}"));
        // A comma join becomes CROSS JOIN, with its condition left in WHERE.
        assertEquals("SELECT `e`.`name`, `d`.`dname` FROM `emp` `e` CROSS JOIN `dept` `d` WHERE `e`.`dept`=`d`.`id`",
            hql("SELECT e.name, d.dname FROM emp e, dept d WHERE e.dept = d.id"));
    }

    @Test
    public void literalsFunctionsAndExpressions() throws Exception
    {
        // Date and timestamp escapes become CASTs of their text.
        assertEquals("SELECT `T1`.`name` FROM `emp` `T1` WHERE ( `T1`.`hired`>CAST('2016-01-01' AS DATE) "
            + "OR `T1`.`hired`<CAST('2020-01-01 00:00:00' AS TIMESTAMP) )",
            hql("SELECT name FROM emp WHERE hired > {d '2016-01-01'} OR hired < {ts '2020-01-01 00:00:00'}"));
        // RIGHT(s, 2) reverses, takes 2 characters and reverses back, so "abc" gives "bc".
        // DAYOFWEEK gives 1 for 1900-01-07 itself, then rises by one a day and wraps after 7.
        assertEquals("SELECT upper(`T1`.`name`), reverse(substr(reverse(`T1`.`name`), 1, 2)), "
            + "(pmod(datediff(`T1`.`hired`, '1900-01-07'), 7) + 1), current_date, current_timestamp, "
            + "CAST(`T1`.`id` AS STRING), coalesce(`T1`.`mgr`, 0) FROM `emp` `T1`", hql("SELECT {fn UCASE(name)}, "
            + "{fn RIGHT(name, 2)}, {fn DAYOFWEEK(hired)}, {fn CURDATE()}, {fn NOW()}, {fn CONVERT(id, SQL_VARCHAR)}, "
            + "{fn IFNULL(mgr, 0)} FROM emp"));
        // A CASE without ELSE gets ELSE CAST(NULL AS STRING), and || becomes CONCAT.
        assertEquals("SELECT (CASE WHEN `T1`.`salary`>85 THEN 'high' ELSE 'low' END), "
            + "(CASE `T1`.`dept` WHEN 10 THEN 'S' ELSE CAST(NULL AS STRING) END), CONCAT(`T1`.`name`, 'x'), "
            + "(`T1`.`salary` + 1), -(`T1`.`salary`) FROM `emp` `T1`", hql("SELECT CASE WHEN salary > 85 THEN 'high' "
            + "ELSE 'low' END, CASE dept WHEN 10 THEN 'S' END, name || 'x', salary + 1, -salary FROM emp"));
        // Hive has no EXISTS or scalar subquery.
        for (String sql : new String[] {"SELECT name FROM emp e WHERE EXISTS (SELECT 1 FROM dept d WHERE d.id = e.dept)",
            "SELECT name, (SELECT MAX(salary) FROM emp) FROM emp"})
        {
            // The AssertionError from fail escapes the catch, so each statement must throw an
            // ErrorException.
            try
            {
                hql(sql);
                fail(sql);
            }
            catch (ErrorException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("is not supported"));
            }
        }
    }

    @Test
    public void parametersAndChanges() throws Exception
    {
        // Parameter values are inlined as literals, with the quote escaped.
        assertEquals("SELECT `T1`.`name` FROM `emp` `T1` WHERE ( `T1`.`id`=7 AND `T1`.`name`='O\\'x' )",
            hql("SELECT name FROM emp WHERE id = ? AND name = ?", params(7, "O'x")));
        // A batch of two sets becomes one INSERT of two rows; the spacing must match exactly.
        assertEquals("INSERT INTO TABLE `dept` VALUES  ( 1 , 'a' )  , ( 2 , 'b' ) ",
            hql("INSERT INTO dept VALUES (?, ?)", params(1, "a"), params(2, "b")));
        // A boolean column takes the value written for it; false and NULL stay so.
        assertEquals("INSERT INTO TABLE `flag` VALUES  ( 5 , FALSE ) ", hql("INSERT INTO flag (ok, id) VALUES (0, 5)"));
        // The column list is not written and values follow the table's column order, so the (ok,
        // id) list above gave (5, FALSE).
        assertEquals("INSERT INTO TABLE `flag` VALUES  ( 1 , FALSE )  , ( 2 , NULL ) ",
            hql("INSERT INTO flag VALUES (1, ?), (2, NULL)", param(Types.BOOLEAN, false)));
        // A batch's parameter outside VALUES takes the first set's value; bytes are UTF-8 text.
        assertEquals("DELETE FROM `dept` WHERE `dept`.`id`=1",
            hql("DELETE FROM dept WHERE id = ?", param(Types.INTEGER, 1), param(Types.INTEGER, 2)));
        // Decoded as UTF-8, the two bytes give the single character é.
        assertEquals("SELECT `T1`.`name` FROM `emp` `T1` WHERE `T1`.`name`='\u00e9'",
            hql("SELECT name FROM emp WHERE name = ?", param(Types.BINARY, "\u00e9".getBytes(StandardCharsets.UTF_8))));
        // UPDATE and DELETE name the table itself rather than a generated alias.
        assertEquals("UPDATE `dept` SET `dname` = 'X' WHERE `dept`.`id`=40", hql("UPDATE dept SET dname = 'X' WHERE id = 40"));
        assertEquals("DELETE FROM `dept` WHERE `dept`.`id`=40", hql("DELETE FROM dept WHERE id = 40"));
    }
}
