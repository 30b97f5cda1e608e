package com.wellerix.sqlengine.aeprocessor.aetree.bool;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

/**
 * NOT operand; children [operand].
 */
public class AENot extends AEBooleanExpr
{
    public AENot(AEBooleanExpr in_operand)
    {
        // The operand becomes child 0, which getOperand casts back to AEBooleanExpr.
        super(in_operand);
    }

    /**
     * @return The negated predicate.
     */
    public AEBooleanExpr getOperand()
    {
        return (AEBooleanExpr) getChild(0);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
