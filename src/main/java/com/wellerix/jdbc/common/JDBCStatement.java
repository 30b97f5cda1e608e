package com.wellerix.jdbc.common;

import com.wellerix.dsi.core.impl.DSIStatement;
import com.wellerix.dsi.core.interfaces.IStatement;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.dataengine.impl.DSIDataEngine;
import com.wellerix.dsi.dataengine.interfaces.IQueryExecutor;
import com.wellerix.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.dsi.dataengine.interfaces.IRowCountResult;
import com.wellerix.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.dsi.dataengine.utilities.ExecutionResult;
import com.wellerix.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A JDBC statement over a DSI statement: each SQL text is prepared by the statement's data engine
 * and run by the query executor, whose results are read in order.
 */
public class JDBCStatement extends JDBCObject implements Statement
{
    /**
     * The connection that created the statement.
     */
    protected final JDBCConnection m_connection;

    /**
     * The DSI statement.
     */
    protected final IStatement m_statement;

    /**
     * Collects the statement's warnings.
     */
    protected final JDBCWarningListener m_warnings;

    /**
     * The executor of the current query; read by {@link #cancel()} from another thread.
     */
    protected volatile IQueryExecutor m_executor;

    /**
     * Created on first use by getDataEngine and closed only in close(); it is reused across
     * executions.
     */
    private DSIDataEngine m_engine;

    /**
     * Results of the last run, read in order by getMoreResults. It is null before any run and
     * after clearResults, so getMoreResults then returns false.
     */
    private Iterator<ExecutionResult> m_results;

    /**
     * The current result set. It is null while the current result is a row count or there are no
     * more results.
     */
    private JDBCResultSet m_resultSet;

    /**
     * -1 while the current result is a result set or there is none. It is 0 or more while the
     * current result is a row count.
     */
    private long m_updateCount = -1;

    /**
     * Only reported back by getFetchSize; it is never passed to the DSI statement.
     */
    private int m_fetchSize;

    private boolean m_isClosed;

    /**
     * @param in_connection the connection that creates the statement.
     */
    JDBCStatement(JDBCConnection in_connection) throws SQLException
    {
        m_connection = in_connection;
        // The DSI statement is created before this object joins the connection's list, so a failed
        // creation leaves nothing registered.
        m_statement = in_connection.createDSIStatement();
        // close() removes the statement from this list.
        in_connection.m_statements.add(this);
        // Warnings take the connection's locale, fixed at creation.
        m_warnings = new JDBCWarningListener(in_connection.getWarningListener().getLocale());
    }

    /**
     * @return the statement's data engine, created on first use.
     */
    protected DSIDataEngine getDataEngine() throws ErrorException
    {
        if (null == m_engine)
        {
            m_engine = m_statement.createDataEngine();
        }
        return m_engine;
    }

