package com.wellerix.sqlengine.aeprocessor.aetree.statement;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.support.exceptions.ErrorException;

/**
 * UPDATE table SET ... [WHERE condition]; children [table, set clauses, condition].
 */
public class AEUpdate extends AERowCountStatement
{
    /**
     * @param in_condition The WHERE condition, AEBooleanTrue without WHERE.
     */
    public AEUpdate(AETable in_table, AESetClauseList in_setClauses, AEBooleanExpr in_condition)
    {
        // The children are stored as [table, set clauses, condition], and the getters below index
        // by that position.
        super(in_table, in_setClauses, in_condition);
    }

    /**
     * @return The target table.
     */
    public AETable getTable()
    {
        return (AETable) getChild(0);
    }

    /**
     * @return The SET clauses.
     */
    public AESetClauseList getSetClauses()
    {
        return (AESetClauseList) getChild(1);
    }

    /**
     * @return The condition, AEBooleanTrue without WHERE.
     */
    public AEBooleanExpr getUpdateCondition()
    {
        // This is never a missing child: without WHERE it is the AEBooleanTrue the constructor was
        // given.
        return (AEBooleanExpr) getChild(2);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
