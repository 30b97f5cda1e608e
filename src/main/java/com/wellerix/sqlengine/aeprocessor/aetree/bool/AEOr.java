package com.wellerix.sqlengine.aeprocessor.aetree.bool;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

/**
 * left OR right.
 */
public class AEOr extends AEBinaryBooleanExpr
{
    public AEOr(AEBooleanExpr in_left, AEBooleanExpr in_right)
    {
        super(in_left, in_right);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        // Dispatches to the visitor's AEOr overload; the operands are the two children passed to
        // the base.
        return in_visitor.visit(this);
    }
}
