package com.wellerix.sqlengine.parser;

import static com.wellerix.sqlengine.parser.type.PTPositionalType.*;

import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.sqlengine.parser.PTLexer.Kind;
import com.wellerix.sqlengine.parser.PTLexer.Token;
import com.wellerix.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.wellerix.sqlengine.parser.parsetree.PTEmptyNode;
import com.wellerix.sqlengine.parser.parsetree.PTFlagNode;
import com.wellerix.sqlengine.parser.parsetree.PTIdentifierNode;
import com.wellerix.sqlengine.parser.parsetree.PTListNode;
import com.wellerix.sqlengine.parser.parsetree.PTLiteralNode;
import com.wellerix.sqlengine.parser.parsetree.PTNonterminalNode;
import com.wellerix.sqlengine.parser.type.PTFlagType;
import com.wellerix.sqlengine.parser.type.PTListType;
import com.wellerix.sqlengine.parser.type.PTLiteralType;
import com.wellerix.sqlengine.parser.type.PTNonterminalType;
import com.wellerix.sqlengine.parser.type.PTPositionalType;
import com.wellerix.support.exceptions.ErrorException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recursive-descent parser for the SQL-92 statements the engine translates, with ODBC escapes.
 * The shapes of the trees it builds are described at PTNonterminalType. Each call of parse works
 * on its own parser object, so parsing is re-entrant.
 */
public final class PTParser
{
    /** Words that cannot be used as unquoted identifiers, aliases or correlation names. */
    private static final Set<String> s_reservedWords = new HashSet<String>(Arrays.asList(
        "ALL", "AND", "AS", "BETWEEN", "CASE", "CAST", "CROSS", "CURRENT_DATE", "CURRENT_TIME",
        "CURRENT_TIMESTAMP", "CURRENT_USER", "DEFAULT", "DELETE", "DISTINCT", "DROP", "ELSE", "END",
        "ESCAPE", "EXCEPT", "EXISTS", "FALSE", "FROM", "FULL", "GROUP", "HAVING", "IN", "INNER",
        "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "LEFT", "LIKE", "LIMIT", "NATURAL", "NOT", "NULL",
        "ON", "OR", "ORDER", "OUTER", "RIGHT", "SELECT", "SESSION_USER", "SET", "SYSTEM_USER", "THEN",
        "TRUE", "UNION", "UPDATE", "USER", "USING", "VALUES", "WHEN", "WHERE"));

    /** Functions that may be written without parentheses. */
    private static final Set<String> s_niladicFunctions = new HashSet<String>(Arrays.asList(
        "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "SESSION_USER",
        "SYSTEM_USER", "USER"));

    /** Reserved words that are also scalar function names. */
    private static final Set<String> s_keywordFunctions = new HashSet<String>(Arrays.asList(
        "INSERT", "LEFT", "RIGHT"));

    /**
     * These are recognised only when "(" follows, so a column named e.g. COUNT still parses as a
     * column.
     */
    private static final Set<String> s_aggregateFunctions = new HashSet<String>(Arrays.asList(
        "AVG", "COUNT", "MAX", "MIN", "SUM"));

    private final List<Token> m_tokens;

    /**
     * Index of the next unconsumed token. It never moves past the END token.
     */
    private int m_pos;

    /**
     * Numbers the "?" markers from 1 in text order. It restarts with each parse because every call
     * uses a new parser.
     */
    private int m_paramCount;

    private PTParser(List<Token> in_tokens)
    {
        m_tokens = in_tokens;
    }

    /**
     * Parses one statement.
     *
     * @param in_sql The statement text; surrounding white space and one trailing ';' are allowed.
     * @param in_checker The limits to respect.
     * @return The statement node itself (a query node, INSERT, UPDATE or DELETE).
     * @throws ParsingException On a syntax error, with its position.
     * @throws ErrorException On an unsupported construct (SQLEngineException).
     */
    public static IPTNode parse(String in_sql, DefaultLimitChecker in_checker)
        throws ParsingException, ErrorException
    {
        // A fresh parser per call keeps m_pos and m_paramCount local to this text.
        return new PTParser(PTLexer.tokenize(in_sql)).parseStatement();
    }

    private IPTNode parseStatement() throws ErrorException
    {
        IPTNode statement;
        if (is("{"))
        {
            // A statement opening with an ODBC escape, e.g. "{call ...}", is rejected as
            // unsupported rather than as a syntax error. The message shows the word after "{" as
            // written.
            throw SQLEngineExceptionFactory.unsupportedConstructException("{" + peek(1).m_value);
        }
        else if (is("INSERT"))
        {
            // INSERT is only tested here, because parseInsert expects it itself.
            statement = parseInsert();
        }
        else if (accept("UPDATE"))
        {
            PTNonterminalNode table = parseTableName();
            expect("SET");
            PTListNode clauses = new PTListNode(PTListType.SET_CLAUSE_LIST);
            do
            {
                PTIdentifierNode column = parseIdentifier();
                expect("=");
                // SET col = DEFAULT becomes a DEFAULT flag instead of an expression.
                clauses.addChild(node(PTNonterminalType.SET_CLAUSE, COLUMN_NAME, column,
                    VALUE_EXPRESSION, accept("DEFAULT") ? flag(PTFlagType.DEFAULT) : parseExpression()));
            }
            while (accept(","));
            statement = node(PTNonterminalType.UPDATE_STATEMENT, TABLE_NAME, table, SET_CLAUSE_LIST, clauses,
                WHERE, parseOptionalWhere());
        }
        else if (accept("DELETE"))
        {
            expect("FROM");
            PTNonterminalNode table = parseTableName();
            statement = node(PTNonterminalType.DELETE_STATEMENT, TABLE_NAME, table, WHERE, parseOptionalWhere());
        }
        else
        {
            statement = parseQueryExpression();
        }
        // One trailing ";" is allowed. Anything left over, including a second ";", is a syntax
        // error at that token.
        accept(";");
        if (Kind.END != peek(0).m_kind)
        {
            throw syntaxError();
        }
        return statement;
    }

