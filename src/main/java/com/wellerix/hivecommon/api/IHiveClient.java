package com.wellerix.hivecommon.api;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.exceptions.OperationCanceledException;
import com.wellerix.hivecommon.DatabaseMeatadataInfo;
import com.wellerix.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/**
 * A session with the server: statement execution, fetching, and catalog lookups.
 */
public interface IHiveClient
{
    /** Cancels the operation of the context; failures are posted as warnings. */
    void cancelOperation(HiveExecutionContext context);

    /** Throws if the last fetch into the buffer failed. */
    void checkFetchErrors(RowsetBuffer buffer) throws ErrorException;

    /** Closes the operation of the context if it is open; failures are posted as warnings. */
    void closeOperation(HiveExecutionContext context);

    /** Closes the session and its transport. */
    void closeSession() throws ErrorException;

    /** Closes the session and the transport. */
    void disconnect() throws ErrorException;

    /**
     * Executes a statement and waits for it to finish.
     *
     * @param query the statement.
     * @param utility the executor giving the timeout and cancel state; may be null.
     * @return the context of the finished operation.
     */
    HiveExecutionContext executeStatement(String query, IExecutorUtility utility)
            throws ErrorException;

    /** Executes a statement whose results are not read. */
    void executeUpdate(String query, IExecutorUtility utility) throws ErrorException;

    /** Fetches at most maxRows rows of the operation into the buffer. */
    void fetchNRows(HiveExecutionContext context, RowsetBuffer buffer, int maxRows)
            throws ErrorException, OperationCanceledException;

    /** Fetches the next block of rows of the operation into the buffer. */
    void fetchRows(HiveExecutionContext context, RowsetBuffer buffer)
            throws ErrorException, OperationCanceledException;

    /** @return the catalogs; the first is the connection's catalog. */
    ArrayList<String> getCatalogs() throws ErrorException;

    /** @return the columns of a table; empty when they cannot be read. */
    ArrayList<HiveCommonColumnMetadata> getColumns(String schema, String table);

    /**
     * @return the columns matching the restrictions and patterns, or null when the server has no
     *         column lookup of its own.
     */
    ArrayList<HiveCommonColumnMetadata> getColumns(
            Map<MetadataSourceColumnTag, String> restrictions, ArrayList<String> patterns);

    /** @return the current schema. */
    String getCurrentSchema();

    /**
     * Writes a value of the current row into the wrapper.
     *
     * @return true if more of the value remains.
     */
    boolean getData(int column, long offset, long maxSize, DataWrapper wrapper,
            CurrentBufferContext context) throws ErrorException;

    /** @return the server's product name and version. */
    DatabaseMeatadataInfo getDatabaseMetadataInfo();

    /** @return the result columns of the operation. */
    ArrayList<ColumnMetadata> getResultSetMetadata(HiveExecutionContext context)
            throws ErrorException;

    /** @return the schemas. */
    ArrayList<String> getSchemas() throws ErrorException;

    /** @return the column size reported for string columns. */
    short getStringColumnSize();

    /** @return the table's column metadata as an engine table, or null if not found. */
    HiveJDBCPlaceholderTable getTable(String catalog, String schema, String table)
            throws ErrorException;

    /** @return the tables of a schema (the current one when null or empty). */
    ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String schema) throws ErrorException;

    /**
     * @return the tables matching the restrictions and patterns, or null when the server has no
     *         table lookup of its own.
     */
    ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
            Map<MetadataSourceColumnTag, String> restrictions, ArrayList<String> patterns)
            throws ErrorException;

    /** @return the listener warnings are posted to. */
    IWarningListener getWarningListener();

    /** @return true if catalog and schema restrictions are swapped. */
    boolean isSwitchRestrict();

    /** @return a new, empty fetch buffer for this server's protocol. */
    RowsetBuffer<?> makeRowsetBuffer();

    /** Moves the buffer's parse state to the current row. */
    void parseRow(CurrentBufferContext context) throws ErrorException;

    /** Records the current schema. */
    void setCurrentSchema(String schema);
}
