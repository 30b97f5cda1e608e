package com.wellerix.jdbc.common;

import com.wellerix.dsi.core.impl.DSIConnection;
import com.wellerix.dsi.core.impl.DSIDriver;
import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.interfaces.IStatement;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.dataengine.impl.DSIDataEngine;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.dsi.dataengine.utilities.OrderType;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The JDBC database metadata: catalog functions answered by the data engine's metadata results,
 * and the product, driver and naming properties the connection and the driver hold.
 */
public class JDBCDatabaseMetaData extends JDBCObject implements DatabaseMetaData
{
    private final JDBCConnection m_connection;

    /**
     * Created on first use and kept for the life of this object. Each getMetaData call makes a new
     * object, and with it a new statement and engine.
     */
    private IStatement m_statement;

    private DSIDataEngine m_engine;

    /**
     * @param in_connection the connection described.
     */
    JDBCDatabaseMetaData(JDBCConnection in_connection)
    {
        m_connection = in_connection;
    }

    /**
     * @return the data engine that answers the catalog functions, created on first use (creating it
     *         also sets the product name and version of the connection).
     */
    private DSIDataEngine getDataEngine() throws SQLException
    {
        // Not synchronized: concurrent first calls on one object may each create a statement or an
        // engine.
        if (null == m_engine)
        {
            // The statement is kept even when createDataEngine fails, so a retry reuses it instead
            // of creating another.
            if (null == m_statement)
            {
                // Fails with SQLState 08003 when the connection is closed. Once the engine exists,
                // later calls no longer check this.
                m_statement = m_connection.createDSIStatement();
            }
            try
            {
                m_engine = m_statement.createDataEngine();
            }
            catch (ErrorException e)
            {
                throw JDBCUtilities.toSQLException(e, m_connection.getWarningListener());
            }
        }
        return m_engine;
    }

    /**
     * Answers a catalog function.
     *
     * @param in_sourceID     the catalog function.
     * @param in_restrictions its arguments in JDBC order, padded with nulls to at least four.
     */
    private ResultSet getMetadata(MetadataSourceID in_sourceID, String... in_restrictions) throws SQLException
    {
        // The engine is obtained first, since the entrance is logged to the engine's log.
        DSIDataEngine engine = getDataEngine();
        LogUtilities.logFunctionEntrance(engine.getLog(), in_sourceID);
        // Copied because Arrays.asList returns a fixed-size list, on which add throws
        // UnsupportedOperationException.
        ArrayList<String> restrictions = new ArrayList<String>(Arrays.asList(in_restrictions));
        // For example, getCatalogs passes nothing and gets [null, null, null, null], and
        // getSchemas(c, p) gets [c, p, null, null]. The foreign-key calls pass six, which are kept
        // as they are.
        while (4 > restrictions.size())
        {
            restrictions.add(null);
        }
        try
        {
            // The connection's catalog is read on every call, not cached. An error while building
            // the result becomes a SQLException carrying the connection's warnings.
            return new JDBCResultSet(null, engine.makeNewMetadataResult(in_sourceID, restrictions,
                m_connection.getCatalog(), null, false, OrderType.SORTED), m_connection.getWarningListener());
        }
        catch (ErrorException e)
        {
            throw JDBCUtilities.toSQLException(e, m_connection.getWarningListener());
        }
    }

    /**
     * @return a connection property; the data engine is created first, since it sets the product
     *         properties.
     */
    private String getConnectionProperty(int in_key) throws SQLException
    {
        getDataEngine();
        return m_connection.getStringProperty(in_key);
    }

    private static String getDriverProperty(int in_key)
    {
        // Null when no DSI driver is registered yet. In that case the driver name and version are
        // null and both version numbers are 0.
        DSIDriver driver = DSIDriverSingleton.getInstance();
        Variant value = (null == driver) ? null : driver.getProperty(in_key);
        return (null == value) ? null : value.getString();
    }

    /**
     * @return the n-th number of a version ("2.7.0": 2, then 7), 0 when absent.
     */
    private static int getVersionPart(String in_version, int in_part)
    {
        // Leading non-digits are stripped first; otherwise split would yield a leading empty
        // string and shift the parts. For example, "v2.7.0-beta" becomes "2.7.0-beta" and splits
        // to [2, 7, 0], since trailing empty strings are dropped. Part 0 is then 2 and part 1 is
        // 7.
        String[] parts = (null == in_version) ? new String[0] : in_version.replaceFirst("^\\D+", "").split("\\D+");
        // A null, empty or digit-free version gives no parts or [""], and so 0.
        return (in_part < parts.length && !parts[in_part].isEmpty()) ? Integer.parseInt(parts[in_part]) : 0;
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        return getMetadata(MetadataSourceID.CATALOG_ONLY);
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        return getMetadata(MetadataSourceID.CATALOG_SCHEMA_ONLY);
    }

