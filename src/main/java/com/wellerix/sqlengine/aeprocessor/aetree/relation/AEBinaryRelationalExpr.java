package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;

/**
 * Base of the joins: children [left, right, ...]; the columns are the left's then the right's.
 */
public abstract class AEBinaryRelationalExpr extends AERelationalExpr
{
    /**
     * @param in_children The left and right operands, then the others.
     */
    protected AEBinaryRelationalExpr(IAENode... in_children)
    {
        super(in_children);
    }

    /**
     * @return The left operand.
     */
    public AERelationalExpr getLeftOperand()
    {
        return (AERelationalExpr) getChild(0);
    }

    /**
     * @return The right operand.
     */
    public AERelationalExpr getRightOperand()
    {
        return (AERelationalExpr) getChild(1);
    }

    @Override
    public int getColumnCount()
    {
        // Recomputed on each call, so it follows later changes to either operand.
        return getLeftOperand().getColumnCount() + getRightOperand().getColumnCount();
    }

    @Override
    public IColumn getColumn(int in_index)
    {
        int leftCount = getLeftOperand().getColumnCount();
        // Example: with a left of 3 columns and a right of 2, index 4 maps to right column 1. Any
        // index at or past leftCount goes to the right operand.
        return (in_index < leftCount) ?
            getLeftOperand().getColumn(in_index) : getRightOperand().getColumn(in_index - leftCount);
    }
}
