package com.wellerix.sqlengine.aeprocessor.aebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.interfaces.IMetadataSource;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.impala.core.ImpalaJDBCServerVersion;
import com.wellerix.impala.core.ImpalaJDBCServerVersionUtils;
import com.wellerix.impala.querytranslation.ImpalaQLAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.AETreeWalker;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEAggregate;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESelect;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESort;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.wellerix.sqlengine.aeprocessor.metadatautil.AEMetadataCoercionHandler;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataColumnInfo;
import com.wellerix.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.wellerix.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo;
import com.wellerix.sqlengine.dsiext.dataengine.OpenTableType;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.sqlengine.dsiext.dataengine.StoredProcedure;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.sqlengine.parser.DefaultLimitChecker;
import com.wellerix.sqlengine.parser.PTParser;
import com.wellerix.support.exceptions.ErrorException;

import org.junit.Test;

import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tests of the AE builder's rules, on tables of a fake data engine: t(a INT, b VARCHAR, c DOUBLE,
 * arr ARRAY) and u(a INT, d DATE, e DECIMAL).
 */
public class AEBuilderTest
{
    /** Coerces an INTEGER compared with a DOUBLE to BIGINT, to see overrides applied. */
    private boolean m_override;

    /**
     * Replaced on every build(), so parameters() reads only the latest statement's parameters.
     */
    private SqlDataEngineContext m_context;

    /**
     * Only tables t and u exist. Any other name gives null, which the builder reports as
     * TABLE_NOT_FOUND.
     */
    private final SqlDataEngine m_engine = new SqlDataEngine(null)
    {
        @Override
        public DSIExtJResultSet openTable(String in_catalog, String in_schema, String in_table, OpenTableType in_type)
        {
            // arr is a VARCHAR whose type name is ARRAY<INT>. It lists as 12 through t.*, but
            // using it in a predicate or under an alias gives UNSUPPORTED_COLUMN_TYPE.
            final List<ColumnMetadata> columns = "t".equals(in_table) ?
                Arrays.asList(column("a", Types.INTEGER, null), column("b", Types.VARCHAR, null),
                    column("c", Types.DOUBLE, null), column("arr", Types.VARCHAR, "ARRAY<INT>")) :
                "u".equals(in_table) ? Arrays.asList(column("a", Types.INTEGER, null), column("d", Types.DATE, null),
                    column("e", Types.DECIMAL, null)) : null;
            return (null == columns) ? null : new DSIExtJResultSet()
            {
                @Override
                public List<? extends IColumn> getSelectColumns()
                {
                    return columns;
                }
            };
        }

        @Override
        public ICoercionHandler createCoercionHandler()
        {
            return new AEMetadataCoercionHandler()
            {
                {
                    // This runs when the handler is created, so m_override must be set before the
                    // context is built. JUnit makes a new instance for each test, so the flag
                    // never carries over.
                    if (m_override)
                    {
                        overrideCoercionType(CoercionOperation.COMPARISON, Types.INTEGER, Types.DOUBLE, Types.BIGINT);
                    }
                }
            };
        }

        @Override
        public StoredProcedure openProcedure(String in_catalog, String in_schema, String in_procedure)
        {
            return null;
        }

        @Override
        protected SqlQueryExecutor createQueryExecutor(AEStatements in_statements)
        {
            return null;
        }

        @Override
        protected IMetadataSource makeNewMetadataSource(MetadataSourceID in_id,
            Map<MetadataSourceColumnTag, String> in_restrictions, String in_catalog, String in_schema, boolean in_convert)
        {
            return null;
        }
    };

