package com.wellerix.sqlengine.aeprocessor;

/**
 * A qualified table name: the schema when known, and the table name.
 */
public class AEQTableName
{
    private final String m_schemaName;

    private final String m_tableName;

    /**
     * @param in_schemaName The schema, or null when not given.
     * @param in_tableName The table name; null is taken as "".
     */
    public AEQTableName(String in_schemaName, String in_tableName)
    {
        m_schemaName = in_schemaName;
        // Null becomes "", so getTableName never returns null.
        m_tableName = (null == in_tableName) ? "" : in_tableName;
    }

    /**
     * @return True if a schema is known for the table.
     */
    public boolean hasSchemaName()
    {
        // An empty schema counts as absent, though getSchemaName still returns it unchanged.
        return null != m_schemaName && 0 < m_schemaName.length();
    }

    /**
     * @return The schema, or null when not given.
     */
    public String getSchemaName()
    {
        return m_schemaName;
    }

    /**
     * @return The table name, never null.
     */
    public String getTableName()
    {
        return m_tableName;
    }
}
