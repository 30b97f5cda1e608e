package com.wellerix.sqlengine.dsiext.dataengine;

import com.wellerix.dsi.dataengine.interfaces.IColumn;

import java.util.List;

/**
 * A table opened by a data engine for the SQL engine: it supplies the table's columns.
 */
public abstract class DSIExtJResultSet
{
    /**
     * @return The table's columns, in table order.
     */
    public abstract List<? extends IColumn> getSelectColumns();
}
