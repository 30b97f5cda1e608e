package com.wellerix.dsi.dataengine.utilities;

import com.wellerix.dsi.exceptions.IncorrectTypeException;
import com.wellerix.dsi.utilities.DSIMessageKey;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Holds one value and its SQL type code; a null value is SQL NULL. Values are kept as Boolean
 * (BIT, BOOLEAN), Short (TINYINT), Integer (SMALLINT), Long (INTEGER, BIGINT), Float (REAL),
 * Double (FLOAT, DOUBLE), BigDecimal (NUMERIC, DECIMAL), String (character, GUID and interval
 * types), byte[] (binary types), Date, Time and Timestamp. Getters convert between these.
 */
public class DataWrapper
{
    /**
     * This stays set when the value is NULL, so a NULL keeps its type.
     */
    private int m_type;

    /**
     * This is written only through set; getters convert it on each call and leave it unchanged.
     */
    private Object m_value;

    /**
     * @return The type code of the value last set.
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * @return Whether the value is SQL NULL.
     */
    public boolean isNull()
    {
        return null == m_value;
    }

    /**
     * @return The value as stored, null for SQL NULL.
     */
    public Object getObject()
    {
        // A byte[] is returned as the stored array itself; convert never copies it either.
        return m_value;
    }

    /**
     * @param in_type A type code.
     * @return The value converted to the Java class that holds in_type; null for SQL NULL.
     * @throws IncorrectTypeException If the value cannot be converted.
     */
    public Object getObject(int in_type) throws IncorrectTypeException
    {
        return convert(m_value, in_type);
    }

    /**
     * Stores a value of any type, converted to the Java class that holds in_type.
     *
     * @param in_type The type code to record.
     * @param in_value The value; null is SQL NULL.
     * @throws IncorrectTypeException If the value cannot be converted.
     */
    public void setData(int in_type, Object in_value) throws IncorrectTypeException
    {
        set(in_type, convert(in_value, in_type));
    }

    /** @param in_type The type of the NULL. */
    public void setNull(int in_type)
    {
        set(in_type, null);
    }

    /** @param in_value A BOOLEAN value. */
    public void setBoolean(boolean in_value)
    {
        set(Types.BOOLEAN, in_value);
    }

    /** @param in_value A TINYINT value. */
    public void setTinyInt(short in_value)
    {
        set(Types.TINYINT, in_value);
    }

    /** @param in_value A SMALLINT value. */
    public void setSmallInt(int in_value)
    {
        set(Types.SMALLINT, in_value);
    }

    /** @param in_value An INTEGER value. */
    public void setInteger(long in_value)
    {
        set(Types.INTEGER, in_value);
    }

    /** @param in_value A BIGINT value. */
    public void setBigInt(long in_value)
    {
        set(Types.BIGINT, in_value);
    }

    /** @param in_value A REAL value. */
    public void setReal(float in_value)
    {
        set(Types.REAL, in_value);
    }

    /** @param in_value A DOUBLE value. */
    public void setDouble(double in_value)
    {
        set(Types.DOUBLE, in_value);
    }

    /** @param in_value A DECIMAL value; null is SQL NULL. */
    public void setDecimal(BigDecimal in_value)
    {
        set(Types.DECIMAL, in_value);
    }

    /** @param in_value A CHAR value; null is SQL NULL. */
    public void setChar(String in_value)
    {
        set(Types.CHAR, in_value);
    }

    /** @param in_value A VARCHAR value; null is SQL NULL. */
    public void setVarChar(String in_value)
    {
        set(Types.VARCHAR, in_value);
    }

    /** @param in_value A BINARY value; null is SQL NULL. */
    public void setBinary(byte[] in_value)
    {
        set(Types.BINARY, in_value);
    }

    /** @param in_value A DATE value; null is SQL NULL. */
    public void setDate(Date in_value)
    {
        set(Types.DATE, in_value);
    }

    /** @param in_value A TIME value; null is SQL NULL. */
    public void setTime(Time in_value)
    {
        set(Types.TIME, in_value);
    }

    /** @param in_value A TIMESTAMP value; null is SQL NULL. */
    public void setTimestamp(Timestamp in_value)
    {
        set(Types.TIMESTAMP, in_value);
    }

    /** @return The value as BOOLEAN. @throws IncorrectTypeException If it cannot be converted. */
    public Boolean getBoolean() throws IncorrectTypeException
    {
        return (Boolean) getObject(Types.BOOLEAN);
    }

    /** @return The value as TINYINT. @throws IncorrectTypeException If it cannot be converted. */
    public Short getTinyInt() throws IncorrectTypeException
    {
        // TINYINT is held as a Short and checked against the Short range, so 300 passes and 40000
        // throws.
        return (Short) getObject(Types.TINYINT);
    }

