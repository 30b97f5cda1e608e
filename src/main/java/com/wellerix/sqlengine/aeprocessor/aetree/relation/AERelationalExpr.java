package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.AENode;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;

/**
 * Base of the relational expressions; each has output columns.
 */
public abstract class AERelationalExpr extends AENode
{
    /**
     * Children are the inputs; each subclass defines its output columns separately through
     * getColumnCount and getColumn.
     */
    protected AERelationalExpr(IAENode... in_children)
    {
        super(in_children);
    }

    /**
     * @return The number of output columns.
     */
    public abstract int getColumnCount();

    /**
     * @param in_index 0-based column index.
     * @return The output column.
     */
    public abstract IColumn getColumn(int in_index);
}
