package com.wellerix.sqlengine.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.support.exceptions.ErrorException;

import org.junit.Test;

/**
 * Tests of the parser's grammar rules and of the tree shapes its consumers rely on.
 */
public class PTParserTest
{
    /**
     * Parses and renders the tree compactly: empty positions are dropped, a bare column name is
     * shown as its name, a one-part table name as its name.
     */
    private static String shape(String in_sql) throws ErrorException
    {
        // Each call peels one rendering detail. "X=-" marks an empty position and is dropped when
        // followed by ", " or by "}". That can leave "A=x, }", which the second call closes up. A
        // column or table reference collapses to its bare name only when its single part is flat,
        // so "t.a" keeps its COLUMN_REFERENCE form.
        return PTParser.parse(in_sql, new DefaultLimitChecker()).toString()
            .replaceAll("[A-Z_]+=-(, |(?=\\}))", "")
            .replaceAll(", \\}", "}")
            .replaceAll("COLUMN_REFERENCE\\{COLUMN_NAME=([^{},]+)\\}", "$1")
            .replaceAll("TABLE_NAME\\{TABLE_IDENT=([^{},]+)\\}", "$1");
    }

    private static String where(String in_condition) throws ErrorException
    {
        // The condition is placed in a fixed query so that only the WHERE subtree differs between
        // cases.
        String select = shape("SELECT 1 FROM t WHERE " + in_condition);
        String prefix = "SELECT_STATEMENT{SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=USINT:1}], "
            + "FROM=TABLE_REFERENCE_LIST[TABLE_REFERENCE{TABLE_NAME=t}], WHERE=";
        // The full rendering is the failure message. A condition that swallows or adds clauses
        // then shows what it became instead of failing on the substring.
        assertTrue(select, select.startsWith(prefix) && select.endsWith("}"));
        // The final character dropped is the closing brace of SELECT_STATEMENT, not part of the
        // condition.
        return select.substring(prefix.length(), select.length() - 1);
    }

    /**
     * Positions are 1-based character offsets passed as strings. At end of input the near text is
     * "<end of statement>". For example, "SELECT a FROM t WHERE" is 21 characters long, so the
     * error is reported at 22.
     */
    private static void assertSyntaxError(String in_sql, String in_position, String in_near) throws ErrorException
    {
        try
        {
            PTParser.parse(in_sql, new DefaultLimitChecker());
            // fail throws AssertionError, which the ParsingException handler does not catch, so
            // parsing without an error fails the test.
            fail(in_sql);
        }
        catch (ParsingException e)
        {
            assertEquals(in_sql, "SYNTAX_ERROR", e.getMessageKeyOrText());
            assertEquals(in_sql, in_position, e.getMessageParams()[0]);
            assertEquals(in_sql, in_near, e.getMessageParams()[1]);
        }
    }

    /**
     * Constructs the parser rejects as unsupported carry the key UNSUPPORTED_CONSTRUCT rather than
     * SYNTAX_ERROR.
     */
    private static void assertUnsupported(String in_sql) throws ErrorException
    {
        try
        {
            PTParser.parse(in_sql, new DefaultLimitChecker());
            fail(in_sql);
        }
        catch (SQLEngineException e)
        {
            assertEquals(in_sql, "UNSUPPORTED_CONSTRUCT", e.getMessageKeyOrText());
        }
    }

