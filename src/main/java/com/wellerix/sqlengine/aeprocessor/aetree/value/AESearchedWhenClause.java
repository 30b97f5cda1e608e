package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.AENode;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.wellerix.support.exceptions.ErrorException;

/**
 * WHEN condition THEN result of a searched CASE; children [condition, then].
 */
public class AESearchedWhenClause extends AENode
{
    public AESearchedWhenClause(AEBooleanExpr in_condition, AEValueExpr in_then)
    {
        // The getters index by the order [condition, then]. AESearchedCase reads getThenExpression
        // to type the CASE.
        super(in_condition, in_then);
    }

    /**
     * @return The condition.
     */
    public AEBooleanExpr getWhenCondition()
    {
        return (AEBooleanExpr) getChild(0);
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
