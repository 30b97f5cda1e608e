package com.wellerix.jdbc.common;

import com.wellerix.dsi.core.impl.DSIConnection;
import com.wellerix.dsi.core.interfaces.IConnection;
import com.wellerix.dsi.core.interfaces.IStatement;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A JDBC connection over a DSI connection. Auto-commit is always on; there are no transactions.
 */
public class JDBCConnection extends JDBCObject implements Connection
{
    private final IConnection m_connection;

    private final JDBCWarningListener m_warnings;

    /**
     * Volatile so that a close on one thread is seen by checkOpen and isClosed on other threads.
     */
    private volatile boolean m_isClosed;

    /**
     * The open statements, closed with the connection.
     */
    final Set<JDBCStatement> m_statements =
        Collections.newSetFromMap(new ConcurrentHashMap<JDBCStatement, Boolean>());

    /**
     * Wraps a DSI connection, connected or about to be, and registers the warning listener that
     * collects its warnings.
     *
     * @param in_connection the DSI connection.
     */
    public JDBCConnection(IConnection in_connection)
    {
        m_connection = in_connection;
        // The listener takes the DSI connection's locale. It is registered here, before
        // Driver.connect calls connect, so warnings from connecting are collected too.
        m_warnings = new JDBCWarningListener(in_connection.getLocale());
        in_connection.registerWarningListener(m_warnings);
    }

    /**
     * @return the connection's warning listener.
     */
    JDBCWarningListener getWarningListener()
    {
        return m_warnings;
    }

