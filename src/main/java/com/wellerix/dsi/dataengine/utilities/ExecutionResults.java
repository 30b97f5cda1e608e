package com.wellerix.dsi.dataengine.utilities;

import com.wellerix.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.dsi.dataengine.interfaces.IRowCountResult;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ordered results of an execution.
 */
public class ExecutionResults
{
    private final ArrayList<ExecutionResult> m_results = new ArrayList<ExecutionResult>();

    /**
     * @param in_resultSet A result set to append.
     */
    public void addResultSet(IResultSet in_resultSet)
    {
        m_results.add(new ExecutionResult(in_resultSet));
    }

    /**
     * @param in_rowCount A row count to append.
     */
    public void addRowCountResult(IRowCountResult in_rowCount)
    {
        m_results.add(new ExecutionResult(in_rowCount));
    }

    /**
     * @return The live list of results; executors clear it to replace earlier results.
     */
    public List<ExecutionResult> getResults()
    {
        // Clearing this list also empties what later getResultItr calls see.
        return m_results;
    }

    /**
     * @return The results in order.
     * @throws ErrorException Declared for callers that handle it (CoreUtils catches it); not thrown here.
     */
    public Iterator<ExecutionResult> getResultItr() throws ErrorException
    {
        // The iterator runs over the live list and fails fast if the list changes during
        // iteration.
        return m_results.iterator();
    }
}
