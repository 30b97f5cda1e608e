package com.wellerix.sqlengine.aeprocessor.aebuilder;

import static com.wellerix.sqlengine.aeprocessor.aebuilder.AEBuilder.child;
import static com.wellerix.sqlengine.aeprocessor.aebuilder.AEBuilder.type;
import static com.wellerix.sqlengine.aeprocessor.aebuilder.AEExprBuilder.ident;
import static com.wellerix.sqlengine.aeprocessor.aebuilder.AEExprBuilder.unsupported;

import com.wellerix.sqlengine.aeprocessor.AEUtils;
import com.wellerix.sqlengine.aeprocessor.aetree.AESortSpec;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEAggregate;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AECrossJoin;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEDistinct;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESelect;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESort;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETop;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEUnion;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AERename;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.dsiext.dataengine.OpenTableType;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.sqlengine.parser.parsetree.AbstractPTNonterminalNode;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds query expressions (SELECT and UNION) that may refer to an enclosing query's columns.
 */
final class AEQueryBuilder
{
    /** The correlation name of the derived table an ordered UNION is wrapped in. */
    private static final String UNION_NAME = "union_result";

    private final AEBuilder m_builder;

    private final AEScope m_outerScope;

    /**
     * @param in_outerScope The enclosing query's scope, or null.
     */
    AEQueryBuilder(AEBuilder in_builder, AEScope in_outerScope)
    {
        m_builder = in_builder;
        m_outerScope = in_outerScope;
    }

    /**
     * @param in_node A SELECT_STATEMENT or UNION node.
     */
    AERelationalExpr buildQuery(IPTNode in_node) throws ErrorException
    {
        // Any node that is not a UNION is taken to be a SELECT_STATEMENT.
        return (PTNonterminalType.UNION == type(in_node)) ? buildUnion(in_node) : buildSelect(in_node);
    }

    /**
     * An ordered UNION is sorted through a projection of the union as a derived table.
     */
    private AERelationalExpr buildUnion(IPTNode in_node) throws ErrorException
    {
        AERelationalExpr left = buildQuery(child(in_node, PTPositionalType.BINARY_LEFT));
        AERelationalExpr right = buildQuery(child(in_node, PTPositionalType.BINARY_RIGHT));
        AEBuilder.checkCount(left.getColumnCount(), right.getColumnCount());
        // Only an ALL flag keeps duplicates. A missing or other set quantifier gives false.
        AERelationalExpr union = m_builder.md(
            new AEUnion(left, right, isFlag(child(in_node, PTPositionalType.SET_QUANTIFIER), PTFlagType.ALL)));
        IPTNode orderBy = child(in_node, PTPositionalType.ORDER_BY);
        if (orderBy.isEmptyNode())
        {
            return union;
        }
        // ORDER BY on a UNION cannot name a branch's tables, so the union becomes a derived table
        // named UNION_NAME. Null column names keep the union's own column names.
        AESubQuery subQuery = new AESubQuery(union, UNION_NAME, null);
        // The scope's parent is the outer scope, so sort keys can still reach columns of an
        // enclosing query.
        AEScope scope = new AEScope(m_outerScope);
        scope.add(subQuery);
        AEValueExprList items = new AEValueExprList();
        // Every union column is projected in order, so ORDER BY 1..n maps onto the union's columns
        // 0..n-1.
        for (int i = 0; i < subQuery.getColumnCount(); i++)
        {
            items.addNode(new AEColumnReference(subQuery, i));
        }
        // The empty item text list means sort keys match only by ordinal or name, never by
        // repeated text. Passing false lets an unmatched key become a hidden sort item.
        return orderBy(m_builder.md(new AEProject(subQuery, items)), orderBy, new ArrayList<String>(),
            new AEExprBuilder(m_builder, scope), false);
    }

