package com.wellerix.dsi.dataengine.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellerix.support.exceptions.ErrorException;

import org.junit.Test;

public class TypeUtilitiesTest
{
    @Test
    public void columnSizesMatchTheTypeInfoTable() throws Exception
    {
        // INTEGER, BOOLEAN and TIMESTAMP(9) come through getColumns (JDBCDatabaseMetaDataTest).
        int[][] sizes = {{-6, 3}, {5, 5}, {-5, 19}, {7, 7}, {8, 15}, {91, 10}};
        for (int[] size : sizes)
        {
            TypeMetadata type = TypeMetadata.createTypeMetadata(size[0]);
            assertEquals("type " + size[0], size[1], TypeUtilities.getColumnSize(type, type.getPrecision()));
        }
        TypeMetadata bigint = TypeMetadata.createTypeMetadata(-5);
        bigint.setSigned(false);
        assertEquals(20, TypeUtilities.getColumnSize(bigint, (short) 0));
        TypeMetadata timestamp = TypeMetadata.createTypeMetadata(93);
        assertEquals(19, TypeUtilities.getColumnSize(timestamp, (short) 0));
        assertEquals(8, TypeUtilities.getSizeInBytes(-5));
        assertEquals(9, TypeUtilities.getVerboseTypeFromConciseType(93));
        assertEquals(3, TypeUtilities.getIntervalCodeFromConciseType(93));
        assertEquals(13, TypeUtilities.getIntervalCodeFromConciseType(113));
        assertEquals(0, TypeUtilities.getIntervalCodeFromConciseType(12));
    }

    @Test
    public void defaultTypeNamesAreTheNamesDataTypeUtilitiesLooksUp() throws Exception
    {
        Object[][] names = {{16, "BOOLEAN"}, {-2, "SQL_BINARY"}, {-3, "SQL_VARBINARY"}, {-6, "SQL_TINYINT"},
            {5, "SQL_SMALLINT"}, {4, "SQL_INTEGER"}, {-5, "SQL_BIGINT"}, {8, "SQL_DOUBLE"}, {6, "SQL_FLOAT"},
            {7, "SQL_REAL"}, {93, "SQL_TYPE_TIMESTAMP"}, {12, "SQL_VARCHAR"}, {3, "SQL_DECIMAL"},
            {91, "SQL_TYPE_DATE"}, {-9, "SQL_WVARCHAR"}, {113, "SQL_INTERVAL_MINUTE_TO_SECOND"}};
        for (Object[] name : names)
        {
            assertEquals(name[1], TypeMetadata.createTypeMetadata((Integer) name[0]).getTypeName());
        }
        try
        {
            TypeMetadata.createTypeMetadata(2004);
            fail();
        }
        catch (ErrorException expected)
        {
        }
    }
}
