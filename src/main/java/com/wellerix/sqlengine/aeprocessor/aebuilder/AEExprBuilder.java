package com.wellerix.sqlengine.aeprocessor.aebuilder;

import static com.wellerix.sqlengine.aeprocessor.aebuilder.AEBuilder.child;
import static com.wellerix.sqlengine.aeprocessor.aebuilder.AEBuilder.type;

import com.wellerix.sqlengine.aeprocessor.AEUtils;
import com.wellerix.sqlengine.aeprocessor.aetree.AENodeList;
import com.wellerix.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEComparison.ComparisonOpType;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEExistsPredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEInPredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AELikePredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AENot;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AENullPredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEOr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEAdd;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEConcat;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AECountStarAggrFn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEDivide;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEGeneralAggrFn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEMultiply;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AENegate;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AENull;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AESearchedCase;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AESearchedWhenClause;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AESimpleCase;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AESimpleWhenClause;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AESubtract;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueSubQuery;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.wellerix.sqlengine.parser.parsetree.PTFlagNode;
import com.wellerix.sqlengine.parser.parsetree.PTListNode;
import com.wellerix.sqlengine.parser.parsetree.PTLiteralNode;
import com.wellerix.sqlengine.parser.type.PTFlagType;
import com.wellerix.sqlengine.parser.type.PTLiteralType;
import com.wellerix.sqlengine.parser.type.PTNonterminalType;
import com.wellerix.sqlengine.parser.type.PTPositionalType;
import com.wellerix.sqlengine.utilities.SQLEngineMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.util.List;

/**
 * Builds value expressions and predicates of one clause against a scope. In the select list,
 * HAVING and ORDER BY of an aggregating query it works in grouped mode: aggregates are collected
 * into the aggregate list and GROUP BY expressions, and the values made of them, are replaced by
 * proxy columns; other local columns are errors.
 */
final class AEExprBuilder
{
    private final AEBuilder m_builder;

    private final AEScope m_scope;

    /** Parse-tree text of the GROUP BY expressions, null outside grouped mode. */
    private final List<String> m_groupTexts;

    /**
     * Index i here matches index i of m_groupTexts.
     */
    private final AEValueExprList m_groupList;

    /**
     * Shared with the caller; in grouped mode every aggregate met is appended here.
     */
    private final AEValueExprList m_aggregateList;

    AEExprBuilder(AEBuilder in_builder, AEScope in_scope)
    {
        // All lists null means non-grouped mode, in which aggregate() throws.
        this(in_builder, in_scope, null, null, null);
    }

    /**
     * Grouped mode.
     */
    AEExprBuilder(
        AEBuilder in_builder,
        AEScope in_scope,
        List<String> in_groupTexts,
        AEValueExprList in_groupList,
        AEValueExprList in_aggregateList)
    {
        m_builder = in_builder;
        m_scope = in_scope;
        m_groupTexts = in_groupTexts;
        m_groupList = in_groupList;
        m_aggregateList = in_aggregateList;
    }

    static SQLEngineException unsupported(String in_construct)
    {
        return SQLEngineExceptionFactory.unsupportedConstructException(in_construct);
    }

    /**
     * @return One value per list element.
     */
    AEValueExprList buildValues(PTListNode in_list) throws ErrorException
    {
        AEValueExprList values = new AEValueExprList();
        for (int i = 0; i < in_list.numChildren(); i++)
        {
            values.addNode(buildValue(in_list.getChild(i)));
        }
        return values;
    }

    /**
     * @return A local column reference in grouped mode as a proxy of its GROUP BY key; otherwise
     * the reference itself.
     */
    AEValueExpr column(AEColumnReference in_reference) throws ErrorException
    {
        // References to an outer query's relations pass through unchanged, even in grouped mode;
        // only local columns must be grouped.
        if (null == m_groupTexts || !m_scope.isLocal(in_reference.getNamedRelationalExpr()))
        {
            return in_reference;
        }
        // Matched by relation identity and column number, not by text, so GROUP BY t.a also covers
        // a plain a in the select list.
        for (int i = 0; i < m_groupList.getNumChildren(); i++)
        {
            AEValueExpr key = m_groupList.getChild(i);
            if (key instanceof AEColumnReference &&
                ((AEColumnReference) key).getNamedRelationalExpr() == in_reference.getNamedRelationalExpr() &&
                ((AEColumnReference) key).getColumnNum() == in_reference.getColumnNum())
            {
                return new AEProxyColumn(key);
            }
        }
        // Reached only when no plain-column key matches. Whole grouped expressions were already
        // caught in buildValue before descending to their columns.
        throw new SQLEngineException(SQLEngineMessageKey.NON_GROUPED_COLUMN.name(), in_reference.getName());
    }