    @Override
    public ResultSet getSchemas(String in_catalog, String in_schemaPattern) throws SQLException
    {
        return getMetadata(MetadataSourceID.CATALOG_SCHEMA_ONLY, in_catalog, in_schemaPattern);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        return getMetadata(MetadataSourceID.TABLETYPE_ONLY);
    }

    /**
     * The types are passed as one comma-separated restriction.
     */
    @Override
    public ResultSet getTables(String in_catalog, String in_schemaPattern, String in_tablePattern, String[] in_types)
        throws SQLException
    {
        // For example, {"TABLE", "VIEW"} becomes "TABLE,VIEW". A null array stays null, while an
        // empty array becomes "", which is a different restriction.
        return getMetadata(MetadataSourceID.TABLES, in_catalog, in_schemaPattern, in_tablePattern,
            (null == in_types) ? null : String.join(",", in_types));
    }

    @Override
    public ResultSet getColumns(String in_catalog, String in_schemaPattern, String in_tablePattern,
        String in_columnPattern) throws SQLException
    {
        return getMetadata(MetadataSourceID.COLUMNS, in_catalog, in_schemaPattern, in_tablePattern, in_columnPattern);
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        return getMetadata(MetadataSourceID.TYPE_INFO);
    }

    @Override
    public ResultSet getTablePrivileges(String in_catalog, String in_schemaPattern, String in_tablePattern)
        throws SQLException
    {
        return getMetadata(MetadataSourceID.TABLE_PRIVILEGES, in_catalog, in_schemaPattern, in_tablePattern);
    }

    @Override
    public ResultSet getColumnPrivileges(String in_catalog, String in_schema, String in_table,
        String in_columnPattern) throws SQLException
    {
        return getMetadata(MetadataSourceID.COLUMN_PRIVILEGES, in_catalog, in_schema, in_table, in_columnPattern);
    }

    @Override
    public ResultSet getPrimaryKeys(String in_catalog, String in_schema, String in_table) throws SQLException
    {
        return getMetadata(MetadataSourceID.PRIMARY_KEYS, in_catalog, in_schema, in_table);
    }

    /**
     * The restrictions are the primary-key table's catalog, schema and name, then the foreign-key
     * table's; here only the latter.
     */
    @Override
    public ResultSet getImportedKeys(String in_catalog, String in_schema, String in_table) throws SQLException
    {
        return getMetadata(MetadataSourceID.FOREIGN_KEYS, null, null, null, in_catalog, in_schema, in_table);
    }

    @Override
    public ResultSet getExportedKeys(String in_catalog, String in_schema, String in_table) throws SQLException
    {
        // The given table goes in the primary-key positions, because its exported keys are the
        // foreign keys of other tables that refer to it.
        return getMetadata(MetadataSourceID.FOREIGN_KEYS, in_catalog, in_schema, in_table, null, null, null);
    }

    @Override
    public ResultSet getCrossReference(String in_parentCatalog, String in_parentSchema, String in_parentTable,
        String in_foreignCatalog, String in_foreignSchema, String in_foreignTable) throws SQLException
    {
        // The parent table fills the primary-key positions and the foreign table the foreign-key
        // positions, the same layout getImportedKeys and getExportedKeys use.
        return getMetadata(MetadataSourceID.FOREIGN_KEYS, in_parentCatalog, in_parentSchema, in_parentTable,
            in_foreignCatalog, in_foreignSchema, in_foreignTable);
    }

    @Override
    public ResultSet getIndexInfo(String in_catalog, String in_schema, String in_table, boolean in_unique,
        boolean in_approximate) throws SQLException
    {
        return getMetadata(MetadataSourceID.STATISTICS, in_catalog, in_schema, in_table);
    }

    @Override
    public ResultSet getBestRowIdentifier(String in_catalog, String in_schema, String in_table, int in_scope,
        boolean in_nullable) throws SQLException
    {
        return getMetadata(MetadataSourceID.SPECIAL_COLUMNS, in_catalog, in_schema, in_table);
    }

