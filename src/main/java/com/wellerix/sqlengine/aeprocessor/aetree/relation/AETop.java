package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * TOP n / LIMIT n; children [operand, count (an integer literal or a parameter)].
 */
public class AETop extends AEUnaryRelationalExpr
{
    private final boolean m_isPercent;

    public AETop(AERelationalExpr in_operand, AEValueExpr in_count, boolean in_isPercent)
    {
        super(in_operand, in_count);
        // The percent flag is kept as a field, not a child, so the children stay [operand, count].
        m_isPercent = in_isPercent;
    }

    /**
     * @return True for TOP n PERCENT.
     */
    public boolean isPercent()
    {
        return m_isPercent;
    }

    /**
     * A parameter count is typed INTEGER.
     */
    @Override
    public void updateMetadata(SqlDataEngineContext in_context)
    {
        // Only the count is typed, and it is typed INTEGER for PERCENT as well. The operand's
        // columns are not touched.
        AEParameter.infer((AEValueExpr) getChild(1), MetadataUtilities.createColumn(Types.INTEGER));
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
