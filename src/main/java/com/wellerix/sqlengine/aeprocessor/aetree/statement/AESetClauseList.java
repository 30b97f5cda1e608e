package com.wellerix.sqlengine.aeprocessor.aetree.statement;

import com.wellerix.sqlengine.aeprocessor.aetree.AENodeList;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

/**
 * The SET list of an UPDATE.
 */
public class AESetClauseList extends AENodeList<AESetClause>
{
    /**
     * Dispatches on this type so the visitor's AESetClauseList overload is chosen.
     */
    @Override
    public <R> R acceptVisitor(IAENodeVisitor<R> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