    // ---------------------------------------------------------------- statements

    private IPTNode parseInsert() throws ErrorException
    {
        expect("INSERT");
        expect("INTO");
        PTNonterminalNode table = parseTableName();
        IPTNode columns = PTEmptyNode.getInstance();
        // A "(" that opens a query belongs to the source, e.g. INSERT INTO t (SELECT ...); any
        // other "(" opens the column list.
        if (is("(") && !startsQuery(0))
        {
            next();
            columns = parseIdentifierList();
            expect(")");
        }
        IPTNode source;
        if (accept("VALUES"))
        {
            PTListNode rows = new PTListNode(PTListType.TABLE_VALUE_LIST);
            do
            {
                expect("(");
                PTListNode row = new PTListNode(PTListType.ROW_VALUE_LIST);
                do
                {
                    // DEFAULT may stand in for any value of a VALUES row.
                    row.addChild(accept("DEFAULT") ? flag(PTFlagType.DEFAULT) : parseExpression());
                }
                while (accept(","));
                expect(")");
                rows.addChild(row);
            }
            while (accept(","));
            source = rows;
        }
        else
        {
            source = parseQueryExpression();
        }
        return node(PTNonterminalType.INSERT_STATEMENT, TABLE_NAME, table, INSERT_LIST,
            node(PTNonterminalType.INSERT_LIST, COLUMN_LIST, columns, QUERY_EXPRESSION, source));
    }

    private IPTNode parseOptionalWhere() throws ErrorException
    {
        return accept("WHERE") ? parseExpression() : PTEmptyNode.getInstance();
    }

    // ---------------------------------------------------------------- queries

    /**
     * query term { UNION [ALL|DISTINCT] query term } [ORDER BY ...]
     */
    private IPTNode parseQueryExpression() throws ErrorException
    {
        PTNonterminalNode query = parseQueryTerm();
        while (true)
        {
            // EXCEPT and INTERSECT are reported as unsupported rather than ending the query and
            // producing a plain syntax error.
            if (is("EXCEPT") || is("INTERSECT"))
            {
                throw SQLEngineExceptionFactory.unsupportedConstructException(peek(0).m_upper);
            }
            if (!accept("UNION"))
            {
                break;
            }
            // A bare UNION leaves the quantifier empty.
            IPTNode quantifier = accept("ALL") ? flag(PTFlagType.ALL)
                : accept("DISTINCT") ? flag(PTFlagType.DISTINCT) : PTEmptyNode.getInstance();
            PTNonterminalNode right = parseQueryTerm();
            // Unions nest to the left: A UNION B UNION C becomes UNION(UNION(A, B), C).
            query = node(PTNonterminalType.UNION, BINARY_LEFT, query, SET_QUANTIFIER, quantifier,
                BINARY_RIGHT, right, ORDER_BY, null);
        }
        // ORDER BY is read once, after all UNION terms, and attaches to the outermost node, so it
        // sorts the whole union.
        if (is("ORDER"))
        {
            // A parenthesised term that already has an ORDER BY cannot take another, e.g. (SELECT
            // a FROM t ORDER BY a) ORDER BY a.
            if (!query.getChild(ORDER_BY).isEmptyNode())
            {
                throw syntaxError();
            }
            next();
            expect("BY");
            PTListNode specs = new PTListNode(PTListType.SORT_SPECIFICATION_LIST);
            do
            {
                IPTNode key = parseExpression();
                IPTNode ordering = accept("ASC") ? flag(PTFlagType.ASC)
                    : accept("DESC") ? flag(PTFlagType.DESC) : PTEmptyNode.getInstance();
                specs.addChild(node(PTNonterminalType.SORT_SPECIFICATION, SORT_KEY, key, ORDERING, ordering));
            }
            while (accept(","));
            query.addChild(ORDER_BY, specs);
        }
        return query;
    }

