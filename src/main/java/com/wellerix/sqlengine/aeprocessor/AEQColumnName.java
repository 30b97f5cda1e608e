package com.wellerix.sqlengine.aeprocessor;

/**
 * The name of a column as referenced in the statement.
 */
public class AEQColumnName
{
    private final String m_colName;

    /**
     * @param in_colName The bare column name.
     */
    public AEQColumnName(String in_colName)
    {
        // Stored as given, null included.
        m_colName = in_colName;
    }

    /**
     * @return The bare column name.
     */
    public String getColName()
    {
        return m_colName;
    }
}
