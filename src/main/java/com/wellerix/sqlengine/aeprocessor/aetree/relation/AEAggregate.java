package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Grouping and aggregation; children [operand, aggregate functions, group keys]. The group keys
 * child is left out without GROUP BY. The columns are the group keys then the aggregates.
 */
public class AEAggregate extends AEUnaryRelationalExpr
{
    /**
     * @param in_groupList The GROUP BY keys, or null without GROUP BY.
     */
    public AEAggregate(AERelationalExpr in_operand, AEValueExprList in_aggregateList, AEValueExprList in_groupList)
    {
        // A null group list is not kept as a child, which leaves two children. getGroupList tells
        // the two shapes apart by the child count.
        super(in_operand, in_aggregateList, in_groupList);
    }

    /**
     * @return The aggregate functions.
     */
    public AEValueExprList getAggregateList()
    {
        return (AEValueExprList) getChild(1);
    }

    /**
     * @return The group keys; empty without GROUP BY.
     */
    public AEValueExprList getGroupList()
    {
        // Without GROUP BY a fresh empty list is returned on each call, so adding to it does not
        // change the node.
        return (3 == getNumChildren()) ? (AEValueExprList) getChild(2) : new AEValueExprList();
    }

    @Override
    public int getColumnCount()
    {
        return getGroupList().getNumChildren() + getAggregateList().getNumChildren();
    }

    @Override
    public IColumn getColumn(int in_index)
    {
        int groupCount = getGroupList().getNumChildren();
        // Example: with 2 group keys and 3 aggregates, index 1 is group key 1 and index 3 is
        // aggregate 1.
        return (in_index < groupCount) ?
            getGroupList().getChild(in_index).getColumn() :
            getAggregateList().getChild(in_index - groupCount).getColumn();
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
