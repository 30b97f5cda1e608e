package com.wellerix.sqlengine.aeprocessor.aetree.bool;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * left op right; children [left list, right list], one value each.
 */
public class AEComparison extends AEBooleanExpr
{
    /**
     * The comparison operators; toString() is the SQL operator.
     */
    public enum ComparisonOpType
    {
        EQUAL("="), NOT_EQUAL("<>"), LESS_THAN("<"), LESS_THAN_OR_EQUAL("<="), GREATER_THAN(">"),
        GREATER_THAN_OR_EQUAL(">=");

        private final String m_sql;

        private ComparisonOpType(String in_sql)
        {
            m_sql = in_sql;
        }

        @Override
        public String toString()
        {
            return m_sql;
        }
    }

    private final ComparisonOpType m_comparisonOp;

    /**
     * Each list must hold at least one value. updateMetadata reads only element 0 of each side.
     */
    public AEComparison(ComparisonOpType in_comparisonOp, AEValueExprList in_left, AEValueExprList in_right)
    {
        super(in_left, in_right);
        m_comparisonOp = in_comparisonOp;
    }

    /**
     * @return The operator.
     */
    public ComparisonOpType getComparisonOp()
    {
        return m_comparisonOp;
    }

    /**
     * @return The left operand list.
     */
    public AEValueExprList getLeftOperand()
    {
        return (AEValueExprList) getChild(0);
    }

    /**
     * @return The right operand list.
     */
    public AEValueExprList getRightOperand()
    {
        return (AEValueExprList) getChild(1);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    /**
     * Types an unset parameter from the other side and checks that the sides are comparable.
     */
    @Override
    public void updateMetadata(SqlDataEngineContext in_context) throws ErrorException
    {
        AEValueExpr left = getLeftOperand().getChild(0);
        AEValueExpr right = getRightOperand().getChild(0);
        // Tried in both directions, so a parameter on either side can take its type from the
        // other.
        AEParameter.infer(left, right);
        AEParameter.infer(right, left);
        // Runs after inference, so a parameter's column info is set before the two sides are
        // checked as comparable.
        in_context.getCoercionHandler().coerceComparisonColumns(left.getColumnInfo(), right.getColumnInfo());
    }
}
