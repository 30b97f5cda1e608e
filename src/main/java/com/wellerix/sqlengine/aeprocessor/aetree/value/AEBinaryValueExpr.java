package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.metadatautil.AEMetadataCoercionHandler.CoercionOperation;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Base of the binary operators; children [left, right].
 */
public abstract class AEBinaryValueExpr extends AEValueExpr
{
    protected AEBinaryValueExpr(AEValueExpr in_left, AEValueExpr in_right)
    {
        super(in_left, in_right);
    }

    /**
     * @return The left operand.
     */
    public AEValueExpr getLeftOperand()
    {
        return (AEValueExpr) getChild(0);
    }

    /**
     * @return The right operand.
     */
    public AEValueExpr getRightOperand()
    {
        return (AEValueExpr) getChild(1);
    }

    /**
     * Types an unset parameter operand from the other operand, then sets the result column from
     * the coercion handler.
     */
    protected void coerceOperands(SqlDataEngineContext in_context, CoercionOperation in_op)
        throws ErrorException
    {
        // Order matters only when both operands are parameters. If only the right one has a type,
        // this call gives it to the left. Two untyped parameters both stay type 0.
        AEParameter.infer(getLeftOperand(), getRightOperand());
        AEParameter.infer(getRightOperand(), getLeftOperand());
        // This runs after inference so the handler sees the parameters' inferred columns rather
        // than the unknown type 0.
        setResultColumn(in_context.getCoercionHandler().coerceColumns(
            in_op, getLeftOperand().getColumnInfo(), getRightOperand().getColumnInfo()));
    }
}
