package com.wellerix.dsi.core.utilities;

import com.wellerix.dsi.exceptions.IncorrectTypeException;
import com.wellerix.dsi.exceptions.NumericOverflowException;
import com.wellerix.dsi.utilities.DSIMessageKey;

import java.math.BigInteger;

/**
 * A value. The type code its creators give is not kept; numeric getters parse string values.
 */
public class Variant
{
    /** Type code of a string. Connection settings are strings. */
    public static final int TYPE_STRING = 0;
    /** Type code of a signed 32-bit value. */
    public static final int TYPE_INT32 = 6;

    private final Object m_value;

    /** Creates a string variant. */
    public Variant(int type, String value)
    {
        // The type code is ignored; only the value decides how the getters read it.
        m_value = value;
    }

    /** Creates an integer variant. */
    public Variant(int type, int value)
    {
        m_value = value;
    }

    /** Creates a short variant. */
    public Variant(int type, short value)
    {
        m_value = value;
    }

    /** Creates an unsigned 16-bit variant from a char. */
    public Variant(int type, char value)
    {
        // Stored as its int code, so getString on 'A' gives "65", not "A".
        this(type, (int) value);
    }

    /** @return the string form of the value (null for a null value). */
    public String getString()
    {
        return (null == m_value) ? null : m_value.toString();
    }

    /** @return the value as an int, parsing strings. */
    public int getInt() throws IncorrectTypeException, NumericOverflowException
    {
        return (int) getInteger(Integer.MIN_VALUE, Integer.MAX_VALUE, "int");
    }

    /** @return the value as a short, parsing strings. */
    public short getShort() throws IncorrectTypeException, NumericOverflowException
    {
        return (short) getInteger(Short.MIN_VALUE, Short.MAX_VALUE, "short");
    }

    /** @return the value as a long, parsing strings. */
    public long getLong() throws IncorrectTypeException, NumericOverflowException
    {
        return getInteger(Long.MIN_VALUE, Long.MAX_VALUE, "long");
    }

    private long getInteger(long min, long max, String typeName)
        throws IncorrectTypeException, NumericOverflowException
    {
        String text = getString();
        BigInteger value;
        try
        {
            // Leading and trailing spaces are allowed; decimals, exponents or a null value end in
            // IncorrectTypeException.
            value = new BigInteger(text.trim());
        }
        catch (RuntimeException e)
        {
            throw new IncorrectTypeException(
                DSIMessageKey.COMPONENT_ID, DSIMessageKey.INCORRECT_TYPE.name(), text, typeName);
        }
        // The range is checked on the exact value before narrowing, so e.g. "40000" overflows
        // getShort instead of wrapping.
        if (0 > value.compareTo(BigInteger.valueOf(min)) || 0 < value.compareTo(BigInteger.valueOf(max)))
        {
            throw new NumericOverflowException(
                DSIMessageKey.COMPONENT_ID, DSIMessageKey.NUMERIC_OVERFLOW.name(), text);
        }
        // After the check the value fits the target type, so the casts in the callers lose no
        // bits.
        return value.longValue();
    }
}