    /** Query structure: quantifier and TOP, select items, FROM items, joins, unions, ORDER BY. */
    @Test
    public void testSelectJoinsAndSetOperations() throws ErrorException
    {
        // TOP 0 is kept rather than dropped. An alias without AS still fills AS. An alias equal to
        // the table name is kept. ORDER BY 2 stays an ordinal literal. A key without a direction
        // has no ORDERING, while an explicit ASC appears as #ASC.
        assertEquals("SELECT_STATEMENT{SET_QUANTIFIER=#DISTINCT, TOP=USINT:0, SELECT_LIST=SELECT_LIST["
            + "#STAR, QUALIFIED_ASTERISK{TABLE_IDENT=t}, QUALIFIED_ASTERISK{CATALOG_IDENT=c, SCHEMA_IDENT=s, TABLE_IDENT=t}, "
            + "DERIVED_COLUMN{VALUE_EXPRESSION=COLUMN_REFERENCE{TABLE_IDENT=t, COLUMN_NAME=a}, AS=x}, "
            + "DERIVED_COLUMN{VALUE_EXPRESSION=b, AS=y}], FROM=TABLE_REFERENCE_LIST["
            + "TABLE_REFERENCE{TABLE_NAME=TABLE_NAME{SCHEMA_IDENT=s, TABLE_IDENT=t}, CORRELATION_IDENT=t}], "
            + "GROUP_BY=GROUP_BY_LIST[a], HAVING=GREATER_THAN_OP{BINARY_LEFT=AGGREGATE_FUNCTION{"
            + "FUNCTION_NAME=COUNT, VALUE_EXPRESSION=#STAR}, BINARY_RIGHT=USINT:1}, ORDER_BY=SORT_SPECIFICATION_LIST["
            + "SORT_SPECIFICATION{SORT_KEY=USINT:2, ORDERING=#DESC}, SORT_SPECIFICATION{SORT_KEY=x}]}",
            shape("  select distinct top 0 *, t.*, c.s.t.*, t.a as x, b y from s.t t "
                + "group by a having count(*) > 1 order by 2 desc, x  "));
        // TOP may also come first, and takes a parameter.
        assertEquals("SELECT_STATEMENT{SET_QUANTIFIER=#ALL, TOP=?1, SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=a}], "
            + "FROM=TABLE_REFERENCE_LIST[TABLE_REFERENCE{TABLE_NAME=t}]}", shape("SELECT TOP ? ALL a FROM t;"));
        // Joins are left-deep; {oj} and parentheses yield the join itself; comma items stay separate.
        assertEquals("SELECT_STATEMENT{SELECT_LIST=SELECT_LIST[#STAR], FROM=TABLE_REFERENCE_LIST["
            + "RIGHT_OUTER_JOIN{BINARY_LEFT=INNER_JOIN{BINARY_LEFT=CROSS_JOIN{BINARY_LEFT=TABLE_REFERENCE{TABLE_NAME=a}, "
            + "BINARY_RIGHT=TABLE_REFERENCE{TABLE_NAME=b}}, BINARY_RIGHT=TABLE_REFERENCE{TABLE_NAME=c}, JOIN_CONDITION=p}, "
            + "BINARY_RIGHT=FULL_OUTER_JOIN{BINARY_LEFT=TABLE_REFERENCE{TABLE_NAME=d}, BINARY_RIGHT=TABLE_REFERENCE{TABLE_NAME=e}, "
            + "JOIN_CONDITION=q}, JOIN_CONDITION=r}, LEFT_OUTER_JOIN{BINARY_LEFT=TABLE_REFERENCE{TABLE_NAME=f}, "
            + "BINARY_RIGHT=TABLE_REFERENCE{TABLE_NAME=g}, JOIN_CONDITION=s}, TABLE_REFERENCE{SUBQUERY=SELECT_STATEMENT{"
            + "SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=USINT:1}]}, CORRELATION_IDENT=d, "
            + "DERIVED_COLUMN_LIST=COLUMN_NAME_LIST[c1]}]}",
            shape("SELECT * FROM a CROSS JOIN b JOIN c ON p RIGHT OUTER JOIN (d FULL JOIN e ON q) ON r, "
                + "{oj f LEFT OUTER JOIN g ON s}, (SELECT 1) AS d (c1)"));
        // UNION is left-deep and the trailing ORDER BY belongs to the whole union.
        assertEquals("UNION{BINARY_LEFT=UNION{BINARY_LEFT=SELECT_STATEMENT{SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=a}]}, "
            + "SET_QUANTIFIER=#ALL, BINARY_RIGHT=SELECT_STATEMENT{SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=b}], "
            + "ORDER_BY=SORT_SPECIFICATION_LIST[SORT_SPECIFICATION{SORT_KEY=b}]}}, "
            + "BINARY_RIGHT=SELECT_STATEMENT{SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=c}]}, "
            + "ORDER_BY=SORT_SPECIFICATION_LIST[SORT_SPECIFICATION{SORT_KEY=USINT:1, ORDERING=#ASC}]}",
            shape("SELECT a UNION ALL (SELECT b ORDER BY b) UNION SELECT c ORDER BY 1 ASC"));
        // These are recognized and refused as unsupported, so they are not reported as syntax
        // errors.
        assertUnsupported("SELECT a FROM t EXCEPT SELECT a FROM u");
        assertUnsupported("SELECT a FROM t NATURAL JOIN u");
        assertUnsupported("SELECT a FROM t JOIN u USING (a)");
        assertUnsupported("{call p(?)}");
    }