    AEValueExpr buildValue(IPTNode in_node) throws ErrorException
    {
        if (null != m_groupTexts)
        {
            // The parse-tree text of the whole node is compared, ignoring case, before anything
            // else. So with GROUP BY a + b, SELECT A + B becomes one proxy and its columns are
            // never checked on their own.
            for (int i = 0; i < m_groupTexts.size(); i++)
            {
                if (m_groupTexts.get(i).equalsIgnoreCase(in_node.toString()))
                {
                    return new AEProxyColumn(m_groupList.getChild(i));
                }
            }
        }
        if (in_node instanceof PTLiteralNode)
        {
            return literal((PTLiteralNode) in_node);
        }
        if (in_node instanceof PTDynamicParameterNode)
        {
            return m_builder.newParameter((PTDynamicParameterNode) in_node);
        }
        PTNonterminalType type = type(in_node);
        // Terminal and list nodes other than literals and markers are not values.
        if (null == type)
        {
            throw unsupported(in_node.toString());
        }
        switch (type)
        {
            case COLUMN_REFERENCE:
                return column(m_scope.resolve(
                    ident(in_node, PTPositionalType.SCHEMA_IDENT),
                    ident(in_node, PTPositionalType.TABLE_IDENT),
                    ident(in_node, PTPositionalType.COLUMN_NAME)));
            case SELECT_STATEMENT:
            case UNION:
            {
                AERelationalExpr query = new AEQueryBuilder(m_builder, m_scope).buildQuery(in_node);
                // A scalar subquery must yield exactly one column; its row count is not checked
                // here. The current scope is its outer scope, so it may refer to this query's
                // columns.
                AEBuilder.checkCount(1, query.getColumnCount());
                return m_builder.md(new AEValueSubQuery(query));
            }
            case BINARY_PLUS_SIGN:
                return m_builder.md(new AEAdd(left(in_node), right(in_node)));
            case BINARY_MINUS_SIGN:
                return m_builder.md(new AESubtract(left(in_node), right(in_node)));
            case MULTIPLICATION_SIGN:
                return m_builder.md(new AEMultiply(left(in_node), right(in_node)));
            case DIVISION_SIGN:
                return m_builder.md(new AEDivide(left(in_node), right(in_node)));
            case CONCAT_SIGN:
                return new AEConcat(m_builder.getContext().getCoercionHandler(), left(in_node), right(in_node));
            case UNARY_MINUS_SIGN:
                return m_builder.md(new AENegate(buildValue(child(in_node, PTPositionalType.SINGLE_CHILD))));
            case SCALAR_FUNCTION:
            {
                String name = ident(in_node, PTPositionalType.FUNCTION_NAME);
                AEValueExprList args = buildValues((PTListNode) child(in_node, PTPositionalType.ARGUMENTS));
                // The function is chosen by name together with the argument count.
                return function(ScalarFunctionID.find(name, args.getNumChildren()), name, args);
            }
            case CAST:
            case CONVERT:
                return cast(in_node, type);
            case COALESCE:
            {
                PTListNode args = (PTListNode) child(in_node, PTPositionalType.SINGLE_CHILD);
                // COALESCE(a, b, c) becomes IFNULL(a, IFNULL(b, c)), built from the last argument
                // backwards. A single argument is returned as it is.
                AEValueExpr result = buildValue(args.getChild(args.numChildren() - 1));
                for (int i = args.numChildren() - 2; 0 <= i; i--)
                {
                    AEValueExprList pair = new AEValueExprList();
                    pair.addNode(buildValue(args.getChild(i)));
                    pair.addNode(result);
                    result = function(ScalarFunctionID.IFNULL, ScalarFunctionID.IFNULL.getName(), pair);
                }
                return result;
            }
            case NULLIF:
            {
                // CASE WHEN left = right THEN NULL ELSE left END
                AENodeList<AESearchedWhenClause> whens = new AENodeList<AESearchedWhenClause>();
                // The left operand is built twice: once for the comparison and once as the ELSE
                // value. A marker in it gives two parameter nodes with a single registration.
                whens.addNode(new AESearchedWhenClause(
                    comparison(ComparisonOpType.EQUAL, in_node, PTPositionalType.BINARY_LEFT, PTPositionalType.BINARY_RIGHT),
                    new AENull()));
                return m_builder.md(new AESearchedCase(whens, left(in_node)));
            }
            case SIMPLE_CASE:
            {
                // Built once and compared with each WHEN value.
                AEValueExpr operand = buildValue(child(in_node, PTPositionalType.VALUE_EXPRESSION));
                AENodeList<AESimpleWhenClause> whens = new AENodeList<AESimpleWhenClause>();
                PTListNode list = (PTListNode) child(in_node, PTPositionalType.WHEN_CLAUSE_LIST);
                for (int i = 0; i < list.numChildren(); i++)
                {
                    whens.addNode(new AESimpleWhenClause(
                        buildValue(child(list.getChild(i), PTPositionalType.WHEN)),
                        buildValue(child(list.getChild(i), PTPositionalType.THEN))));
                }
                // Without ELSE the result is NULL.
                return m_builder.md(new AESimpleCase(operand, whens, elseValue(in_node)));
            }
            case SEARCHED_CASE:
            {
                AENodeList<AESearchedWhenClause> whens = new AENodeList<AESearchedWhenClause>();
                PTListNode list = (PTListNode) child(in_node, PTPositionalType.WHEN_CLAUSE_LIST);
                for (int i = 0; i < list.numChildren(); i++)
                {
                    whens.addNode(new AESearchedWhenClause(
                        buildCondition(child(list.getChild(i), PTPositionalType.WHEN)),
                        buildValue(child(list.getChild(i), PTPositionalType.THEN))));
                }
                return m_builder.md(new AESearchedCase(whens, elseValue(in_node)));
            }
            case AGGREGATE_FUNCTION:
                return aggregate(in_node);
            default:
                throw unsupported(type.name());
        }
    }

