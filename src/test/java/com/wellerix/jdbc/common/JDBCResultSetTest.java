package com.wellerix.jdbc.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.dsi.core.impl.DSIDriver;
import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.dsi.dataengine.impl.DSIMemoryResultSet;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/**
 * Result-set getters over a DSI result, and warning chaining.
 */
public class JDBCResultSetTest
{
    private static ColumnMetadata column(String in_name, int in_type) throws ErrorException
    {
        ColumnMetadata column = new ColumnMetadata(TypeMetadata.createTypeMetadata(in_type));
        column.setName(in_name);
        column.setLabel(in_name);
        return column;
    }

    @Test
    public void gettersConvertFromTheWrapperType() throws Exception
    {
        ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>(Arrays.asList(column("i", Types.INTEGER),
            column("b", Types.BIGINT), column("s", Types.VARCHAR), column("d", Types.DECIMAL),
            column("t", Types.TIMESTAMP), column("x", Types.BINARY), column("n", Types.INTEGER)));
        char[] longText = new char[70000];
        Arrays.fill(longText, 'a');
        longText[69999] = 'z';
        Timestamp ts = Timestamp.valueOf("2020-01-02 03:04:05.123456789");
        Object[] row = {42L, 9000000000L, new String(longText), new BigDecimal("1.50"), ts, new byte[] {1, 2}, null};
        DSIMemoryResultSet result = new DSIMemoryResultSet(columns, Arrays.asList(row, new Object[] {
            7L, 1L, "abc", BigDecimal.ONE, ts, new byte[0], 1L}))
        {
            @Override
            public boolean getData(int in_column, long in_offset, long in_maxSize, DataWrapper out_data)
                throws ErrorException
            {
                boolean more = super.getData(in_column, in_offset, in_maxSize, out_data);
                // The row-based buffers write BIGINT values with setInteger.
                if (Types.BIGINT == out_data.getType() && !out_data.isNull())
                {
                    out_data.setInteger(out_data.getBigInt());
                }
                return more;
            }
        };
        ResultSet rs = new JDBCResultSet(null, result, new JDBCWarningListener(Locale.ROOT));

        assertTrue(rs.next());
        assertEquals(Integer.valueOf(42), rs.getObject(1));
        assertEquals(Long.valueOf(9000000000L), rs.getObject("B"));
        assertEquals(9000000000L, rs.getLong(2));
        assertEquals("9000000000", rs.getString(2));
        assertEquals(new BigDecimal("42"), rs.getBigDecimal(1));
        assertEquals(70000, rs.getString("s").length());
        assertTrue(rs.getString(3).endsWith("az"));
        assertEquals(1.5, rs.getDouble("d"), 0);
        assertEquals("1.50", rs.getString(4));
        assertEquals(ts, rs.getTimestamp(5));
        assertEquals(Date.valueOf("2020-01-02"), rs.getDate(5));
        assertArrayEquals(new byte[] {1, 2}, rs.getBytes(6));
        assertFalse(rs.wasNull());
        assertEquals(0, rs.getInt("n"));
        assertTrue(rs.wasNull());
        assertNull(rs.getObject(7));
        assertEquals(7, rs.findColumn("N"));
        assertEquals(Types.BIGINT, rs.getMetaData().getColumnType(2));
        assertEquals(Long.class.getName(), rs.getMetaData().getColumnClassName(2));

        assertTrue(rs.next());
        assertTrue(rs.getBoolean(1));
        expectState("22018", rs, 3);
        expectState("07009", rs, 8);
        assertFalse(rs.next());
        expectState("24000", rs, 1);
        rs.close();
        expectState("HY010", rs, 1);
    }

    private static void expectState(String in_state, ResultSet in_rs, int in_column)
    {
        try
        {
            in_rs.getInt(in_column);
            fail("no error for column " + in_column);
        }
        catch (SQLException e)
        {
            assertEquals(in_state, e.getSQLState());
        }
    }

    @Test
    public void postedWarningsAreChainedWithLoadedText()
    {
        if (null == DSIDriverSingleton.getInstance())
        {
            DSIDriver driver = new DSIDriver()
            {
                @Override
                public IEnvironment createEnvironment()
                {
                    return null;
                }

                @Override
                public ILogger getDriverLog()
                {
                    return null;
                }
            };
            driver.getMessageSource().registerMessages("com.wellerix.hivecommon.core.messages", 101, "ImpalaJDBCDriver");
            DSIDriverSingleton.setInstance(driver);
        }
        JDBCWarningListener listener = new JDBCWarningListener(Locale.ROOT);
        String key = HiveJDBCMessageKey.CONN_INVALID_OPTIMIZED_INSERT_ERROR.name();
        listener.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101, key));
        listener.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101, "Second warning."));

        SQLWarning first = listener.getWarnings();
        assertFalse(first.getMessage().contains(key));
        assertEquals("01000", first.getSQLState());
        assertTrue(first.getNextWarning().getMessage().contains("Second warning."));
        assertNull(first.getNextWarning().getNextWarning());
        listener.clearWarnings();
        assertNull(listener.getWarnings());
    }
}
