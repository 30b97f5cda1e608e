package com.wellerix.hivecommon.dataengine.metadata;

/**
 * One table as listed by the server: schema, name, type and remarks.
 */
public class HiveCommonTablesMetadataSourceRow
{
    /**
     * All fields are final and set only in the constructor, so a row never changes after it is
     * made.
     */
    private final String m_schemaName;
    private final String m_tableName;
    private final String m_tableType;
    private final String m_remarks;

    /**
     * @param schemaName the schema holding the table.
     * @param tableName the table name.
     * @param tableType the table type, such as "TABLE" or "VIEW".
     * @param remarks the table's comment; may be null.
     */
    public HiveCommonTablesMetadataSourceRow(String schemaName, String tableName,
            String tableType, String remarks)
    {
        m_schemaName = schemaName;
        m_tableName = tableName;
        m_tableType = tableType;
        // Remarks may be null. No value is checked, so the other fields are stored exactly as
        // given.
        m_remarks = remarks;
    }

    /** @return the schema name. */
    public String getSchemaName()
    {
        return m_schemaName;
    }

    /** @return the table name. */
    public String getTableName()
    {
        return m_tableName;
    }

    /** @return the table type. */
    public String getTableType()
    {
        return m_tableType;
    }

    /** @return the remarks, or null. */
    public String getRemarks()
    {
        return m_remarks;
    }
}