    private PTNonterminalNode parseQueryTerm() throws ErrorException
    {
        if (accept("("))
        {
            IPTNode query = parseQueryExpression();
            expect(")");
            // parseQueryExpression returns the SELECT or UNION node it built, so the cast holds.
            return (PTNonterminalNode) query;
        }
        expect("SELECT");
        IPTNode quantifier = PTEmptyNode.getInstance();
        IPTNode top = PTEmptyNode.getInstance();
        // Two rounds let the quantifier and TOP come in either order, e.g. SELECT DISTINCT TOP 10
        // or SELECT TOP 10 DISTINCT. Each is taken at most once.
        for (int i = 0; i < 2; i++)
        {
            if (quantifier.isEmptyNode() && (is("ALL") || is("DISTINCT")))
            {
                quantifier = flag(is("ALL") ? PTFlagType.ALL : PTFlagType.DISTINCT);
                next();
            }
            else if (top.isEmptyNode() && is("TOP")
                && (Kind.INTEGER == peek(1).m_kind || Kind.PARAM == peek(1).m_kind))
            {
                // TOP is not reserved. It counts only when an integer or "?" follows; otherwise
                // TOP is read as a column name.
                next();
                // On an integer or "?" this yields a USINT literal or a numbered dynamic
                // parameter.
                top = parsePrimary();
            }
        }
        PTListNode selectList = new PTListNode(PTListType.SELECT_LIST);
        do
        {
            selectList.addChild(parseSelectItem());
        }
        while (accept(","));
        IPTNode from = PTEmptyNode.getInstance();
        if (accept("FROM"))
        {
            PTListNode tables = new PTListNode(PTListType.TABLE_REFERENCE_LIST);
            do
            {
                tables.addChild(parseTableReference());
            }
            while (accept(","));
            from = tables;
        }
        IPTNode where = parseOptionalWhere();
        IPTNode groupBy = PTEmptyNode.getInstance();
        if (accept("GROUP"))
        {
            expect("BY");
            groupBy = parseExpressionList(PTListType.GROUP_BY_LIST);
        }
        IPTNode having = accept("HAVING") ? parseExpression() : PTEmptyNode.getInstance();
        // ORDER_BY starts empty; parseQueryExpression fills it for the outermost query only.
        return node(PTNonterminalType.SELECT_STATEMENT, SET_QUANTIFIER, quantifier, TOP, top,
            SELECT_LIST, selectList, FROM, from, WHERE, where, GROUP_BY, groupBy, HAVING, having,
            ORDER_BY, null);
    }

    private IPTNode parseSelectItem() throws ErrorException
    {
        if (accept("*"))
        {
            return flag(PTFlagType.STAR);
        }
        // t.*, s.t.* or c.s.t.*
        int parts = countQualifiedParts();
        // This looks ahead without consuming. For t.* parts is 1, peek(1) is "." and peek(2) is
        // "*"; c.s.t.* gives parts 3 and checks peek(5) and peek(6).
        if (0 < parts && parts <= 3 && is(peek(2 * parts - 1), ".") && is(peek(2 * parts), "*"))
        {
            // With fewer than three parts the leading positions stay empty, e.g. t.* fills only
            // TABLE_IDENT.
            PTNonterminalNode asterisk = qualifiedName(PTNonterminalType.QUALIFIED_ASTERISK,
                CATALOG_IDENT, SCHEMA_IDENT, TABLE_IDENT);
            expect(".");
            expect("*");
            return asterisk;
        }
        IPTNode value = parseExpression();
        return node(PTNonterminalType.DERIVED_COLUMN, VALUE_EXPRESSION, value, AS, parseOptionalAlias());
    }

    /**
     * [AS] identifier, or PTEmptyNode.
     */
    private IPTNode parseOptionalAlias() throws ErrorException
    {
        // An alias needs no AS when the next token is a non-reserved identifier. This is why
        // clause keywords such as FROM and WHERE must be reserved.
        if (accept("AS") || isIdentifier(peek(0)))
        {
            return parseIdentifier();
        }
        return PTEmptyNode.getInstance();
    }

    // ---------------------------------------------------------------- tables

    private IPTNode parseTableReference() throws ErrorException
    {
        IPTNode left = parseTablePrimary();
        while (true)
        {
            PTNonterminalType joinType;
            if (accept("CROSS"))
            {
                expect("JOIN");
                // CROSS JOIN takes no ON condition. Joins nest to the left.
                left = node(PTNonterminalType.CROSS_JOIN, BINARY_LEFT, left, BINARY_RIGHT, parseTablePrimary());
                continue;
            }
            else if (is("NATURAL"))
            {
                throw SQLEngineExceptionFactory.unsupportedConstructException("NATURAL JOIN");
            }
            else if (accept("INNER") || is("JOIN"))
            {
                // A bare JOIN is an inner join; the JOIN word itself is left for the expect below.
                joinType = PTNonterminalType.INNER_JOIN;
            }
            else if (accept("LEFT"))
            {
                joinType = PTNonterminalType.LEFT_OUTER_JOIN;
            }
            else if (accept("RIGHT"))
            {
                joinType = PTNonterminalType.RIGHT_OUTER_JOIN;
            }
            else if (accept("FULL"))
            {
                joinType = PTNonterminalType.FULL_OUTER_JOIN;
            }
            else
            {
                return left;
            }
            if (PTNonterminalType.INNER_JOIN != joinType)
            {
                // OUTER is optional after LEFT, RIGHT and FULL, but it is not accepted after
                // INNER.
                accept("OUTER");
            }
            expect("JOIN");
            IPTNode right = parseTablePrimary();
            if (is("USING"))
            {
                throw SQLEngineExceptionFactory.unsupportedConstructException("JOIN USING");
            }
            // Every join except CROSS requires ON.
            expect("ON");
            left = node(joinType, BINARY_LEFT, left, BINARY_RIGHT, right, JOIN_CONDITION, parseExpression());
        }
    }

