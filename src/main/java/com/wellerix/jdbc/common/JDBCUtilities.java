package com.wellerix.jdbc.common;

import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.exceptions.ExceptionConverter;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The conversions shared by the JDBC objects: values out of and into {@link DataWrapper}s, values
 * between Java types, and errors.
 */
final class JDBCUtilities
{
    /**
     * @return an error of the JDBC layer itself.
     */
    static SQLException error(String in_sqlState, String in_text)
    {
        // SQLException takes the text first and the SQLState second.
        return new SQLException(in_text, in_sqlState);
    }

    /**
     * @throws SQLException (07009) when the 1-based column or parameter index is not in 1..count.
     */
    static void checkIndex(int in_index, int in_count) throws SQLException
    {
        // Indexes are 1-based. A count of 0 rejects every index.
        if (1 > in_index || in_count < in_index)
        {
            throw error("07009", "Invalid column or parameter index: " + in_index);
        }
    }

    /**
     * @return the error converted with the listener's message source and locale.
     */
    static SQLException toSQLException(ErrorException in_error, IWarningListener in_listener)
    {
        return ExceptionConverter.getInstance().toSQLException(in_error, in_listener);
    }

    /**
     * @return the JDBC precision of a type: the length for character and binary types, the column
     *         size for the others.
     */
    static int getPrecision(TypeMetadata in_type, long in_length) throws SQLException
    {
        if (in_type.isCharacterType() || in_type.isBinaryType())
        {
            // The length is clamped to int; for example, a length of 4294967296 reports
            // 2147483647.
            return (int) Math.min(in_length, Integer.MAX_VALUE);
        }
        try
        {
            return (int) TypeUtilities.getColumnSize(in_type, in_type.getPrecision());
        }
        catch (ErrorException e)
        {
            throw toSQLException(e, null);
        }
    }

    /**
     * Stores a Java value in the wrapper with the setter of its type.
     */
    static void bind(DataWrapper out_data, Object in_value) throws SQLException
    {
        // Timestamp is tested before java.util.Date, because the java.sql date types extend
        // java.util.Date and would otherwise all become timestamps.
        if (in_value instanceof String)
        {
            out_data.setVarChar((String) in_value);
        }
        else if (in_value instanceof Boolean)
        {
            out_data.setBoolean((Boolean) in_value);
        }
        else if (in_value instanceof Byte)
        {
            out_data.setTinyInt((Byte) in_value);
        }
        else if (in_value instanceof Short)
        {
            out_data.setSmallInt((Short) in_value);
        }
        else if (in_value instanceof Integer)
        {
            out_data.setInteger((Integer) in_value);
        }
        else if (in_value instanceof Long)
        {
            out_data.setBigInt((Long) in_value);
        }
        else if (in_value instanceof Float)
        {
            out_data.setReal((Float) in_value);
        }
        else if (in_value instanceof Double)
        {
            out_data.setDouble((Double) in_value);
        }
        else if (in_value instanceof BigDecimal)
        {
            out_data.setDecimal((BigDecimal) in_value);
        }
        else if (in_value instanceof byte[])
        {
            out_data.setBinary((byte[]) in_value);
        }
        else if (in_value instanceof Date)
        {
            out_data.setDate((Date) in_value);
        }
        else if (in_value instanceof Time)
        {
            out_data.setTime((Time) in_value);
        }
        else if (in_value instanceof Timestamp)
        {
            out_data.setTimestamp((Timestamp) in_value);
        }
        else if (in_value instanceof java.util.Date)
        {
            // A plain java.util.Date becomes a timestamp with the same milliseconds.
            out_data.setTimestamp(new Timestamp(((java.util.Date) in_value).getTime()));
        }
        else
        {
            throw error("HY004", "Unsupported parameter type: " + in_value.getClass().getName());
        }
    }

    /**
     * @return the Java class that a column or parameter of the SQL type maps to.
     */
    static Class<?> javaClass(int in_sqlType)
    {
        switch (in_sqlType)
        {
            case Types.BIT: case Types.BOOLEAN: return Boolean.class;
            // TINYINT and SMALLINT map to Integer, as in the JDBC type mapping.
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class;
            case Types.BIGINT: return Long.class;
            case Types.REAL: return Float.class;
            case Types.FLOAT: case Types.DOUBLE: return Double.class;
            case Types.NUMERIC: case Types.DECIMAL: return BigDecimal.class;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class;
            case Types.DATE: return Date.class;
            case Types.TIME: return Time.class;
            case Types.TIMESTAMP: return Timestamp.class;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
            case -8: case -9: case -10: return String.class;
            // With Object.class, convert returns any value unchanged.
            default: return Object.class;
        }
    }

