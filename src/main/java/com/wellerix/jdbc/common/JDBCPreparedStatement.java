package com.wellerix.jdbc.common;

import com.wellerix.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.dsi.dataengine.utilities.ExecutionResult;
import com.wellerix.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.dataengine.interfaces.IRowCountResult;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A JDBC prepared statement: the SQL is prepared once by the data engine; each execution passes
 * the bound values as one execution context, a batch passes one context per parameter set.
 */
public class JDBCPreparedStatement extends JDBCStatement implements PreparedStatement
{
    /**
     * Slot i holds parameter i + 1 and stays null until bound. Each bind puts a new DataWrapper in
     * the slot and never changes the old one, which is what lets addBatch keep a shallow copy.
     */
    private final DataWrapper[] m_params;

    /**
     * Each entry is a clone of m_params taken at addBatch, so binds made later do not change sets
     * already queued.
     */
    private final List<DataWrapper[]> m_batch = new ArrayList<DataWrapper[]>();

    /**
     * @param in_connection the connection that creates the statement.
     * @param in_sql        the SQL to prepare.
     */
    JDBCPreparedStatement(JDBCConnection in_connection, String in_sql) throws SQLException
    {
        super(in_connection);
        try
        {
            m_executor = getDataEngine().prepare(in_sql);
            // Reading the parameter metadata first lets the executor build its parameter list, which
            // pushMappedParamTypes later replaces.
            m_params = new DataWrapper[m_executor.getMetadataForParameters().size()];
        }
        catch (ErrorException e)
        {
            // The statement is closed before rethrowing, so a failed prepare does not leave an
            // open statement behind.
            close();
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
    }

    /**
     * Binds a value, or SQL NULL of the given type, to a 1-based parameter.
     */
    private void set(int in_index, Object in_value, int in_sqlType) throws SQLException
    {
        checkOpen();
        JDBCUtilities.checkIndex(in_index, m_params.length);
        DataWrapper data = new DataWrapper();
        if (null == in_value)
        {
            // in_sqlType matters only for NULL; a non-null value is bound by JDBCUtilities.bind
            // from its own Java type.
            data.setNull(in_sqlType);
        }
        else
        {
            JDBCUtilities.bind(data, in_value);
        }
        m_params[in_index - 1] = data;
    }

    /**
     * Pushes the bound types of the first set to the executor and builds one execution context per
     * parameter set.
     */
    private ExecutionContexts createContexts(List<DataWrapper[]> in_sets) throws SQLException, ErrorException
    {
        // Keyed by 0-based index. containsKey keeps the first set's type. If set 1 binds parameter
        // 1 with setInt and set 2 binds it with setString, INTEGER is pushed for both.
        Map<Integer, TypeMetadata> types = new HashMap<Integer, TypeMetadata>();
        for (DataWrapper[] set : in_sets)
        {
            for (int i = 0; i < set.length; i++)
            {
                if (null == set[i])
                {
                    // Every set is checked before anything is pushed or run, so one unbound slot
                    // in any set fails the whole call.
                    throw JDBCUtilities.error("07002", "Parameter " + (i + 1) + " is not set.");
                }
                if (!types.containsKey(i))
                {
                    types.put(i, TypeMetadata.createTypeMetadata(set[i].getType()));
                }
            }
        }
        // With no parameter markers there are no types to push.
        if (0 < m_params.length)
        {
            m_executor.pushMappedParamTypes(types);
        }
        // Read again after the push so each input pairs with the types just pushed; this list must
        // hold at least set.length entries.
        ArrayList<ParameterMetadata> metadata = m_executor.getMetadataForParameters();
        ExecutionContexts contexts = new ExecutionContexts();
        for (DataWrapper[] set : in_sets)
        {
            ArrayList<ParameterInputValue> inputs = new ArrayList<ParameterInputValue>();
            for (int i = 0; i < set.length; i++)
            {
                inputs.add(new ParameterInputValue(metadata.get(i), set[i]));
            }
            contexts.addContext(new ExecutionContext(inputs));
        }
        return contexts;
    }

    /**
     * Runs the statement with the bound values.
     *
     * @return true when the first result is a result set.
     */
    @Override
    public boolean execute() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_statement.getLog());
        checkOpen();
        // Results are cleared before running, so a failed run leaves no results from the previous
        // execution.
        clearResults();
        try
        {
            // The live m_params array is passed, not a copy, since it is used only during this
            // call.
            run(createContexts(Collections.singletonList(m_params)));
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
        // getMoreResults moves to the first result; it returns true only when that result is a
        // result set.
        return getMoreResults();
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        return resultSetOf(execute());
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        return updateCountOf(execute());
    }