    private IPTNode parseTablePrimary() throws ErrorException
    {
        // {oj ...} wraps a whole join expression, which is returned without a correlation name.
        if (acceptEscape("OJ"))
        {
            IPTNode join = parseTableReference();
            expect("}");
            return join;
        }
        PTNonterminalNode reference;
        if (is("("))
        {
            // A "(" that does not start a query encloses a join, e.g. (a JOIN b ON ...), and takes
            // no alias.
            if (!startsQuery(0))
            {
                next();
                IPTNode join = parseTableReference();
                expect(")");
                return join;
            }
            reference = node(PTNonterminalType.TABLE_REFERENCE, SUBQUERY, parseQueryExpression());
        }
        else
        {
            reference = node(PTNonterminalType.TABLE_REFERENCE, TABLE_NAME, parseTableName());
        }
        IPTNode correlation = parseOptionalAlias();
        IPTNode columns = PTEmptyNode.getInstance();
        // A derived column list is read only after a correlation name, e.g. (SELECT ...) AS x (c1,
        // c2).
        if (!correlation.isEmptyNode() && accept("("))
        {
            columns = parseIdentifierList();
            expect(")");
        }
        return reference.addChild(CORRELATION_IDENT, correlation).addChild(DERIVED_COLUMN_LIST, columns);
    }

    private PTNonterminalNode parseTableName() throws ErrorException
    {
        return qualifiedName(PTNonterminalType.TABLE_NAME, CATALOG_IDENT, SCHEMA_IDENT, TABLE_IDENT);
    }

    /**
     * @return The number of identifiers of the dotted name at the current token (0 if none).
     */
    private int countQualifiedParts()
    {
        if (!isIdentifier(peek(0)))
        {
            return 0;
        }
        int parts = 1;
        // Counts identifier-dot pairs ahead. A "." followed by a non-identifier such as "*" ends
        // the count.
        while (is(peek(2 * parts - 1), ".") && isIdentifier(peek(2 * parts)))
        {
            parts++;
        }
        return parts;
    }

    /**
     * Parses the dotted name at the current token into a node; the last identifier fills the last
     * position, earlier ones the positions before it, missing leading positions are empty.
     */
    private PTNonterminalNode qualifiedName(PTNonterminalType in_type, PTPositionalType... in_positions)
        throws ErrorException
    {
        int parts = countQualifiedParts();
        // Too many parts is a syntax error, e.g. a four-part name where three positions exist.
        if (0 == parts || in_positions.length < parts)
        {
            throw syntaxError();
        }
        PTNonterminalNode name = new PTNonterminalNode(in_type);
        // Example: s.t over CATALOG, SCHEMA, TABLE gives parts 2 and firstFilled 1. CATALOG stays
        // empty, s goes to SCHEMA and t goes to TABLE.
        int firstFilled = in_positions.length - parts;
        for (int i = 0; i < in_positions.length; i++)
        {
            if (i > firstFilled)
            {
                // Dots sit only between filled positions, so none is expected before the first
                // identifier.
                expect(".");
            }
            name.addChild(in_positions[i], (i < firstFilled) ? null : parseIdentifier());
        }
        return name;
    }

    private PTListNode parseIdentifierList() throws ErrorException
    {
        PTListNode list = new PTListNode(PTListType.COLUMN_NAME_LIST);
        do
        {
            list.addChild(parseIdentifier());
        }
        while (accept(","));
        return list;
    }

    // ---------------------------------------------------------------- boolean expressions

    private IPTNode parseExpression() throws ErrorException
    {
        // Binding grows tighter through OR, AND, NOT, predicates, + - ||, * /, unary signs and
        // primaries. Each binary level nests to the left.
        IPTNode left = parseAnd();
        while (accept("OR"))
        {
            left = node(PTNonterminalType.OR, BINARY_LEFT, left, BINARY_RIGHT, parseAnd());
        }
        return left;
    }

    private IPTNode parseAnd() throws ErrorException
    {
        IPTNode left = parseNot();
        while (accept("AND"))
        {
            left = node(PTNonterminalType.AND, BINARY_LEFT, left, BINARY_RIGHT, parseNot());
        }
        return left;
    }

    private IPTNode parseNot() throws ErrorException
    {
        if (accept("NOT"))
        {
            // NOT recurses, so NOT NOT x yields two NOT nodes.
            return not(parseNot());
        }
        return parsePredicate();
    }

