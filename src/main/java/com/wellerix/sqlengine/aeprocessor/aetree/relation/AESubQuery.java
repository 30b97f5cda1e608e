package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.sqlengine.aeprocessor.AEQTableName;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * A derived table (query) [AS] name [(c1, ...)]; children [query]. Its columns are copies of the
 * query's visible columns, named from the derived column list when there is one.
 */
public class AESubQuery extends AENamedRelationalExpr
{
    private final List<String> m_derivedColumnNames;

    private final List<IColumn> m_columns = new ArrayList<IColumn>();

    /**
     * @param in_operand The query.
     * @param in_correlationName The name, or null (EXISTS).
     * @param in_derivedColumnNames The derived column list, or null.
     */
    public AESubQuery(AERelationalExpr in_operand, String in_correlationName, List<String> in_derivedColumnNames)
    {
        // Order matters: the operand has to be a child before updateMetadata runs below, since it
        // reads getOperand.
        super(in_correlationName, in_operand);
        m_derivedColumnNames = in_derivedColumnNames;
        // Called with a null context, which this override never reads, so the columns exist as
        // soon as the node is built.
        updateMetadata(null);
    }

    /**
     * @return True if a derived column list was given.
     */
    public boolean hasDerivedColumnList()
    {
        return null != m_derivedColumnNames;
    }

    /**
     * @return The query.
     */
    public AERelationalExpr getOperand()
    {
        return (AERelationalExpr) getChild(0);
    }

    /**
     * @return The correlation name.
     */
    public String getTableName()
    {
        return getCorrelationName();
    }

    @Override
    public AEQTableName getQTableName()
    {
        // Gives no qualifier part, only the correlation name, which is "" when the subquery has
        // none.
        return new AEQTableName(null, getCorrelationName());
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
    public void updateMetadata(SqlDataEngineContext in_context)
    {
        // Cleared first so that a repeated call rebuilds the columns instead of appending to them.
        m_columns.clear();
        for (int i = 0; i < getOperand().getColumnCount(); i++)
        {
            IColumn column = getOperand().getColumn(i);
            // Copies, so names set here do not change the inner query's columns. Derived names are
            // read by column index, so the list needs at least as many entries as the query has
            // columns, or get throws.
            m_columns.add(hasDerivedColumnList() ?
                MetadataUtilities.copyColumn(column, m_derivedColumnNames.get(i)) : ColumnMetadata.copyOf(column));
        }
    }
}
