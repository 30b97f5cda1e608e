package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.AEMetadataCoercionHandler.CoercionOperation;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Arithmetic multiplication.
 */
public class AEMultiply extends AEBinaryValueExpr
{
    public AEMultiply(AEValueExpr in_left, AEValueExpr in_right)
    {
        super(in_left, in_right);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public void updateMetadata(SqlDataEngineContext in_context) throws ErrorException
    {
        // The result type comes from the handler's MULTIPLICATION rule. Any unset parameter
        // operand first takes the other operand's type.
        coerceOperands(in_context, CoercionOperation.MULTIPLICATION);
    }
}
