package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A filter: WHERE, or HAVING over an AEAggregate; children [operand, condition].
 */
public class AESelect extends AEUnaryRelationalExpr
{
    public AESelect(AERelationalExpr in_operand, AEBooleanExpr in_condition)
    {
        // Filters rows only; the columns pass through from the operand. Under HAVING the operand
        // is an AEAggregate, so the condition sees the group keys, then the aggregates.
        super(in_operand, in_condition);
    }

    /**
     * @return The condition.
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
