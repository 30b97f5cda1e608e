package com.wellerix.hivecommon;

/**
 * Per-platform answers to what a given server version supports, so shared driver code need not
 * test versions itself.
 */
public interface IServerVersionUtils {
    /**
     * Returns the getTables column index that holds the temporary-table flag for this version.
     */
    int getIsTemporaryColIndex(IServerVersion serverVersion);

    int getTableNameColIndex(IServerVersion serverVersion);

    /**
     * Turns the server's reported version string into a comparable version object.
     */
    IServerVersion parseServerVersion(String versionString);

    /**
     * Chooses an authentication mechanism from the settings when none was set explicitly.
     */
    AuthMech resolveDefaultAuthMech(HiveJDBCSettings settings);

    boolean supportsComplexTypesInResults();

    boolean supportsHttpTransportMode(IServerVersion serverVersion);

    boolean supportsDescribeTable(IServerVersion serverVersion);

    boolean supportsV3Protocol(IServerVersion serverVersion);

    boolean supportsV6Protocol(IServerVersion serverVersion);

    boolean supportsAsynchronousOperations(IServerVersion serverVersion);

    boolean supportsCharLength(IServerVersion serverVersion);

    boolean supportsVarcharLength(IServerVersion serverVersion);

    boolean supportsDecimalPrecisionAndScale(IServerVersion serverVersion);

    boolean supportsTypeBinary(IServerVersion serverVersion);

    boolean supportsTypeChar(IServerVersion serverVersion);

    boolean supportsTypeDate(IServerVersion serverVersion);

    boolean supportsTypeDecimal(IServerVersion serverVersion);

    boolean supportsTypeReal(IServerVersion serverVersion);

    boolean supportsTypeTimestamp(IServerVersion serverVersion);

    boolean supportsTypeVarchar(IServerVersion serverVersion);

    boolean supportsNestedDataTypes(IServerVersion serverVersion);

    boolean supportsUnionDataTypes(IServerVersion serverVersion);

    boolean supportsDMLstatement(IServerVersion serverVersion);

    boolean hqlSupportsDefaultOuterJoin(IServerVersion serverVersion);

    /**
     * Returns the alias text to use, which may differ from the input depending on backtick
     * support.
     */
    String supportsBackTickedAliases(IServerVersion serverVersion, String alias);

    boolean supportI16BufferForSmallInt(IServerVersion serverVersion);

    boolean supportPushdownCatalogFilter(IServerVersion serverVersion);

    boolean supportsAliasingInScalarFun(IServerVersion serverVersion);

    boolean supportsGetColumnsAPI(IServerVersion serverVersion);

    boolean supportsQueryCommentHints(IServerVersion serverVersion);

    /**
     * Tells whether LIMIT 0 metadata queries are skipped for simple queries.
     */
    boolean isDisableLimitZeroForSimpleQuery();

    /**
     * Tells whether the server mishandles NULL-typed columns, in metadata or in data.
     */
    boolean hasIssueWithNullTypeMetadata(IServerVersion serverVersion);

    boolean hasIssueWithNullTypeData(IServerVersion serverVersion);

    boolean supportsGetSchemasAPI(IServerVersion serverVersion);

    boolean supportsGetTablesAPI(IServerVersion serverVersion);

    boolean needsColumnTypeCastForInsert(IServerVersion serverVersion);

    boolean needsInsertOptimization(IServerVersion serverVersion);

    boolean supportsTimeOnlyTimestamp(IServerVersion serverVersion);

    boolean supportsDateOnlyTimestamp(IServerVersion serverVersion);

    /**
     * Tells whether the transport mode setting applies to this platform.
     */
    boolean usesTransportMode();
}