    @Override
    public void addBatch() throws SQLException
    {
        checkOpen();
        m_batch.add(m_params.clone());
    }

    @Override
    public void clearBatch() throws SQLException
    {
        checkOpen();
        m_batch.clear();
    }

    /**
     * Runs the batch as one execution with one context per parameter set.
     *
     * @return the row count of each set, {@link #SUCCESS_NO_INFO} where it is not known.
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_statement.getLog());
        checkOpen();
        clearResults();
        int[] counts = new int[m_batch.size()];
        // A set keeps SUCCESS_NO_INFO when the executor returns no result for it or no row count.
        Arrays.fill(counts, SUCCESS_NO_INFO);
        try
        {
            // An empty batch returns an empty array without touching the executor.
            if (!m_batch.isEmpty())
            {
                run(createContexts(m_batch));
                Iterator<ExecutionResult> results = m_executor.getResults().getResultItr();
                // Results are paired with sets in order. The loop stops at the shorter of the two,
                // so any extra results are ignored.
                for (int i = 0; i < counts.length && results.hasNext(); i++)
                {
                    Object result = results.next().getResult();
                    // A negative row count means unknown, so the entry stays SUCCESS_NO_INFO.
                    if (result instanceof IRowCountResult && 0 <= ((IRowCountResult) result).getRowCount())
                    {
                        counts[i] = (int) ((IRowCountResult) result).getRowCount();
                    }
                }
            }
            return counts;
        }
        catch (ErrorException e)
        {
            SQLException error = JDBCUtilities.toSQLException(e, m_warnings);
            // No per-set counts are reported on failure; the converted SQLException stays as the
            // cause.
            throw new BatchUpdateException(error.getMessage(), error.getSQLState(), error.getErrorCode(), new int[0], error);
        }
        finally
        {
            // Runs on success and on failure: the batch is always emptied, and no result is left
            // open after the counts have been read.
            clearResults();
            m_batch.clear();
        }
    }

    @Override
    public void clearParameters() throws SQLException
    {
        checkOpen();
        // Every slot becomes unbound, so the next execute or addBatch fails with 07002 until all
        // are bound again. Sets already queued keep their values.
        Arrays.fill(m_params, null);
    }

    /**
     * @return the metadata of the result set the statement produces, available before execution;
     *         null when it produces none.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        try
        {
            // This works before any execution because the executor describes its results once the
            // statement is prepared. Null covers both no result and a first result that is not a
            // result set.
            Iterator<ExecutionResult> results = m_executor.getResults().getResultItr();
            Object result = results.hasNext() ? results.next().getResult() : null;
            return (result instanceof IResultSet)
                ? new JDBCResultSetMetaData(((IResultSet) result).getSelectColumns()) : null;
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        checkOpen();
        try
        {
            // The executor's list is wrapped as it stands, so after an execution it shows the
            // pushed types.
            return new JDBCParameterMetaData(m_executor.getMetadataForParameters());
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
    }

    @Override
    public void setNull(int in_index, int in_sqlType) throws SQLException
    {
        set(in_index, null, in_sqlType);
    }

    /**
     * The type name is ignored; only in_sqlType is kept.
     */
    @Override
    public void setNull(int in_index, int in_sqlType, String in_typeName) throws SQLException
    {
        set(in_index, null, in_sqlType);
    }

    @Override
    public void setBoolean(int in_index, boolean in_value) throws SQLException
    {
        set(in_index, in_value, Types.BOOLEAN);
    }

    @Override
    public void setByte(int in_index, byte in_value) throws SQLException
    {
        set(in_index, in_value, Types.TINYINT);
    }

    @Override
    public void setShort(int in_index, short in_value) throws SQLException
    {
        set(in_index, in_value, Types.SMALLINT);
    }

    @Override
    public void setInt(int in_index, int in_value) throws SQLException
    {
        set(in_index, in_value, Types.INTEGER);
    }

    @Override
    public void setLong(int in_index, long in_value) throws SQLException
    {
        set(in_index, in_value, Types.BIGINT);
    }

    @Override
    public void setFloat(int in_index, float in_value) throws SQLException
    {
        set(in_index, in_value, Types.REAL);
    }

    @Override
    public void setDouble(int in_index, double in_value) throws SQLException
    {
        set(in_index, in_value, Types.DOUBLE);
    }

    @Override
    public void setBigDecimal(int in_index, BigDecimal in_value) throws SQLException
    {
        set(in_index, in_value, Types.DECIMAL);
    }

    @Override
    public void setString(int in_index, String in_value) throws SQLException
    {
        set(in_index, in_value, Types.VARCHAR);
    }