    @Override
    public ResultSet getVersionColumns(String in_catalog, String in_schema, String in_table) throws SQLException
    {
        return getMetadata(MetadataSourceID.SPECIAL_COLUMNS, in_catalog, in_schema, in_table);
    }

    @Override
    public ResultSet getProcedures(String in_catalog, String in_schemaPattern, String in_procedurePattern)
        throws SQLException
    {
        return getMetadata(MetadataSourceID.PROCEDURES, in_catalog, in_schemaPattern, in_procedurePattern);
    }

    @Override
    public ResultSet getProcedureColumns(String in_catalog, String in_schemaPattern, String in_procedurePattern,
        String in_columnPattern) throws SQLException
    {
        return getMetadata(MetadataSourceID.PROCEDURE_COLUMNS, in_catalog, in_schemaPattern, in_procedurePattern,
            in_columnPattern);
    }

    @Override
    public ResultSet getFunctions(String in_catalog, String in_schemaPattern, String in_functionPattern)
        throws SQLException
    {
        return getMetadata(MetadataSourceID.FUNCTIONS_JDBC4, in_catalog, in_schemaPattern, in_functionPattern);
    }

    @Override
    public ResultSet getFunctionColumns(String in_catalog, String in_schemaPattern, String in_functionPattern,
        String in_columnPattern) throws SQLException
    {
        return getMetadata(MetadataSourceID.FUNCTION_COLUMNS_JDBC4, in_catalog, in_schemaPattern,
            in_functionPattern, in_columnPattern);
    }

    /**
     * @return the server's product name.
     */
    @Override
    public String getDatabaseProductName() throws SQLException
    {
        return getConnectionProperty(DSIConnection.DSI_CONN_DBMS_NAME);
    }

