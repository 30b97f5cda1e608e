package com.wellerix.dsi.dataengine.interfaces;

import com.wellerix.dsi.dataengine.utilities.Nullable;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;

/**
 * Metadata of one result or table column.
 */
public interface IColumn
{
    /**
     * @return The column name.
     */
    String getName();

    /**
     * @return The type of the column; may be null for columns of unknown type.
     */
    TypeMetadata getTypeMetadata();

    /**
     * @return The declared length of the column (characters or bytes).
     */
    long getColumnLength();

    /**
     * @return The display label; the name unless a column says otherwise.
     */
    default String getLabel()
    {
        // ColumnMetadata overrides this and falls back to the name only when no label is set.
        return getName();
    }

    /**
     * @return Whether the column may hold NULL.
     */
    default Nullable getNullable()
    {
        // These defaults hold no state. Implementations that know the value override them.
        return Nullable.UNKNOWN;
    }

    /**
     * @return The catalog of the column's table, or null when unknown.
     */
    default String getCatalogName()
    {
        // Null here means unknown, not an empty name.
        return null;
    }

    /**
     * @return The schema of the column's table, or null when unknown.
     */
    default String getSchemaName()
    {
        return null;
    }

    /**
     * @return The column's table, or null when unknown.
     */
    default String getTableName()
    {
        return null;
    }
}