    /**
     * Builds from the bottom: FROM, WHERE, grouping and HAVING, the select list, ORDER BY,
     * DISTINCT and TOP.
     */
    private AERelationalExpr buildSelect(IPTNode in_node) throws ErrorException
    {
        IPTNode from = child(in_node, PTPositionalType.FROM);
        if (from.isEmptyNode())
        {
            throw unsupported("SELECT without FROM");
        }
        AEScope scope = new AEScope(m_outerScope);
        AERelationalExpr source = null;
        // Comma-separated FROM items are cross joined left to right: a, b, c gives ((a x b) x c).
        // Each item joins the scope as it is built.
        for (int i = 0; i < ((PTListNode) from).numChildren(); i++)
        {
            AERelationalExpr table = buildTableReference(((PTListNode) from).getChild(i), scope);
            source = (null == source) ? table : crossJoin(source, table);
        }
        AEExprBuilder plain = new AEExprBuilder(m_builder, scope);
        IPTNode where = child(in_node, PTPositionalType.WHERE);
        if (!where.isEmptyNode())
        {
            source = new AESelect(source, plain.buildCondition(where));
        }
        PTListNode selectList = (PTListNode) child(in_node, PTPositionalType.SELECT_LIST);
        IPTNode groupBy = child(in_node, PTPositionalType.GROUP_BY);
        IPTNode having = child(in_node, PTPositionalType.HAVING);
        IPTNode orderBy = child(in_node, PTPositionalType.ORDER_BY);
        AEExprBuilder itemBuilder = plain;
        AEValueExprList aggregates = new AEValueExprList();
        AEValueExprList groups = null;
        // Grouping mode starts with any of GROUP BY, HAVING, or an aggregate in the select list or
        // ORDER BY. An aggregate in WHERE alone does not start it.
        if (!groupBy.isEmptyNode() || !having.isEmptyNode() || containsAggregate(selectList) || containsAggregate(orderBy))
        {
            List<String> groupTexts = new ArrayList<String>();
            if (!groupBy.isEmptyNode())
            {
                // Group expressions are built with the plain builder. groupTexts holds one text
                // per GROUP BY child, in list order.
                groups = plain.buildValues((PTListNode) groupBy);
                for (int i = 0; i < ((PTListNode) groupBy).numChildren(); i++)
                {
                    groupTexts.add(((PTListNode) groupBy).getChild(i).toString());
                }
            }
            // With aggregates but no GROUP BY, the builder gets an empty group list while groups
            // stays null for AEAggregate. The select list is built before AEAggregate is created
            // and HAVING after it; both go through itemBuilder and its aggregates list.
            itemBuilder = new AEExprBuilder(m_builder, scope, groupTexts,
                (null == groups) ? new AEValueExprList() : groups, aggregates);
        }
        AEValueExprList projection = new AEValueExprList();
        List<String> itemTexts = new ArrayList<String>();
        for (int i = 0; i < selectList.numChildren(); i++)
        {
            IPTNode item = selectList.getChild(i);
            if (PTNonterminalType.DERIVED_COLUMN == type(item))
            {
                IPTNode value = child(item, PTPositionalType.VALUE_EXPRESSION);
                AEValueExpr expr = itemBuilder.buildValue(value);
                String alias = ident(item, PTPositionalType.AS);
                projection.addNode((null == alias) ? expr : new AERename(alias, expr));
                // The value's text lets ORDER BY match a select expression written again.
                itemTexts.add(value.toString());
                continue;
            }
            List<AENamedRelationalExpr> relations = scope.getRelations();
            // A bare * is not a nonterminal node and expands every relation of this FROM clause in
            // order. It never expands relations of an enclosing query.
            if (item instanceof AbstractPTNonterminalNode)
            {
                // t.* (QUALIFIED_ASTERISK)
                relations = new ArrayList<AENamedRelationalExpr>();
                relations.add(scope.findRelation(
                    ident(item, PTPositionalType.SCHEMA_IDENT), ident(item, PTPositionalType.TABLE_IDENT)));
            }
            for (AENamedRelationalExpr relation : relations)
            {
                for (int column = 0; column < relation.getColumnCount(); column++)
                {
                    projection.addNode(itemBuilder.column(new AEColumnReference(relation, column)));
                    // Expanded columns get a null text, so they never match by text. They can
                    // still match an ORDER BY column name.
                    itemTexts.add(null);
                }
            }
        }
        // Identity of the builder marks grouping mode.
        if (itemBuilder != plain)
        {
            source = new AEAggregate(source, aggregates, groups);
            if (!having.isEmptyNode())
            {
                source = new AESelect(source, itemBuilder.buildCondition(having));
            }
        }
        // The project is built before ORDER BY, which may append hidden items after the visible
        // ones.
        AEProject project = m_builder.md(new AEProject(source, projection));
        boolean distinct = isFlag(child(in_node, PTPositionalType.SET_QUANTIFIER), PTFlagType.DISTINCT);
        // The sort sits below AEDistinct, and AETop wraps both, so TOP counts rows after DISTINCT
        // and ordering.
        AERelationalExpr result = orderBy.isEmptyNode() ? project : orderBy(project, orderBy, itemTexts, itemBuilder, distinct);
        if (distinct)
        {
            result = new AEDistinct(result);
        }
        IPTNode top = child(in_node, PTPositionalType.TOP);
        if (!top.isEmptyNode())
        {
            // The TOP count is either a dynamic parameter or an unsigned integer literal passed as
            // its text.
            AEValueExpr count = (top instanceof PTDynamicParameterNode) ?
                m_builder.newParameter((PTDynamicParameterNode) top) :
                new AELiteral(PTLiteralType.USINT, ((PTLiteralNode) top).getStringValue());
            result = m_builder.md(new AETop(result, count, false));
        }
        return result;
    }

