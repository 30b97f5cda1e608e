package com.wellerix.sqlengine.aeprocessor.aetree.bool;

/**
 * Base of AND and OR (strictly binary); children [left, right].
 */
public abstract class AEBinaryBooleanExpr extends AEBooleanExpr
{
    /**
     * Neither operand may be null. AENode skips nulls, so the other operand would become child 0
     * and child 1 would be missing.
     */
    protected AEBinaryBooleanExpr(AEBooleanExpr in_left, AEBooleanExpr in_right)
    {
        super(in_left, in_right);
    }

    /**
     * @return The left operand.
     */
    public AEBooleanExpr getLeftOperand()
    {
        return (AEBooleanExpr) getChild(0);
    }

    /**
     * @return The right operand.
     */
    public AEBooleanExpr getRightOperand()
    {
        return (AEBooleanExpr) getChild(1);
    }
}
