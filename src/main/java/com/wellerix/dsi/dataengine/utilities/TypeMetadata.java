package com.wellerix.dsi.dataengine.utilities;

import com.wellerix.dsi.utilities.DSIMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * A SQL type: its code, name, precision, scale and signedness.
 */
public class TypeMetadata
{
    /** Default names of the codes -8..-11 (index = -code - 8). */
    private static final String[] s_negativeNames = {"SQL_WCHAR", "SQL_WVARCHAR", "SQL_WLONGVARCHAR",
        "SQL_GUID"};

    /** Interval names of the codes 101..113. */
    private static final String[] s_intervalNames = {"YEAR", "MONTH", "DAY", "HOUR", "MINUTE",
        "SECOND", "YEAR_TO_MONTH", "DAY_TO_HOUR", "DAY_TO_MINUTE", "DAY_TO_SECOND", "HOUR_TO_MINUTE",
        "HOUR_TO_SECOND", "MINUTE_TO_SECOND"};

    /**
     * Every accepted code fits in a short: 0, the JDBC codes, -8..-11 and 101..113.
     */
    private short m_type;

    private String m_typeName;

    private short m_precision;

    private short m_scale;

    private boolean m_isSigned;

    /**
     * Scale is not a parameter, so it starts at 0; copyOf copies it separately.
     */
    private TypeMetadata(short in_type, String in_typeName, int in_precision, boolean in_isSigned)
    {
        m_type = in_type;
        m_typeName = in_typeName;
        // All default precisions are at most 38, so the short cast keeps them.
        m_precision = (short) in_precision;
        m_isSigned = in_isSigned;
    }

    /**
     * Creates the metadata of a type with its default name, precision (digits, or fractional
     * seconds for datetime types), scale 0 and signedness.
     *
     * @param in_sqlType A JDBC type code, an ODBC wide-character (-8..-10), GUID (-11) or
     *                   interval (101..113) code, or 0 for an unknown type.
     * @return The new metadata.
     * @throws ErrorException If the code is not one of these.
     */
    public static TypeMetadata createTypeMetadata(int in_sqlType) throws ErrorException
    {
        // The cast is used only for the codes listed below; any other code throws first.
        short type = (short) in_sqlType;
        switch (in_sqlType)
        {
            case 0: return new TypeMetadata(type, "SQL_UNKNOWN_TYPE", 0, false);
            case Types.BIT: return new TypeMetadata(type, "SQL_BIT", 1, false);
            case Types.TINYINT: return new TypeMetadata(type, "SQL_TINYINT", 3, true);
            case Types.BIGINT: return new TypeMetadata(type, "SQL_BIGINT", 19, true);
            // Character and binary types start with precision 0, and callers set a length with
            // setPrecision.
            case Types.LONGVARBINARY: return new TypeMetadata(type, "SQL_LONGVARBINARY", 0, false);
            case Types.VARBINARY: return new TypeMetadata(type, "SQL_VARBINARY", 0, false);
            case Types.BINARY: return new TypeMetadata(type, "SQL_BINARY", 0, false);
            case Types.LONGVARCHAR: return new TypeMetadata(type, "SQL_LONGVARCHAR", 0, false);
            case Types.CHAR: return new TypeMetadata(type, "SQL_CHAR", 0, false);
            case Types.NUMERIC: return new TypeMetadata(type, "SQL_NUMERIC", 38, true);
            case Types.DECIMAL: return new TypeMetadata(type, "SQL_DECIMAL", 38, true);
            case Types.INTEGER: return new TypeMetadata(type, "SQL_INTEGER", 10, true);
            case Types.SMALLINT: return new TypeMetadata(type, "SQL_SMALLINT", 5, true);
            // FLOAT and DOUBLE share 15 digits because DataWrapper holds both as Double.
            case Types.FLOAT: return new TypeMetadata(type, "SQL_FLOAT", 15, true);
            case Types.REAL: return new TypeMetadata(type, "SQL_REAL", 7, true);
            case Types.DOUBLE: return new TypeMetadata(type, "SQL_DOUBLE", 15, true);
            case Types.VARCHAR: return new TypeMetadata(type, "SQL_VARCHAR", 0, false);
            case Types.BOOLEAN: return new TypeMetadata(type, "BOOLEAN", 1, false);
            case Types.DATE: return new TypeMetadata(type, "SQL_TYPE_DATE", 0, false);
            case Types.TIME: return new TypeMetadata(type, "SQL_TYPE_TIME", 0, false);
            // 9 counts fractional-second digits, the nanoseconds Timestamp keeps; DATE and TIME
            // have 0.
            case Types.TIMESTAMP: return new TypeMetadata(type, "SQL_TYPE_TIMESTAMP", 9, false);
            case -8: case -9: case -10: case -11:
                // -code - 8 maps -8 to 0 (SQL_WCHAR) and -11 to 3 (SQL_GUID).
                return new TypeMetadata(type, s_negativeNames[-in_sqlType - 8], 0, false);
            default:
                // isIntervalType must accept only 101..113, or the index below falls outside
                // s_intervalNames.
                if (TypeUtilities.isIntervalType(in_sqlType))
                {
                    // 101 gives index 0 (YEAR) and 113 gives index 12 (MINUTE_TO_SECOND).
                    String name = s_intervalNames[in_sqlType - 101];
                    // Interval precision counts fractional seconds, so only the *SECOND kinds have one.
                    return new TypeMetadata(type, "SQL_INTERVAL_" + name, name.endsWith("SECOND") ? 6 : 0,
                        false);
                }
                // Any unlisted code, such as 2000, ends here.
                throw DSITypeUtilities.s_DSIMessages.createGeneralException(
                    DSIMessageKey.INVALID_SQL_TYPE.name(), String.valueOf(in_sqlType));
        }
    }

