package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * COUNT(*), typed BIGINT.
 */
public class AECountStarAggrFn extends AEValueExpr
{
    public AECountStarAggrFn()
    {
        // The type never depends on input, so it is set once here.
        setResultColumn(MetadataUtilities.createColumn(Types.BIGINT));
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
