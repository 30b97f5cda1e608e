package com.wellerix.hivecommon.querytranslation.hql;

import com.wellerix.dsi.dataengine.interfaces.IColumn;

/**
 * A column of a join predicate and the name it is referred to by, such as `a`.`col`.
 */
public class JoinColumnNode
{
    private final IColumn m_column;
    /**
     * The reference name is stored as given, with no quoting or qualifying added here. The caller
     * passes the text exactly as it should appear in the predicate.
     */
    private final String m_columnReferenceName;

    /**
     * @param column the column's metadata.
     * @param columnReferenceName the name the column is referred to by.
     */
    public JoinColumnNode(IColumn column, String columnReferenceName)
    {
        m_column = column;
        m_columnReferenceName = columnReferenceName;
    }

    /** @return the column's metadata. */
    public IColumn getColumn()
    {
        return m_column;
    }

    /** @return the name the column is referred to by. */
    public String getColumnReferenceName()
    {
        return m_columnReferenceName;
    }
}
