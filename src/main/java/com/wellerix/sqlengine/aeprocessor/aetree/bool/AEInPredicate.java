package com.wellerix.sqlengine.aeprocessor.aetree.bool;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.aeprocessor.metadatautil.AEMetadataCoercionHandler.CoercionOperation;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * value IN (v1, v2, ...); children [value list of one, table constructor of one-value rows].
 */
public class AEInPredicate extends AEBooleanExpr
{
    public AEInPredicate(AEValueExprList in_left, AETableConstructor in_right)
    {
        super(in_left, in_right);
    }

    /**
     * @return The tested value, as a list of one.
     */
    public AEValueExprList getLeftOperand()
    {
        return (AEValueExprList) getChild(0);
    }

    /**
     * @return The values, one per row.
     */
    public AETableConstructor getRightOperand()
    {
        return (AETableConstructor) getChild(1);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    /**
     * Types unset parameters from the other side and checks each value against the tested one.
     */
    @Override
    public void updateMetadata(SqlDataEngineContext in_context) throws ErrorException
    {
        AEValueExpr left = getLeftOperand().getChild(0);
        // With an empty table constructor the loop does not run and nothing is typed or checked.
        for (int i = 0; i < getRightOperand().getNumChildren(); i++)
        {
            // Each row is a one-value list. Only its first value is read.
            AEValueExpr value = ((AEValueExprList) getRightOperand().getChild(i)).getChild(0);
            // Per row, both directions, so a parameter as the tested value or as a row value can
            // take its type from the other side.
            AEParameter.infer(value, left);
            AEParameter.infer(left, value);
            // Each value is checked against the tested value under the IN rules, not against the
            // other rows.
            in_context.getCoercionHandler().coerceColumns(
                CoercionOperation.IN, left.getColumnInfo(), value.getColumnInfo());
        }
    }
}
