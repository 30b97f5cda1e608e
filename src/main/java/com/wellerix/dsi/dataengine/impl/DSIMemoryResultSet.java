package com.wellerix.dsi.dataengine.impl;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.utilities.DSIMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A result set whose rows are held in memory.
 */
public class DSIMemoryResultSet extends DSISimpleResultSet
{
    private final ArrayList<ColumnMetadata> m_columns;

    private List<Object[]> m_rows;

    /**
     * -1 means before the first row. The index never goes past m_rows.size(), which means after
     * the last row.
     */
    private int m_currentRow = -1;

    /**
     * @param in_columns The columns.
     * @param in_rows The rows; each value is null (SQL NULL) or of the Java class that DataWrapper
     *            uses for its column's type.
     */
    public DSIMemoryResultSet(ArrayList<ColumnMetadata> in_columns, List<Object[]> in_rows)
    {
        // Both lists are kept as given. getSelectColumns hands out this same column list.
        m_columns = in_columns;
        m_rows = in_rows;
    }

    @Override
    public void close()
    {
        doCloseCursor();
    }

    @Override
    public boolean getData(int in_column, long in_offset, long in_maxSize, DataWrapper out_data)
        throws ErrorException
    {
        // This also fails before the first moveToNextRow, after the last row, and after close.
        if (m_currentRow < 0 || m_rows.size() <= m_currentRow || in_column < 0 || m_columns.size() <= in_column)
        {
            throw DSITypeUtilities.s_DSIMessages.createGeneralException(
                DSIMessageKey.INVALID_COLUMN_NUMBER.name(), String.valueOf(in_column));
        }
        Object value = m_rows.get(m_currentRow)[in_column];
        int type = m_columns.get(in_column).getTypeMetadata().getType();
        // Strings and byte arrays go through the utilities so that offset and maxSize can return a
        // slice.
        if (value instanceof byte[])
        {
            return DSITypeUtilities.outputBytes((byte[]) value, out_data, in_offset, in_maxSize, type);
        }
        if (value instanceof String)
        {
            // CHAR columns use the fixed-length string output. Every other type uses the
            // variable-length one.
            return Types.CHAR == type
                ? DSITypeUtilities.outputCharStringData((String) value, out_data, in_offset, in_maxSize)
                : DSITypeUtilities.outputVarCharStringData((String) value, out_data, in_offset, in_maxSize);
        }
        // Other values, NULL included, are written whole, so nothing is ever left to fetch.
        out_data.setData(type, value);
        return false;
    }

    @Override
    public long getRowCount()
    {
        return m_rows.size();
    }

    @Override
    public ArrayList<ColumnMetadata> getSelectColumns()
    {
        return m_columns;
    }

    @Override
    public boolean hasMoreRows()
    {
        return m_currentRow + 1 < m_rows.size();
    }

    @Override
    public boolean hasRowCount()
    {
        return true;
    }

    @Override
    protected void doCloseCursor()
    {
        // Swapping in an empty list makes getRowCount 0 and hasMoreRows false after a close.
        m_rows = Collections.emptyList();
        m_currentRow = -1;
    }

    @Override
    protected boolean doMoveToNextRow()
    {
        // Stops at one past the last row, so repeated calls keep returning false without growing
        // the index.
        if (m_currentRow < m_rows.size())
        {
            m_currentRow++;
        }
        return m_currentRow < m_rows.size();
    }
}
