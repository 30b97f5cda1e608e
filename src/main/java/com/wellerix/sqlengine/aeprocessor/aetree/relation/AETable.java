package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.AEQTableName;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * A base table (leaf) with the columns its data engine reported.
 */
public class AETable extends AENamedRelationalExpr
{
    private final AEQTableName m_qTableName;

    private final List<IColumn> m_columns;

    /**
     * @param in_qTableName The table's name as written.
     * @param in_correlationName The alias, or null.
     * @param in_columns The table's columns.
     */
    public AETable(AEQTableName in_qTableName, String in_correlationName, List<? extends IColumn> in_columns)
    {
        // Passes no children; a table is a leaf of the tree.
        super(in_correlationName);
        m_qTableName = in_qTableName;
        // Copied into a new list, so later changes to the caller's list do not reach this node.
        // The IColumn objects themselves are shared.
        m_columns = new ArrayList<IColumn>(in_columns);
    }

    /**
     * @return The qualified name of the base table.
     */
    public AEQTableName getBaseQTableName()
    {
        return m_qTableName;
    }

    @Override
    public AEQTableName getQTableName()
    {
        // Returns the written name even when an alias is set; read the alias through
        // getCorrelationName.
        return m_qTableName;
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
}
