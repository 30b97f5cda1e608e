package com.wellerix.hivecommon;

/**
 * The product name and version the server reports (CLI_DBMS_NAME and CLI_DBMS_VER).
 */
public class DatabaseMeatadataInfo
{
    /**
     * Both fields are final and set once, so an instance never changes after construction.
     */
    private final String m_productName;

    private final String m_productVersion;

    /**
     * @param productName the server's product name.
     * @param productVersion the server's product version.
     */
    public DatabaseMeatadataInfo(String productName, String productVersion)
    {
        // Nulls are stored as given, and the getters hand them back unchanged.
        m_productName = productName;
        m_productVersion = productVersion;
    }

    /**
     * @return the product name, or null.
     */
    public String getDbmdProductName()
    {
        return m_productName;
    }

    /**
     * @return the product version, or null.
     */
    public String getDbmdProductVersion()
    {
        return m_productVersion;
    }
}
