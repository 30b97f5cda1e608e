package com.wellerix.sqlengine.dsiext.dataengine;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.sqlengine.utilities.SQLEngineMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.util.List;

/**
 * A table opened by a data engine for the SQL engine: it supplies the table's columns. Row access
 * defaults to a table without rows.
 */
public abstract class DSIExtJResultSet implements IResultSet
{
    /**
     * @return The table's columns, in table order.
     */
    @Override
    public abstract List<? extends IColumn> getSelectColumns();

    @Override
    public void close()
    {
    }

    @Override
    public void closeCursor() throws ErrorException
    {
    }

    @Override
    public boolean getData(int in_column, long in_offset, long in_maxSize, DataWrapper out_data)
        throws ErrorException
    {
        // There is never a current row.
        throw new SQLEngineException(SQLEngineMessageKey.INVALID_ARGUMENT.name(), String.valueOf(in_column));
    }

    @Override
    public long getRowCount()
    {
        return -1;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        return false;
    }

    @Override
    public boolean hasRowCount()
    {
        return false;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        return false;
    }
}