    /** Operator precedence and associativity, negated predicates, subqueries in predicates. */
    @Test
    public void testExpressionsAndPrecedence() throws ErrorException
    {
        // NOT covers the whole comparison. AND binds tighter than OR and groups from the left.
        assertEquals("OR{BINARY_LEFT=NOT{SINGLE_CHILD=EQUALS_OP{BINARY_LEFT=a, BINARY_RIGHT=USINT:1}}, "
            + "BINARY_RIGHT=AND{BINARY_LEFT=AND{BINARY_LEFT=b, BINARY_RIGHT=c}, BINARY_RIGHT=d}}",
            where("NOT a = 1 OR b AND c AND d"));
        assertEquals("AND{BINARY_LEFT=OR{BINARY_LEFT=a, BINARY_RIGHT=b}, BINARY_RIGHT=NOT{SINGLE_CHILD=c}}",
            where("(a OR b) AND NOT (c)"));
        // A sign on an integer literal folds into SINT (-3, +4 becomes 4). A sign on a column or
        // on a decimal stays a UNARY_MINUS_SIGN node. || sits below arithmetic and above
        // comparison.
        assertEquals("LESS_THAN_OP{BINARY_LEFT=CONCAT_SIGN{BINARY_LEFT=BINARY_MINUS_SIGN{BINARY_LEFT=BINARY_PLUS_SIGN{"
            + "BINARY_LEFT=USINT:1, BINARY_RIGHT=MULTIPLICATION_SIGN{BINARY_LEFT=USINT:2, BINARY_RIGHT=SINT:-3}}, "
            + "BINARY_RIGHT=DIVISION_SIGN{BINARY_LEFT=UNARY_MINUS_SIGN{SINGLE_CHILD=a}, BINARY_RIGHT=SINT:4}}, "
            + "BINARY_RIGHT=CHARSTR:x}, BINARY_RIGHT=UNARY_MINUS_SIGN{SINGLE_CHILD=DECIMAL:1.5}}",
            where("1 + 2 * -3 - -a / +4 || 'x' < -1.5"));
        // The AND inside BETWEEN belongs to BETWEEN, so the next AND is boolean. The upper bound
        // is a full arithmetic expression (2 + 3).
        assertEquals("AND{BINARY_LEFT=AND{BINARY_LEFT=BETWEEN{VALUE_EXPRESSION=a, LOWER_BOUND=USINT:1, "
            + "UPPER_BOUND=BINARY_PLUS_SIGN{BINARY_LEFT=USINT:2, BINARY_RIGHT=USINT:3}}, "
            + "BINARY_RIGHT=NOT{SINGLE_CHILD=BETWEEN{VALUE_EXPRESSION=b, LOWER_BOUND=USINT:4, UPPER_BOUND=USINT:5}}}, "
            + "BINARY_RIGHT=NOT_EQUALS_OP{BINARY_LEFT=c, BINARY_RIGHT=d}}",
            where("a BETWEEN 1 AND 2 + 3 AND b NOT BETWEEN 4 AND 5 AND c != d"));
        // Negated forms become NOT over the positive predicate, so consumers only meet IN, NULL
        // and EXISTS nodes.
        assertEquals("AND{BINARY_LEFT=AND{BINARY_LEFT=AND{BINARY_LEFT=NOT{SINGLE_CHILD=IN_PREDICATE{BINARY_LEFT=a, "
            + "BINARY_RIGHT=VALUE_LIST[USINT:1, ?1]}}, BINARY_RIGHT=IN_PREDICATE{BINARY_LEFT=b, BINARY_RIGHT=SELECT_STATEMENT{"
            + "SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=b}]}}}, BINARY_RIGHT=NOT{SINGLE_CHILD=NULL_PREDICATE{"
            + "SINGLE_CHILD=c}}}, BINARY_RIGHT=NOT{SINGLE_CHILD=EXISTS_PREDICATE{SUBQUERY=SELECT_STATEMENT{"
            + "SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=USINT:1}]}}}}",
            where("a NOT IN (1, ?) AND b IN (SELECT b) AND c IS NOT NULL AND NOT EXISTS (SELECT 1)"));
        // A bracketed subquery is a bare SELECT_STATEMENT operand. SOME is rendered as #ANY.
        assertEquals("AND{BINARY_LEFT=GREATER_THAN_OR_EQUALS_OP{BINARY_LEFT=a, BINARY_RIGHT=SELECT_STATEMENT{"
            + "SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=AGGREGATE_FUNCTION{FUNCTION_NAME=MAX, "
            + "SET_QUANTIFIER=#DISTINCT, VALUE_EXPRESSION=b}}]}}, BINARY_RIGHT=LESS_THAN_OR_EQUALS_OP{BINARY_LEFT=c, "
            + "BINARY_RIGHT=QUANTIFIED_SUBQUERY{QUANTIFIER=#ANY, SUBQUERY=SELECT_STATEMENT{SELECT_LIST=SELECT_LIST["
            + "DERIVED_COLUMN{VALUE_EXPRESSION=d}]}}}}",
            where("a >= (SELECT max(DISTINCT b)) AND c <= SOME (SELECT d)"));
        assertEquals("SEARCHED_CASE{WHEN_CLAUSE_LIST=SEARCHED_WHEN_CLAUSE_LIST[SEARCHED_WHEN_CLAUSE{WHEN=GREATER_THAN_OP{"
            + "BINARY_LEFT=a, BINARY_RIGHT=USINT:1}, THEN=SIMPLE_CASE{VALUE_EXPRESSION=b, WHEN_CLAUSE_LIST="
            + "SIMPLE_WHEN_CLAUSE_LIST[SIMPLE_WHEN_CLAUSE{WHEN=USINT:1, THEN=CHARSTR:x}, SIMPLE_WHEN_CLAUSE{WHEN=USINT:2, "
            + "THEN=NULL:NULL}], ELSE=CHARSTR:y}}]}",
            where("CASE WHEN a > 1 THEN CASE b WHEN 1 THEN 'x' WHEN 2 THEN NULL ELSE 'y' END END"));
    }

