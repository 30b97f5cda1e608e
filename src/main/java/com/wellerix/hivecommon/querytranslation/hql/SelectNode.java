package com.wellerix.hivecommon.querytranslation.hql;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;

/**
 * A select-list entry recorded while an ORDER BY wrapper is built: how the outer select names it
 * and which column it stands for.
 */
public class SelectNode
{
    private final SelectType m_type;
    private final String m_subqueryColumnName;
    private final IColumn m_column;

    /**
     * @param type the kind of entry.
     * @param subqueryColumnName the name the outer select uses for the entry.
     * @param fullColumnName the entry's full text in the inner select (the outer select does not
     *            need it).
     * @param node the entry's node, or null (the outer select does not need it).
     * @param column the entry's column metadata, or null.
     */
    public SelectNode(SelectType type, String subqueryColumnName, String fullColumnName,
            IAENode node, IColumn column)
    {
        // fullColumnName and node are not stored, so no getter returns them. column may be null.
        m_type = type;
        m_subqueryColumnName = subqueryColumnName;
        m_column = column;
    }

    /** @return the name the outer select uses for the entry. */
    public String getSubqueryColumnName()
    {
        return m_subqueryColumnName;
    }

    /** @return the entry's column metadata, or null. */
    public IColumn getOriginalColumnMetadata()
    {
        return m_column;
    }

    /** @return the kind of entry. */
    public SelectType getType()
    {
        return m_type;
    }
}