    /** @return The value as SMALLINT. @throws IncorrectTypeException If it cannot be converted. */
    public Integer getSmallInt() throws IncorrectTypeException
    {
        // SMALLINT is held as an Integer and checked against the Integer range.
        return (Integer) getObject(Types.SMALLINT);
    }

    /** @return The value as INTEGER. @throws IncorrectTypeException If it cannot be converted. */
    public Long getInteger() throws IncorrectTypeException
    {
        return (Long) getObject(Types.INTEGER);
    }

    /** @return The value as BIGINT. @throws IncorrectTypeException If it cannot be converted. */
    public Long getBigInt() throws IncorrectTypeException
    {
        return (Long) getObject(Types.BIGINT);
    }

    /** @return The value as REAL. @throws IncorrectTypeException If it cannot be converted. */
    public Float getReal() throws IncorrectTypeException
    {
        return (Float) getObject(Types.REAL);
    }

    /** @return The value as FLOAT. @throws IncorrectTypeException If it cannot be converted. */
    public Double getFloat() throws IncorrectTypeException
    {
        return (Double) getObject(Types.FLOAT);
    }

    /** @return The value as DOUBLE. @throws IncorrectTypeException If it cannot be converted. */
    public Double getDouble() throws IncorrectTypeException
    {
        return (Double) getObject(Types.DOUBLE);
    }

    /** @return The value as NUMERIC. @throws IncorrectTypeException If it cannot be converted. */
    public BigDecimal getNumeric() throws IncorrectTypeException
    {
        return (BigDecimal) getObject(Types.NUMERIC);
    }

    /** @return The value as DECIMAL. @throws IncorrectTypeException If it cannot be converted. */
    public BigDecimal getDecimal() throws IncorrectTypeException
    {
        return (BigDecimal) getObject(Types.DECIMAL);
    }

    /** @return The value as CHAR. @throws IncorrectTypeException If it cannot be converted. */
    public String getChar() throws IncorrectTypeException
    {
        return (String) getObject(Types.CHAR);
    }

    /** @return The value as VARCHAR. @throws IncorrectTypeException If it cannot be converted. */
    public String getVarChar() throws IncorrectTypeException
    {
        return (String) getObject(Types.VARCHAR);
    }

    /** @return The value as LONGVARCHAR. @throws IncorrectTypeException If it cannot be converted. */
    public String getLongVarChar() throws IncorrectTypeException
    {
        return (String) getObject(Types.LONGVARCHAR);
    }

    /** @return The value as BINARY. @throws IncorrectTypeException If it cannot be converted. */
    public byte[] getBinary() throws IncorrectTypeException
    {
        return (byte[]) getObject(Types.BINARY);
    }

    /** @return The value as VARBINARY. @throws IncorrectTypeException If it cannot be converted. */
    public byte[] getVarBinary() throws IncorrectTypeException
    {
        return (byte[]) getObject(Types.VARBINARY);
    }

    /** @return The value as LONGVARBINARY. @throws IncorrectTypeException If it cannot be converted. */
    public byte[] getLongVarBinary() throws IncorrectTypeException
    {
        return (byte[]) getObject(Types.LONGVARBINARY);
    }

    /** @return The value as DATE. @throws IncorrectTypeException If it cannot be converted. */
    public Date getDate() throws IncorrectTypeException
    {
        return (Date) getObject(Types.DATE);
    }

    /** @return The value as TIMESTAMP. @throws IncorrectTypeException If it cannot be converted. */
    public Timestamp getTimestamp() throws IncorrectTypeException
    {
        return (Timestamp) getObject(Types.TIMESTAMP);
    }

    /**
     * This is the only writer. It does no conversion, so setData converts first and a failed
     * conversion leaves the old type and value in place.
     */
    private void set(int in_type, Object in_value)
    {
        m_type = in_type;
        m_value = in_value;
    }

