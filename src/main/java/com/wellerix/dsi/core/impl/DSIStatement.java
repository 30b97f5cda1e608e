package com.wellerix.dsi.core.impl;

import com.wellerix.dsi.core.interfaces.IConnection;
import com.wellerix.dsi.core.interfaces.IStatement;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.support.ILogger;

/**
 * Base of statements: keeps the parent connection and the statement properties.
 */
public abstract class DSIStatement extends DSIObject implements IStatement
{
    /** Statement property: the maximum number of rows returned, 0 for no limit (int). */
    public static final int DSI_STMT_MAX_ROWS = 2;
    /** Statement property: the query timeout in seconds, 0 for none (int). */
    public static final int DSI_STMT_QUERY_TIMEOUT = 3;

    private final IConnection m_connection;

    /**
     * Creates the statement with max rows and query timeout 0.
     *
     * @param connection  the connection that creates the statement.
     */
    protected DSIStatement(IConnection connection)
    {
        m_connection = connection;
        // Defaults of 0 mean no row limit and no timeout until a caller sets them.
        m_properties.put(DSI_STMT_MAX_ROWS, new Variant(Variant.TYPE_INT32, 0));
        m_properties.put(DSI_STMT_QUERY_TIMEOUT, new Variant(Variant.TYPE_INT32, 0));
    }

    @Override
    public IConnection getParentConnection()
    {
        return m_connection;
    }

    /** @return the parent connection's log. */
    @Override
    public ILogger getLog()
    {
        // Statements write to their connection's log, so the connection must stay usable while the
        // statement logs.
        return m_connection.getConnectionLog();
    }

    /** Releases nothing; subclasses release their resources. */
    @Override
    public void close()
    {
    }
}
