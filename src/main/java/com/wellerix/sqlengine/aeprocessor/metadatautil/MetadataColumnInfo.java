package com.wellerix.sqlengine.aeprocessor.metadatautil;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo;

/**
 * Column metadata seen as an IColumnInfo of a given kind.
 */
public class MetadataColumnInfo implements IColumnInfo
{
    private final IColumn m_column;

    private final ColumnType m_columnType;

    /**
     * This is null unless built with a literal's text.
     */
    private final String m_literalString;

    /**
     * @param in_column The column metadata.
     * @param in_columnType What the value is (column, literal, parameter, ...).
     */
    public MetadataColumnInfo(IColumn in_column, ColumnType in_columnType)
    {
        this(in_column, in_columnType, null);
    }

    /**
     * @param in_literalString The literal's text, for a LITERAL.
     */
    public MetadataColumnInfo(IColumn in_column, ColumnType in_columnType, String in_literalString)
    {
        m_column = in_column;
        m_columnType = in_columnType;
        m_literalString = in_literalString;
    }

    @Override
    public ColumnType getColumnType()
    {
        return m_columnType;
    }

    @Override
    public short getType()
    {
        // The getters read the wrapped column on every call and nothing is copied. Later changes
        // to the column show through, and a null column fails only on the first read.
        return m_column.getTypeMetadata().getType();
    }

    @Override
    public long getColumnLength()
    {
        return m_column.getColumnLength();
    }

    @Override
    public short getPrecision()
    {
        return m_column.getTypeMetadata().getPrecision();
    }

    @Override
    public short getScale()
    {
        return m_column.getTypeMetadata().getScale();
    }

    @Override
    public String getLiteralString()
    {
        return m_literalString;
    }
}
