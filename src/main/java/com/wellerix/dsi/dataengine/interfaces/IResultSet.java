package com.wellerix.dsi.dataengine.interfaces;

import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.support.exceptions.ErrorException;

import java.util.List;

/**
 * A forward-only result: the cursor starts before the first row.
 */
public interface IResultSet
{
    /**
     * Releases every resource of the result; never throws.
     */
    void close();

    /**
     * Writes the current row's value of a column into a wrapper (NULL through the wrapper).
     *
     * @param in_column    0-based column number.
     * @param in_offset    First character (strings) or byte (binary) to write.
     * @param in_maxSize   Most characters or bytes to write; negative means all.
     * @param out_data     The wrapper receiving the value.
     * @return True if character or binary data remains after in_offset + in_maxSize.
     * @throws ErrorException If the value cannot be read.
     */
    boolean getData(int in_column, long in_offset, long in_maxSize, DataWrapper out_data)
        throws ErrorException;

    /**
     * @return The number of rows, or -1 when unknown.
     */
    long getRowCount();

    /**
     * @return The live list of result columns, in column order.
     */
    List<? extends IColumn> getSelectColumns();

    /**
     * @return A hint whether rows follow the current one.
     * @throws ErrorException If the hint cannot be computed.
     */
    boolean hasMoreRows() throws ErrorException;

    /**
     * @return Whether getRowCount() is meaningful.
     */
    boolean hasRowCount();

    /**
     * Advances the cursor.
     *
     * @return False once the rows are exhausted.
     * @throws ErrorException If the next row cannot be fetched.
     */
    boolean moveToNextRow() throws ErrorException;
}