    /**
     * @param in_type The metadata to copy.
     * @return An independent copy.
     */
    public static TypeMetadata copyOf(TypeMetadata in_type)
    {
        // The short precision passes through the int parameter unchanged. The name String is
        // shared, which is harmless because strings are immutable.
        TypeMetadata copy = new TypeMetadata(in_type.m_type, in_type.m_typeName, in_type.m_precision,
            in_type.m_isSigned);
        // This is needed because the constructor leaves scale at 0 and would drop a value set with
        // setScale.
        copy.m_scale = in_type.m_scale;
        return copy;
    }

    /**
     * @return The type code; 0 means unknown.
     */
    public short getType()
    {
        return m_type;
    }

    /**
     * @return The type name.
     */
    public String getTypeName()
    {
        return m_typeName;
    }

    /**
     * @param in_typeName The type name, for example the server's name of the type.
     */
    public void setTypeName(String in_typeName)
    {
        m_typeName = in_typeName;
    }

    /**
     * @return The precision: digits, or fractional-second digits for datetime types.
     */
    public short getPrecision()
    {
        return m_precision;
    }

    /**
     * @param in_precision The precision.
     */
    public void setPrecision(short in_precision)
    {
        m_precision = in_precision;
    }

    /**
     * @return The scale.
     */
    public short getScale()
    {
        return m_scale;
    }

    /**
     * @param in_scale The scale.
     */
    public void setScale(short in_scale)
    {
        m_scale = in_scale;
    }

    /**
     * @return Whether the type is signed.
     */
    public boolean isSigned()
    {
        return m_isSigned;
    }

    /**
     * @param in_isSigned Whether the type is signed.
     */
    public void setSigned(boolean in_isSigned)
    {
        m_isSigned = in_isSigned;
    }

    /**
     * @return Whether the type holds characters (narrow or wide).
     */
    public boolean isCharacterType()
    {
        // m_type has no setter, so this answer is fixed at creation.
        return TypeUtilities.isCharacterType(m_type);
    }

    /**
     * @return Whether the type holds bytes.
     */
    public boolean isBinaryType()
    {
        return TypeUtilities.isBinaryType(m_type);
    }
}