    AEBooleanExpr buildCondition(IPTNode in_node) throws ErrorException
    {
        PTNonterminalType type = type(in_node);
        if (null == type)
        {
            throw unsupported(in_node.toString());
        }
        switch (type)
        {
            case AND:
                return new AEAnd(buildCondition(child(in_node, PTPositionalType.BINARY_LEFT)),
                    buildCondition(child(in_node, PTPositionalType.BINARY_RIGHT)));
            case OR:
                return new AEOr(buildCondition(child(in_node, PTPositionalType.BINARY_LEFT)),
                    buildCondition(child(in_node, PTPositionalType.BINARY_RIGHT)));
            case NOT:
                return new AENot(buildCondition(child(in_node, PTPositionalType.SINGLE_CHILD)));
            case EQUALS_OP:
                return comparison(ComparisonOpType.EQUAL, in_node, PTPositionalType.BINARY_LEFT, PTPositionalType.BINARY_RIGHT);
            case NOT_EQUALS_OP:
                return comparison(ComparisonOpType.NOT_EQUAL, in_node, PTPositionalType.BINARY_LEFT, PTPositionalType.BINARY_RIGHT);
            case LESS_THAN_OP:
                return comparison(ComparisonOpType.LESS_THAN, in_node, PTPositionalType.BINARY_LEFT, PTPositionalType.BINARY_RIGHT);
            case LESS_THAN_OR_EQUALS_OP:
                return comparison(ComparisonOpType.LESS_THAN_OR_EQUAL, in_node, PTPositionalType.BINARY_LEFT, PTPositionalType.BINARY_RIGHT);
            case GREATER_THAN_OP:
                return comparison(ComparisonOpType.GREATER_THAN, in_node, PTPositionalType.BINARY_LEFT, PTPositionalType.BINARY_RIGHT);
            case GREATER_THAN_OR_EQUALS_OP:
                return comparison(ComparisonOpType.GREATER_THAN_OR_EQUAL, in_node, PTPositionalType.BINARY_LEFT, PTPositionalType.BINARY_RIGHT);
            // The value expression is built twice, once for each comparison.
            case BETWEEN:
                // x >= low AND x <= high
                return new AEAnd(
                    comparison(ComparisonOpType.GREATER_THAN_OR_EQUAL, in_node, PTPositionalType.VALUE_EXPRESSION, PTPositionalType.LOWER_BOUND),
                    comparison(ComparisonOpType.LESS_THAN_OR_EQUAL, in_node, PTPositionalType.VALUE_EXPRESSION, PTPositionalType.UPPER_BOUND));
            case IN_PREDICATE:
            {
                IPTNode values = child(in_node, PTPositionalType.BINARY_RIGHT);
                // Only a literal list of values is accepted.
                if (!(values instanceof PTListNode))
                {
                    throw unsupported("IN (subquery)");
                }
                AETableConstructor rows = new AETableConstructor();
                for (int i = 0; i < ((PTListNode) values).numChildren(); i++)
                {
                    // Each IN value becomes a one-column row.
                    rows.addRow(single(((PTListNode) values).getChild(i)));
                }
                return m_builder.md(new AEInPredicate(single(child(in_node, PTPositionalType.BINARY_LEFT)), rows));
            }
            case LIKE_PREDICATE:
            {
                IPTNode escape = child(in_node, PTPositionalType.ESCAPE);
                // ESCAPE is accepted only as a one-character string literal such as '!'. An absent
                // ESCAPE is passed on as null.
                boolean isChar = escape instanceof PTLiteralNode &&
                    PTLiteralType.CHARSTR == ((PTLiteralNode) escape).getLiteralType() &&
                    1 == ((PTLiteralNode) escape).getStringValue().length();
                if (!escape.isEmptyNode() && !isChar)
                {
                    throw unsupported("ESCAPE");
                }
                return m_builder.md(new AELikePredicate(
                    left(in_node), right(in_node), escape.isEmptyNode() ? null : buildValue(escape)));
            }
            case NULL_PREDICATE:
                return new AENullPredicate(single(child(in_node, PTPositionalType.SINGLE_CHILD)));
            case EXISTS_PREDICATE:
                // The subquery gets the current scope as its outer scope, so it may be correlated.
                return new AEExistsPredicate(new AESubQuery(new AEQueryBuilder(m_builder, m_scope)
                    .buildQuery(child(in_node, PTPositionalType.SUBQUERY)), null, null));
            default:
                throw unsupported(type.name());
        }
    }

