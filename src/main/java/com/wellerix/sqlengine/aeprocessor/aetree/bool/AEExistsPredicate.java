package com.wellerix.sqlengine.aeprocessor.aetree.bool;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.wellerix.support.exceptions.ErrorException;

/**
 * EXISTS (query); children [subquery without correlation name].
 */
public class AEExistsPredicate extends AEBooleanExpr
{
    public AEExistsPredicate(AESubQuery in_operand)
    {
        // No updateMetadata override, so no types are derived from the subquery at this node.
        super(in_operand);
    }

    /**
     * @return The subquery.
     */
    public AESubQuery getOperand()
    {
        return (AESubQuery) getChild(0);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
