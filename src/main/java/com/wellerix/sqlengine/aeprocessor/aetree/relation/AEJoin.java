package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.wellerix.support.exceptions.ErrorException;

/**
 * left [INNER | LEFT | RIGHT | FULL] JOIN right ON condition; children [left, right, condition],
 * built left-deep.
 */
public class AEJoin extends AEBinaryRelationalExpr
{
    /**
     * The join types; toString() is the SQL text.
     */
    public enum AEJoinType
    {
        /**
         * toString() gives the SQL text, so it differs from name(); use name() where a stable key
         * is needed.
         */
        INNER_JOIN("INNER JOIN"), LEFT_OUTER_JOIN("LEFT OUTER JOIN"), RIGHT_OUTER_JOIN("RIGHT OUTER JOIN"),
        FULL_OUTER_JOIN("FULL OUTER JOIN");

        private final String m_sql;

        private AEJoinType(String in_sql)
        {
            m_sql = in_sql;
        }

        @Override
        public String toString()
        {
            return m_sql;
        }
    }

    /**
     * The type is a field, not a child, so child 2 is always the ON condition.
     */
    private final AEJoinType m_joinType;

    public AEJoin(AEJoinType in_joinType, AERelationalExpr in_left, AERelationalExpr in_right, AEBooleanExpr in_condition)
    {
        // Order matters: getJoinCondition reads child 2, and the inherited column mapping reads
        // children 0 and 1.
        super(in_left, in_right, in_condition);
        m_joinType = in_joinType;
    }

    /**
     * @return The join type.
     */
    public AEJoinType getJoinType()
    {
        return m_joinType;
    }

    /**
     * @return The ON condition.
     */
    public AEBooleanExpr getJoinCondition()
    {
        return (AEBooleanExpr) getChild(2);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
