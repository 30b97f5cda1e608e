package com.wellerix.hivecommon.api;

import com.wellerix.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.utilities.StringConverter;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.IServerVersion;
import com.wellerix.hivecommon.IServerVersionUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

import org.apache.hive.service.cli.thrift.TBinaryColumn;
import org.apache.hive.service.cli.thrift.TBoolColumn;
import org.apache.hive.service.cli.thrift.TByteColumn;
import org.apache.hive.service.cli.thrift.TColumn;
import org.apache.hive.service.cli.thrift.TDoubleColumn;
import org.apache.hive.service.cli.thrift.TI16Column;
import org.apache.hive.service.cli.thrift.TI32Column;
import org.apache.hive.service.cli.thrift.TI64Column;
import org.apache.hive.service.cli.thrift.TStringColumn;

/**
 * Hive Server2 results protocol v6 handling
 */
public class HS2v6Buffer extends HS2Buffer {

	/**
	 * Byte and bit position in each column's null bitmap for the value being read. getData reads
	 * these rather than deriving them from rowNumber, so they must point at the same value that
	 * rowNumber selects.
	 */
	public int m_indexInNullArray = 0;
	public int m_bitIndexInCurrentNullByte = 0;
	public boolean m_hasParsedFirstRow = false;
	/**
	 * Maps a bit index 0-7 to its mask, least significant bit first. For example, value index 10
	 * lies in null byte 1 under mask 0x04.
	 */
	private static final byte[] BITMASK_TO_CELL_MAP = new byte[] {
		0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, (byte) 0x80
	};
	
