package com.wellerix.sqlengine.aeprocessor.aetree.statement;

import com.wellerix.sqlengine.aeprocessor.aetree.AENode;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;

/**
 * A statement that returns a row count.
 */
public abstract class AERowCountStatement extends AENode implements IAEStatement
{
    protected AERowCountStatement(IAENode... in_children)
    {
        // Adds no behaviour; subclasses pass their children straight through.
        super(in_children);
    }
}
