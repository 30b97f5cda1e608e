package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.sqlengine.aeprocessor.AEQColumnName;
import com.wellerix.sqlengine.aeprocessor.aetree.AENode;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataColumnInfo;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.util.List;

/**
 * Base of the value expressions; each has a result column.
 */
public abstract class AEValueExpr extends AENode
{
    /**
     * This stays null until updateMetadata sets it. getTypeMetadata, getName, getQColumnName and
     * getColumnInfo all dereference it.
     */
    private IColumn m_column;

    protected AEValueExpr(IAENode... in_children)
    {
        super(in_children);
    }

    /**
     * @return The result column metadata of the expression.
     */
    public IColumn getColumn()
    {
        return m_column;
    }

    protected void setResultColumn(IColumn in_column)
    {
        m_column = in_column;
    }

    /**
     * @return The type of the result column.
     */
    public TypeMetadata getTypeMetadata()
    {
        return getColumn().getTypeMetadata();
    }

    /**
     * @return The name of the result column (the alias for a rename).
     */
    public String getName()
    {
        return getColumn().getName();
    }

    /**
     * @return The column name as referenced (for INSERT column lists).
     */
    public AEQColumnName getQColumnName()
    {
        return new AEQColumnName(getName());
    }

    /**
     * Coerces result values (of CASE) to one column; unset parameters among them take its type.
     *
     * @return A copy of the common column.
     */
    protected static IColumn coerceResults(SqlDataEngineContext in_context, List<AEValueExpr> in_results)
        throws ErrorException
    {
        // The list must not be empty. Example: THEN CHAR(5) and ELSE VARCHAR(20) fold to
        // VARCHAR(20). CHAR and VARCHAR unite as VARCHAR, the length is the longer of the two, and
        // the result is not fixed because only one side is CHAR.
        IColumn result = in_results.get(0).getColumn();
        for (int i = 1; i < in_results.size(); i++)
        {
            result = in_context.getCoercionHandler().coerceUnionColumns(
                new MetadataColumnInfo(result, IColumnInfo.ColumnType.EXPRESSION),
                in_results.get(i).getColumnInfo());
        }
        // This runs only after the whole fold, so every unset parameter gets the final common type
        // rather than a partial one.
        for (AEValueExpr value : in_results)
        {
            AEParameter.infer(value, result);
        }
        // The copy is unnamed, so the result is not named after the first result's column.
        return MetadataUtilities.copyColumn(result, "");
    }

    /**
     * @return The result column as input to coercion and scalar function metadata.
     */
    public IColumnInfo getColumnInfo()
    {
        // The value is always described as an EXPRESSION, whatever the subclass.
        return new MetadataColumnInfo(getColumn(), IColumnInfo.ColumnType.EXPRESSION);
    }
}