    private IPTNode parsePredicate() throws ErrorException
    {
        if (accept("EXISTS"))
        {
            return node(PTNonterminalType.EXISTS_PREDICATE, SUBQUERY, parseParenthesizedQuery());
        }
        IPTNode left = parseAdditive();
        PTNonterminalType comparison = comparisonType(peek(0));
        // Comparisons do not chain: after one operator and its right side the predicate returns.
        if (null != comparison)
        {
            next();
            IPTNode right;
            // ANY, SOME or ALL count as a quantifier only when "(" follows. SOME is stored as ANY.
            if ((is("ANY") || is("SOME") || is("ALL")) && is(peek(1), "("))
            {
                PTFlagType quantifier = is("ALL") ? PTFlagType.ALL : PTFlagType.ANY;
                next();
                right = node(PTNonterminalType.QUANTIFIED_SUBQUERY, QUANTIFIER, flag(quantifier),
                    SUBQUERY, parseParenthesizedQuery());
            }
            else
            {
                // The right side is additive, so a = b AND c groups as (a = b) AND c.
                right = parseAdditive();
            }
            return node(comparison, BINARY_LEFT, left, BINARY_RIGHT, right);
        }
        if (accept("IS"))
        {
            boolean negated = accept("NOT");
            expect("NULL");
            // IS NOT NULL becomes NOT over NULL_PREDICATE.
            return negate(negated, node(PTNonterminalType.NULL_PREDICATE, SINGLE_CHILD, left));
        }
        // NOT here belongs to IN, LIKE or BETWEEN, and the result is wrapped in a NOT node, e.g. a
        // NOT IN (1, 2) becomes NOT over IN_PREDICATE.
        boolean negated = accept("NOT");
        IPTNode predicate;
        if (accept("IN"))
        {
            IPTNode values;
            // A "(" that leads to SELECT makes a subquery; otherwise a list of expressions
            // follows.
            if (startsQuery(0))
            {
                values = parseParenthesizedQuery();
            }
            else
            {
                expect("(");
                values = parseExpressionList(PTListType.VALUE_LIST);
                expect(")");
            }
            predicate = node(PTNonterminalType.IN_PREDICATE, BINARY_LEFT, left, BINARY_RIGHT, values);
        }
        else if (accept("LIKE"))
        {
            IPTNode pattern = parseAdditive();
            IPTNode escape = PTEmptyNode.getInstance();
            if (accept("ESCAPE"))
            {
                // The escape character comes either as ESCAPE x or as the ODBC form {escape 'x'}.
                escape = parseAdditive();
            }
            else if (acceptEscape("ESCAPE"))
            {
                escape = parseAdditive();
                expect("}");
            }
            predicate = node(PTNonterminalType.LIKE_PREDICATE, BINARY_LEFT, left, BINARY_RIGHT, pattern,
                ESCAPE, escape);
        }
        else if (accept("BETWEEN"))
        {
            // Bounds are additive expressions, so the AND between them is not taken as a boolean
            // AND.
            IPTNode lower = parseAdditive();
            expect("AND");
            predicate = node(PTNonterminalType.BETWEEN, VALUE_EXPRESSION, left, LOWER_BOUND, lower,
                UPPER_BOUND, parseAdditive());
        }
        else if (negated)
        {
            // A NOT that is not followed by IN, LIKE or BETWEEN is a syntax error.
            throw syntaxError();
        }
        else
        {
            return left;
        }
        return negate(negated, predicate);
    }

    private static PTNonterminalType comparisonType(Token in_token)
    {
        // Only SYMBOL tokens can be comparison operators.
        if (Kind.SYMBOL != in_token.m_kind)
        {
            return null;
        }
        String op = in_token.m_value;
        if ("=".equals(op))
        {
            return PTNonterminalType.EQUALS_OP;
        }
        else if ("<>".equals(op) || "!=".equals(op))
        {
            // != is accepted as a synonym of <>.
            return PTNonterminalType.NOT_EQUALS_OP;
        }
        else if ("<".equals(op))
        {
            return PTNonterminalType.LESS_THAN_OP;
        }
        else if ("<=".equals(op))
        {
            return PTNonterminalType.LESS_THAN_OR_EQUALS_OP;
        }
        else if (">".equals(op))
        {
            return PTNonterminalType.GREATER_THAN_OP;
        }
        else if (">=".equals(op))
        {
            return PTNonterminalType.GREATER_THAN_OR_EQUALS_OP;
        }
        return null;
    }

    // ---------------------------------------------------------------- value expressions

    private IPTNode parseAdditive() throws ErrorException
    {
        IPTNode left = parseMultiplicative();
        while (true)
        {
            // +, - and || share one level and nest to the left: a - b || c is (a - b) || c.
            PTNonterminalType type = accept("+") ? PTNonterminalType.BINARY_PLUS_SIGN
                : accept("-") ? PTNonterminalType.BINARY_MINUS_SIGN
                : accept("||") ? PTNonterminalType.CONCAT_SIGN : null;
            if (null == type)
            {
                return left;
            }
            left = node(type, BINARY_LEFT, left, BINARY_RIGHT, parseMultiplicative());
        }
    }

    private IPTNode parseMultiplicative() throws ErrorException
    {
        IPTNode left = parseUnary();
        while (true)
        {
            PTNonterminalType type = accept("*") ? PTNonterminalType.MULTIPLICATION_SIGN
                : accept("/") ? PTNonterminalType.DIVISION_SIGN : null;
            if (null == type)
            {
                return left;
            }
            left = node(type, BINARY_LEFT, left, BINARY_RIGHT, parseUnary());
        }
    }

    private IPTNode parseUnary() throws ErrorException
    {
        boolean minus = is("-");
        if (!minus && !is("+"))
        {
            return parsePrimary();
        }
        next();
        // A sign directly before an integer folds into a signed literal: -5 gives SINT "-5" and +5
        // gives SINT "5". Decimals and other operands keep a UNARY_MINUS node, e.g. -5.0.
        if (Kind.INTEGER == peek(0).m_kind)
        {
            return new PTLiteralNode(PTLiteralType.SINT, (minus ? "-" : "") + next().m_value);
        }
        IPTNode operand = parseUnary();
        // A unary plus leaves no node, and - -5 becomes UNARY_MINUS over SINT "-5".
        return minus ? node(PTNonterminalType.UNARY_MINUS_SIGN, SINGLE_CHILD, operand) : operand;
    }

