package com.wellerix.dsi.dataengine.utilities;

/**
 * One result of an execution: an IResultSet or an IRowCountResult.
 */
public class ExecutionResult
{
    private final Object m_result;

    /**
     * @param in_result An IResultSet or an IRowCountResult.
     */
    ExecutionResult(Object in_result)
    {
        // Only ExecutionResults creates these, and its adders restrict the result to IResultSet or
        // IRowCountResult.
        m_result = in_result;
    }

    /**
     * @return The IResultSet or IRowCountResult.
     */
    public Object getResult()
    {
        return m_result;
    }
}