    private static ColumnMetadata column(String in_name, int in_type, String in_typeName)
    {
        try
        {
            TypeMetadata type = TypeMetadata.createTypeMetadata(in_type);
            if (null != in_typeName)
            {
                type.setTypeName(in_typeName);
            }
            ColumnMetadata column = new ColumnMetadata(type);
            column.setName(in_name);
            // A length of 100 makes b || b 200 long in testCoercion.
            column.setColumnLength(Types.VARCHAR == in_type ? 100 : 0);
            return column;
        }
        catch (Exception e)
        {
            // Unchecked, so column() can be called from field initializers and from overrides that
            // declare no checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * Builds the statement and checks that every node is its children's parent.
     */
    private IAEStatement build(String in_sql) throws ErrorException
    {
        // A fresh context, so parameters from an earlier statement do not carry over.
        m_context = new SqlDataEngineContext(m_engine);
        AEStatements statements = AEBuilder.build(PTParser.parse(in_sql, new DefaultLimitChecker()), m_context);
        // Only the first statement is built into the check.
        IAEStatement statement = statements.getStatementItr().next();
        assertSame(null, statement.getParent());
        for (AETreeWalker walker = new AETreeWalker(statement); walker.hasNext(); )
        {
            IAENode node = walker.next();
            for (Iterator<IAENode> children = node.getChildItr(); children.hasNext(); )
            {
                // The SQL as the message names the query whose tree has a wrong parent link.
                assertSame(in_sql, node, children.next().getParent());
            }
        }
        return statement;
    }

    private String translate(String in_sql) throws ErrorException
    {
        // Translated as for server 2.5.0.
        return build(in_sql).acceptVisitor(new ImpalaQLAENodeVisitor(
            null, null, new ImpalaJDBCServerVersionUtils(), ImpalaJDBCServerVersion.Im_2_5_0));
    }

    /**
     * @return The result columns as name:type.
     */
    private String columns(String in_sql) throws ErrorException
    {
        StringBuilder columns = new StringBuilder();
        for (IColumn column : ((AEQuery) build(in_sql)).createResultSetColumns())
        {
            // The type is the java.sql.Types code, for example 4 INTEGER, 12 VARCHAR and -5
            // BIGINT.
            columns.append(column.getName()).append(':').append(column.getTypeMetadata().getType()).append(' ');
        }
        return columns.toString().trim();
    }

    private void assertError(String in_key, String in_sql)
    {
        try
        {
            build(in_sql);
            fail(in_sql);
        }
        catch (ErrorException e)
        {
            assertTrue(in_sql, e instanceof SQLEngineException);
            assertEquals(in_sql, in_key, e.getMessageKeyOrText());
        }
    }

    @Test
    public void testNameResolution() throws ErrorException
    {
        // Column names match in any case. Joins, schemas, outer references, derived column lists:
        // ImpalaQueryTranslatorTest.
        assertEquals("a:4 b:12 c:8 arr:12 e:3", columns("SELECT t.*, E FROM t, u"));
        // a is in both t and u.
        assertError("AMBIGUOUS_COLUMN", "SELECT a FROM t, u");
        assertError("COLUMN_NOT_FOUND", "SELECT x FROM t");
        // Once aliased, the table's own name no longer qualifies its columns.
        assertError("COLUMN_NOT_FOUND", "SELECT t.a FROM t AS x");
        assertError("TABLE_NOT_FOUND", "SELECT a FROM w");
        assertError("COLUMN_COUNT_MISMATCH", "SELECT * FROM (SELECT a, b FROM t) v (p)");
        assertError("COLUMN_COUNT_MISMATCH", "INSERT INTO t (a, b) VALUES (1)");
        assertError("COLUMN_COUNT_MISMATCH", "SELECT a FROM t UNION SELECT a, d FROM u");
    }

    @Test
    public void testGroupByHaving() throws ErrorException
    {
        String sql = "SELECT a + 1, COUNT(*), SUM(DISTINCT c) AS s FROM t WHERE b = 'x' GROUP BY a HAVING MAX(c) > 2";
        // The tree is Project over Select (HAVING) over Aggregate over Select (WHERE).
        AEProject project = (AEProject) build(sql).getChild(0);
        AESelect having = (AESelect) project.getOperand();
        AEAggregate aggregate = (AEAggregate) having.getOperand();
        // The children are the operand, the group list and the aggregate list.
        assertEquals(3, aggregate.getNumChildren());
        assertTrue(aggregate.getOperand() instanceof AESelect);
        // COUNT(*), SUM(DISTINCT c) and MAX(c) from HAVING are each collected once.
        assertEquals(3, aggregate.getAggregateList().getNumChildren());
        // The select item COUNT(*) refers to the aggregate's result.
        assertTrue(project.getProjectionList().getChild(1) instanceof AEProxyColumn);
        assertEquals("SELECT (`t`.`a` + 1), COUNT(*), SUM(DISTINCT `t`.`c`) as `s` FROM `t` WHERE (`t`.`b` = 'x') "
            + "GROUP BY `t`.`a` HAVING (MAX(ALL `t`.`c`) > 2)", translate(sql));
        // Unnamed columns are named _c plus their position. COUNT gives BIGINT, and a + 1 stays
        // INTEGER.
        assertEquals("_c0:4 _c1:-5 s:8", columns(sql));
        // Without GROUP BY the aggregate has no group list.
        assertEquals(2, ((AEProject) build("SELECT COUNT(*) FROM t").getChild(0)).getOperand().getNumChildren());
        assertEquals("a:4 _c1:-5", columns("SELECT t.a, COUNT(*) FROM t GROUP BY a"));
        assertError("NON_GROUPED_COLUMN", "SELECT b, COUNT(*) FROM t GROUP BY a");
        // * brings in b, c and arr, none of them grouped.
        assertError("NON_GROUPED_COLUMN", "SELECT * FROM t GROUP BY a");
        assertError("INVALID_AGGREGATE_USE", "SELECT a FROM t WHERE COUNT(*) > 1");
        // An aggregate may not nest inside another.
        assertError("INVALID_AGGREGATE_USE", "SELECT SUM(MAX(a)) FROM t");
    }

    @Test
    public void testOrderBy() throws ErrorException
    {
        // The alias x stays bare, and ordinal 2 becomes b. c is not selected, so it is added as a
        // hidden column.
        assertEquals("SELECT `t`.`a` as `x`, `t`.`b` FROM `t` ORDER BY x DESC, `t`.`b` ASC, `t`.`c` ASC",
            translate("SELECT a AS x, b FROM t ORDER BY x DESC, 2, c"));
        AESort sort = (AESort) build("SELECT a AS x, b FROM t ORDER BY x DESC, 2, c").getChild(0);
        // Two visible columns over three projected ones: the hidden c is cut off after sorting.
        assertEquals(2, sort.getColumnCount());
        assertEquals(3, ((AEProject) sort.getOperand()).getProjectionList().getNumChildren());
        // Sort columns are 0-based positions in the projection. ORDER BY COUNT(*) reuses select
        // item 1 rather than adding a column.
        assertEquals(Arrays.asList(0, 1, 2, 1), Arrays.asList(sort.getSortSpecs().get(0).getColumnNumber(),
            sort.getSortSpecs().get(1).getColumnNumber(), sort.getSortSpecs().get(2).getColumnNumber(),
            ((AESort) build("SELECT a, COUNT(*) FROM t GROUP BY a ORDER BY COUNT(*)").getChild(0))
                .getSortSpecs().get(0).getColumnNumber()));
        // Sorting a union wraps it in the derived table union_result.
        assertEquals("SELECT `union_result`.`a` FROM (SELECT `t`.`a` FROM `t`  UNION ALL SELECT `u`.`a` FROM `u`) "
            + "AS union_result ORDER BY `union_result`.`a` ASC", translate("SELECT a FROM t UNION ALL SELECT a FROM u ORDER BY a"));
        assertError("INVALID_ORDER_BY_ORDINAL", "SELECT a FROM t ORDER BY 2");
        // Under DISTINCT, a sort key outside the select list cannot be added as a hidden column.
        assertError("UNSUPPORTED_CONSTRUCT", "SELECT DISTINCT a FROM t ORDER BY b");
    }

    @Test
    public void testParameters() throws ErrorException
    {
        // Types come from the other operand: TOP is INTEGER, LIKE b is VARCHAR, = c is DOUBLE, and
        // > a is INTEGER.
        build("SELECT TOP ? a FROM t WHERE b LIKE ? AND ? = c GROUP BY a HAVING a > ? ORDER BY a");
        assertEquals("1:4 2:12 3:8 4:4", parameters());
        // INSERT parameters take their target column's type in list order, not table order.
        build("INSERT INTO u (e, a) VALUES (?, ?)");
        assertEquals("1:3 2:4", parameters());
        // BETWEEN takes a's type, and LENGTH's argument is VARCHAR.
        build("UPDATE t SET b = ? WHERE a BETWEEN ? AND {fn LENGTH(?)}");
        assertEquals("1:12 2:4 3:12", parameters());
        build("SELECT {fn ROUND(c, ?)} FROM t");
        assertEquals("1:4", parameters());
        // A type set by the application flows into the derived types on reprocessing.
        m_context = new SqlDataEngineContext(m_engine);
        // At first ? takes INTEGER from the literal 1. After a DOUBLE is set and the metadata
        // reprocessed, the sum is DOUBLE, seen by calling createResultSetColumns again.
        AEStatements statements = AEBuilder.build(PTParser.parse("SELECT ? + 1 FROM t", new DefaultLimitChecker()), m_context);
        AEQuery query = (AEQuery) statements.getStatementItr().next();
        assertEquals(Types.INTEGER, query.createResultSetColumns().get(0).getTypeMetadata().getType());
        m_context.getDynamicParameters().get(0).setColumn(column("p", Types.DOUBLE, null));
        statements.reprocessMetadata();
        assertEquals(Types.DOUBLE, query.createResultSetColumns().get(0).getTypeMetadata().getType());
    }

    private String parameters()
    {
        StringBuilder parameters = new StringBuilder();
        for (AEParameter parameter : m_context.getDynamicParameters())
        {
            parameters.append(parameter.getIndex()).append(':')
                .append(parameter.getInferredOrSetColumn().getTypeMetadata().getType()).append(' ');
        }
        return parameters.toString().trim();
    }

    @Test
    public void testCoercion() throws ErrorException
    {
        // INTEGER + DECIMAL is DECIMAL. INTEGER / INTEGER, DOUBLE * DECIMAL and MOD(INTEGER,
        // DOUBLE) are DOUBLE. || is VARCHAR, and DATE + 1 stays DATE.
        assertEquals("_c0:3 _c1:8 _c2:8 _c3:8 _c4:12 _c5:91",
            columns("SELECT t.a + e, t.a / t.a, c * e, {fn MOD(t.a, c)}, b || b, {d '2000-01-01'} + 1 FROM t, u"));
        // A BIGINT stays BIGINT with an INTEGER literal.
        assertEquals("_c0:-5", columns("SELECT COUNT(*) + 1 FROM t"));
        assertEquals(200, ((AEQuery) build("SELECT b || b FROM t")).createResultSetColumns().get(0).getColumnLength());
        // The wider type wins, and the name comes from the first branch.
        assertEquals("a:8", columns("SELECT a FROM t UNION SELECT c FROM t"));
        assertEquals("_c0:12", columns("SELECT CASE WHEN a = 1 THEN 'x' ELSE b END FROM t"));
        // A DATE compares with no number, and it cannot be multiplied.
        assertError("INCOMPATIBLE_TYPES", "SELECT a FROM u WHERE d = 1");
        assertError("INCOMPATIBLE_TYPES", "SELECT d * 2 FROM u");
        // An override applies to its (left, right) pair only.
        m_override = true;
        // Built after m_override is set, so the override is in place.
        ICoercionHandler handler = new SqlDataEngineContext(m_engine).getCoercionHandler();
        assertEquals(Types.BIGINT, handler.coerceComparisonColumns(info(Types.INTEGER), info(Types.DOUBLE))
            .getTypeMetadata().getType());
        // The swapped pair keeps the default coercion.
        assertEquals(Types.DOUBLE, handler.coerceComparisonColumns(info(Types.DOUBLE), info(Types.INTEGER))
            .getTypeMetadata().getType());
    }

    private static MetadataColumnInfo info(int in_type)
    {
        return new MetadataColumnInfo(column("x", in_type, null), IColumnInfo.ColumnType.COLUMN);
    }

    @Test
    public void testUnsupported()
    {
        // Each statement parses, but the builder rejects it.
        String[] unsupported = {"SELECT 1", "SELECT a FROM t WHERE a IN (SELECT a FROM u)",
            "SELECT a FROM t WHERE a > ALL (SELECT a FROM u)", "SELECT a FROM t WHERE TRUE",
            "SELECT t.a FROM t CROSS JOIN (u CROSS JOIN u AS v)", "SELECT a FROM t x (p, q, r, s)",
            "SELECT b FROM t WHERE b LIKE 'x' ESCAPE 'ab'", "INSERT INTO t (a) VALUES (DEFAULT)"};
        for (String sql : unsupported)
        {
            assertError("UNSUPPORTED_CONSTRUCT", sql);
        }
        assertError("UNSUPPORTED_COLUMN_TYPE", "SELECT a FROM t WHERE arr IS NULL");
        assertError("UNSUPPORTED_COLUMN_TYPE", "SELECT arr AS x FROM t");
        assertError("INVALID_SCALAR_FN_NAME", "SELECT {fn NOSUCH(a)} FROM t");
    }
}
