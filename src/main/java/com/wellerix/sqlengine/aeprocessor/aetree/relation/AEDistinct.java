package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

/**
 * SELECT DISTINCT; children [project or sort].
 */
public class AEDistinct extends AEUnaryRelationalExpr
{
    public AEDistinct(AERelationalExpr in_operand)
    {
        // Adds no columns; getColumnCount and getColumn pass the operand's through unchanged.
        super(in_operand);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
