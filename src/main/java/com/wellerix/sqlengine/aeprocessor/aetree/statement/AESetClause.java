package com.wellerix.sqlengine.aeprocessor.aetree.statement;

import com.wellerix.sqlengine.aeprocessor.aetree.AENode;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * column = value of an UPDATE; children [column, value].
 */
public class AESetClause extends AENode
{
    public AESetClause(AEColumnReference in_column, AEValueExpr in_value)
    {
        // Order matters: getLeftOperand reads child 0 as the column, and getRightOperand reads
        // child 1 as the value.
        super(in_column, in_value);
    }

    /**
     * @return The updated column.
     */
    public AEColumnReference getLeftOperand()
    {
        return (AEColumnReference) getChild(0);
    }

    /**
     * @return The new value.
     */
    public AEValueExpr getRightOperand()
    {
        return (AEValueExpr) getChild(1);
    }

    /**
     * An unset parameter value takes the column's type.
     */
    @Override
    public void updateMetadata(SqlDataEngineContext in_context)
    {
        // Passes the column reference itself as the type source, so its type has to be resolved
        // before this runs.
        AEParameter.infer(getRightOperand(), getLeftOperand());
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