    /**
     * @return a new DSI statement of the connection.
     */
    IStatement createDSIStatement() throws SQLException
    {
        // A closed connection fails with SQLState 08003 instead of reaching the DSI connection.
        checkOpen();
        try
        {
            return m_connection.createStatement();
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
    }

    /**
     * @return the string value of a connection property, or null when unset.
     */
    String getStringProperty(int in_key)
    {
        Variant value = m_connection.getProperty(in_key);
        return (null == value) ? null : value.getString();
    }

    private void checkOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw JDBCUtilities.error("08003", "The connection is closed.");
        }
    }

    /**
     * Accepts only forward-only, read-only result sets closed at commit.
     */
    private static void checkResultSetOptions(int in_type, int in_concurrency, int in_holdability)
        throws SQLException
    {
        // Any other combination fails with the unsupported error; nothing is downgraded with a
        // warning.
        if (ResultSet.TYPE_FORWARD_ONLY != in_type || ResultSet.CONCUR_READ_ONLY != in_concurrency
            || ResultSet.CLOSE_CURSORS_AT_COMMIT != in_holdability)
        {
            throw unsupported();
        }
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        return new JDBCStatement(this);
    }

    @Override
    public Statement createStatement(int in_type, int in_concurrency) throws SQLException
    {
        // Holdability defaults to the only accepted value, so only type and concurrency can be
        // rejected here.
        return createStatement(in_type, in_concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public Statement createStatement(int in_type, int in_concurrency, int in_holdability) throws SQLException
    {
        checkResultSetOptions(in_type, in_concurrency, in_holdability);
        // Once the options pass, this is the plain createStatement.
        return createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), in_sql);
        return new JDBCPreparedStatement(this, in_sql);
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql, int in_type, int in_concurrency) throws SQLException
    {
        return prepareStatement(in_sql, in_type, in_concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql, int in_type, int in_concurrency, int in_holdability)
        throws SQLException
    {
        checkResultSetOptions(in_type, in_concurrency, in_holdability);
        return prepareStatement(in_sql);
    }

    /**
     * @return the SQL as the server runs it (comments removed).
     */
    @Override
    public String nativeSQL(String in_sql) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), in_sql);
        checkOpen();
        try
        {
            return m_connection.toNativeSQL(in_sql);
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
    }

    /**
     * Accepts only true: every statement commits on its own.
     */
    @Override
    public void setAutoCommit(boolean in_autoCommit) throws SQLException
    {
        // True is accepted and changes nothing, since auto-commit is always on.
        if (!in_autoCommit)
        {
            throw unsupported();
        }
    }

    @Override
    public boolean getAutoCommit()
    {
        return true;
    }

    /**
     * Closes the open statements, disconnects from the server and releases the connection.
     */
    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        // A second close returns here, so closing twice is harmless. The flag is set before the
        // statements are closed, so checkOpen refuses new work while they close.
        if (m_isClosed)
        {
            return;
        }
        m_isClosed = true;
        // The set is backed by a ConcurrentHashMap, so it may change during this loop without a
        // ConcurrentModificationException.
        for (JDBCStatement statement : m_statements)
        {
            statement.close();
        }
        try
        {
            // The finally block closes the DSI connection even when disconnecting fails, and the
            // disconnect error is still thrown.
            m_connection.disconnect();
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
        finally
        {
            m_connection.close();
        }
    }

    @Override
    public boolean isClosed()
    {
        return m_isClosed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return new JDBCDatabaseMetaData(this);
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    /**
     * @return the catalog name the connection reports.
     */
    @Override
    public String getCatalog()
    {
        // Read from the DSI connection on every call, with no open check.
        return getStringProperty(DSIConnection.DSI_CONN_CATALOG_NAME);
    }

    @Override
    public int getTransactionIsolation()
    {
        return TRANSACTION_NONE;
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

    @Override
    public int getHoldability()
    {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    /**
     * @return whether the connection is open.
     */
    @Override
    public boolean isValid(int in_timeout) throws SQLException
    {
        // Only the sign of the timeout is checked. The answer comes from the local flag alone,
        // with no call to the server.
        if (0 > in_timeout)
        {
            throw JDBCUtilities.error("HY000", "The timeout must not be negative.");
        }
        return !m_isClosed;
    }

    @Override
    public void setClientInfo(String in_name, String in_value) throws SQLClientInfoException
    {
        // Throws SQLClientInfoException, not the unsupported error, because Connection declares
        // only that type for both setClientInfo methods.
        throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(Properties in_properties) throws SQLClientInfoException
    {
        throw new SQLClientInfoException();
    }

    // Not supported.
    public void abort(Executor in_executor) throws SQLException { throw unsupported(); }
    /**
     * With auto-commit always on there is nothing to commit or roll back, so these and the
     * savepoint methods fail.
     */
    public void commit() throws SQLException { throw unsupported(); }
    public void rollback() throws SQLException { throw unsupported(); }
    public void rollback(Savepoint in_savepoint) throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint(String in_name) throws SQLException { throw unsupported(); }
    public void releaseSavepoint(Savepoint in_savepoint) throws SQLException { throw unsupported(); }
    public void setTransactionIsolation(int in_level) throws SQLException { throw unsupported(); }
    public void setReadOnly(boolean in_readOnly) throws SQLException { throw unsupported(); }
    public void setCatalog(String in_catalog) throws SQLException { throw unsupported(); }
    public String getSchema() throws SQLException { throw unsupported(); }
    public void setSchema(String in_schema) throws SQLException { throw unsupported(); }
    public void setHoldability(int in_holdability) throws SQLException { throw unsupported(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    public void setTypeMap(Map<String, Class<?>> in_map) throws SQLException { throw unsupported(); }
    public Properties getClientInfo() throws SQLException { throw unsupported(); }
    public String getClientInfo(String in_name) throws SQLException { throw unsupported(); }
    public int getNetworkTimeout() throws SQLException { throw unsupported(); }
    public void setNetworkTimeout(Executor in_executor, int in_timeout) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String in_sql) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String in_sql, int in_type, int in_concurrency) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String in_sql, int in_type, int in_concurrency, int in_holdability) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String in_sql, int in_autoGeneratedKeys) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String in_sql, int[] in_columnIndexes) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String in_sql, String[] in_columnNames) throws SQLException { throw unsupported(); }
    public Array createArrayOf(String in_typeName, Object[] in_elements) throws SQLException { throw unsupported(); }
    public Blob createBlob() throws SQLException { throw unsupported(); }
    public Clob createClob() throws SQLException { throw unsupported(); }
    public NClob createNClob() throws SQLException { throw unsupported(); }
    public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    public Struct createStruct(String in_typeName, Object[] in_attributes) throws SQLException { throw unsupported(); }
}
