package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.AEQTableName;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;

/**
 * A relation columns can be referenced by name through: a table or a subquery.
 */
public abstract class AENamedRelationalExpr extends AERelationalExpr
{
    private final String m_correlationName;

    /**
     * @param in_correlationName The correlation name (alias), or null.
     */
    protected AENamedRelationalExpr(String in_correlationName, IAENode... in_children)
    {
        super(in_children);
        // Stored as "" instead of null, so getCorrelationName never returns null. An explicit ""
        // alias cannot be told apart from no alias.
        m_correlationName = (null == in_correlationName) ? "" : in_correlationName;
    }

    /**
     * @return The correlation name, "" when there is none.
     */
    public String getCorrelationName()
    {
        return m_correlationName;
    }

    /**
     * @return True if a correlation name was given.
     */
    public boolean hasCorrelationName()
    {
        return 0 < m_correlationName.length();
    }

    /**
     * @return The name the relation is known by.
     */
    public abstract AEQTableName getQTableName();

    /**
     * @return The i-th column as seen from outside.
     */
    public IColumn getBaseColumn(int in_index)
    {
        // Defaults to getColumn, so it covers the same index range of 0 to getColumnCount() - 1.
        return getColumn(in_index);
    }
}
