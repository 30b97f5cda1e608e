package com.wellerix.dsi.dataengine.utilities;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.exceptions.NumericOverflowException;
import com.wellerix.dsi.utilities.DSIMessageKey;

/**
 * Metadata of a column: name, label, type, length, nullability and the table it belongs to.
 */
public class ColumnMetadata implements IColumn
{
    /** The largest column length (2^32 - 1). */
    private static final long MAX_LENGTH = 4294967295L;

    /**
     * May be null. copyOf keeps a null type as null.
     */
    private TypeMetadata m_typeMetadata;

    private String m_name;

    private String m_label;

    private long m_columnLength;

    /**
     * Stays UNKNOWN until setNullable is called.
     */
    private Nullable m_nullable = Nullable.UNKNOWN;

    private String m_catalogName;

    private String m_schemaName;

    private String m_tableName;

    /**
     * @param in_typeMetadata The type of the column.
     */
    public ColumnMetadata(TypeMetadata in_typeMetadata)
    {
        m_typeMetadata = in_typeMetadata;
    }

    /**
     * @param in_column The column to copy.
     * @return A copy with its own copy of the type.
     */
    public static ColumnMetadata copyOf(IColumn in_column)
    {
        TypeMetadata type = in_column.getTypeMetadata();
        // A null type is kept as null instead of being passed to TypeMetadata.copyOf.
        ColumnMetadata copy = new ColumnMetadata(null == type ? null : TypeMetadata.copyOf(type));
        copy.m_name = in_column.getName();
        // getLabel is read rather than the stored label. For an unlabelled column the copy stores
        // its name as the label, so a later setName on the copy leaves the label unchanged.
        copy.m_label = in_column.getLabel();
        copy.m_columnLength = in_column.getColumnLength();
        copy.m_nullable = in_column.getNullable();
        copy.m_catalogName = in_column.getCatalogName();
        copy.m_schemaName = in_column.getSchemaName();
        copy.m_tableName = in_column.getTableName();
        return copy;
    }

    @Override
    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    /**
     * @param in_name The column name.
     */
    public void setName(String in_name)
    {
        m_name = in_name;
    }

    @Override
    public String getLabel()
    {
        // Falls back to the name, so a column without a label shows its name.
        return null == m_label ? m_name : m_label;
    }

    /**
     * @param in_label The display label.
     */
    public void setLabel(String in_label)
    {
        m_label = in_label;
    }

    @Override
    public long getColumnLength()
    {
        return m_columnLength;
    }

    /**
     * @param in_length The declared length, 0 to 2^32 - 1.
     * @throws NumericOverflowException If the length is outside that range.
     */
    public void setColumnLength(long in_length) throws NumericOverflowException
    {
        // -1 or 4294967296 throw, while 4294967295 is accepted. On failure the old length is kept.
        if (in_length < 0 || MAX_LENGTH < in_length)
        {
            throw new NumericOverflowException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.NUMERIC_OVERFLOW.name(),
                String.valueOf(in_length));
        }
        m_columnLength = in_length;
    }

    @Override
    public Nullable getNullable()
    {
        return m_nullable;
    }

    /**
     * @param in_nullable Whether the column may hold NULL.
     */
    public void setNullable(Nullable in_nullable)
    {
        // Null is accepted and returned as given.
        m_nullable = in_nullable;
    }

    @Override
    public String getCatalogName()
    {
        return m_catalogName;
    }

    /**
     * @param in_catalogName The catalog of the column's table.
     */
    public void setCatalogName(String in_catalogName)
    {
        m_catalogName = in_catalogName;
    }

    @Override
    public String getSchemaName()
    {
        return m_schemaName;
    }

    /**
     * @param in_schemaName The schema of the column's table.
     */
    public void setSchemaName(String in_schemaName)
    {
        m_schemaName = in_schemaName;
    }

    @Override
    public String getTableName()
    {
        return m_tableName;
    }

    /**
     * @param in_tableName The column's table.
     */
    public void setTableName(String in_tableName)
    {
        m_tableName = in_tableName;
    }
}
