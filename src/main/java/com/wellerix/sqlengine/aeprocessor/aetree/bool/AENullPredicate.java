package com.wellerix.sqlengine.aeprocessor.aetree.bool;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.support.exceptions.ErrorException;

/**
 * operand IS NULL; children [operand list of one value].
 */
public class AENullPredicate extends AEBooleanExpr
{
    /**
     * Takes a list rather than a bare value. This constructor does not check that the list holds
     * exactly one entry.
     */
    public AENullPredicate(AEValueExprList in_operand)
    {
        super(in_operand);
    }

    /**
     * @return The tested value, as a list of one.
     */
    public AEValueExprList getOperand()
    {
        return (AEValueExprList) getChild(0);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