    /**
     * A table, derived table or joined table of FROM; tables and derived tables join the scope.
     */
    private AERelationalExpr buildTableReference(IPTNode in_node, AEScope in_scope) throws ErrorException
    {
        PTNonterminalType type = type(in_node);
        if (PTNonterminalType.TABLE_REFERENCE == type)
        {
            String correlationName = ident(in_node, PTPositionalType.CORRELATION_IDENT);
            IPTNode columnNames = child(in_node, PTPositionalType.DERIVED_COLUMN_LIST);
            IPTNode tableName = child(in_node, PTPositionalType.TABLE_NAME);
            AENamedRelationalExpr relation;
            // A TABLE_REFERENCE without a table name is a derived table.
            if (null != tableName)
            {
                if (!columnNames.isEmptyNode())
                {
                    throw unsupported("derived column list of a table");
                }
                relation = m_builder.openTable(tableName, correlationName, OpenTableType.READ_ONLY);
            }
            else
            {
                // A derived table cannot see the other tables of its FROM clause.
                AERelationalExpr query = new AEQueryBuilder(m_builder, m_outerScope)
                    .buildQuery(child(in_node, PTPositionalType.SUBQUERY));
                List<String> names = null;
                // A derived column list renames the derived table's columns and must have exactly
                // as many names as the query has columns.
                if (!columnNames.isEmptyNode())
                {
                    names = new ArrayList<String>();
                    for (int i = 0; i < ((PTListNode) columnNames).numChildren(); i++)
                    {
                        names.add(AEUtils.getIdentifierString(((PTListNode) columnNames).getChild(i)));
                    }
                    AEBuilder.checkCount(query.getColumnCount(), names.size());
                }
                relation = new AESubQuery(query, correlationName, names);
            }
            // The relation joins the scope only after it is built. Join conditions of later FROM
            // items can see it, and its own subquery cannot.
            in_scope.add(relation);
            return relation;
        }
        // Left is registered before right, so scope order follows FROM text order, which is also
        // the order * expands in.
        AERelationalExpr left = buildTableReference(child(in_node, PTPositionalType.BINARY_LEFT), in_scope);
        AERelationalExpr right = buildTableReference(child(in_node, PTPositionalType.BINARY_RIGHT), in_scope);
        if (PTNonterminalType.CROSS_JOIN == type)
        {
            return crossJoin(left, right);
        }
        checkLeftDeep(right);
        // This relies on AEJoinType having a constant named exactly like each join node type.
        // Enum.valueOf throws IllegalArgumentException for any other name.
        AEJoin.AEJoinType joinType = AEJoin.AEJoinType.valueOf(type.name());
        // The condition resolves against the whole scope so far: both sides plus any earlier
        // comma-separated FROM items.
        return new AEJoin(joinType, left, right, new AEExprBuilder(m_builder, in_scope)
            .buildCondition(child(in_node, PTPositionalType.JOIN_CONDITION)));
    }

    private static AERelationalExpr crossJoin(AERelationalExpr in_left, AERelationalExpr in_right)
        throws ErrorException
    {
        // Only the right side is checked. The left may itself be a join, giving chains like ((a x
        // b) x c).
        checkLeftDeep(in_right);
        return new AECrossJoin(in_left, in_right);
    }

    /**
     * The translators write joins left-deep only.
     */
    private static void checkLeftDeep(AERelationalExpr in_right) throws ErrorException
    {
        if (in_right instanceof AEJoin || in_right instanceof AECrossJoin)
        {
            throw unsupported("nested join on the right");
        }
    }