    /**
     * @throws SQLException when the statement is closed.
     */
    protected void checkOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw JDBCUtilities.error("HY010", "The statement is closed.");
        }
    }

    /**
     * Runs the current executor with the parameter sets; the results are then read with
     * {@link #getMoreResults()}.
     */
    protected void run(ExecutionContexts in_contexts) throws ErrorException
    {
        // Resets the executor's cancel state before the run.
        m_executor.clearCancel();
        m_executor.execute(in_contexts, m_warnings);
        // getMoreResults reads this iterator, so it must be set before the first getMoreResults
        // call.
        m_results = m_executor.getResults().getResultItr();
    }

    /**
     * Closes the current result set and forgets the remaining results.
     */
    protected void clearResults()
    {
        // closeResultSet also sets the update count back to -1.
        closeResultSet();
        m_results = null;
    }

    /**
     * @return the current result set.
     * @throws SQLException when the statement produced none.
     */
    protected ResultSet resultSetOf(boolean in_hasResultSet) throws SQLException
    {
        if (!in_hasResultSet)
        {
            throw JDBCUtilities.error("HY000", "The statement did not produce a result set.");
        }
        return m_resultSet;
    }

    /**
     * @return the update count, 0 when unknown.
     * @throws SQLException when the statement produced a result set.
     */
    protected int updateCountOf(boolean in_hasResultSet) throws SQLException
    {
        if (in_hasResultSet)
        {
            throw JDBCUtilities.error("HY000", "The statement produced a result set.");
        }
        // The -1 of "no count" is reported as 0.
        return (int) Math.max(m_updateCount, 0);
    }

    private void closeResultSet()
    {
        if (null != m_resultSet)
        {
            m_resultSet.close();
            m_resultSet = null;
        }
        // getUpdateCount returns -1 until getMoreResults reaches a row count.
        m_updateCount = -1;
    }

    private void setIntProperty(int in_key, int in_value) throws SQLException
    {
        checkOpen();
        // Negative values are rejected before the DSI property is touched.
        if (0 > in_value)
        {
            throw JDBCUtilities.error("HY024", "The value must not be negative.");
        }
        try
        {
            m_statement.setProperty(in_key, new Variant(Variant.TYPE_INT32, in_value));
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
    }

    private int getIntProperty(int in_key) throws SQLException
    {
        checkOpen();
        try
        {
            return m_statement.getProperty(in_key).getInt();
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
    }

    /**
     * Prepares and runs the SQL.
     *
     * @return true when the first result is a result set.
     */
    @Override
    public boolean execute(String in_sql) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_statement.getLog(), in_sql);
        checkOpen();
        // The previous result set is closed before the new run, so nothing from the earlier SQL
        // can still be read.
        clearResults();
        try
        {
            if (null != m_executor)
            {
                // The old executor is closed and the field cleared first. If prepare then throws,
                // m_executor stays null and cancel() has nothing to cancel.
                m_executor.close();
                m_executor = null;
            }
            DSIDataEngine engine = getDataEngine();
            engine.setDirectExecute();
            m_executor = engine.prepare(in_sql);
            // One context with an empty parameter list: the SQL runs exactly once, with no
            // parameters.
            ExecutionContexts contexts = new ExecutionContexts();
            contexts.addContext(new ExecutionContext(new ArrayList<ParameterInputValue>()));
            run(contexts);
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
        // Moves to the first result, as JDBC requires of execute.
        return getMoreResults();
    }

    @Override
    public ResultSet executeQuery(String in_sql) throws SQLException
    {
        return resultSetOf(execute(in_sql));
    }

    @Override
    public int executeUpdate(String in_sql) throws SQLException
    {
        return updateCountOf(execute(in_sql));
    }

    /**
     * Closes the current result set and moves to the next result.
     *
     * @return true when the next result is a result set.
     */
    @Override
    public boolean getMoreResults() throws SQLException
    {
        checkOpen();
        closeResultSet();
        if (null == m_results || !m_results.hasNext())
        {
            return false;
        }
        // Each result is either a result set or a row count. Any other kind fails the cast below
        // with ClassCastException.
        Object result = m_results.next().getResult();
        if (result instanceof IResultSet)
        {
            m_resultSet = new JDBCResultSet(this, (IResultSet) result, m_warnings);
            return true;
        }
        // Unknown (negative) row counts become 0, so -1 keeps meaning "result set or no more
        // results".
        m_updateCount = Math.max(((IRowCountResult) result).getRowCount(), 0);
        return false;
    }

    @Override
    public boolean getMoreResults(int in_current) throws SQLException
    {
        // Only CLOSE_CURRENT_RESULT is supported; KEEP_CURRENT_RESULT and CLOSE_ALL_RESULTS throw.
        if (CLOSE_CURRENT_RESULT != in_current)
        {
            throw unsupported();
        }
        return getMoreResults();
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        checkOpen();
        return m_resultSet;
    }

    /**
     * @return the row count of the current result (0 when unknown); -1 for a result set or no
     *         more results.
     */
    @Override
    public int getUpdateCount() throws SQLException
    {
        checkOpen();
        return (int) m_updateCount;
    }

    /**
     * Cancels the running query; may be called from another thread.
     */
    @Override
    public void cancel() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_statement.getLog());
        checkOpen();
        // A single read of the volatile field, so the null check and the call use the same
        // executor even if execute replaces it meanwhile.
        IQueryExecutor executor = m_executor;
        if (null != executor)
        {
            try
            {
                executor.cancelExecute();
            }
            catch (ErrorException e)
            {
                throw JDBCUtilities.toSQLException(e, m_warnings);
            }
        }
    }

    /**
     * Closes the result set, the executor, the data engine and the DSI statement.
     */
    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_statement.getLog());
        // A second close does nothing.
        if (m_isClosed)
        {
            return;
        }
        // Closing order: result set first, then the statement is marked closed and unregistered,
        // then executor, engine and DSI statement.
        clearResults();
        m_isClosed = true;
        m_connection.m_statements.remove(this);
        if (null != m_executor)
        {
            m_executor.close();
        }
        if (null != m_engine)
        {
            m_engine.close();
        }
        m_statement.close();
    }

    @Override
    public boolean isClosed()
    {
        return m_isClosed;
    }

    /**
     * Sets the most rows a result set returns (statement property max rows; 0 for no limit).
     */
    @Override
    public void setMaxRows(int in_max) throws SQLException
    {
        setIntProperty(DSIStatement.DSI_STMT_MAX_ROWS, in_max);
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        return getIntProperty(DSIStatement.DSI_STMT_MAX_ROWS);
    }

    /**
     * Sets the query timeout in seconds (statement property query timeout; 0 for none).
     */
    @Override
    public void setQueryTimeout(int in_seconds) throws SQLException
    {
        setIntProperty(DSIStatement.DSI_STMT_QUERY_TIMEOUT, in_seconds);
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        return getIntProperty(DSIStatement.DSI_STMT_QUERY_TIMEOUT);
    }

    /**
     * Keeps the fetch size hint; the connection setting RowsFetchedPerBlock sizes the fetches.
     */
    @Override
    public void setFetchSize(int in_rows) throws SQLException
    {
        checkOpen();
        m_fetchSize = checkFetchSize(in_rows);
    }

    @Override
    public int getFetchSize()
    {
        return m_fetchSize;
    }

    @Override
    public void setFetchDirection(int in_direction) throws SQLException
    {
        // Only validated; getFetchDirection always reports FETCH_FORWARD.
        checkFetchDirection(in_direction);
    }

    @Override
    public int getFetchDirection()
    {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public Connection getConnection()
    {
        return m_connection;
    }

    @Override
    public SQLWarning getWarnings()
    {
        return m_warnings.getWarnings();
    }

    @Override
    public void clearWarnings()
    {
        m_warnings.clearWarnings();
    }

    /**
     * Escapes are always processed by the SQL engine; the setting is ignored.
     */
    @Override
    public void setEscapeProcessing(boolean in_enable)
    {
    }

    @Override
    public int getMaxFieldSize()
    {
        // 0 means no limit in JDBC.
        return 0;
    }

    @Override
    public int getResultSetConcurrency()
    {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetType()
    {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getResultSetHoldability()
    {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean isPoolable()
    {
        return false;
    }

    @Override
    public boolean isCloseOnCompletion()
    {
        return false;
    }

    // Not supported.
    public void addBatch(String in_sql) throws SQLException { throw unsupported(); }
    public void clearBatch() throws SQLException { throw unsupported(); }
    public int[] executeBatch() throws SQLException { throw unsupported(); }
    public void closeOnCompletion() throws SQLException { throw unsupported(); }
    public boolean execute(String in_sql, int in_autoGeneratedKeys) throws SQLException { throw unsupported(); }
    public boolean execute(String in_sql, int[] in_columnIndexes) throws SQLException { throw unsupported(); }
    public boolean execute(String in_sql, String[] in_columnNames) throws SQLException { throw unsupported(); }
    public int executeUpdate(String in_sql, int in_autoGeneratedKeys) throws SQLException { throw unsupported(); }
    public int executeUpdate(String in_sql, int[] in_columnIndexes) throws SQLException { throw unsupported(); }
    public int executeUpdate(String in_sql, String[] in_columnNames) throws SQLException { throw unsupported(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
    public void setCursorName(String in_name) throws SQLException { throw unsupported(); }
    public void setMaxFieldSize(int in_max) throws SQLException { throw unsupported(); }
    public void setPoolable(boolean in_poolable) throws SQLException { throw unsupported(); }
}