    private IPTNode parsePrimary() throws ErrorException
    {
        Token token = peek(0);
        switch (token.m_kind)
        {
        case PARAM:
            next();
            // Parameters are numbered from 1 in text order across the whole statement, including
            // those inside subqueries.
            return new PTDynamicParameterNode(++m_paramCount);
        case INTEGER:
            return literal(PTLiteralType.USINT, next().m_value);
        case DECIMAL:
            return literal(PTLiteralType.DECIMAL, next().m_value);
        case APPROX:
            return literal(PTLiteralType.APPROXNUM, next().m_value);
        case STRING:
            return literal(PTLiteralType.CHARSTR, next().m_value);
        case QUOTED:
            // In an expression a quoted identifier is always a column reference, never a keyword
            // or function name.
            return parseColumnReference();
        case SYMBOL:
            // Order matters here: a "(" leading to SELECT is a scalar subquery, any other "(" a
            // parenthesised expression, and any other symbol must open an escape.
            if (startsQuery(0))
            {
                return parseParenthesizedQuery();
            }
            if (accept("("))
            {
                IPTNode inner = parseExpression();
                expect(")");
                return inner;
            }
            return parseEscape();
        case WORD:
            return parseWordPrimary(token);
        default:
            throw syntaxError();
        }
    }

    /**
     * {fn ...}, {d '...'}, {t '...'} and {ts '...'}.
     */
    private IPTNode parseEscape() throws ErrorException
    {
        IPTNode result;
        if (acceptEscape("FN"))
        {
            Token name = peek(0);
            if (Kind.WORD != name.m_kind || !is(peek(1), "("))
            {
                throw syntaxError();
            }
            // CONVERT and CAST inside {fn ...} keep their special argument syntax. Any other name,
            // reserved or not, is a plain function call.
            result = ("CONVERT".equals(name.m_upper) || "CAST".equals(name.m_upper))
                ? parseWordPrimary(name) : parseFunctionCall();
        }
        else if (acceptEscape("D"))
        {
            // Date and time escapes take exactly one string literal, kept as written.
            result = literal(PTLiteralType.DATE, expectString());
        }
        else if (acceptEscape("T"))
        {
            result = literal(PTLiteralType.TIME, expectString());
        }
        else if (acceptEscape("TS"))
        {
            result = literal(PTLiteralType.TIMESTAMP, expectString());
        }
        else
        {
            throw syntaxError();
        }
        expect("}");
        return result;
    }

    private IPTNode parseWordPrimary(Token in_word) throws ErrorException
    {
        String word = in_word.m_upper;
        // Whether "(" follows decides between a call and a name for the words below; e.g. COUNT
        // without "(" is a column.
        boolean call = is(peek(1), "(");
        if ("NULL".equals(word))
        {
            next();
            return literal(PTLiteralType.NULL, "NULL");
        }
        else if ("TRUE".equals(word) || "FALSE".equals(word))
        {
            next();
            // TRUE and FALSE become a column reference named by the upper-cased word, with empty
            // qualifiers.
            return node(PTNonterminalType.COLUMN_REFERENCE, CATALOG_IDENT, null, SCHEMA_IDENT, null,
                TABLE_IDENT, null, COLUMN_NAME, new PTIdentifierNode(word));
        }
        else if (("DATE".equals(word) || "TIME".equals(word) || "TIMESTAMP".equals(word))
            && Kind.STRING == peek(1).m_kind)
        {
            // A typed literal needs the string right after the keyword, e.g. DATE '...'; otherwise
            // DATE is read as a name. valueOf relies on constants named DATE, TIME and TIMESTAMP.
            next();
            return literal(PTLiteralType.valueOf(word), next().m_value);
        }
        else if ("CASE".equals(word))
        {
            return parseCase();
        }
        else if ("CAST".equals(word) && call)
        {
            next();
            expect("(");
            IPTNode value = parseExpression();
            expect("AS");
            PTNonterminalNode cast = node(PTNonterminalType.CAST, VALUE_EXPRESSION, value, DATA_TYPE,
                parseTypeName());
            IPTNode precision = PTEmptyNode.getInstance();
            IPTNode scale = PTEmptyNode.getInstance();
            // An optional (precision[, scale]) follows the type, e.g. DECIMAL(10, 2); both must be
            // unsigned integers.
            if (accept("("))
            {
                precision = literal(PTLiteralType.USINT, expect(Kind.INTEGER).m_value);
                if (accept(","))
                {
                    scale = literal(PTLiteralType.USINT, expect(Kind.INTEGER).m_value);
                }
                expect(")");
            }
            expect(")");
            return cast.addChild(PRECISION, precision).addChild(SCALE, scale);
        }
        else if ("CONVERT".equals(word) && call)
        {
            next();
            expect("(");
            IPTNode value = parseExpression();
            expect(",");
            // The CONVERT target is a single word, upper-cased, e.g. sql_varchar becomes
            // SQL_VARCHAR. A multi-word target is a syntax error.
            IPTNode type = literal(PTLiteralType.DATATYPE, expect(Kind.WORD).m_upper);
            expect(")");
            return node(PTNonterminalType.CONVERT, VALUE_EXPRESSION, value, DATA_TYPE, type);
        }
        else if (s_aggregateFunctions.contains(word) && call)
        {
            return parseAggregate();
        }
        else if ("COALESCE".equals(word) && call)
        {
            next();
            // COALESCE() with no arguments still parses, giving an empty list.
            return node(PTNonterminalType.COALESCE, SINGLE_CHILD, parseArguments(PTListType.COALESCE_LIST));
        }
        else if ("NULLIF".equals(word) && call)
        {
            next();
            expect("(");
            IPTNode left = parseExpression();
            expect(",");
            IPTNode right = parseExpression();
            expect(")");
            return node(PTNonterminalType.NULLIF, BINARY_LEFT, left, BINARY_RIGHT, right);
        }
        else if (call && (isIdentifier(in_word) || s_keywordFunctions.contains(word)
            || s_niladicFunctions.contains(word)))
        {
            // Calls are allowed for non-reserved names, for INSERT, LEFT and RIGHT, and for
            // niladic functions written with parentheses.
            return parseFunctionCall();
        }
        else if (s_niladicFunctions.contains(word))
        {
            // A niladic function without parentheses gets an empty argument list, the same tree as
            // CURRENT_DATE().
            next();
            return node(PTNonterminalType.SCALAR_FUNCTION, FUNCTION_NAME, new PTIdentifierNode(word),
                ARGUMENTS, new PTListNode(PTListType.PARAMETER_LIST));
        }
        // Anything else is a column reference; a reserved word that reaches here throws a syntax
        // error.
        return parseColumnReference();
    }

