package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

/**
 * FROM a, b or a CROSS JOIN b; children [left, right], built left-deep.
 */
public class AECrossJoin extends AEBinaryRelationalExpr
{
    public AECrossJoin(AERelationalExpr in_left, AERelationalExpr in_right)
    {
        // For FROM a, b, c the tree is CrossJoin(CrossJoin(a, b), c), so the columns come out in
        // FROM order.
        super(in_left, in_right);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
