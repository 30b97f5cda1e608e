package com.wellerix.dsi.dataengine.interfaces;

/**
 * The row count of a statement that returns no result set.
 */
public interface IRowCountResult
{
    /**
     * @return The number of rows affected, or -1 when unknown.
     */
    long getRowCount();
}