    /**
     * name ( [expr {, expr}] ) with the name at the current token.
     */
    private IPTNode parseFunctionCall() throws ErrorException
    {
        // The name is stored upper-cased, so fn and FN give the same node.
        PTIdentifierNode name = new PTIdentifierNode(next().m_upper);
        return node(PTNonterminalType.SCALAR_FUNCTION, FUNCTION_NAME, name,
            ARGUMENTS, parseArguments(PTListType.PARAMETER_LIST));
    }

    private PTListNode parseArguments(PTListType in_type) throws ErrorException
    {
        expect("(");
        // f() yields an empty list rather than an error.
        if (accept(")"))
        {
            return new PTListNode(in_type);
        }
        PTListNode arguments = parseExpressionList(in_type);
        expect(")");
        return arguments;
    }

    /**
     * expr {, expr} as a list of the given kind.
     */
    private PTListNode parseExpressionList(PTListType in_type) throws ErrorException
    {
        PTListNode list = new PTListNode(in_type);
        do
        {
            list.addChild(parseExpression());
        }
        while (accept(","));
        return list;
    }

    private IPTNode parseAggregate() throws ErrorException
    {
        Token name = next();
        expect("(");
        IPTNode quantifier = accept("ALL") ? flag(PTFlagType.ALL)
            : accept("DISTINCT") ? flag(PTFlagType.DISTINCT) : PTEmptyNode.getInstance();
        IPTNode argument;
        // COUNT(*) is taken only without ALL or DISTINCT. COUNT(DISTINCT *) and SUM(*) fail in
        // parseExpression.
        if (quantifier.isEmptyNode() && "COUNT".equals(name.m_upper) && accept("*"))
        {
            argument = flag(PTFlagType.STAR);
        }
        else
        {
            argument = parseExpression();
        }
        expect(")");
        return node(PTNonterminalType.AGGREGATE_FUNCTION, FUNCTION_NAME, new PTIdentifierNode(name.m_upper),
            SET_QUANTIFIER, quantifier, VALUE_EXPRESSION, argument);
    }

    private IPTNode parseCase() throws ErrorException
    {
        expect("CASE");
        // CASE WHEN ... is searched; CASE x WHEN ... is simple and keeps x as the operand.
        boolean searched = is("WHEN");
        IPTNode operand = searched ? null : parseExpression();
        PTListNode clauses = new PTListNode(searched
            ? PTListType.SEARCHED_WHEN_CLAUSE_LIST : PTListType.SIMPLE_WHEN_CLAUSE_LIST);
        // At least one WHEN is required.
        expect("WHEN");
        do
        {
            IPTNode when = parseExpression();
            expect("THEN");
            clauses.addChild(node(searched ? PTNonterminalType.SEARCHED_WHEN_CLAUSE
                : PTNonterminalType.SIMPLE_WHEN_CLAUSE, WHEN, when, THEN, parseExpression()));
        }
        while (accept("WHEN"));
        IPTNode otherwise = accept("ELSE") ? parseExpression() : PTEmptyNode.getInstance();
        expect("END");
        if (searched)
        {
            return node(PTNonterminalType.SEARCHED_CASE, WHEN_CLAUSE_LIST, clauses, ELSE, otherwise);
        }
        return node(PTNonterminalType.SIMPLE_CASE, VALUE_EXPRESSION, operand, WHEN_CLAUSE_LIST, clauses,
            ELSE, otherwise);
    }