    /**
     * Null passes through for every type. Any RuntimeException raised by a conversion becomes
     * IncorrectTypeException, with the cause kept.
     */
    private static Object convert(Object in_value, int in_type) throws IncorrectTypeException
    {
        if (null == in_value)
        {
            return null;
        }
        try
        {
            // The Timestamp parsed here is a java.util.Date, so the DATE and TIME cases below
            // build their value from its milliseconds.
            if ((Types.DATE == in_type || Types.TIME == in_type) && in_value instanceof String
                && text(in_value).contains(" "))
            {
                // A timestamp text gives its date or time part.
                in_value = Timestamp.valueOf(text(in_value));
            }
            switch (in_type)
            {
                case Types.BIT: case Types.BOOLEAN:
                    // Only the words true and false are accepted, in any case and with surrounding
                    // blanks. Any other text must parse as a number, where nonzero means true and
                    // "yes" throws.
                    String flag = in_value instanceof String ? text(in_value) : null;
                    if ("true".equalsIgnoreCase(flag) || "false".equalsIgnoreCase(flag))
                    {
                        return Boolean.valueOf(flag);
                    }
                    return in_value instanceof Boolean ? in_value : 0 != toBigDecimal(in_value).signum();
                // Fractions are truncated towards zero, so "12.9" gives 12 and "-12.9" gives -12.
                case Types.TINYINT: return (short) toLong(in_value, Short.MIN_VALUE, Short.MAX_VALUE);
                case Types.SMALLINT: return (int) toLong(in_value, Integer.MIN_VALUE, Integer.MAX_VALUE);
                // A value beyond the long range, such as 1E19, throws from longValueExact.
                case Types.INTEGER: case Types.BIGINT: return toLong(in_value, Long.MIN_VALUE, Long.MAX_VALUE);
                // Narrowing to float gives infinity, not an error, for values beyond the float
                // range.
                case Types.REAL: return (float) toDouble(in_value);
                case Types.FLOAT: case Types.DOUBLE: return toDouble(in_value);
                case Types.NUMERIC: case Types.DECIMAL: return toBigDecimal(in_value);
                // Only a byte[] is accepted and kept as the same array; a String throws
                // ClassCastException here.
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return (byte[]) in_value;
                case Types.DATE:
                    return in_value instanceof Date ? in_value : in_value instanceof java.util.Date
                        ? new Date(((java.util.Date) in_value).getTime()) : Date.valueOf(text(in_value));
                case Types.TIME:
                    return in_value instanceof Time ? in_value : in_value instanceof java.util.Date
                        ? new Time(((java.util.Date) in_value).getTime()) : Time.valueOf(text(in_value));
                case Types.TIMESTAMP:
                    return in_value instanceof Timestamp ? in_value : in_value instanceof java.util.Date
                        ? new Timestamp(((java.util.Date) in_value).getTime()) : Timestamp.valueOf(text(in_value));
                default:
                    // -11 is the GUID code of TypeMetadata; GUIDs are kept as text, like
                    // characters and intervals.
                    if (TypeUtilities.isCharacterType(in_type) || -11 == in_type
                        || TypeUtilities.isIntervalType(in_type))
                    {
                        // toPlainString keeps 1E+3 as "1000" rather than exponent form. Blanks are
                        // kept because chars does not trim.
                        return in_value instanceof BigDecimal ? ((BigDecimal) in_value).toPlainString() : chars(in_value);
                    }
                    // Unlisted codes, 0 included, store the value as given.
                    return in_value;
            }
        }
        catch (RuntimeException e)
        {
            // The message names the class of in_value at failure time, which is Timestamp if the
            // step above has already run.
            IncorrectTypeException ex = new IncorrectTypeException(DSIMessageKey.COMPONENT_ID,
                DSIMessageKey.INCORRECT_TYPE_CONVERSION.name(), in_value.getClass().getSimpleName(),
                String.valueOf(in_type));
            ex.initCause(e);
            throw ex;
        }
    }

    /** The characters of a non-binary value, blanks kept (ClassCastException for byte[]). */
    private static String chars(Object in_value)
    {
        // This stops a byte[] turning into the array's identity text through toString. convert
        // catches the exception.
        if (in_value instanceof byte[])
        {
            throw new ClassCastException();
        }
        return in_value.toString();
    }

    /** The trimmed text of a non-binary value, for parsing. */
    private static String text(Object in_value)
    {
        // Trimming lets " 42 " parse as 42.
        return chars(in_value).trim();
    }

    private static BigDecimal toBigDecimal(Object in_value)
    {
        if (in_value instanceof BigDecimal)
        {
            return (BigDecimal) in_value;
        }
        if (in_value instanceof Boolean)
        {
            return (Boolean) in_value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Boolean maps to 1 or 0 so that numeric types accept it.
        return new BigDecimal(text(in_value));
    }

    private static double toDouble(Object in_value)
    {
        // Text goes through Double.parseDouble, which accepts "NaN" and "Infinity" where
        // BigDecimal would throw. A Boolean becomes 1.0 or 0.0.
        return in_value instanceof Number ? ((Number) in_value).doubleValue()
            : in_value instanceof String ? Double.parseDouble(text(in_value)) : toBigDecimal(in_value).doubleValue();
    }

    /** Truncates towards zero; ArithmeticException outside [in_min, in_max]. */
    private static long toLong(Object in_value, long in_min, long in_max)
    {
        // Integral boxes are taken directly. Other values go through BigDecimal text, so Double
        // 12.9 gives 12 and a Double NaN throws.
        long result = (in_value instanceof Long || in_value instanceof Integer || in_value instanceof Short)
            ? ((Number) in_value).longValue()
            : toBigDecimal(in_value).setScale(0, RoundingMode.DOWN).longValueExact();
        // This narrower check supplies the Short and Integer limits for TINYINT and SMALLINT.
        if (result < in_min || in_max < result)
        {
            throw new ArithmeticException(String.valueOf(result));
        }
        return result;
    }
}