	/**
	 * Gets the number of rows within a result set
	 */
	@Override
	public int getNumRows() throws ErrorException {
		// the row count is the value count of the first column
		if ((null != m_hiveServer2Buffer.getResults()) && (null != m_hiveServer2Buffer.getResults().getColumns())) {
			// Every column holds one value per row, so the size of the first column's set value
			// list is the row count.
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(0);
			if (column.isSetBinaryVal()) {
				return column.getBinaryVal().getValuesSize();
			} else if (column.isSetBoolVal()) {
				return column.getBoolVal().getValuesSize();
			} else if (column.isSetByteVal()) {
				return column.getByteVal().getValuesSize();
			} else if (column.isSetDoubleVal()) {
				return column.getDoubleVal().getValuesSize();
			} else if (column.isSetI16Val()) {
				return column.getI16Val().getValuesSize();
			} else if (column.isSetI32Val()) {
				return column.getI32Val().getValuesSize();
			} else if (column.isSetI64Val()) {
				return column.getI64Val().getValuesSize();
			}
			// treat all other column types as strings
			else {
				return column.getStringVal().getValuesSize();
			}
		}
		else {
			// Raised when the results or their column list are absent.
			throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
					"Thrift column information request error");	
		}
	}

	/**
	 * getData for v6
	 */
	@Override
	public boolean getData(final int columnIndex, final long byteOffset, final long byteLength,
			final DataWrapper dataContainer, final int rowNumber,
			final short sqlType, String queryString,
			final HiveJDBCSettings jdbcSettings) throws ErrorException {
    	final IServerVersionUtils hiveVersionUtils = jdbcSettings.m_platformVersionUtils;
    	final IServerVersion hiveVersion = jdbcSettings.m_serverVersion;
		
		switch (sqlType) {
		// case Types.TINYINT
		case Types.TINYINT: {
			// get column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TByteColumn value = column.getByteVal();
			// get the null array
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			// set data
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				// Stored as a short for setTinyInt; the sign of the byte is kept.
				final short retval = value.getValues().get(rowNumber).byteValue();
				dataContainer.setTinyInt(retval);
			}
			return false;
		}
		// case Types.BIGINT
		case Types.BIGINT: {
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TI64Column value = column.getI64Val();
			// get null array
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			// set information
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				final long retval = value.getValues().get(rowNumber).longValue();
				dataContainer.setBigInt(retval);
			}
			return false;
		}
		// case Types.BINARY
		case Types.BINARY: {
			// get column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TBinaryColumn value = column.getBinaryVal();
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				// array() throws when the buffer has no accessible backing array.
				final ByteBuffer data = value.getValues().get(rowNumber);
				if ((null != data) && (null != data.array())) {
            		// Returns whatever outputBinary reports; the other paths here return false.
            		return DSITypeUtilities.outputBinary(data.array(), dataContainer, byteOffset, byteLength);
				} else {
					dataContainer.setNull(sqlType);
				}
			}
			return false;
		}
		// case Types.BOOLEAN
		// use whatever is returned from server
		case Types.BOOLEAN: {
			// check server version
			if (hiveVersionUtils.hasIssueWithNullTypeData(hiveVersion)) {
				// Servers flagged by hasIssueWithNullTypeData can send a boolean column as
				// strings. In that case only a NULL is accepted and any value raises an error.
				final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
				final TColumn._Fields dataTypeSet = column.getSetField();
				// the data returned from server is a stringvalue
				if (dataTypeSet.getFieldName().equals("stringVal")) {
					// get the column
					final TStringColumn value = column.getStringVal();
					final boolean isNullValue = checkIfNull(m_indexInNullArray,
							m_bitIndexInCurrentNullByte, value.getNulls());
					if (isNullValue) {
						dataContainer.setNull(sqlType);
					} else {
						throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
								HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
								new String[] { "Incorrect data type returned from server." });
					}
					return false;
				}
			}
		}
		// otherwise read the boolean column
		{
			// get the column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			// Reached by falling through from the BOOLEAN case when the server has no such issue
			// or the column is not sent as strings.
			final TBoolColumn value = column.getBoolVal();
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				final Boolean retval = value.getValues().get(rowNumber);
				dataContainer.setBoolean(retval);
			}
			return false;
		}
		// case Types.CHAR:
		case Types.CHAR: {
			// get the column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TStringColumn value = column.getStringVal();
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				final String retval = value.getValues().get(rowNumber);
				// Passes on the result of outputCharStringData instead of returning false.
				return DSITypeUtilities.outputCharStringData(retval, dataContainer,
						byteOffset, byteLength);
			}
			return false;
		}
		// case Types.VARCHAR:
		case Types.VARCHAR: {
			// get the column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TStringColumn value = column.getStringVal();
			// get the null array
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				final String retval = value.getValues().get(rowNumber);
				// Passes on the result of outputVarCharStringData instead of returning false.
				return DSITypeUtilities.outputVarCharStringData(retval, dataContainer,
						byteOffset, byteLength);
			}
			return false;
		}
		// case Types.DECIMAL
		case Types.DECIMAL: {
			// get the column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TStringColumn value = column.getStringVal();
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				final String val = value.getValues().get(rowNumber);
				// The decimal arrives as text; a malformed string makes BigDecimal throw
				// NumberFormatException.
				dataContainer.setDecimal(new BigDecimal(val));
			}
			return false;
		}
		// case Types.DOUBLE
		case Types.DOUBLE: {
			// get the column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TDoubleColumn value = column.getDoubleVal();
			// get the null array
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				final double retval = value.getValues().get(rowNumber);
				dataContainer.setDouble(retval);
			}
			return false;
		}
		// case Types.REAL
		case Types.REAL: {
			// get column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TDoubleColumn value = column.getDoubleVal();
			// get the null array
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				// Narrowed to float, so precision beyond float is lost.
				final float retval = (float) (value.getValues().get(rowNumber)).doubleValue();
				dataContainer.setReal(retval);
			}
			return false;
		}
		// case Types.INTEGER
		case Types.INTEGER: {
			// get column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TI32Column value = column.getI32Val();
			// get the null array
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				final int retval = value.getValues().get(rowNumber);
				dataContainer.setInteger(retval);
			}
			return false;
		}
		// case Types.SMALLINT
		case Types.SMALLINT: {
			// get column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TI16Column value = column.getI16Val();
			// get the null array
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			// set data
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				final short retval = value.getValues().get(rowNumber);
				dataContainer.setSmallInt(retval);
			}
			return false;
		}
		// case Types.TIMESTAMP
		case Types.TIMESTAMP: {
			// get column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			final TStringColumn value = column.getStringVal();
			// get the null array
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			// set information
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				// get string
				final String byteString = value.getValues().get(rowNumber);
				Timestamp retval;
				try {
					// Fallback order is full timestamp, then time-only with today's date, then
					// date-only. The date-only step runs only when time-only is enabled and also
					// fails. When no step succeeds, the first parse error is rethrown.
					retval = StringConverter.parseTimestamp(byteString, null);
				} catch (IllegalArgumentException e) {
					if (hiveVersionUtils.supportsTimeOnlyTimestamp(hiveVersion) &&
							jdbcSettings.m_supportTimeOnlyTimestamp) {
						try {
							final Time time = StringConverter.parseTime(byteString, null);
							if (null != time) {
								retval = new Timestamp(time.getTime());
								// Keeps the parsed time of day and copies the year, month and day
								// of the day the row is read, in the default time zone.
								final Date today = Calendar.getInstance().getTime();
								retval.setYear(today.getYear());
								retval.setMonth(today.getMonth());
								retval.setDate(today.getDate());
							} else {
								// A null time is stored as a null timestamp rather than raising an
								// error.
								retval = null;
							}
						} catch (IllegalArgumentException e1) {
							if (hiveVersionUtils.supportsDateOnlyTimestamp(hiveVersion)) {
								final java.sql.Date date = StringConverter.parseDate(byteString, null);
								if (null != date) {
									retval = new Timestamp(date.getTime());
								} else {
									throw e;
								}
							} else {
								throw e;
							}
						}
					} else {
						throw e;
					}
				}
				dataContainer.setTimestamp(retval);
			}
			return false;
		}
		// Hive date is sent as a string in java.sql.Date format
		case Types.DATE: {
			// get the column
			final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
			// get the value
			final TStringColumn value = column.getStringVal();
			// check is reported NULL
			final boolean isNullValue = checkIfNull(m_indexInNullArray,
					m_bitIndexInCurrentNullByte, value.getNulls());
			// if the server reports NULL then set it
			if (isNullValue) {
				dataContainer.setNull(sqlType);
			} else {
				// get the java.sql.Date string and set it
				final java.sql.Date retval = java.sql.Date.valueOf(value.getValues().get(rowNumber));
				// Date.valueOf above accepts only yyyy-[m]m-[d]d and throws
				// IllegalArgumentException otherwise.
				dataContainer.setDate(retval);
			}
		}
		// DATE leaves the switch here and returns false below.
		break;
		// otherwise do not support
		default:
			throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
					HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
					new String[] { "Data Type May Not Supported" });
		}
		return false;
	}

	@Override
	public String getString(final int rowNumber, final int columnIndex) throws Exception {
		final TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(columnIndex);
		final TStringColumn value = column.getStringVal();
		// rowNumber serves as both the null-bit index and the value index. It is split into byte
		// and bit, so 13 gives byte 1, bit 5.
		final boolean isNullValue = checkIfNull(rowNumber,
				value.getNulls());
		if (isNullValue) {
			return null;
		} else {
			return value.getValues().get(rowNumber);
		}
	}
	
	/**
	 * Checks if a value is NULL.
	 * @param indexToCheck The index of the value to check.
	 * @param nullbytes The NULL bytes to check in.
	 * @return True if the value is NULL, false otherwise.
	 */
	private static boolean checkIfNull(final int indexToCheck, final byte[] nullbytes) {
		final int indexOfInterest = indexToCheck / 8;
		final int bitOffset = indexToCheck % 8;
		return checkIfNull(indexOfInterest, bitOffset, nullbytes);
	}
	
	/**
	 * Checks if a value is NULL.  The index of the byte that contains the value
	 * of interest, and the index of the bit within that byte, must be explicitly
	 * supplied.  The former is used to index into the NULL bytes array and the
	 * latter is used to do the actual check.
	 * 
	 * @param wordIndex The index of the byte that contains the value.
	 * @param bitIndex The index of the bit within that byte.
	 * @param nulls The NULL bytes.
	 * @return True if the value is NULL, false otherwise.
	 */
	private static boolean checkIfNull(final int wordIndex, final int bitIndex, final byte[] nulls) {
		// An index past the end of the null array counts as not NULL, so an empty array marks
		// every value present. bitIndex must be 0-7 or the mask lookup throws.
		if (wordIndex >= nulls.length) return false;
		return ((nulls[wordIndex] & BITMASK_TO_CELL_MAP[bitIndex]) != 0);
	}
}