    /**
     * One or more words naming a type, e.g. VARCHAR or DOUBLE PRECISION, upper-cased.
     */
    private IPTNode parseTypeName() throws ErrorException
    {
        StringBuilder name = new StringBuilder(expect(Kind.WORD).m_upper);
        // Consecutive words join with one space, e.g. double precision gives DOUBLE PRECISION, the
        // form of the names in SqlDataEngineContext's type table. A "(" or ")" ends the name.
        while (Kind.WORD == peek(0).m_kind)
        {
            name.append(' ').append(next().m_upper);
        }
        return literal(PTLiteralType.DATATYPE, name.toString());
    }

    private IPTNode parseColumnReference() throws ErrorException
    {
        // Up to four parts, c.s.t.col. Fewer parts fill from the column backwards, e.g. t.col sets
        // TABLE_IDENT and COLUMN_NAME.
        return qualifiedName(PTNonterminalType.COLUMN_REFERENCE, CATALOG_IDENT, SCHEMA_IDENT, TABLE_IDENT,
            COLUMN_NAME);
    }

    private IPTNode parseParenthesizedQuery() throws ErrorException
    {
        expect("(");
        IPTNode query = parseQueryExpression();
        expect(")");
        return query;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * @return Whether the tokens from in_offset are "(" followed, after any further "(", by SELECT.
     */
    private boolean startsQuery(int in_offset)
    {
        if (!is(peek(in_offset), "("))
        {
            return false;
        }
        int i = in_offset + 1;
        // Any number of extra "(" may come before SELECT, e.g. ((SELECT ...)).
        while (is(peek(i), "("))
        {
            i++;
        }
        return is(peek(i), "SELECT");
    }

    private PTIdentifierNode parseIdentifier() throws ErrorException
    {
        if (!isIdentifier(peek(0)))
        {
            throw syntaxError();
        }
        // Identifiers keep their written case and lose their quotes.
        return new PTIdentifierNode(next().m_value);
    }

    private static boolean isIdentifier(Token in_token)
    {
        // A quoted identifier may be a reserved word, e.g. "FROM".
        return Kind.QUOTED == in_token.m_kind
            || (Kind.WORD == in_token.m_kind && !s_reservedWords.contains(in_token.m_upper));
    }

    private Token peek(int in_ahead)
    {
        // Lookahead past the end returns the END token, so callers need no bounds checks.
        return m_tokens.get(Math.min(m_pos + in_ahead, m_tokens.size() - 1));
    }

    private Token next()
    {
        Token token = peek(0);
        // END is never consumed, so repeated next() calls at the end keep returning it.
        if (Kind.END != token.m_kind)
        {
            m_pos++;
        }
        return token;
    }

    /**
     * @return Whether the token is the keyword (upper-case) or the symbol in_text.
     */
    private static boolean is(Token in_token, String in_text)
    {
        // Non-symbols compare by m_upper, so keywords match in any case but in_text must be
        // upper-case. Tokens without m_upper, such as strings, never match.
        return in_text.equals((Kind.SYMBOL == in_token.m_kind) ? in_token.m_value : in_token.m_upper);
    }

    private boolean is(String in_text)
    {
        return is(peek(0), in_text);
    }

    private boolean accept(String in_text)
    {
        if (is(in_text))
        {
            next();
            return true;
        }
        return false;
    }

    private void expect(String in_text) throws ParsingException
    {
        if (!accept(in_text))
        {
            throw syntaxError();
        }
    }

    /**
     * Consumes "{" and the escape keyword if they are next.
     */
    private boolean acceptEscape(String in_keyword)
    {
        if (is("{") && is(peek(1), in_keyword))
        {
            // Both tokens were just checked, so neither is END and skipping two cannot pass the
            // end.
            m_pos += 2;
            return true;
        }
        return false;
    }

    private Token expect(Kind in_kind) throws ParsingException
    {
        if (in_kind != peek(0).m_kind)
        {
            throw syntaxError();
        }
        return next();
    }

    private String expectString() throws ParsingException
    {
        return expect(Kind.STRING).m_value;
    }

    private ParsingException syntaxError()
    {
        Token token = peek(0);
        // Positions are 1-based. At the end of the text the message shows "<end of statement>".
        return SQLEngineExceptionFactory.syntaxErrorException(token.m_pos + 1,
            (Kind.END == token.m_kind) ? "<end of statement>" : token.m_value);
    }

    private static PTLiteralNode literal(PTLiteralType in_type, String in_value)
    {
        return new PTLiteralNode(in_type, in_value);
    }

    private static PTFlagNode flag(PTFlagType in_type)
    {
        return new PTFlagNode(in_type);
    }

    private static IPTNode not(IPTNode in_operand)
    {
        return node(PTNonterminalType.NOT, SINGLE_CHILD, in_operand);
    }

    private static IPTNode negate(boolean in_negated, IPTNode in_predicate)
    {
        return in_negated ? not(in_predicate) : in_predicate;
    }

    /**
     * @param in_parts Alternating PTPositionalType and IPTNode (null = PTEmptyNode), in text order.
     */
    private static PTNonterminalNode node(PTNonterminalType in_type, Object... in_parts)
    {
        PTNonterminalNode node = new PTNonterminalNode(in_type);
        for (int i = 0; i < in_parts.length; i += 2)
        {
            // Entries must alternate position and node; an odd count throws
            // ArrayIndexOutOfBoundsException.
            node.addChild((PTPositionalType) in_parts[i], (IPTNode) in_parts[i + 1]);
        }
        return node;
    }
}
