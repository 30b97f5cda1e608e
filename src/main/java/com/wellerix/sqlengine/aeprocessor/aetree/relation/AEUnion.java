package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataColumnInfo;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo.ColumnType;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * left UNION [ALL] right; children [left, right]. The columns are the union coercion of both
 * sides, named as the left side's.
 */
public class AEUnion extends AEBinaryRelationalExpr
{
    private final boolean m_isAll;

    private final List<IColumn> m_columns = new ArrayList<IColumn>();

    public AEUnion(AERelationalExpr in_left, AERelationalExpr in_right, boolean in_isAll)
    {
        super(in_left, in_right);
        m_isAll = in_isAll;
    }

    /**
     * @return True for UNION ALL.
     */
    public boolean isAllOptPresent()
    {
        return m_isAll;
    }

    @Override
    public int getColumnCount()
    {
        return m_columns.size();
    }

    @Override
    public IColumn getColumn(int in_index)
    {
        return m_columns.get(in_index);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public void updateMetadata(SqlDataEngineContext in_context) throws ErrorException
    {
        // The list is empty until this runs, so getColumnCount is 0 before the first call.
        // Clearing it lets a repeated call rebuild.
        m_columns.clear();
        // Loops over the left side's count and reads the right at the same index, so both sides
        // need equal column counts.
        for (int i = 0; i < getLeftOperand().getColumnCount(); i++)
        {
            IColumn left = getLeftOperand().getColumn(i);
            // The coerced type comes from both sides, the name from the left. Example: SELECT a
            // ... UNION SELECT b gives one column named a.
            m_columns.add(MetadataUtilities.copyColumn(in_context.getCoercionHandler().coerceUnionColumns(
                new MetadataColumnInfo(left, ColumnType.COLUMN),
                new MetadataColumnInfo(getRightOperand().getColumn(i), ColumnType.COLUMN)), left.getName()));
        }
    }
}
