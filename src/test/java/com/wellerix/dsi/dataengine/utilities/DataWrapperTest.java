package com.wellerix.dsi.dataengine.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.dsi.exceptions.IncorrectTypeException;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

public class DataWrapperTest
{
    private static void assertIncorrect(DataWrapper data, int type)
    {
        try
        {
            data.getObject(type);
            fail("converted to " + type);
        }
        catch (IncorrectTypeException expected)
        {
        }
    }

    @Test
    public void gettersConvertWithinRangeAndRefuseOtherValues() throws Exception
    {
        DataWrapper data = new DataWrapper();
        // Integer conversions keep to the target's range.
        data.setInteger(1234567890123L);
        assertIncorrect(data, Types.SMALLINT);
        data.setVarChar("12.50");
        assertEquals(new BigDecimal("12.50"), data.getDecimal());
        assertEquals(Short.valueOf((short) 12), data.getTinyInt());
        data.setVarChar("2020-01-02 03:04:05.6");
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.6"), data.getTimestamp());
        assertEquals("2020-01-02", data.getObject(Types.DATE).toString());
        // Character values keep their blanks.
        data.setVarChar(" a ");
        assertEquals(" a ", data.getVarChar());
        data.setVarChar("x");
        assertIncorrect(data, Types.DATE);
        assertIncorrect(data, Types.BOOLEAN);
        data.setBinary(new byte[] {1});
        assertIncorrect(data, Types.VARCHAR);
    }

    @Test
    public void charactersAndBytesAreWrittenInPieces() throws Exception
    {
        DataWrapper data = new DataWrapper();
        // A size past the end (no overflow), an offset past the end, a null value.
        assertFalse(DSITypeUtilities.outputVarCharStringData("abcdef", data, 1, Long.MAX_VALUE));
        assertEquals("bcdef", data.getVarChar());
        assertFalse(DSITypeUtilities.outputVarCharStringData("abc", data, 9, 2));
        assertEquals("", data.getVarChar());
        assertFalse(DSITypeUtilities.outputVarCharStringData(null, data, 0, 5));
        assertTrue(data.isNull());
        assertEquals(Types.VARCHAR, data.getType());

        assertTrue(DSITypeUtilities.outputBytes(new byte[] {1, 2, 3}, data, 0, 2, Types.VARBINARY));
        assertArrayEquals(new byte[] {1, 2}, data.getVarBinary());
        assertEquals(Types.VARBINARY, data.getType());
        assertFalse(DSITypeUtilities.outputBinary(new byte[] {1, 2, 3}, data, 2, 2));
        assertArrayEquals(new byte[] {3}, data.getBinary());
        try
        {
            DSITypeUtilities.outputBytes(new byte[] {1}, data, 0, 1, Types.VARCHAR);
            fail();
        }
        catch (IncorrectTypeException expected)
        {
        }
    }
}
