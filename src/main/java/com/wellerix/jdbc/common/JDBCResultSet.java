package com.wellerix.jdbc.common;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A forward-only, read-only JDBC result set over a DSI result. The values of the current row are
 * read once each, long character and binary values in chunks, and converted from the type the
 * wrapper holds to the type the getter asks for.
 */
public class JDBCResultSet extends JDBCObject implements ResultSet
{
    /**
     * Characters or bytes read per call for long values.
     */
    private static final long CHUNK_SIZE = 32768;

    /**
     * This is null for metadata results, so getStatement() can return null.
     */
    private final JDBCStatement m_statement;

    private final IResultSet m_result;

    private final IWarningListener m_warnings;

    private final List<? extends IColumn> m_columns;

    /**
     * Holds the current row's values by 0-based column. An entry is meaningful only while its flag
     * in m_isLoaded is set.
     */
    private final Object[] m_values;

    /**
     * Marks, per column, that m_values holds the current row's value; next() clears all of them.
     */
    private final boolean[] m_isLoaded;

    /**
     * The number of rows moved onto so far. It equals the 1-based current row while m_isOnRow is
     * true.
     */
    private int m_row;

    /**
     * True only while next() has put the cursor on a row.
     */
    private boolean m_isOnRow;

    /**
     * Set once next() finds no row, and never cleared afterwards.
     */
    private boolean m_isAfterLast;

    /**
     * Whether the last value read by any getter was SQL NULL.
     */
    private boolean m_wasNull;

    /**
     * Once this is set, every method that calls checkOpen fails with SQLSTATE HY010.
     */
    private boolean m_isClosed;

    private int m_fetchSize;

    /**
     * @param in_statement the statement that produced the result, null for metadata results.
     * @param in_result    the DSI result, read after its execution.
     * @param in_warnings  the listener whose message source localizes errors.
     */
    JDBCResultSet(JDBCStatement in_statement, IResultSet in_result, IWarningListener in_warnings)
    {
        m_statement = in_statement;
        m_result = in_result;
        m_warnings = in_warnings;
        // The columns are fetched once, and their count fixes the size of the per-row cache
        // arrays.
        m_columns = in_result.getSelectColumns();
        m_values = new Object[m_columns.size()];
        m_isLoaded = new boolean[m_columns.size()];
    }