    /**
     * Sorts by select-list positions: an ordinal, an output column name, a select expression
     * written again, or else a new hidden projection item (not allowed with DISTINCT).
     *
     * @param in_itemTexts Parse-tree text of each visible item, null for expanded columns.
     */
    private AERelationalExpr orderBy(
        AEProject in_project,
        IPTNode in_orderBy,
        List<String> in_itemTexts,
        AEExprBuilder in_exprBuilder,
        boolean in_distinct) throws ErrorException
    {
        AEValueExprList items = in_project.getProjectionList();
        // visible is taken before any append, so ordinals and names match only select-list items.
        int visible = items.getNumChildren();
        List<AESortSpec> specs = new ArrayList<AESortSpec>();
        for (int i = 0; i < ((PTListNode) in_orderBy).numChildren(); i++)
        {
            IPTNode spec = ((PTListNode) in_orderBy).getChild(i);
            IPTNode key = child(spec, PTPositionalType.SORT_KEY);
            int column = findItem(key, items, visible, in_itemTexts);
            if (0 > column)
            {
                if (in_distinct)
                {
                    throw unsupported("ORDER BY a value not selected with DISTINCT");
                }
                // The hidden item uses the select list's builder, so in grouping mode it follows
                // the same grouping rules.
                items.addNode(in_exprBuilder.buildValue(key));
                column = items.getNumChildren() - 1;
            }
            // A sort key is ascending unless its ordering flag is DESC.
            specs.add(new AESortSpec(column, !isFlag(child(spec, PTPositionalType.ORDERING), PTFlagType.DESC)));
        }
        // Passing the visible count marks every later item as a hidden sort item.
        return new AESort(in_project, specs, visible);
    }

    private static int findItem(IPTNode in_key, AEValueExprList in_items, int in_visible, List<String> in_itemTexts)
        throws ErrorException
    {
        if (in_key instanceof PTLiteralNode && PTLiteralType.USINT == ((PTLiteralNode) in_key).getLiteralType())
        {
            String text = ((PTLiteralNode) in_key).getStringValue();
            // Texts over 9 digits are forced to 0 so parseInt cannot overflow an int; 999999999
            // still fits. 0 and anything past the visible count fail: with 2 visible items, 2
            // gives index 1 and 3 is an error.
            int ordinal = (9 < text.length()) ? 0 : Integer.parseInt(text);
            if (1 > ordinal || in_visible < ordinal)
            {
                throw new SQLEngineException(SQLEngineMessageKey.INVALID_ORDER_BY_ORDINAL.name(), text);
            }
            return ordinal - 1;
        }
        // Only an unqualified name is matched against item names, case-insensitively, and the
        // first match wins. Items carry a name only as an alias, a column reference, or a proxy of
        // a column reference.
        if (PTNonterminalType.COLUMN_REFERENCE == type(in_key) && null == ident(in_key, PTPositionalType.TABLE_IDENT))
        {
            String name = ident(in_key, PTPositionalType.COLUMN_NAME);
            for (int i = 0; i < in_visible; i++)
            {
                AEValueExpr item = in_items.getChild(i);
                boolean isNamed = item instanceof AERename || item instanceof AEColumnReference ||
                    (item instanceof AEProxyColumn && ((AEProxyColumn) item).getReferToValue() instanceof AEColumnReference);
                if (isNamed && name.equalsIgnoreCase(item.getName()))
                {
                    return i;
                }
            }
        }
        // A null text never matches. With an empty text list this loop finds nothing.
        for (int i = 0; i < in_itemTexts.size(); i++)
        {
            if (in_key.toString().equalsIgnoreCase(in_itemTexts.get(i)))
            {
                return i;
            }
        }
        // -1 tells the caller to add a hidden sort item.
        return -1;
    }

    private static boolean isFlag(IPTNode in_node, PTFlagType in_flag)
    {
        // False for any node that is not a flag node, including an empty child.
        return in_node instanceof PTFlagNode && in_flag == ((PTFlagNode) in_node).getFlagType();
    }

    /**
     * @return True if an aggregate function occurs outside subqueries.
     */
    private static boolean containsAggregate(IPTNode in_node)
    {
        PTNonterminalType type = type(in_node);
        if (PTNonterminalType.AGGREGATE_FUNCTION == type)
        {
            return true;
        }
        // Recursion stops at nested SELECT and UNION nodes, so an aggregate inside a subquery does
        // not put this query into grouping mode.
        if (in_node.isTerminalNode() || PTNonterminalType.SELECT_STATEMENT == type || PTNonterminalType.UNION == type)
        {
            return false;
        }
        for (Iterator<IPTNode> children = ((AbstractPTNonterminalNode) in_node).getChildItr(); children.hasNext(); )
        {
            if (containsAggregate(children.next()))
            {
                return true;
            }
        }
        return false;
    }
}