    /**
     * Converts a value to one of the classes {@link #javaClass} returns (or Short, Byte).
     *
     * @return the converted value; null for null.
     * @throws SQLException (22018) when the value has no such form.
     */
    static Object convert(Object in_value, Class<?> in_class) throws SQLException
    {
        // Values already of the class are returned as they are; null stays null for every class.
        if (null == in_value || in_class.isInstance(in_value))
        {
            return in_value;
        }
        try
        {
            if (String.class == in_class)
            {
                // Bytes are decoded as UTF-8. toPlainString avoids exponents, so 1E+3 gives
                // "1000".
                return (in_value instanceof byte[]) ? new String((byte[]) in_value, StandardCharsets.UTF_8)
                    : (in_value instanceof BigDecimal) ? ((BigDecimal) in_value).toPlainString() : in_value.toString();
            }
            if (Boolean.class == in_class)
            {
                String text = in_value.toString().trim();
                // "true" and "false" match case-insensitively after trimming. Other values are
                // true when nonzero: "2" gives true, "0.0" gives false. Text such as "yes" fails
                // the number parse and ends in 22018.
                return "true".equalsIgnoreCase(text) || (!"false".equalsIgnoreCase(text)
                    && 0 != toNumber(in_value).signum());
            }
            if (Long.class == in_class)
            {
                // Fractions are cut off and out-of-range values keep their low bits. For example,
                // "1.9" gives 1, 4294967297 gives 1 as an Integer, and 300 gives 44 as a Byte.
                return toNumber(in_value).longValue();
            }
            if (Integer.class == in_class)
            {
                return toNumber(in_value).intValue();
            }
            if (Short.class == in_class)
            {
                return toNumber(in_value).shortValue();
            }
            if (Byte.class == in_class)
            {
                return toNumber(in_value).byteValue();
            }
            if (Double.class == in_class)
            {
                // Numbers skip the BigDecimal parse, so NaN and infinities of Float or Double
                // still convert.
                return (in_value instanceof Number) ? ((Number) in_value).doubleValue() : toNumber(in_value).doubleValue();
            }
            if (Float.class == in_class)
            {
                return (in_value instanceof Number) ? ((Number) in_value).floatValue() : toNumber(in_value).floatValue();
            }
            if (BigDecimal.class == in_class)
            {
                return toNumber(in_value);
            }
            if (byte[].class == in_class)
            {
                // Only a String converts to bytes. Any other value fails the cast and gives 22018.
                return ((String) in_value).getBytes(StandardCharsets.UTF_8);
            }
            if (Timestamp.class == in_class)
            {
                // Text must have the Timestamp.valueOf form yyyy-[m]m-[d]d hh:mm:ss[.f...].
                return (in_value instanceof java.util.Date) ? new Timestamp(((java.util.Date) in_value).getTime())
                    : Timestamp.valueOf(in_value.toString().trim());
            }
            if (Date.class == in_class)
            {
                // From a Timestamp, only the date is kept.
                return (in_value instanceof Timestamp) ? Date.valueOf(((Timestamp) in_value).toLocalDateTime().toLocalDate())
                    : Date.valueOf(in_value.toString().trim());
            }
            if (Time.class == in_class)
            {
                // From a Timestamp, only the time of day is kept. A java.sql.Date's text fails
                // Time.valueOf and gives 22018.
                return (in_value instanceof Timestamp) ? Time.valueOf(((Timestamp) in_value).toLocalDateTime().toLocalTime())
                    : Time.valueOf(in_value.toString().trim());
            }
        }
        catch (RuntimeException e)
        {
            // Falls through to the conversion error below.
        }
        // Also reached for a class none of the branches handle, such as Character.
        throw error("22018", "Cannot convert the value " + in_value + " to " + in_class.getSimpleName() + ".");
    }

    /**
     * @return the number a numeric, boolean or numeric-text value stands for.
     */
    private static BigDecimal toNumber(Object in_value)
    {
        if (in_value instanceof Boolean)
        {
            return ((Boolean) in_value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (in_value instanceof Number || in_value instanceof String)
        {
            return new BigDecimal(in_value.toString().trim());
        }
        // Caught in convert and turned into 22018; for example, a Date value asked for as a
        // number.
        throw new ClassCastException();
    }
}
