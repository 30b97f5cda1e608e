package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataColumnInfo;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A reference to a column of a table or subquery (which is not a child of this leaf).
 */
public class AEColumnReference extends AEValueExpr
{
    /**
     * The relation is not a child, so tree walks such as reprocessMetadata do not reach it through
     * this node.
     */
    private final AENamedRelationalExpr m_namedRelationalExpr;

    /**
     * This is a 0-based index into the relation's columns, passed to getColumn on every call.
     */
    private final int m_columnNum;

    /**
     * @param in_namedRelationalExpr The table or subquery.
     * @param in_columnNum The 0-based column number in it.
     */
    public AEColumnReference(AENamedRelationalExpr in_namedRelationalExpr, int in_columnNum)
    {
        m_namedRelationalExpr = in_namedRelationalExpr;
        m_columnNum = in_columnNum;
    }

    /**
     * @return The table or subquery the column belongs to.
     */
    public AENamedRelationalExpr getNamedRelationalExpr()
    {
        return m_namedRelationalExpr;
    }

    /**
     * @return The 0-based column number in the table or subquery.
     */
    public int getColumnNum()
    {
        return m_columnNum;
    }

    /**
     * @return The same instance as the referenced relation's column.
     */
    @Override
    public IColumn getColumn()
    {
        // The column is read on each call and not stored, so this reference follows whatever
        // column the relation currently reports.
        return m_namedRelationalExpr.getColumn(m_columnNum);
    }

    @Override
    public IColumnInfo getColumnInfo()
    {
        // A new info is built per call. COLUMN lets handlers tell a column apart from literals and
        // parameters.
        return new MetadataColumnInfo(getColumn(), IColumnInfo.ColumnType.COLUMN);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
