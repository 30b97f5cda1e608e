package com.wellerix.hivecommon.dataengine.metadata;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;

/**
 * Column metadata with the column's comment from the server.
 */
public class HiveCommonColumnMetadata extends ColumnMetadata
{
    /**
     * Null until setComment is called; the type metadata passed to the constructor does not carry
     * it.
     */
    private String m_comment;

    /**
     * @param typeMetadata the column's type.
     */
    public HiveCommonColumnMetadata(TypeMetadata typeMetadata)
    {
        super(typeMetadata);
    }

    /** @param comment the column's comment; may be null. */
    public void setComment(String comment)
    {
        m_comment = comment;
    }

    /** @return the column's comment, or null. */
    public String getComment()
    {
        return m_comment;
    }
}
