package com.wellerix.dsi.dataengine.utilities;

import com.wellerix.dsi.exceptions.NumericOverflowException;

import java.sql.Types;

/**
 * Facts about SQL type codes (JDBC codes plus the ODBC wide-character, GUID and interval codes).
 */
public final class TypeUtilities
{
    /**
     * The JDBC COLUMN_SIZE of a type: digits for numbers, characters of the text form for
     * datetime types, and the given precision for the other types.
     *
     * @param in_type The type; its signedness matters for BIGINT.
     * @param in_precision Digits, or fractional-second digits for TIME and TIMESTAMP.
     * @return The column size.
     * @throws NumericOverflowException Declared for sizes that do not fit.
     */
    public static long getColumnSize(TypeMetadata in_type, short in_precision)
        throws NumericOverflowException
    {
        // One character for the decimal point plus the fractional digits; a precision of 0 or less
        // adds nothing. TIMESTAMP with precision 3 gives 19 + 4 = 23.
        int fraction = 0 < in_precision ? 1 + in_precision : 0;
        switch (in_type.getType())
        {
            case Types.BIT: case Types.BOOLEAN: return 1;
            case Types.TINYINT: return 3;
            case Types.SMALLINT: return 5;
            case Types.INTEGER: return 10;
            // Unsigned needs one digit more: the largest signed value has 19 digits, the largest
            // unsigned one has 20.
            case Types.BIGINT: return in_type.isSigned() ? 19 : 20;
            case Types.REAL: return 7;
            case Types.FLOAT: case Types.DOUBLE: return 15;
            case Types.DATE: return 10;
            case Types.TIME: return 8 + fraction;
            case Types.TIMESTAMP: return 19 + fraction;
            case -11: return 36;
            // Character, binary and exact numeric types report the precision unchanged, widened to
            // long; nothing in this method throws.
            default: return in_precision;
        }
    }

    /**
     * @param in_type A type code.
     * @return The octet size of a fixed-size type, 0 for the others.
     */
    public static int getSizeInBytes(int in_type)
    {
        switch (in_type)
        {
            case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: return 1;
            case Types.SMALLINT: return 2;
            case Types.INTEGER: case Types.REAL: return 4;
            case Types.BIGINT: case Types.FLOAT: case Types.DOUBLE: return 8;
            case Types.DATE: case Types.TIME: return 6;
            case Types.TIMESTAMP: case -11: return 16;
            // Variable-size types, such as character, binary, NUMERIC and DECIMAL, have no fixed
            // octet size.
            default: return 0;
        }
    }

    /**
     * @param in_type A type code.
     * @return Whether it is an integer, exact or approximate numeric type.
     */
    public static boolean isNumberType(int in_type)
    {
        return isIntegerType(in_type) || isExactNumericType(in_type) || isApproximateNumericType(in_type);
    }

    /**
     * @param in_type A type code.
     * @return Whether it is FLOAT, REAL or DOUBLE.
     */
    public static boolean isApproximateNumericType(int in_type)
    {
        return Types.FLOAT == in_type || Types.REAL == in_type || Types.DOUBLE == in_type;
    }

    /**
     * @param in_type A type code.
     * @return Whether it is NUMERIC or DECIMAL.
     */
    public static boolean isExactNumericType(int in_type)
    {
        return Types.NUMERIC == in_type || Types.DECIMAL == in_type;
    }

    /**
     * @param in_type A type code.
     * @return Whether it is TINYINT, SMALLINT, INTEGER or BIGINT.
     */
    public static boolean isIntegerType(int in_type)
    {
        return Types.TINYINT == in_type || Types.SMALLINT == in_type || Types.INTEGER == in_type
            || Types.BIGINT == in_type;
    }

    /**
     * @param in_type A type code.
     * @return Whether it is CHAR, VARCHAR, LONGVARCHAR or one of their wide forms (-8, -9, -10).
     */
    public static boolean isCharacterType(int in_type)
    {
        // The range test covers exactly the three wide codes -10, -9 and -8.
        return Types.CHAR == in_type || Types.VARCHAR == in_type || Types.LONGVARCHAR == in_type
            || (-10 <= in_type && in_type <= -8);
    }

    /**
     * @param in_type A type code.
     * @return Whether it is BINARY, VARBINARY or LONGVARBINARY.
     */
    public static boolean isBinaryType(int in_type)
    {
        // Relies on LONGVARBINARY, VARBINARY and BINARY being the consecutive JDBC codes -4, -3
        // and -2.
        return Types.LONGVARBINARY <= in_type && in_type <= Types.BINARY;
    }

    /**
     * @param in_type A type code.
     * @return Whether it is a character or binary type.
     */
    public static boolean isCharacterOrBinaryType(int in_type)
    {
        return isCharacterType(in_type) || isBinaryType(in_type);
    }

    /**
     * @param in_type A concise type code.
     * @return The verbose code (SQL_DATA_TYPE): 9 for datetime, 10 for interval types, else the code.
     */
    public static short getVerboseTypeFromConciseType(int in_type)
    {
        // DATE, TIME and TIMESTAMP are the consecutive JDBC codes 91 to 93.
        if (Types.DATE <= in_type && in_type <= Types.TIMESTAMP)
        {
            return 9;
        }
        // Every interval code maps to 10; any other code is returned as it is.
        return (short) (isIntervalType(in_type) ? 10 : in_type);
    }

    /**
     * @param in_type A concise type code.
     * @return The datetime/interval subcode (SQL_DATETIME_SUB): 1..3 for DATE, TIME, TIMESTAMP,
     *         1..13 for the intervals, 0 for the other types.
     */
    public static short getIntervalCodeFromConciseType(int in_type)
    {
        if (Types.DATE <= in_type && in_type <= Types.TIMESTAMP)
        {
            // Gives 1 for DATE (91), 2 for TIME and 3 for TIMESTAMP (93).
            return (short) (in_type - 90);
        }
        // Interval code 101 gives 1 and 113 gives 13.
        return (short) (isIntervalType(in_type) ? in_type - 100 : 0);
    }

    /** Whether the code is an ODBC interval code (101..113). */
    static boolean isIntervalType(int in_type)
    {
        return 101 <= in_type && in_type <= 113;
    }
}