    private AEValueExpr literal(PTLiteralNode in_node) throws ErrorException
    {
        String value = in_node.getStringValue();
        switch (in_node.getLiteralType())
        {
            case NULL:
                return new AENull();
            // Stored as USINT. For example, "-5" becomes AENegate(USINT "5").
            case SINT:
                // A negative number is the negation of the unsigned number.
                return value.startsWith("-") ?
                    m_builder.md(new AENegate(new AELiteral(PTLiteralType.USINT, value.substring(1)))) :
                    new AELiteral(PTLiteralType.USINT, value);
            default:
                return new AELiteral(in_node.getLiteralType(), value);
        }
    }

    /**
     * CAST(x AS type[(precision[, scale])]) or CONVERT(x, SQL_type): the function with the value
     * and the type as written in a DATATYPE literal.
     */
    private AEValueExpr cast(IPTNode in_node, PTNonterminalType in_type) throws ErrorException
    {
        // The type is rebuilt as text. For example, DECIMAL with precision 10 and scale 2 gives
        // "DECIMAL(10,2)".
        StringBuilder typeName = new StringBuilder(
            ((PTLiteralNode) child(in_node, PTPositionalType.DATA_TYPE)).getStringValue());
        IPTNode precision = child(in_node, PTPositionalType.PRECISION);
        // child returns null when the node has no PRECISION position. The scale is only read after
        // a precision is found.
        if (null != precision && !precision.isEmptyNode())
        {
            typeName.append('(').append(((PTLiteralNode) precision).getStringValue());
            IPTNode scale = child(in_node, PTPositionalType.SCALE);
            if (!scale.isEmptyNode())
            {
                typeName.append(',').append(((PTLiteralNode) scale).getStringValue());
            }
            typeName.append(')');
        }
        AEValueExprList args = new AEValueExprList();
        args.addNode(buildValue(child(in_node, PTPositionalType.VALUE_EXPRESSION)));
        args.addNode(new AELiteral(PTLiteralType.DATATYPE, typeName.toString()));
        // The node type's name must match a ScalarFunctionID constant (CAST or CONVERT), or
        // valueOf throws.
        ScalarFunctionID id = ScalarFunctionID.valueOf(in_type.name());
        return function(id, id.getName(), args);
    }

