package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;

/**
 * Base of the relational operators whose first child is the operand whose columns they pass on.
 */
public abstract class AEUnaryRelationalExpr extends AERelationalExpr
{
    /**
     * @param in_children The operand, then the others; null entries are skipped.
     */
    protected AEUnaryRelationalExpr(IAENode... in_children)
    {
        super(in_children);
    }

    /**
     * @return The operand.
     */
    public AERelationalExpr getOperand()
    {
        // Subclasses add their other children after the operand, so child 0 is always the operand.
        return (AERelationalExpr) getChild(0);
    }

    @Override
    public int getColumnCount()
    {
        return getOperand().getColumnCount();
    }

    @Override
    public IColumn getColumn(int in_index)
    {
        // A pass-through by default; AEProject and AEAggregate override it to report their own
        // output.
        return getOperand().getColumn(in_index);
    }
}
