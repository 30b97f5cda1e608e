package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.AENodeList;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * CASE operand WHEN value THEN result ... ELSE result END; children [operand, when clauses,
 * else]. The ELSE is an AENull when not written.
 */
public class AESimpleCase extends AEValueExpr
{
    public AESimpleCase(AEValueExpr in_operand, AENodeList<AESimpleWhenClause> in_whenClauses, AEValueExpr in_else)
    {
        // Child order is fixed as operand, WHEN list, ELSE. The getters below read positions 0, 1
        // and 2.
        super(in_operand, in_whenClauses, in_else);
    }

    /**
     * @return The value compared with each WHEN value.
     */
    public AEValueExpr getCaseOperand()
    {
        return (AEValueExpr) getChild(0);
    }

    /**
     * @return The WHEN clauses.
     */
    @SuppressWarnings("unchecked")
    public AENodeList<AESimpleWhenClause> getWhenClauseList()
    {
        return (AENodeList<AESimpleWhenClause>) getChild(1);
    }

    /**
     * @return The ELSE result, never null.
     */
    public AEValueExpr getElseOperand()
    {
        return (AEValueExpr) getChild(2);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    /**
     * Checks each WHEN value against the operand as a comparison, and coerces the results.
     */
    @Override
    public void updateMetadata(SqlDataEngineContext in_context) throws ErrorException
    {
        List<AEValueExpr> results = new ArrayList<AEValueExpr>();
        // Each WHEN value is checked against the operand on its own. The THEN results are only
        // gathered here and are typed together once the loop ends.
        for (int i = 0; i < getWhenClauseList().getNumChildren(); i++)
        {
            AESimpleWhenClause when = getWhenClauseList().getChild(i);
            // This runs before the check, so a WHEN value that is an unset parameter takes the
            // operand's type first.
            AEParameter.infer(when.getWhenExpression(), getCaseOperand());
            // The returned column is not used. The call is made so that a WHEN value whose type
            // cannot be compared with the operand raises an error.
            in_context.getCoercionHandler().coerceComparisonColumns(
                getCaseOperand().getColumnInfo(), when.getWhenExpression().getColumnInfo());
            results.add(when.getThenExpression());
        }
        // The ELSE is always present (an AENull when omitted), so it always takes part in the
        // result type. It goes last, so the first THEN seeds the coercion.
        results.add(getElseOperand());
        setResultColumn(coerceResults(in_context, results));
    }
}
