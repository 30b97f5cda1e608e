/*
 * Reads typed cell values out of a HiveServer2 fetch-results response held in m_hiveServer2Buffer,
 * which must be assigned before any read. getData finds a row by index, then a column value inside
 * it. It switches on the caller's SQL type to pick which Thrift value slot to read (bool, byte,
 * i16, i32, i64, double or string) and which DataWrapper setter to call. Binary and varchar values
 * go through DSITypeUtilities, so a long value can be handed back in pieces chosen by offset and
 * size. getString reads the raw string slot directly.
 */
package com.wellerix.hivecommon.api;

import com.wellerix.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.exceptions.IncorrectTypeException;
import com.wellerix.dsi.utilities.StringConverter;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Date;

import org.apache.hive.service.cli.thrift.TColumnValue;
import org.apache.hive.service.cli.thrift.TFetchResultsResp;
import org.apache.hive.service.cli.thrift.TRow;

public class HS2Buffer
{
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Starts as null. getNumRows, getData and getString all dereference it, so the caller must
     * assign a fetched response before reading.
     */
    public TFetchResultsResp m_hiveServer2Buffer = null;

    public HS2Buffer() {}

    public int getNumRows() throws ErrorException
    {
        // Counts the rows held in the row-based result set of the current response.
        return m_hiveServer2Buffer.getResults().getRowsSize();
    }