    private void checkOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw JDBCUtilities.error("HY010", "The result set is closed.");
        }
    }

    /**
     * @return the value of the 1-based column in the current row; null for SQL NULL.
     */
    private Object get(int in_column) throws SQLException
    {
        // A closed result set fails here before the index or the cursor is looked at.
        checkOpen();
        // The index is checked before it is used on the cache arrays. Those arrays are 0-based,
        // while column numbers are 1-based.
        JDBCUtilities.checkIndex(in_column, m_columns.size());
        // Before the first next() and after the last row, every getter fails with SQLSTATE 24000.
        if (!m_isOnRow)
        {
            throw JDBCUtilities.error("24000", "The cursor is not on a row.");
        }
        // Each column is read from the DSI result at most once per row. Later getters on the same
        // column, whatever type they ask for, reuse the cached value.
        if (!m_isLoaded[in_column - 1])
        {
            try
            {
                m_values[in_column - 1] = read(in_column - 1);
            }
            catch (ErrorException e)
            {
                // The loaded flag stays unset when the read fails, so the next getter on this
                // column reads it again.
                throw JDBCUtilities.toSQLException(e, m_warnings);
            }
            m_isLoaded[in_column - 1] = true;
        }
        // This is set from the value as read, before any conversion. So wasNull() reports SQL NULL
        // for whichever getter ran last, whether it went by index or by label.
        m_wasNull = (null == m_values[in_column - 1]);
        return m_values[in_column - 1];
    }

    /**
     * Reads a 0-based column, joining the chunks of long character and binary values.
     */
    private Object read(int in_column) throws ErrorException
    {
        // Both stay null until a value turns out to need more than one chunk.
        StringBuilder text = null;
        ByteArrayOutputStream bytes = null;
        boolean hasMore;
        do
        {
            // A fresh wrapper is used for each chunk so that nothing from an earlier chunk carries
            // over.
            DataWrapper data = new DataWrapper();
            // The offset of the next chunk is what has been gathered so far: characters for text,
            // bytes for binary, and 0 on the first call. For example, a 70000-character value is
            // read at offsets 0, 32768 and 65536, and only the last call reports no more data.
            long offset = (null != text) ? text.length() : (null != bytes) ? bytes.size() : 0;
            hasMore = m_result.getData(in_column, offset, CHUNK_SIZE, data);
            Object part = data.getObject();
            // A value that fits in one chunk comes back just as the wrapper holds it. It can be of
            // any type, including null, and is not copied into a builder or buffer.
            if (!hasMore && 0 == offset)
            {
                return part;
            }
            // Every later chunk of the same value goes into the same builder or buffer, so the
            // result is the chunks joined in order.
            if (part instanceof byte[])
            {
                bytes = (null == bytes) ? new ByteArrayOutputStream() : bytes;
                bytes.write((byte[]) part, 0, ((byte[]) part).length);
            }
            else
            {
                text = (null == text) ? new StringBuilder() : text;
                text.append(part);
            }
        }
        while (hasMore);
        // If any character chunk was appended, the text is returned; otherwise the value held only
        // binary chunks.
        return (null != text) ? text.toString() : bytes.toByteArray();
    }

    /**
     * @return the value in its column's declared type (which may differ from the type the data
     *         came in, e.g. a translated query's), converted to in_class.
     */
    private <T> T get(int in_column, Class<T> in_class) throws SQLException
    {
        // The value is converted twice: first to the Java class of the column's SQL type, inside
        // getObject, then to in_class. A value that came in as another type, e.g. from a
        // translated query, therefore passes through its declared type first.
        return in_class.cast(JDBCUtilities.convert(getObject(in_column), in_class));
    }

    private Number getNumber(int in_column, Class<? extends Number> in_class) throws SQLException
    {
        Number value = get(in_column, in_class);
        // SQL NULL becomes 0 for the primitive getters, and the caller tells it apart from a real
        // 0 with wasNull(), which get has already set. The boxed 0 is an Integer, but every caller
        // only takes a primitive value from it.
        return (null == value) ? 0 : value;
    }

    /**
     * Moves to the next row.
     *
     * @return false after the last row.
     */
    @Override
    public boolean next() throws SQLException
    {
        checkOpen();
        // The flags are cleared before moving so that no value of the previous row is served for
        // the new one. This holds even when the move fails.
        Arrays.fill(m_isLoaded, false);
        try
        {
            // Once past the last row, the DSI result is not asked again and next() keeps returning
            // false.
            m_isOnRow = !m_isAfterLast && m_result.moveToNextRow();
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_warnings);
        }
        if (m_isOnRow)
        {
            // Only successful moves are counted, so m_row is the 1-based number of the current
            // row.
            ++m_row;
        }
        m_isAfterLast = !m_isOnRow;
        return m_isOnRow;
    }

    /**
     * Closes the DSI result; never fails.
     */
    @Override
    public void close()
    {
        if (!m_isClosed)
        {
            // The result set is marked closed before the DSI result is closed. A second close(),
            // or one after a close that failed, therefore never closes the DSI result again.
            m_isClosed = true;
            m_result.close();
        }
    }

    @Override
    public boolean isClosed()
    {
        return m_isClosed;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        checkOpen();
        return m_wasNull;
    }

    /**
     * @return the 1-based index of the first column whose label matches, ignoring case.
     */
    @Override
    public int findColumn(String in_label) throws SQLException
    {
        checkOpen();
        for (int i = 0; i < m_columns.size(); i++)
        {
            // When labels repeat, the first match wins. A column whose label is null never
            // matches.
            if (in_label.equalsIgnoreCase(m_columns.get(i).getLabel()))
            {
                return i + 1;
            }
        }
        // For an unknown label, every label-based getter fails here before any value is read.
        throw JDBCUtilities.error("42S22", "Column not found: " + in_label);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        // A new metadata object over the same column list is made on every call.
        return new JDBCResultSetMetaData(m_columns);
    }

    @Override
    public Statement getStatement()
    {
        return m_statement;
    }

    /**
     * @return the 1-based number of the current row, 0 when not on a row.
     */
    @Override
    public int getRow() throws SQLException
    {
        checkOpen();
        // This returns 0 before the first row and after the last, while m_row keeps its count.
        return m_isOnRow ? m_row : 0;
    }

    @Override
    public String getString(int in_column) throws SQLException
    {
        // This goes through getObject, so the string is built from the column's declared Java type
        // rather than from the raw wrapper value.
        return get(in_column, String.class);
    }

    @Override
    public boolean getBoolean(int in_column) throws SQLException
    {
        // SQL NULL reads as false here as well.
        return Boolean.TRUE.equals(get(in_column, Boolean.class));
    }

    @Override
    public byte getByte(int in_column) throws SQLException
    {
        return getNumber(in_column, Byte.class).byteValue();
    }

    @Override
    public short getShort(int in_column) throws SQLException
    {
        return getNumber(in_column, Short.class).shortValue();
    }

    @Override
    public int getInt(int in_column) throws SQLException
    {
        return getNumber(in_column, Integer.class).intValue();
    }

    @Override
    public long getLong(int in_column) throws SQLException
    {
        return getNumber(in_column, Long.class).longValue();
    }

    @Override
    public float getFloat(int in_column) throws SQLException
    {
        return getNumber(in_column, Float.class).floatValue();
    }

    @Override
    public double getDouble(int in_column) throws SQLException
    {
        return getNumber(in_column, Double.class).doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int in_column) throws SQLException
    {
        return get(in_column, BigDecimal.class);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int in_column, int in_scale) throws SQLException
    {
        BigDecimal value = getBigDecimal(in_column);
        // Rounding is HALF_UP: 2.345 at scale 2 gives 2.35, and 2.344 gives 2.34. A negative scale
        // rounds to tens and beyond, so 1250 at scale -2 gives 1.3E+3.
        return (null == value) ? null : value.setScale(in_scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int in_column) throws SQLException
    {
        return get(in_column, byte[].class);
    }

    @Override
    public Date getDate(int in_column) throws SQLException
    {
        return get(in_column, Date.class);
    }

    @Override
    public Time getTime(int in_column) throws SQLException
    {
        return get(in_column, Time.class);
    }

    @Override
    public Timestamp getTimestamp(int in_column) throws SQLException
    {
        return get(in_column, Timestamp.class);
    }

    /**
     * @return the value as the Java type of the column's SQL type.
     */
    @Override
    public Object getObject(int in_column) throws SQLException
    {
        // get runs first and checks the index, so the 1-based lookup into m_columns that follows
        // is in range.
        Object value = get(in_column);
        // A column without type metadata is converted as OTHER, in the same way as
        // JDBCResultSetMetaData.getType.
        return JDBCUtilities.convert(value,
            JDBCUtilities.javaClass(JDBCResultSetMetaData.getType(m_columns.get(in_column - 1))));
    }

    @Override
    public InputStream getBinaryStream(int in_column) throws SQLException
    {
        // The whole value is already in memory, and the stream only reads over it.
        byte[] value = getBytes(in_column);
        return (null == value) ? null : new ByteArrayInputStream(value);
    }

    @Override
    public Reader getCharacterStream(int in_column) throws SQLException
    {
        String value = getString(in_column);
        // Long character values have already been joined in memory by read before the reader is
        // made.
        return (null == value) ? null : new StringReader(value);
    }

    @Override
    public String getString(String in_label) throws SQLException
    {
        // Each label-based getter looks the label up again with a linear, case-insensitive scan.
        return getString(findColumn(in_label));
    }

    @Override
    public boolean getBoolean(String in_label) throws SQLException
    {
        return getBoolean(findColumn(in_label));
    }

    @Override
    public byte getByte(String in_label) throws SQLException
    {
        return getByte(findColumn(in_label));
    }

    @Override
    public short getShort(String in_label) throws SQLException
    {
        return getShort(findColumn(in_label));
    }

    @Override
    public int getInt(String in_label) throws SQLException
    {
        return getInt(findColumn(in_label));
    }

    @Override
    public long getLong(String in_label) throws SQLException
    {
        return getLong(findColumn(in_label));
    }

    @Override
    public float getFloat(String in_label) throws SQLException
    {
        return getFloat(findColumn(in_label));
    }

    @Override
    public double getDouble(String in_label) throws SQLException
    {
        return getDouble(findColumn(in_label));
    }

    @Override
    public BigDecimal getBigDecimal(String in_label) throws SQLException
    {
        return getBigDecimal(findColumn(in_label));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String in_label, int in_scale) throws SQLException
    {
        return getBigDecimal(findColumn(in_label), in_scale);
    }

    @Override
    public byte[] getBytes(String in_label) throws SQLException
    {
        return getBytes(findColumn(in_label));
    }

    @Override
    public Date getDate(String in_label) throws SQLException
    {
        return getDate(findColumn(in_label));
    }

    @Override
    public Time getTime(String in_label) throws SQLException
    {
        return getTime(findColumn(in_label));
    }

    @Override
    public Timestamp getTimestamp(String in_label) throws SQLException
    {
        return getTimestamp(findColumn(in_label));
    }

    @Override
    public Object getObject(String in_label) throws SQLException
    {
        return getObject(findColumn(in_label));
    }

    @Override
    public InputStream getBinaryStream(String in_label) throws SQLException
    {
        return getBinaryStream(findColumn(in_label));
    }

    @Override
    public Reader getCharacterStream(String in_label) throws SQLException
    {
        return getCharacterStream(findColumn(in_label));
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        // No warnings are ever reported, but a closed result set still fails here.
        return null;
    }

    @Override
    public void clearWarnings()
    {
    }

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
        // The direction is checked but not kept; getFetchDirection always answers FETCH_FORWARD.
        checkFetchDirection(in_direction);
    }

    @Override
    public int getFetchDirection()
    {
        return FETCH_FORWARD;
    }

    @Override
    public int getType()
    {
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency()
    {
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability()
    {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    // Not supported.
    public boolean absolute(int in_row) throws SQLException { throw unsupported(); }
    public void afterLast() throws SQLException { throw unsupported(); }
    public void beforeFirst() throws SQLException { throw unsupported(); }
    public void cancelRowUpdates() throws SQLException { throw unsupported(); }
    public void deleteRow() throws SQLException { throw unsupported(); }
    public boolean first() throws SQLException { throw unsupported(); }
    public Array getArray(String in_label) throws SQLException { throw unsupported(); }
    public Array getArray(int in_column) throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(String in_label) throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(int in_column) throws SQLException { throw unsupported(); }
    public Blob getBlob(String in_label) throws SQLException { throw unsupported(); }
    public Blob getBlob(int in_column) throws SQLException { throw unsupported(); }
    public Clob getClob(String in_label) throws SQLException { throw unsupported(); }
    public Clob getClob(int in_column) throws SQLException { throw unsupported(); }
    public String getCursorName() throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(String in_label) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(int in_column) throws SQLException { throw unsupported(); }
    public NClob getNClob(String in_label) throws SQLException { throw unsupported(); }
    public NClob getNClob(int in_column) throws SQLException { throw unsupported(); }
    public String getNString(String in_label) throws SQLException { throw unsupported(); }
    public String getNString(int in_column) throws SQLException { throw unsupported(); }
    public Ref getRef(String in_label) throws SQLException { throw unsupported(); }
    public Ref getRef(int in_column) throws SQLException { throw unsupported(); }
    public RowId getRowId(String in_label) throws SQLException { throw unsupported(); }
    public RowId getRowId(int in_column) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(String in_label) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(int in_column) throws SQLException { throw unsupported(); }
    public URL getURL(String in_label) throws SQLException { throw unsupported(); }
    public URL getURL(int in_column) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(String in_label) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(int in_column) throws SQLException { throw unsupported(); }
    public void insertRow() throws SQLException { throw unsupported(); }
    public boolean isAfterLast() throws SQLException { throw unsupported(); }
    public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
    public boolean isFirst() throws SQLException { throw unsupported(); }
    public boolean isLast() throws SQLException { throw unsupported(); }
    public boolean last() throws SQLException { throw unsupported(); }
    public void moveToCurrentRow() throws SQLException { throw unsupported(); }
    public void moveToInsertRow() throws SQLException { throw unsupported(); }
    public boolean previous() throws SQLException { throw unsupported(); }
    public void refreshRow() throws SQLException { throw unsupported(); }
    public boolean relative(int in_rows) throws SQLException { throw unsupported(); }
    public boolean rowDeleted() throws SQLException { throw unsupported(); }
    public boolean rowInserted() throws SQLException { throw unsupported(); }
    public boolean rowUpdated() throws SQLException { throw unsupported(); }
    public void updateArray(String in_label, Array in_value) throws SQLException { throw unsupported(); }
    public void updateArray(int in_column, Array in_value) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String in_label, InputStream in_value) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int in_column, InputStream in_value) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String in_label, InputStream in_value, int in_length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String in_label, InputStream in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int in_column, InputStream in_value, int in_length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int in_column, InputStream in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(String in_label, BigDecimal in_value) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(int in_column, BigDecimal in_value) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String in_label, InputStream in_value) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int in_column, InputStream in_value) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String in_label, InputStream in_value, int in_length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String in_label, InputStream in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int in_column, InputStream in_value, int in_length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int in_column, InputStream in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateBlob(String in_label, InputStream in_value) throws SQLException { throw unsupported(); }
    public void updateBlob(String in_label, Blob in_value) throws SQLException { throw unsupported(); }
    public void updateBlob(int in_column, InputStream in_value) throws SQLException { throw unsupported(); }
    public void updateBlob(int in_column, Blob in_value) throws SQLException { throw unsupported(); }
    public void updateBlob(String in_label, InputStream in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateBlob(int in_column, InputStream in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateBoolean(String in_label, boolean in_value) throws SQLException { throw unsupported(); }
    public void updateBoolean(int in_column, boolean in_value) throws SQLException { throw unsupported(); }
    public void updateByte(String in_label, byte in_value) throws SQLException { throw unsupported(); }
    public void updateByte(int in_column, byte in_value) throws SQLException { throw unsupported(); }
    public void updateBytes(String in_label, byte[] in_value) throws SQLException { throw unsupported(); }
    public void updateBytes(int in_column, byte[] in_value) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String in_label, Reader in_value) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int in_column, Reader in_value) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String in_label, Reader in_value, int in_length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String in_label, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int in_column, Reader in_value, int in_length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int in_column, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateClob(String in_label, Reader in_value) throws SQLException { throw unsupported(); }
    public void updateClob(String in_label, Clob in_value) throws SQLException { throw unsupported(); }
    public void updateClob(int in_column, Reader in_value) throws SQLException { throw unsupported(); }
    public void updateClob(int in_column, Clob in_value) throws SQLException { throw unsupported(); }
    public void updateClob(String in_label, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateClob(int in_column, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateDate(String in_label, Date in_value) throws SQLException { throw unsupported(); }
    public void updateDate(int in_column, Date in_value) throws SQLException { throw unsupported(); }
    public void updateDouble(String in_label, double in_value) throws SQLException { throw unsupported(); }
    public void updateDouble(int in_column, double in_value) throws SQLException { throw unsupported(); }
    public void updateFloat(String in_label, float in_value) throws SQLException { throw unsupported(); }
    public void updateFloat(int in_column, float in_value) throws SQLException { throw unsupported(); }
    public void updateInt(String in_label, int in_value) throws SQLException { throw unsupported(); }
    public void updateInt(int in_column, int in_value) throws SQLException { throw unsupported(); }
    public void updateLong(String in_label, long in_value) throws SQLException { throw unsupported(); }
    public void updateLong(int in_column, long in_value) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String in_label, Reader in_value) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int in_column, Reader in_value) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String in_label, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int in_column, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateNClob(String in_label, Reader in_value) throws SQLException { throw unsupported(); }
    public void updateNClob(String in_label, NClob in_value) throws SQLException { throw unsupported(); }
    public void updateNClob(int in_column, Reader in_value) throws SQLException { throw unsupported(); }
    public void updateNClob(int in_column, NClob in_value) throws SQLException { throw unsupported(); }
    public void updateNClob(String in_label, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateNClob(int in_column, Reader in_value, long in_length) throws SQLException { throw unsupported(); }
    public void updateNString(String in_label, String in_value) throws SQLException { throw unsupported(); }
    public void updateNString(int in_column, String in_value) throws SQLException { throw unsupported(); }
    public void updateNull(String in_label) throws SQLException { throw unsupported(); }
    public void updateNull(int in_column) throws SQLException { throw unsupported(); }
    public void updateObject(String in_label, Object in_value) throws SQLException { throw unsupported(); }
    public void updateObject(int in_column, Object in_value) throws SQLException { throw unsupported(); }
    public void updateObject(String in_label, Object in_value, int in_length) throws SQLException { throw unsupported(); }
    public void updateObject(int in_column, Object in_value, int in_length) throws SQLException { throw unsupported(); }
    public void updateRef(String in_label, Ref in_value) throws SQLException { throw unsupported(); }
    public void updateRef(int in_column, Ref in_value) throws SQLException { throw unsupported(); }
    public void updateRow() throws SQLException { throw unsupported(); }
    public void updateRowId(String in_label, RowId in_value) throws SQLException { throw unsupported(); }
    public void updateRowId(int in_column, RowId in_value) throws SQLException { throw unsupported(); }
    public void updateSQLXML(String in_label, SQLXML in_value) throws SQLException { throw unsupported(); }
    public void updateSQLXML(int in_column, SQLXML in_value) throws SQLException { throw unsupported(); }
    public void updateShort(String in_label, short in_value) throws SQLException { throw unsupported(); }
    public void updateShort(int in_column, short in_value) throws SQLException { throw unsupported(); }
    public void updateString(String in_label, String in_value) throws SQLException { throw unsupported(); }
    public void updateString(int in_column, String in_value) throws SQLException { throw unsupported(); }
    public void updateTime(String in_label, Time in_value) throws SQLException { throw unsupported(); }
    public void updateTime(int in_column, Time in_value) throws SQLException { throw unsupported(); }
    public void updateTimestamp(String in_label, Timestamp in_value) throws SQLException { throw unsupported(); }
    public void updateTimestamp(int in_column, Timestamp in_value) throws SQLException { throw unsupported(); }
    public Date getDate(String in_label, Calendar in_calendar) throws SQLException { throw unsupported(); }
    public Date getDate(int in_column, Calendar in_calendar) throws SQLException { throw unsupported(); }
    public <T> T getObject(String in_label, Class<T> in_type) throws SQLException { throw unsupported(); }
    public Object getObject(String in_label, Map<String, Class<?>> in_map) throws SQLException { throw unsupported(); }
    public <T> T getObject(int in_column, Class<T> in_type) throws SQLException { throw unsupported(); }
    public Object getObject(int in_column, Map<String, Class<?>> in_map) throws SQLException { throw unsupported(); }
    public Time getTime(String in_label, Calendar in_calendar) throws SQLException { throw unsupported(); }
    public Time getTime(int in_column, Calendar in_calendar) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String in_label, Calendar in_calendar) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int in_column, Calendar in_calendar) throws SQLException { throw unsupported(); }
}
