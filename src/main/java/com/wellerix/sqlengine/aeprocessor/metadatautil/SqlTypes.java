package com.wellerix.sqlengine.aeprocessor.metadatautil;

/**
 * The SQL type names accepted as CONVERT targets (and CAST fallbacks), with their type codes.
 */
public enum SqlTypes
{
    SQL_UNKNOWN_TYPE(0), SQL_CHAR(1), SQL_VARCHAR(12), SQL_LONGVARCHAR(-1), SQL_WCHAR(-8), SQL_WVARCHAR(-9),
    SQL_WLONGVARCHAR(-10), SQL_BIT(-7), SQL_BOOLEAN(16), SQL_TINYINT(-6), SQL_SMALLINT(5), SQL_INTEGER(4),
    SQL_BIGINT(-5), SQL_REAL(7), SQL_FLOAT(6), SQL_DOUBLE(8), SQL_DECIMAL(3), SQL_NUMERIC(2), SQL_BINARY(-2),
    /**
     * SQL_TYPE_DATE and SQL_DATE share 91, and the TIME and TIMESTAMP pairs also share their
     * codes. getValueOf returns the SQL_TYPE_ form, because it comes first.
     */
    SQL_VARBINARY(-3), SQL_LONGVARBINARY(-4), SQL_TYPE_DATE(91), SQL_DATE(91), SQL_TYPE_TIME(92), SQL_TIME(92),
    SQL_TYPE_TIMESTAMP(93), SQL_TIMESTAMP(93), SQL_GUID(-11);

    private final int m_sqlType;

    private SqlTypes(int in_sqlType)
    {
        m_sqlType = in_sqlType;
    }

    /**
     * @return The SQL type code.
     */
    public int getSqlType()
    {
        return m_sqlType;
    }

    /**
     * @return True for the wide character types (-8, -9, -10).
     */
    public boolean isWChar()
    {
        // This covers only -10 through -8, the wide CHAR, VARCHAR and LONGVARCHAR codes.
        return -10 <= m_sqlType && m_sqlType <= -8;
    }

    /**
     * @param in_sqlType A SQL type code.
     * @return The first constant with that code, or SQL_UNKNOWN_TYPE.
     */
    public static SqlTypes getValueOf(int in_sqlType)
    {
        // The scan runs in declaration order, so that order decides which constant a shared code
        // maps to.
        for (SqlTypes type : values())
        {
            if (type.m_sqlType == in_sqlType)
            {
                return type;
            }
        }
        // An unmatched code gives SQL_UNKNOWN_TYPE, never null.
        return SQL_UNKNOWN_TYPE;
    }
}
