package com.wellerix.dsi.dataengine.impl;

import com.wellerix.dsi.dataengine.interfaces.IRowCountResult;

/**
 * A fixed row count.
 */
public class DSISimpleRowCountResult implements IRowCountResult
{
    private final long m_rowCount;

    /**
     * @param in_rowCount The number of rows affected, -1 if unknown.
     */
    public DSISimpleRowCountResult(long in_rowCount)
    {
        // Stored as given. There is no range check, so any long passes through.
        m_rowCount = in_rowCount;
    }

    @Override
    public long getRowCount()
    {
        return m_rowCount;
    }
}
