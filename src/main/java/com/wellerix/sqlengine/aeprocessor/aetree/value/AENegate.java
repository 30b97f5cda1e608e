package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Unary minus; children [operand].
 */
public class AENegate extends AEValueExpr
{
    public AENegate(AEValueExpr in_operand)
    {
        super(in_operand);
    }

    /**
     * @return The negated expression.
     */
    public AEValueExpr getOperand()
    {
        return (AEValueExpr) getChild(0);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public void updateMetadata(SqlDataEngineContext in_context)
    {
        // The operand's type is kept, with an empty name. This node infers no type for a parameter
        // operand.
        setResultColumn(MetadataUtilities.copyColumn(getOperand().getColumn(), ""));
    }
}