    /** Literals of every kind, ODBC escapes, quoted identifiers and function forms. */
    @Test
    public void testEscapesLiteralsAndFunctions() throws ErrorException
    {
        // In SQL the text is 'x\_%' with escape '\'. A backslash stays literal and '' gives one
        // quote. The ODBC {escape} and ESCAPE forms give the same tree.
        assertEquals("AND{BINARY_LEFT=NOT{SINGLE_CHILD=LIKE_PREDICATE{BINARY_LEFT=a, BINARY_RIGHT=CHARSTR:x\\_%, "
            + "ESCAPE=CHARSTR:\\}}, BINARY_RIGHT=LIKE_PREDICATE{BINARY_LEFT=b, BINARY_RIGHT=CHARSTR:it's, ESCAPE=CHARSTR:!}}",
            where("a NOT LIKE 'x\\_%' {escape '\\'} AND b LIKE 'it''s' ESCAPE '!'"));
        // Doubled quote characters collapse inside both "..." and `...` identifiers. Comments are
        // skipped. {d} and DATE '...' give the same node. Numeric text is kept as written (.5,
        // 1.5E-3). A bare "date" stays a column name.
        assertEquals("SELECT_STATEMENT{SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=DATE:2020-01-02}, "
            + "DERIVED_COLUMN{VALUE_EXPRESSION=TIME:10:11:12}, DERIVED_COLUMN{VALUE_EXPRESSION=TIMESTAMP:2020-01-02 10:11:12}, "
            + "DERIVED_COLUMN{VALUE_EXPRESSION=DATE:2021-03-04}, DERIVED_COLUMN{VALUE_EXPRESSION=APPROXNUM:1.5E-3}, "
            + "DERIVED_COLUMN{VALUE_EXPRESSION=DECIMAL:.5}, DERIVED_COLUMN{VALUE_EXPRESSION=TRUE}, "
            + "DERIVED_COLUMN{VALUE_EXPRESSION=FALSE}, DERIVED_COLUMN{VALUE_EXPRESSION=date}], "
            + "FROM=TABLE_REFERENCE_LIST[TABLE_REFERENCE{TABLE_NAME=TABLE_NAME{SCHEMA_IDENT=d\"b, TABLE_IDENT=my`t}, "
            + "CORRELATION_IDENT=x y}]}",
            shape("SELECT {d '2020-01-02'}, {t '10:11:12'}, {ts '2020-01-02 10:11:12'}, DATE '2021-03-04', 1.5E-3, .5, "
                + "true, False, date FROM \"d\"\"b\".`my``t` /* c */ `x y` -- trailing comment"));
        // Function names are uppercased. The {fn} and plain forms match. USER and CURRENT_DATE
        // without parentheses become argument-less functions. CAST precision and scale are
        // separate children.
        assertEquals("SELECT_STATEMENT{SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=SCALAR_FUNCTION{"
            + "FUNCTION_NAME=UCASE, ARGUMENTS=PARAMETER_LIST[a]}}, DERIVED_COLUMN{VALUE_EXPRESSION=SCALAR_FUNCTION{"
            + "FUNCTION_NAME=LEFT, ARGUMENTS=PARAMETER_LIST[a, USINT:2]}}, DERIVED_COLUMN{VALUE_EXPRESSION=SCALAR_FUNCTION{"
            + "FUNCTION_NAME=INSERT, ARGUMENTS=PARAMETER_LIST[a, USINT:1, USINT:2, CHARSTR:b]}}, DERIVED_COLUMN{"
            + "VALUE_EXPRESSION=SCALAR_FUNCTION{FUNCTION_NAME=USER, ARGUMENTS=PARAMETER_LIST[]}}, DERIVED_COLUMN{"
            + "VALUE_EXPRESSION=SCALAR_FUNCTION{FUNCTION_NAME=CURRENT_DATE, ARGUMENTS=PARAMETER_LIST[]}}, DERIVED_COLUMN{"
            + "VALUE_EXPRESSION=SCALAR_FUNCTION{FUNCTION_NAME=DATABASE, ARGUMENTS=PARAMETER_LIST[]}}, DERIVED_COLUMN{"
            + "VALUE_EXPRESSION=SCALAR_FUNCTION{FUNCTION_NAME=CHAR, ARGUMENTS=PARAMETER_LIST[USINT:65]}}, DERIVED_COLUMN{"
            + "VALUE_EXPRESSION=CONVERT{VALUE_EXPRESSION=a, DATA_TYPE=DATATYPE:SQL_VARCHAR}}, DERIVED_COLUMN{"
            + "VALUE_EXPRESSION=CAST{VALUE_EXPRESSION=a, DATA_TYPE=DATATYPE:DECIMAL, PRECISION=USINT:10, SCALE=USINT:2}}, "
            + "DERIVED_COLUMN{VALUE_EXPRESSION=CAST{VALUE_EXPRESSION=b, DATA_TYPE=DATATYPE:DOUBLE PRECISION}}, "
            + "DERIVED_COLUMN{VALUE_EXPRESSION=COALESCE{SINGLE_CHILD=COALESCE_LIST[a, b]}}, DERIVED_COLUMN{"
            + "VALUE_EXPRESSION=NULLIF{BINARY_LEFT=a, BINARY_RIGHT=b}}]}",
            shape("SELECT {fn ucase(a)}, LEFT(a, 2), {fn INSERT(a, 1, 2, 'b')}, USER, CURRENT_DATE, {fn DATABASE()}, "
                + "char(65), {fn CONVERT(a, sql_varchar)}, CAST(a AS decimal(10, 2)), CAST(b AS DOUBLE PRECISION), "
                + "COALESCE(a, b), NULLIF(a, b)"));
    }

