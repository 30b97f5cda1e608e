package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.AENodeList;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A list of value expressions: select lists, group lists, VALUES rows, comparison operands,
 * function arguments.
 */
public class AEValueExprList extends AENodeList<AEValueExpr>
{
    /**
     * Visitors receive this node through their AEValueExprList overload.
     */
    @Override
    public <R> R acceptVisitor(IAENodeVisitor<R> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
