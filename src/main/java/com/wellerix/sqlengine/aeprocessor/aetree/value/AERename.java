package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A select-list alias (expr AS name); children [operand].
 */
public class AERename extends AEValueExpr
{
    private String m_name;

    /**
     * Makes this node the operand's parent.
     *
     * @param in_name The alias.
     * @param in_operand The renamed expression.
     */
    public AERename(String in_name, AEValueExpr in_operand)
    {
        super(in_operand);
        m_name = in_name;
        // The context is passed as null because this override never reads it. That lets the
        // constructor and setName set the column without one.
        updateMetadata(null);
    }

    /**
     * @return The renamed expression.
     */
    public AEValueExpr getOperand()
    {
        return (AEValueExpr) getChild(0);
    }

    /**
     * @return The alias.
     */
    public String getLabel()
    {
        return m_name;
    }

    /**
     * Changes the alias, which is also the result column's name and label.
     */
    public void setName(String in_name)
    {
        m_name = in_name;
        // The column is recomputed at once so its name matches the new alias.
        updateMetadata(null);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public void updateMetadata(SqlDataEngineContext in_context)
    {
        setResultColumn(MetadataUtilities.copyColumn(getOperand().getColumn(), m_name));
    }
}
