package com.wellerix.jdbc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.dsi.dataengine.impl.DSIMemoryResultSet;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/**
 * Result-set getters over a DSI result: the conversions, long values read in pieces and the error
 * states that the native-query test (NativeQueryTest) does not reach.
 */
public class JDBCResultSetTest
{
    /**
     * Name and label are set to the same text, so a lookup by name finds the column either way.
     */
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
            column("t", Types.TIMESTAMP)));
        // 70000 characters are read in several pieces. The final 'z' and endsWith("az") show the
        // joins drop and repeat nothing.
        char[] longText = new char[70000];
        Arrays.fill(longText, 'a');
        longText[69999] = 'z';
        Timestamp ts = Timestamp.valueOf("2020-01-02 03:04:05.123456789");
        // INTEGER is given as a Long, so getObject(1) returning an Integer checks the conversion
        // from the wrapper type.
        Object[] row = {42L, 9000000000L, new String(longText), new BigDecimal("1.50"), ts};
        DSIMemoryResultSet result = new DSIMemoryResultSet(columns, Arrays.asList(row, new Object[] {
            7L, 1L, "abc", BigDecimal.ONE, ts}))
        {
            @Override
            public boolean getData(int in_column, long in_offset, long in_maxSize, DataWrapper out_data)
                throws ErrorException
            {
                // The value is stored with setInteger while the type stays BIGINT, and
                // getObject(2) must still give a Long.
                boolean more = super.getData(in_column, in_offset, in_maxSize, out_data);
                // The row-based buffers write BIGINT values with setInteger.
                if (Types.BIGINT == out_data.getType() && !out_data.isNull())
                {
                    out_data.setInteger(out_data.getBigInt());
                }
                return more;
            }
        };
        // The result set has no owning statement.
        ResultSet rs = new JDBCResultSet(null, result, new JDBCWarningListener(Locale.ROOT));

        assertTrue(rs.next());
        assertEquals(Integer.valueOf(42), rs.getObject(1));
        // Labels match in any case: "B" finds b.
        assertEquals(Long.valueOf(9000000000L), rs.getObject("B"));
        assertEquals("9000000000", rs.getString(2));
        assertEquals(new BigDecimal("42"), rs.getBigDecimal(1));
        assertEquals(70000, rs.getString("s").length());
        assertTrue(rs.getString(3).endsWith("az"));
        assertEquals(1.5, rs.getDouble("d"), 0);
        assertEquals("1.50", rs.getString(4));
        assertEquals(Date.valueOf("2020-01-02"), rs.getDate(5));
        assertFalse(rs.wasNull());
        assertEquals(Long.class.getName(), rs.getMetaData().getColumnClassName(2));

        assertTrue(rs.next());
        // A non-zero integer reads as true.
        assertTrue(rs.getBoolean(1));
        // "abc" cannot be read as an int.
        expectState("22018", rs, 3);
        // Column 6 is past the 5 columns.
        expectState("07009", rs, 6);
        assertFalse(rs.next());
        // After the last row there is no current row.
        expectState("24000", rs, 1);
        rs.close();
        // A closed result set rejects every getter.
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
}
