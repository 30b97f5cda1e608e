package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.AENodeList;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * CASE WHEN condition THEN result ... ELSE result END; children [when clauses, else]. The ELSE is
 * an AENull when not written.
 */
public class AESearchedCase extends AEValueExpr
{
    public AESearchedCase(AENodeList<AESearchedWhenClause> in_whenClauses, AEValueExpr in_else)
    {
        super(in_whenClauses, in_else);
    }

    /**
     * @return The WHEN clauses.
     */
    @SuppressWarnings("unchecked")
    public AENodeList<AESearchedWhenClause> getWhenClauseList()
    {
        return (AENodeList<AESearchedWhenClause>) getChild(0);
    }

    /**
     * @return The ELSE result, never null.
     */
    public AEValueExpr getElseClause()
    {
        return (AEValueExpr) getChild(1);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public void updateMetadata(SqlDataEngineContext in_context) throws ErrorException
    {
        // The WHEN conditions do not affect the type; only the THEN results and the ELSE do. An
        // unwritten ELSE still takes part as an AENull of type 0.
        List<AEValueExpr> results = new ArrayList<AEValueExpr>();
        for (int i = 0; i < getWhenClauseList().getNumChildren(); i++)
        {
            results.add(getWhenClauseList().getChild(i).getThenExpression());
        }
        results.add(getElseClause());
        // The type is derived from all branch results together. With no WHEN clauses, only the
        // ELSE is passed.
        setResultColumn(coerceResults(in_context, results));
    }
}
