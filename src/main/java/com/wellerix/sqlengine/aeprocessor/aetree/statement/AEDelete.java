package com.wellerix.sqlengine.aeprocessor.aetree.statement;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.support.exceptions.ErrorException;

/**
 * DELETE FROM table [WHERE condition]; children [table, condition].
 */
public class AEDelete extends AERowCountStatement
{
    /**
     * @param in_condition The WHERE condition, AEBooleanTrue without WHERE.
     */
    public AEDelete(AETable in_table, AEBooleanExpr in_condition)
    {
        // The condition has to be non-null. A null would not be kept as a child, and getCondition
        // would then have no child 1.
        super(in_table, in_condition);
    }

    /**
     * @return The target table.
     */
    public AETable getTable()
    {
        return (AETable) getChild(0);
    }

    /**
     * @return The condition, AEBooleanTrue without WHERE.
     */
    public AEBooleanExpr getCondition()
    {
        return (AEBooleanExpr) getChild(1);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