    @Override
    public void setBytes(int in_index, byte[] in_value) throws SQLException
    {
        set(in_index, in_value, Types.BINARY);
    }

    @Override
    public void setDate(int in_index, Date in_value) throws SQLException
    {
        set(in_index, in_value, Types.DATE);
    }

    @Override
    public void setTime(int in_index, Time in_value) throws SQLException
    {
        set(in_index, in_value, Types.TIME);
    }

    @Override
    public void setTimestamp(int in_index, Timestamp in_value) throws SQLException
    {
        set(in_index, in_value, Types.TIMESTAMP);
    }

    /**
     * Binds the value with the setter of its Java type; null binds a VARCHAR NULL.
     */
    @Override
    public void setObject(int in_index, Object in_value) throws SQLException
    {
        set(in_index, in_value, Types.VARCHAR);
    }

    /**
     * Converts the value to the Java type of the SQL type, then binds it.
     */
    @Override
    public void setObject(int in_index, Object in_value, int in_sqlType) throws SQLException
    {
        set(in_index, JDBCUtilities.convert(in_value, JDBCUtilities.javaClass(in_sqlType)), in_sqlType);
    }

    /**
     * As {@link #setObject(int, Object, int)}; a DECIMAL or NUMERIC value is rounded to the scale.
     */
    @Override
    public void setObject(int in_index, Object in_value, int in_sqlType, int in_scale) throws SQLException
    {
        // The value is converted before rounding, so a String "1.235" with DECIMAL and scale 2
        // binds 1.24 (HALF_UP), and "1.234" binds 1.23. A value that is not a BigDecimal passes
        // unchanged and the scale is ignored.
        Object value = JDBCUtilities.convert(in_value, JDBCUtilities.javaClass(in_sqlType));
        setObject(in_index, (value instanceof BigDecimal)
            ? ((BigDecimal) value).setScale(in_scale, RoundingMode.HALF_UP) : value, in_sqlType);
    }

    /**
     * Not allowed: the SQL of a prepared statement is fixed (so neither are executeQuery and
     * executeUpdate with SQL).
     */
    @Override
    public boolean execute(String in_sql) throws SQLException
    {
        // SQLState HY000. The SQL of a prepared statement is fixed, so SQL passed at execution is
        // refused.
        throw JDBCUtilities.error("HY000", "Not allowed on a prepared statement.");
    }

    // Not supported.
    public void setArray(int in_index, Array in_value) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int in_index, InputStream in_value) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int in_index, InputStream in_value, int in_length) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int in_index, InputStream in_value, long in_length) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int in_index, InputStream in_value) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int in_index, InputStream in_value, int in_length) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int in_index, InputStream in_value, long in_length) throws SQLException { throw unsupported(); }
    public void setBlob(int in_index, Blob in_value) throws SQLException { throw unsupported(); }
    public void setBlob(int in_index, InputStream in_value) throws SQLException { throw unsupported(); }
    public void setBlob(int in_index, InputStream in_value, long in_length) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int in_index, Reader in_value) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int in_index, Reader in_value, int in_length) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int in_index, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    public void setClob(int in_index, Clob in_value) throws SQLException { throw unsupported(); }
    public void setClob(int in_index, Reader in_value) throws SQLException { throw unsupported(); }
    public void setClob(int in_index, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    /**
     * The Calendar variants of setDate, setTime and setTimestamp are unsupported; only the plain
     * setters bind.
     */
    public void setDate(int in_index, Date in_value, Calendar in_calendar) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int in_index, Reader in_value) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int in_index, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    public void setNClob(int in_index, NClob in_value) throws SQLException { throw unsupported(); }
    public void setNClob(int in_index, Reader in_value) throws SQLException { throw unsupported(); }
    public void setNClob(int in_index, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    /**
     * setNString is unsupported, even though setString binds a VARCHAR.
     */
    public void setNString(int in_index, String in_value) throws SQLException { throw unsupported(); }
    public void setRef(int in_index, Ref in_value) throws SQLException { throw unsupported(); }
    public void setRowId(int in_index, RowId in_value) throws SQLException { throw unsupported(); }
    public void setSQLXML(int in_index, SQLXML in_value) throws SQLException { throw unsupported(); }
    public void setTime(int in_index, Time in_value, Calendar in_calendar) throws SQLException { throw unsupported(); }
    public void setTimestamp(int in_index, Timestamp in_value, Calendar in_calendar) throws SQLException { throw unsupported(); }
    public void setURL(int in_index, URL in_value) throws SQLException { throw unsupported(); }
    public void setUnicodeStream(int in_index, InputStream in_value, int in_length) throws SQLException { throw unsupported(); }
}