    /**
     * INSERT, UPDATE and DELETE shapes (the tree walk of HiveJDBCDataEngine and
     * ImpalaInsertQueryGenerator on it: PreparedStatementTest).
     */
    @Test
    public void testChangeStatementShapes() throws ErrorException
    {
        // Parameters are numbered from 1 in text order across the whole statement.
        assertEquals("INSERT_STATEMENT{TABLE_NAME=TABLE_NAME{SCHEMA_IDENT=db, TABLE_IDENT=t}, INSERT_LIST=INSERT_LIST{"
            + "COLUMN_LIST=COLUMN_NAME_LIST[a, b], QUERY_EXPRESSION=TABLE_VALUE_LIST[ROW_VALUE_LIST[USINT:1, CHARSTR:it's], "
            + "ROW_VALUE_LIST[?1, NULL:NULL]]}}",
            shape("INSERT INTO db.t (a, b) VALUES (1, 'it''s'), (?, NULL)"));
        // One-element rows stay rows; signed integers, DEFAULT, TRUE and ? numbering in text order.
        assertEquals("INSERT_STATEMENT{TABLE_NAME=TABLE_NAME{CATALOG_IDENT=c, SCHEMA_IDENT=s, TABLE_IDENT=t}, "
            + "INSERT_LIST=INSERT_LIST{QUERY_EXPRESSION=TABLE_VALUE_LIST[ROW_VALUE_LIST[?1], ROW_VALUE_LIST[#DEFAULT, "
            + "SINT:5, SINT:-5, TRUE, CONCAT_SIGN{BINARY_LEFT=?2, BINARY_RIGHT=?3}]]}}",
            shape("insert into c.s.t values (?), (DEFAULT, +5, -5, TRUE, ? || ?)"));
        // A SELECT source, with or without parentheses, is a SELECT_STATEMENT node.
        String select = "INSERT_STATEMENT{TABLE_NAME=t, INSERT_LIST=INSERT_LIST{COLUMN_LIST=COLUMN_NAME_LIST[a], "
            + "QUERY_EXPRESSION=SELECT_STATEMENT{SELECT_LIST=SELECT_LIST[DERIVED_COLUMN{VALUE_EXPRESSION=b}], "
            + "FROM=TABLE_REFERENCE_LIST[TABLE_REFERENCE{TABLE_NAME=u}]}}}";
        // The parenthesized form that follows must yield the identical tree.
        assertEquals(select, shape("INSERT INTO t (a) SELECT b FROM u"));
        assertEquals(select, shape("INSERT INTO t (a) (SELECT b FROM u)"));
        assertEquals("UPDATE_STATEMENT{TABLE_NAME=t, SET_CLAUSE_LIST=SET_CLAUSE_LIST[SET_CLAUSE{COLUMN_NAME=a, "
            + "VALUE_EXPRESSION=?1}, SET_CLAUSE{COLUMN_NAME=b, VALUE_EXPRESSION=#DEFAULT}], WHERE=EQUALS_OP{"
            + "BINARY_LEFT=c, BINARY_RIGHT=?2}}", shape("UPDATE t SET a = ?, b = DEFAULT WHERE c = ?"));
        // Without WHERE the node has no WHERE position, so consumers must treat it as absent.
        assertEquals("DELETE_STATEMENT{TABLE_NAME=TABLE_NAME{SCHEMA_IDENT=s, TABLE_IDENT=t}}", shape("DELETE FROM s.t"));
    }