    private AEValueExpr function(ScalarFunctionID in_id, String in_name, AEValueExprList in_args)
        throws ErrorException
    {
        return m_builder.md(new AEScalarFn(in_id, in_name, in_args));
    }

    /**
     * In grouped mode: the aggregate is added to the aggregate list and a proxy returned.
     */
    private AEValueExpr aggregate(IPTNode in_node) throws ErrorException
    {
        // Outside grouped mode every aggregate is an error: in WHERE, in an UPDATE, or inside
        // another aggregate's operand.
        if (null == m_groupTexts)
        {
            throw new SQLEngineException(SQLEngineMessageKey.INVALID_AGGREGATE_USE.name());
        }
        IPTNode operand = child(in_node, PTPositionalType.VALUE_EXPRESSION);
        IPTNode quantifier = child(in_node, PTPositionalType.SET_QUANTIFIER);
        AEValueExpr aggregate;
        // COUNT(*) carries a flag node in place of an operand.
        if (operand instanceof PTFlagNode)
        {
            aggregate = new AECountStarAggrFn();
        }
        else
        {
            // Without DISTINCT the quantifier is ALL.
            boolean distinct = quantifier instanceof PTFlagNode &&
                PTFlagType.DISTINCT == ((PTFlagNode) quantifier).getFlagType();
            // The operand is built outside grouped mode, so an aggregate in it is an error.
            aggregate = m_builder.md(new AEGeneralAggrFn(
                AEGeneralAggrFn.AggrFnId.valueOf(ident(in_node, PTPositionalType.FUNCTION_NAME)),
                distinct ? AEGeneralAggrFn.SetQuantifier.DISTINCT : AEGeneralAggrFn.SetQuantifier.ALL,
                new AEExprBuilder(m_builder, m_scope).buildValue(operand)));
        }
        // Every occurrence is appended, so SUM(x) written twice gives two entries.
        m_aggregateList.addNode(aggregate);
        return new AEProxyColumn(aggregate);
    }

    private AEComparison comparison(
        ComparisonOpType in_op,
        IPTNode in_node,
        PTPositionalType in_left,
        PTPositionalType in_right) throws ErrorException
    {
        // Comparisons against a quantified subquery are rejected before either side is built.
        if (PTNonterminalType.QUANTIFIED_SUBQUERY == type(child(in_node, in_right)))
        {
            throw unsupported("quantified comparison");
        }
        // Each side is wrapped in a one-element value list.
        return m_builder.md(new AEComparison(
            in_op, single(child(in_node, in_left)), single(child(in_node, in_right))));
    }

    private AEValueExpr elseValue(IPTNode in_node) throws ErrorException
    {
        IPTNode elseNode = child(in_node, PTPositionalType.ELSE);
        // Without ELSE the result is NULL.
        return elseNode.isEmptyNode() ? new AENull() : buildValue(elseNode);
    }

    private AEValueExprList single(IPTNode in_node) throws ErrorException
    {
        AEValueExprList list = new AEValueExprList();
        list.addNode(buildValue(in_node));
        return list;
    }

    private AEValueExpr left(IPTNode in_node) throws ErrorException
    {
        return buildValue(child(in_node, PTPositionalType.BINARY_LEFT));
    }

    private AEValueExpr right(IPTNode in_node) throws ErrorException
    {
        return buildValue(child(in_node, PTPositionalType.BINARY_RIGHT));
    }

    static String ident(IPTNode in_node, PTPositionalType in_position)
    {
        // Null when the position is empty or holds no identifier.
        return AEUtils.getIdentifierString(child(in_node, in_position));
    }
}