    /**
     * 
     * @param columnIndex
     *            The index of the column to get the value
     * @param offset
     *            The number of Characters to skip
     * @param returnSize
     *            The max number of characters that this method will copy
     * @param returnResult
     *            The DSIJavaDataWrapper that will hold the data
     * @param rowNumber
     *            The row number to get the value
     * @param sqlType
     *            The SQL type of the column
     * @param queryString
     *            The query that produced the result
     * @param driverSettings
     *            Driver settings
     * @return True if more data remains for binary or character values, false otherwise
     * @throws ErrorException
     */
    public boolean getData(int columnIndex, long offset, long returnSize, DataWrapper returnResult, int rowNumber,
    		short sqlType, String queryString, HiveJDBCSettings driverSettings) throws ErrorException
    {
        // Row and column numbers are zero-based list indexes. An index outside the fetched rows or
        // columns makes List.get throw IndexOutOfBoundsException.
        TRow row = m_hiveServer2Buffer.getResults().getRows().get(rowNumber);
        TColumnValue colVal = row.getColVals().get(columnIndex);

        switch (sqlType)
        {
            case java.sql.Types.BOOLEAN:
                // isSetValue separates a SQL NULL, sent as an unset value, from a real false or
                // zero. Each case below turns an unset value into setNull with the column's SQL
                // type.
                if (colVal.getBoolVal().isSetValue())
                {
                    returnResult.setBoolean(colVal.getBoolVal().isValue());
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            case java.sql.Types.TINYINT:
                if (colVal.getByteVal().isSetValue())
                {
                    returnResult.setTinyInt(colVal.getByteVal().getValue());
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            case java.sql.Types.SMALLINT:
                // The server version decides whether SMALLINT values are read from the i16 slot or
                // the i32 slot.
                if (driverSettings.m_platformVersionUtils.supportI16BufferForSmallInt(driverSettings.m_serverVersion))
                {
                    if (colVal.getI16Val().isSetValue())
                    {
                        returnResult.setSmallInt(colVal.getI16Val().getValue());
                    }
                    else
                    {
                        returnResult.setNull(sqlType);
                    }
                }
                else
                {
                    // The cast keeps only the low 16 bits. For example, 70000 would become 4464.
                    if (colVal.getI32Val().isSetValue())
                    {
                        // Use I32 buffer
                        returnResult.setSmallInt((short)colVal.getI32Val().getValue());
                    }
                    else
                    {
                        returnResult.setNull(sqlType);
                    }
                }
                break;

            case java.sql.Types.INTEGER:
                if (colVal.getI32Val().isSetValue())
                {
                    returnResult.setInteger(colVal.getI32Val().getValue());
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            case java.sql.Types.BIGINT:
                if (colVal.getI64Val().isSetValue())
                {
                    returnResult.setInteger(colVal.getI64Val().getValue());
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            case java.sql.Types.REAL:
                if (colVal.getDoubleVal().isSetValue())
                {
                    // REAL values arrive in the double slot and are narrowed to float, which keeps
                    // only about seven significant digits.
                    returnResult.setReal((float)colVal.getDoubleVal().getValue());
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            case java.sql.Types.DOUBLE:
                if (colVal.getDoubleVal().isSetValue())
                {
                    returnResult.setDouble(colVal.getDoubleVal().getValue());
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            case java.sql.Types.BINARY:
                if (colVal.getStringVal().isSetValue())
                {
                    String tempResult = colVal.getStringVal().getValue();
                    byte[] bytes = null;
                    // A value can be marked as set and still hold a null string. That case is also
                    // reported as NULL.
                    if (null == tempResult)
                    {
                        returnResult.setNull(sqlType);
                    }
                    else
                    {
                        // create UTF-8 bytes from the string
                        try
                        {
                            // The text is encoded as UTF-8 bytes. outputBytes copies at most
                            // returnSize bytes starting at offset, and its result, whether bytes
                            // remain, is returned directly, so the final return false is skipped.
                            // Both failure kinds are reported as the same data-retrieval error.
                            bytes = tempResult.getBytes("UTF8");
                            try {
								return DSITypeUtilities.outputBytes(bytes, returnResult, offset, returnSize, sqlType);
							} catch (IncorrectTypeException e) {
								 throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(), "Data Type May Not Supported");
							}
                        }
                        catch (UnsupportedEncodingException e)
                        {
                        	 throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(), "Data Type May Not Supported");
                        }
                    }
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            case java.sql.Types.DECIMAL:
                if (colVal.getStringVal().isSetValue() && colVal.getStringVal().getValue() != null)
                {
                    // The decimal arrives as text and is parsed by BigDecimal. Text that is not a
                    // valid number makes the constructor throw NumberFormatException, which this
                    // case does not catch.
                    returnResult.setDecimal(new BigDecimal(colVal.getStringVal().getValue()));
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            case java.sql.Types.CHAR:
        	    // CHAR hands the string slot's value to setChar whole, without the isSetValue test
        	    // the other cases use. Offset and returnSize play no part here.
        	    returnResult.setChar(colVal.getStringVal().getValue());
                break;
            case java.sql.Types.VARCHAR:
                if (colVal.getStringVal().isSetValue())
                {
                    String tempResult = colVal.getStringVal().getValue();
                    if (null == tempResult)
                    {
                        returnResult.setNull(sqlType);
                    }
                    else
                    {
                    	// When the query analysis classifies the query as DESCRIBE, surrounding
                    	// whitespace is trimmed from the value before output. Other queries keep
                    	// the value as sent. The returned boolean says whether characters remain
                    	// after the piece at offset, whose size is bounded by returnSize.
                    	if (HiveJDBCQueryAnalyserUtils.queryAnalysis(queryString).equalsIgnoreCase("DESCRIBE"))
                    	{
                    		return DSITypeUtilities.outputVarCharStringData(tempResult.trim(), returnResult,offset,returnSize);
                    	}
                    	else
                    	{
                        	return DSITypeUtilities.outputVarCharStringData(tempResult, returnResult,offset,returnSize);
                    	}
                    }
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            case java.sql.Types.TIMESTAMP:
                if (colVal.getStringVal().isSetValue() && colVal.getStringVal().getValue() != null)
                {
                    // The timestamp is parsed from its text form. The second argument is passed as
                    // null.
                    returnResult.setTimestamp(StringConverter.parseTimestamp(colVal.getStringVal().getValue(), null));
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            case java.sql.Types.DATE:
                if (colVal.getStringVal().isSetValue() && colVal.getStringVal().getValue() != null)
                {
                    // Date.valueOf accepts only the yyyy-[m]m-[d]d form. Any other text makes it
                    // throw IllegalArgumentException, which is not caught here.
                    returnResult.setDate(Date.valueOf(colVal.getStringVal().getValue()));
                }
                else
                {
                    returnResult.setNull(sqlType);
                }
                break;

            default:
                // Any SQL type without a case above, for example NUMERIC, throws the
                // data-retrieval error instead of returning a value.
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(), "Data Type May Not Supported");
        }

        // Reached for fixed-size types and for nulls. False tells the caller there is nothing more
        // to fetch for this cell.
        return false;
    }

    public String getString(int rowNumber, int columnIndex) throws Exception 
    {
        TRow row = m_hiveServer2Buffer.getResults().getRows().get(rowNumber);
        TColumnValue colVal = row.getColVals().get(columnIndex);
        // Returns the string slot's value whatever the column's SQL type, without checking
        // isSetValue.
        return colVal.getStringVal().getValue();
    }
    
  
}
