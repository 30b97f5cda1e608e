package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataColumnInfo;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A dynamic parameter marker (?), numbered from 1 in text order.
 */
public class AEParameter extends AEValueExpr
{
    private final int m_index;

    /**
     * This is the type bound by the application, and it takes precedence over the inferred column.
     */
    private IColumn m_setColumn;

    /**
     * This starts as the unknown type 0, so getColumn has a column to return before any inference.
     */
    private IColumn m_inferredColumn = MetadataUtilities.createColumn(0);

    /**
     * @param in_index The 1-based parameter number.
     */
    public AEParameter(int in_index)
    {
        m_index = in_index;
    }

    /**
     * Types an expression from another when it is a parameter without a type set by the
     * application.
     */
    public static void infer(AEValueExpr in_target, AEValueExpr in_source)
    {
        infer(in_target, in_source.getColumn());
    }

    /**
     * Types an expression from a column when it is a parameter without a type set by the
     * application; an unknown type is ignored.
     */
    public static void infer(AEValueExpr in_target, IColumn in_column)
    {
        // A type-0 column does not overwrite an earlier inference, but a later known type does. It
        // is written even when a type is set; getInferredOrSetColumn still prefers the set one.
        if (in_target instanceof AEParameter && 0 != in_column.getTypeMetadata().getType())
        {
            ((AEParameter) in_target).m_inferredColumn = in_column;
        }
    }

    /**
     * @return The 1-based parameter number.
     */
    public int getIndex()
    {
        return m_index;
    }

    /**
     * @return The column set by {@link #setColumn(IColumn)}, else the inferred one, else a column
     * of the unknown type 0.
     */
    public IColumn getInferredOrSetColumn()
    {
        if (null != m_setColumn)
        {
            return m_setColumn;
        }
        return m_inferredColumn;
    }

    /**
     * Sets the parameter's type as bound by the application; call
     * AEStatements.reprocessMetadata() afterwards.
     */
    public void setColumn(IColumn in_column)
    {
        // Nodes above are not recomputed here. Their result columns keep the old type until
        // reprocessMetadata runs.
        m_setColumn = in_column;
    }

    @Override
    public IColumn getColumn()
    {
        return getInferredOrSetColumn();
    }

    @Override
    public IColumnInfo getColumnInfo()
    {
        // PARAMETER_SET and PARAMETER_UNSET tell handlers whether the type came from the
        // application or from inference.
        return new MetadataColumnInfo(getColumn(), (null == m_setColumn) ?
            IColumnInfo.ColumnType.PARAMETER_UNSET : IColumnInfo.ColumnType.PARAMETER_SET);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