    /** Syntax errors are ParsingExceptions carrying the 1-based position and the text there. */
    @Test
    public void testSyntaxErrorsWithPosition() throws ErrorException
    {
        // Each position below counts characters from 1. For example, in "SELECT a, FROM t" FROM
        // starts at 11.
        assertSyntaxError("SELECT a FROM t WHERE", "22", "<end of statement>");
        assertSyntaxError("SELECT a, FROM t", "11", "FROM");
        // An unterminated string is reported at its opening quote, with the rest of the text as
        // the near text.
        assertSyntaxError("SELECT 'abc FROM t", "8", "'abc FROM t");
        assertSyntaxError("SELECT a FROM t WHERE a NOT = 1", "29", "=");
        assertSyntaxError("SELECT a FROM t ORDER BY a ORDER BY b", "28", "ORDER");
        // A name with four parts is reported at its first part (15), not at the extra part.
        assertSyntaxError("SELECT a FROM a.b.c.d", "15", "a");
        assertSyntaxError("INSERT INTO t VALUES ()", "23", ")");
        assertSyntaxError("INSERT OVERWRITE t VALUES (1)", "8", "OVERWRITE");
        // "1e" is taken as one malformed token.
        assertSyntaxError("SELECT 1e FROM t", "8", "1e");
        // Text after the statement-ending semicolon is an error.
        assertSyntaxError("SELECT a FROM t; x", "18", "x");
        assertSyntaxError("SELECT a # b", "10", "#");
        assertSyntaxError("SELECT a FROM t /* open", "17", "/* open");
    }
}
