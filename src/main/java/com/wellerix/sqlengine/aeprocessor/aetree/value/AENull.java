package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.support.exceptions.ErrorException;

/**
 * The NULL keyword; its column has the NULL type 0.
 */
public class AENull extends AEValueExpr
{
    public AENull()
    {
        // Type 0 is skipped by AEParameter.infer, so a parameter beside NULL is not typed from it.
        setResultColumn(MetadataUtilities.createColumn(0));
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
