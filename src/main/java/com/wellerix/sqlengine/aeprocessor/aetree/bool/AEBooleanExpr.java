package com.wellerix.sqlengine.aeprocessor.aetree.bool;

import com.wellerix.sqlengine.aeprocessor.aetree.AENode;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;

/**
 * Base of the predicates.
 */
public abstract class AEBooleanExpr extends AENode
{
    /**
     * AENode skips null children, so indices count only the non-null ones.
     */
    protected AEBooleanExpr(IAENode... in_children)
    {
        super(in_children);
    }
}
