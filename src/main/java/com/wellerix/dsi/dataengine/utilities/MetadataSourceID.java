package com.wellerix.dsi.dataengine.utilities;

/**
 * The catalog functions a metadata result can answer; each has the column layout of the
 * DatabaseMetaData method named. Restrictions are passed in the method's argument order.
 */
public enum MetadataSourceID
{
    /** getTypeInfo(). */
    TYPE_INFO,
    /** getCatalogs(). */
    CATALOG_ONLY,
    /** A list of schemas (TABLE_SCHEM, TABLE_CATALOG) without restrictions. */
    SCHEMA_ONLY,
    /** getSchemas(catalog, schemaPattern). */
    CATALOG_SCHEMA_ONLY,
    /** getTableTypes(). */
    TABLETYPE_ONLY,
    /** getTables(catalog, schemaPattern, tableNamePattern, types): types as one comma-separated restriction. */
    TABLES,
    /** getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern). */
    COLUMNS,
    /** getTablePrivileges(catalog, schemaPattern, tableNamePattern). */
    TABLE_PRIVILEGES,
    /** getColumnPrivileges(catalog, schema, table, columnNamePattern). */
    COLUMN_PRIVILEGES,
    /** getPrimaryKeys(catalog, schema, table). */
    PRIMARY_KEYS,
    /** getImportedKeys / getExportedKeys / getCrossReference. */
    FOREIGN_KEYS,
    /** getIndexInfo(catalog, schema, table, ...). */
    STATISTICS,
    /** getBestRowIdentifier / getVersionColumns. */
    SPECIAL_COLUMNS,
    /** getProcedures(catalog, schemaPattern, procedureNamePattern). */
    PROCEDURES,
    /** getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern). */
    PROCEDURE_COLUMNS,
    /** getFunctions(catalog, schemaPattern, functionNamePattern). */
    FUNCTIONS_JDBC4,
    /** getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern). */
    FUNCTION_COLUMNS_JDBC4
}