    /**
     * @return the server's product version.
     */
    @Override
    public String getDatabaseProductVersion() throws SQLException
    {
        return getConnectionProperty(DSIConnection.DSI_CONN_DBMS_VERSION);
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException
    {
        // Parsed from the product version, so "2.7.0" gives 2. This creates the data engine if it
        // does not exist yet.
        return getVersionPart(getDatabaseProductVersion(), 0);
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException
    {
        return getVersionPart(getDatabaseProductVersion(), 1);
    }

    @Override
    public String getDriverName()
    {
        // Needs no data engine and never throws; the value comes from the process-wide DSI driver.
        return getDriverProperty(DSIDriver.DSI_DRIVER_NAME);
    }

    @Override
    public String getDriverVersion()
    {
        return getDriverProperty(DSIDriver.DSI_DRIVER_VERSION);
    }

    @Override
    public int getDriverMajorVersion()
    {
        return getVersionPart(getDriverVersion(), 0);
    }

    @Override
    public int getDriverMinorVersion()
    {
        return getVersionPart(getDriverVersion(), 1);
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException
    {
        // Goes through getConnectionProperty, so the data engine exists before the property is
        // read.
        return getConnectionProperty(DSIConnection.DSI_CONN_IDENTIFIER_QUOTE_CHAR);
    }

    @Override
    public String getSchemaTerm() throws SQLException
    {
        return getConnectionProperty(DSIConnection.DSI_CONN_SCHEMA_TERM);
    }

    @Override
    public String getCatalogTerm()
    {
        // A fixed string, not asked of the server.
        return "catalog";
    }

    @Override
    public String getCatalogSeparator()
    {
        return ".";
    }

    /**
     * @return the escape of the wildcards in the patterns of the catalog functions.
     */
    @Override
    public String getSearchStringEscape()
    {
        // The Java literal is a single backslash. A pattern "a\_b" matches only the name "a_b",
        // with the underscore taken literally rather than as a wildcard.
        return "\\";
    }

    @Override
    public Connection getConnection()
    {
        return m_connection;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public boolean supportsTransactions()
    {
        return false;
    }

    @Override
    public int getDefaultTransactionIsolation()
    {
        // Matches JDBCConnection.getTransactionIsolation and the always-on auto-commit.
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public boolean supportsResultSetType(int in_type)
    {
        // Matches JDBCConnection, which accepts only forward-only, read-only result sets; any
        // other type gives false.
        return ResultSet.TYPE_FORWARD_ONLY == in_type;
    }

    @Override
    public boolean supportsResultSetConcurrency(int in_type, int in_concurrency)
    {
        return ResultSet.TYPE_FORWARD_ONLY == in_type && ResultSet.CONCUR_READ_ONLY == in_concurrency;
    }

    @Override
    public boolean supportsBatchUpdates()
    {
        return true;
    }

    @Override
    public int getJDBCMajorVersion()
    {
        // Together with getJDBCMinorVersion, this declares JDBC 4.2.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion()
    {
        return 2;
    }

    // Not supported.
    public boolean allProceduresAreCallable() throws SQLException { throw unsupported(); }
    /**
     * These throw the unsupported error instead of returning a value, so a tool probing
     * capabilities must catch SQLException.
     */
    public boolean allTablesAreSelectable() throws SQLException { throw unsupported(); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw unsupported(); }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw unsupported(); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw unsupported(); }
    public boolean deletesAreDetected(int in_type) throws SQLException { throw unsupported(); }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw unsupported(); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw unsupported(); }
    public String getExtraNameCharacters() throws SQLException { throw unsupported(); }
    public int getMaxBinaryLiteralLength() throws SQLException { throw unsupported(); }
    public int getMaxCatalogNameLength() throws SQLException { throw unsupported(); }
    public int getMaxCharLiteralLength() throws SQLException { throw unsupported(); }
    public int getMaxColumnNameLength() throws SQLException { throw unsupported(); }
    public int getMaxColumnsInGroupBy() throws SQLException { throw unsupported(); }
    public int getMaxColumnsInIndex() throws SQLException { throw unsupported(); }
    public int getMaxColumnsInOrderBy() throws SQLException { throw unsupported(); }
    public int getMaxColumnsInSelect() throws SQLException { throw unsupported(); }
    public int getMaxColumnsInTable() throws SQLException { throw unsupported(); }
    public int getMaxConnections() throws SQLException { throw unsupported(); }
    public int getMaxCursorNameLength() throws SQLException { throw unsupported(); }
    public int getMaxIndexLength() throws SQLException { throw unsupported(); }
    public int getMaxProcedureNameLength() throws SQLException { throw unsupported(); }
    public int getMaxRowSize() throws SQLException { throw unsupported(); }
    public int getMaxSchemaNameLength() throws SQLException { throw unsupported(); }
    public int getMaxStatementLength() throws SQLException { throw unsupported(); }
    public int getMaxStatements() throws SQLException { throw unsupported(); }
    public int getMaxTableNameLength() throws SQLException { throw unsupported(); }
    public int getMaxTablesInSelect() throws SQLException { throw unsupported(); }
    public int getMaxUserNameLength() throws SQLException { throw unsupported(); }
    public String getNumericFunctions() throws SQLException { throw unsupported(); }
    public String getProcedureTerm() throws SQLException { throw unsupported(); }
    public int getResultSetHoldability() throws SQLException { throw unsupported(); }
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw unsupported(); }
    public String getSQLKeywords() throws SQLException { throw unsupported(); }
    public int getSQLStateType() throws SQLException { throw unsupported(); }
    public String getStringFunctions() throws SQLException { throw unsupported(); }
    public String getSystemFunctions() throws SQLException { throw unsupported(); }
    public String getTimeDateFunctions() throws SQLException { throw unsupported(); }
    public String getURL() throws SQLException { throw unsupported(); }
    public String getUserName() throws SQLException { throw unsupported(); }
    public boolean insertsAreDetected(int in_type) throws SQLException { throw unsupported(); }
    public boolean isCatalogAtStart() throws SQLException { throw unsupported(); }
    public boolean locatorsUpdateCopy() throws SQLException { throw unsupported(); }
    public boolean nullPlusNonNullIsNull() throws SQLException { throw unsupported(); }
    public boolean nullsAreSortedAtEnd() throws SQLException { throw unsupported(); }
    public boolean nullsAreSortedAtStart() throws SQLException { throw unsupported(); }
    public boolean nullsAreSortedHigh() throws SQLException { throw unsupported(); }
    public boolean nullsAreSortedLow() throws SQLException { throw unsupported(); }
    public boolean othersDeletesAreVisible(int in_type) throws SQLException { throw unsupported(); }
    public boolean othersInsertsAreVisible(int in_type) throws SQLException { throw unsupported(); }
    public boolean othersUpdatesAreVisible(int in_type) throws SQLException { throw unsupported(); }
    public boolean ownDeletesAreVisible(int in_type) throws SQLException { throw unsupported(); }
    public boolean ownInsertsAreVisible(int in_type) throws SQLException { throw unsupported(); }
    public boolean ownUpdatesAreVisible(int in_type) throws SQLException { throw unsupported(); }
    public boolean storesLowerCaseIdentifiers() throws SQLException { throw unsupported(); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw unsupported(); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { throw unsupported(); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw unsupported(); }
    public boolean supportsANSI92FullSQL() throws SQLException { throw unsupported(); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw unsupported(); }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { throw unsupported(); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { throw unsupported(); }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { throw unsupported(); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw unsupported(); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsColumnAliasing() throws SQLException { throw unsupported(); }
    public boolean supportsConvert() throws SQLException { throw unsupported(); }
    public boolean supportsConvert(int in_fromType, int in_toType) throws SQLException { throw unsupported(); }
    public boolean supportsCoreSQLGrammar() throws SQLException { throw unsupported(); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { throw unsupported(); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw unsupported(); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw unsupported(); }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw unsupported(); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { throw unsupported(); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { throw unsupported(); }
    public boolean supportsFullOuterJoins() throws SQLException { throw unsupported(); }
    public boolean supportsGetGeneratedKeys() throws SQLException { throw unsupported(); }
    public boolean supportsGroupBy() throws SQLException { throw unsupported(); }
    public boolean supportsGroupByBeyondSelect() throws SQLException { throw unsupported(); }
    public boolean supportsGroupByUnrelated() throws SQLException { throw unsupported(); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw unsupported(); }
    public boolean supportsLikeEscapeClause() throws SQLException { throw unsupported(); }
    public boolean supportsLimitedOuterJoins() throws SQLException { throw unsupported(); }
    public boolean supportsMinimumSQLGrammar() throws SQLException { throw unsupported(); }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw unsupported(); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    public boolean supportsMultipleOpenResults() throws SQLException { throw unsupported(); }
    public boolean supportsMultipleResultSets() throws SQLException { throw unsupported(); }
    public boolean supportsMultipleTransactions() throws SQLException { throw unsupported(); }
    public boolean supportsNamedParameters() throws SQLException { throw unsupported(); }
    public boolean supportsNonNullableColumns() throws SQLException { throw unsupported(); }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw unsupported(); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw unsupported(); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw unsupported(); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw unsupported(); }
    public boolean supportsOrderByUnrelated() throws SQLException { throw unsupported(); }
    public boolean supportsOuterJoins() throws SQLException { throw unsupported(); }
    public boolean supportsPositionedDelete() throws SQLException { throw unsupported(); }
    public boolean supportsPositionedUpdate() throws SQLException { throw unsupported(); }
    public boolean supportsResultSetHoldability(int in_holdability) throws SQLException { throw unsupported(); }
    public boolean supportsSavepoints() throws SQLException { throw unsupported(); }
    public boolean supportsSchemasInDataManipulation() throws SQLException { throw unsupported(); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw unsupported(); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsSelectForUpdate() throws SQLException { throw unsupported(); }
    public boolean supportsStatementPooling() throws SQLException { throw unsupported(); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw unsupported(); }
    public boolean supportsStoredProcedures() throws SQLException { throw unsupported(); }
    public boolean supportsSubqueriesInComparisons() throws SQLException { throw unsupported(); }
    public boolean supportsSubqueriesInExists() throws SQLException { throw unsupported(); }
    public boolean supportsSubqueriesInIns() throws SQLException { throw unsupported(); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw unsupported(); }
    public boolean supportsTableCorrelationNames() throws SQLException { throw unsupported(); }
    public boolean supportsTransactionIsolationLevel(int in_level) throws SQLException { throw unsupported(); }
    public boolean supportsUnion() throws SQLException { throw unsupported(); }
    public boolean supportsUnionAll() throws SQLException { throw unsupported(); }
    public boolean updatesAreDetected(int in_type) throws SQLException { throw unsupported(); }
    public boolean usesLocalFilePerTable() throws SQLException { throw unsupported(); }
    public boolean usesLocalFiles() throws SQLException { throw unsupported(); }
    public ResultSet getAttributes(String in_catalog, String in_schemaPattern, String in_typePattern, String in_attributePattern) throws SQLException { throw unsupported(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
    public ResultSet getPseudoColumns(String in_catalog, String in_schemaPattern, String in_tablePattern, String in_columnPattern) throws SQLException { throw unsupported(); }
    public ResultSet getSuperTables(String in_catalog, String in_schemaPattern, String in_tablePattern) throws SQLException { throw unsupported(); }
    public ResultSet getSuperTypes(String in_catalog, String in_schemaPattern, String in_typePattern) throws SQLException { throw unsupported(); }
    public ResultSet getUDTs(String in_catalog, String in_schemaPattern, String in_typePattern, int[] in_types) throws SQLException { throw unsupported(); }
}
