package com.wellerix.dsi.dataengine.utilities;

import com.wellerix.dsi.exceptions.IncorrectTypeException;
import com.wellerix.dsi.utilities.DSIMessageKey;
import com.wellerix.support.exceptions.ErrorException;
import com.wellerix.support.exceptions.ExceptionBuilder;

import java.sql.Types;
import java.util.Arrays;

/**
 * Writes character and binary values into a DataWrapper piece by piece.
 */
public final class DSITypeUtilities
{
    /** Builds the errors of the data-engine layer (DSI keys, component 101). */
    public static final ExceptionBuilder s_DSIMessages = new ExceptionBuilder(DSIMessageKey.COMPONENT_ID);

    /**
     * Stores in_value.substring(in_offset, in_offset + in_maxSize) as VARCHAR.
     *
     * @param in_value The whole value; null is stored as NULL.
     * @param out_data Receives the piece.
     * @param in_offset First character of the piece.
     * @param in_maxSize Most characters of the piece; negative means the rest.
     * @return True if characters remain after the piece.
     * @throws ErrorException Not thrown; declared for callers that pass it on.
     */
    public static boolean outputVarCharStringData(String in_value, DataWrapper out_data, long in_offset,
        long in_maxSize) throws ErrorException
    {
        return outputString(in_value, out_data, in_offset, in_maxSize, Types.VARCHAR);
    }

    /**
     * As outputVarCharStringData, typed CHAR.
     *
     * @param in_value The whole value; null is stored as NULL.
     * @param out_data Receives the piece.
     * @param in_offset First character of the piece.
     * @param in_maxSize Most characters of the piece; negative means the rest.
     * @return True if characters remain after the piece.
     * @throws ErrorException Not thrown; declared for callers that pass it on.
     */
    public static boolean outputCharStringData(String in_value, DataWrapper out_data, long in_offset,
        long in_maxSize) throws ErrorException
    {
        return outputString(in_value, out_data, in_offset, in_maxSize, Types.CHAR);
    }

    /**
     * Stores bytes in_offset .. in_offset + in_maxSize of in_value as BINARY.
     *
     * @param in_value The whole value; null is stored as NULL.
     * @param out_data Receives the piece.
     * @param in_offset First byte of the piece.
     * @param in_maxSize Most bytes of the piece; negative means the rest.
     * @return True if bytes remain after the piece.
     * @throws ErrorException Not thrown; declared for callers that pass it on.
     */
    public static boolean outputBinary(byte[] in_value, DataWrapper out_data, long in_offset, long in_maxSize)
        throws ErrorException
    {
        return outputBytes(in_value, out_data, in_offset, in_maxSize, Types.BINARY);
    }

    /**
     * As outputBinary, typed in_sqlType.
     *
     * @param in_value The whole value; null is stored as NULL.
     * @param out_data Receives the piece.
     * @param in_offset First byte of the piece.
     * @param in_maxSize Most bytes of the piece; negative means the rest.
     * @param in_sqlType BINARY, VARBINARY or LONGVARBINARY.
     * @return True if bytes remain after the piece.
     * @throws IncorrectTypeException If in_sqlType is not a binary type.
     */
    public static boolean outputBytes(byte[] in_value, DataWrapper out_data, long in_offset, long in_maxSize,
        int in_sqlType) throws IncorrectTypeException
    {
        // The type is checked before the null test, so a null value with a non-binary type still
        // throws instead of storing NULL.
        if (!TypeUtilities.isBinaryType(in_sqlType))
        {
            throw new IncorrectTypeException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.INCORRECT_TYPE_CONVERSION.name(), "byte[]",
                String.valueOf(in_sqlType));
        }
        if (null == in_value)
        {
            out_data.setNull(in_sqlType);
            return false;
        }
        // Pieces are clamped to the value. For length 10, offset 4 and size 3 the piece is bytes
        // 4..7 and true is returned; offset 12 gives an empty piece and false.
        int start = start(in_value.length, in_offset);
        int end = end(in_value.length, start, in_maxSize);
        // copyOfRange builds a new array, so later changes to in_value do not reach the stored
        // piece.
        out_data.setData(in_sqlType, Arrays.copyOfRange(in_value, start, end));
        return end < in_value.length;
    }

    /**
     * Any type other than CHAR is stored as VARCHAR, but a NULL keeps in_sqlType.
     */
    private static boolean outputString(String in_value, DataWrapper out_data, long in_offset, long in_maxSize,
        int in_sqlType)
    {
        if (null == in_value)
        {
            out_data.setNull(in_sqlType);
            return false;
        }
        int start = start(in_value.length(), in_offset);
        int end = end(in_value.length(), start, in_maxSize);
        if (Types.CHAR == in_sqlType)
        {
            out_data.setChar(in_value.substring(start, end));
        }
        else
        {
            out_data.setVarChar(in_value.substring(start, end));
        }
        return end < in_value.length();
    }

    /**
     * A negative offset starts at 0, and an offset past the end starts at the end. The int cast
     * cannot lose bits because the result is at most in_length.
     */
    private static int start(int in_length, long in_offset)
    {
        return (int) Math.max(0, Math.min(in_length, in_offset));
    }

    /** The end of a piece; compared with the remaining length so that offset + size cannot overflow. */
    private static int end(int in_length, int in_start, long in_maxSize)
    {
        // For length 10 and start 4: size 3 gives 7, size 6 or more gives 10, and size -1 gives
        // 10. The int cast is reached only when in_maxSize is below the remaining length, so it
        // fits.
        return (in_maxSize < 0 || in_length - in_start <= in_maxSize) ? in_length : in_start + (int) in_maxSize;
    }
}
