package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.AENode;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

/**
 * WHEN value THEN result of a simple CASE; children [when, then].
 */
public class AESimpleWhenClause extends AENode
{
    public AESimpleWhenClause(AEValueExpr in_when, AEValueExpr in_then)
    {
        // Child order is fixed as WHEN, then THEN. The getters read positions 0 and 1.
        super(in_when, in_then);
    }

    /**
     * @return The value compared with the case operand.
     */
    public AEValueExpr getWhenExpression()
    {
        // This is typed from the case operand when it is an unset parameter.
        return (AEValueExpr) getChild(0);
    }

    /**
     * @return The result.
     */
    public AEValueExpr getThenExpression()
    {
        return (AEValueExpr) getChild(1);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
