package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A stand-in for a value computed below it (an aggregate or a group key of an AEAggregate). The
 * referred value is not a child.
 */
public class AEProxyColumn extends AEValueExpr
{
    /**
     * This is not a child, so reprocessMetadata does not update it through this node.
     */
    private final AEValueExpr m_referToValue;

    /**
     * @param in_referToValue The value this proxy stands for.
     */
    public AEProxyColumn(AEValueExpr in_referToValue)
    {
        m_referToValue = in_referToValue;
    }

    /**
     * @return The value this proxy stands for.
     */
    public AEValueExpr getReferToValue()
    {
        return m_referToValue;
    }

    @Override
    public IColumn getColumn()
    {
        // This delegates on each call, so it follows the referred value's current column after
        // that value is recomputed.
        return m_referToValue.getColumn();
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
