/*
 * Drives one HiveServer2 session over a Thrift client wrapper and serves query execution, row
 * fetching and catalog metadata to the driver. The constructor opens the session first. That step
 * reads the server version into the shared settings, and every later protocol and type decision
 * depends on it. It then adds type mappings and selects the configured schema. A statement runs
 * through executeStatement, which polls until the operation finishes. Its context is then fed to
 * fetchNRows block by block, parseRow and getData read rows out of the buffer, and closeOperation
 * releases the server handle. Metadata calls reuse the same path with DESCRIBE, SHOW DATABASES and
 * SHOW TABLES, or call the GetTables API directly.
 */
package com.wellerix.hivecommon.api;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.exceptions.OperationCanceledException;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.DatabaseMeatadataInfo;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.wellerix.hivecommon.dataengine.metadata.MetadataUtils;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.ErrorException;
import com.wellerix.support.exceptions.ExceptionType;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hive.service.cli.thrift.TCancelOperationReq;
import org.apache.hive.service.cli.thrift.TCloseOperationReq;
import org.apache.hive.service.cli.thrift.TCloseOperationResp;
import org.apache.hive.service.cli.thrift.TCloseSessionReq;
import org.apache.hive.service.cli.thrift.TColumn;
import org.apache.hive.service.cli.thrift.TColumnDesc;
import org.apache.hive.service.cli.thrift.TExecuteStatementReq;
import org.apache.hive.service.cli.thrift.TExecuteStatementResp;
import org.apache.hive.service.cli.thrift.TFetchOrientation;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;
import org.apache.hive.service.cli.thrift.TGetInfoReq;
import org.apache.hive.service.cli.thrift.TGetInfoType;
import org.apache.hive.service.cli.thrift.TGetOperationStatusReq;
import org.apache.hive.service.cli.thrift.TGetOperationStatusResp;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.cli.thrift.TGetTablesReq;
import org.apache.hive.service.cli.thrift.TOpenSessionReq;
import org.apache.hive.service.cli.thrift.TOpenSessionResp;
import org.apache.hive.service.cli.thrift.TOperationHandle;
import org.apache.hive.service.cli.thrift.TProtocolVersion;
import org.apache.hive.service.cli.thrift.TRow;
import org.apache.hive.service.cli.thrift.TRowSet;
import org.apache.hive.service.cli.thrift.TStatus;
import org.apache.hive.service.cli.thrift.TStatusCode;
import org.apache.hive.service.cli.thrift.TTypeEntry;
import org.apache.hive.service.cli.thrift.TTypeId;
import org.apache.hive.service.cli.thrift.TTypeQualifiers;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Holds at most one open session at a time. Only executeStatement locks this instance and only the
 * schema accessors lock m_settings, so fetch, cancel and close calls can run at the same time as
 * another thread's execution.
 */
public class HS2Client
  implements IHiveClient
{
  /**
   * getSchemas passes this query and the column index below to runCatalogFunction, which reads
   * database names from that column of every returned row.
   */
  private static final String SHOW_DATABASES_STRING = "SHOW DATABASES";
  private static final int SHOW_DATABASES_RESULT_COLUM_IDX = 0;
  /**
   * Holds the query most recently passed to executeStatement; getData forwards it to the buffer
   * with each value it decodes.
   */
  private String currentProcessingQuery;
  /**
   * Set true by openSession once OpenSession returns, and set false only after closeSession has
   * sent CloseSession and closed the transport; closeSession does nothing while it is false.
   */
  protected boolean m_hasOpenSession;
  private ILogger m_logger;
  /**
   * Built in openSession from the server's reported name and its reordered version string.
   */
  protected DatabaseMeatadataInfo dbmdInfo;
  /**
   * Copied from the settings at construction; getCatalogs returns it as the only catalog.
   */
  protected String m_DBType;
  protected HS2ClientWrapper m_client;
  /**
   * Its session handle goes into every execute, GetTables, GetInfo and close request; openSession
   * replaces it when it reopens the session with the V6 protocol.
   */
  protected TOpenSessionResp m_openSessionResp;
  /**
   * Shared with the rest of the driver; openSession writes m_serverVersion and may clear
   * m_pushdownCatalogFunctionFilters, and the constructor may overwrite m_Schema.
   */
  protected HiveJDBCSettings m_settings;
  protected IWarningListener m_warningListener;
  
  /**
   * openSession has to run before the version checks below, because it is what stores
   * m_serverVersion in the settings; the USE statement also needs the session handle it sets.
   */
  public HS2Client(HiveJDBCSettings settings, TProtocol protocol, ILogger logger, IWarningListener warningListener)
    throws ErrorException
  {
    this.m_settings = settings;
    this.m_DBType = this.m_settings.m_connDBType;
    this.m_client = new HS2ClientWrapper(protocol, logger);
    this.m_logger = logger;
    this.m_hasOpenSession = false;
    this.m_warningListener = warningListener;
    openSession();
    // Each addHiveType call is made only when the parsed server version reports support for that
    // type, so older servers never get these mappings.
    if (this.m_settings.m_platformVersionUtils.supportsTypeVarchar(this.m_settings.m_serverVersion)) {
      // The nested types below are also reported as VARCHAR.
      DataTypeUtilities.addHiveType(TTypeId.VARCHAR_TYPE, (short)java.sql.Types.VARCHAR);
    }
    if (this.m_settings.m_platformVersionUtils.supportsTypeChar(this.m_settings.m_serverVersion)) {
      DataTypeUtilities.addHiveType(TTypeId.CHAR_TYPE, (short)java.sql.Types.CHAR);
    }
    if (this.m_settings.m_platformVersionUtils.supportsNestedDataTypes(this.m_settings.m_serverVersion))
    {
      DataTypeUtilities.addHiveType(TTypeId.ARRAY_TYPE, (short)java.sql.Types.VARCHAR);
      DataTypeUtilities.addHiveType(TTypeId.MAP_TYPE, (short)java.sql.Types.VARCHAR);
      DataTypeUtilities.addHiveType(TTypeId.STRUCT_TYPE, (short)java.sql.Types.VARCHAR);
    }
    // Fall back to the default schema if the configured one cannot be selected.
    try
    {
      // A null utility makes executeStatementInternal apply the default socket timeout from the
      // settings; the context is closed at once because USE returns no rows.
      closeOperation(executeStatement("USE " + quoteIdentifier(this.m_settings.m_Schema), null));
    }
    catch (Exception e)
    {
      // Any failure, including a schema name the server rejects, is posted as a warning instead of
      // failing the connection. Only the stored name becomes "default"; no further USE statement
      // is sent.
      CoreUtils.postWarning(e, this.m_warningListener, WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name());
      this.m_settings.m_Schema = "default";
    }
  }
  
  @Override
  public void cancelOperation(HiveExecutionContext context)
  {
    try
    {
      // A context without an execute response makes this line throw before the cancel flag is set;
      // that failure ends up as a warning like every other one here.
      TCancelOperationReq cancelReq = new TCancelOperationReq();
      cancelReq.setOperationHandle(context.m_executeResponse.getOperationHandle());
      // The flag is set before the request is sent, so the polling loop in
      // executeStatementInternal and the next fetchNRows call stop even if the cancel request
      // itself fails.
      context.m_isCanceled.set(true);
      this.m_client.CancelOperation(cancelReq);
      
      // The calling thread blocks for one second after the cancel request. timeoutCheck calls this
      // method too, so a query timeout also pays this delay before its exception is thrown.
      Thread.sleep(1000L);
    }
    catch (Exception e)
    {
      CoreUtils.postWarning(e, this.m_warningListener, WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.HIVE_OPERATION_CANCELLATION_ERR.name());
    }
  }
  
  @Override
  public void checkFetchErrors(RowsetBuffer buffer)
    throws ErrorException
  {
    // The cast relies on makeRowsetBuffer having created the buffer. Only an ERROR status from the
    // most recent FetchResults call fails here; any other status passes.
    HS2Buffer hs2Buffer = (HS2Buffer)buffer.m_buffer;
    if (TStatusCode.ERROR_STATUS.equals(hs2Buffer.m_hiveServer2Buffer.getStatus().getStatusCode())) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_FETCH_RESULT_ERR.name(), "Buffer Fetch Error");
    }
  }
  
  @Override
  public void closeOperation(HiveExecutionContext context)
  {
    // m_hasOpenOperation is true only for contexts that executeStatementInternal saw finish and
    // that fetchNRows kept open, so the fetch request's handle is present whenever this branch
    // runs.
    if (context.m_hasOpenOperation) {
      try
      {
        TCloseOperationReq closeReq = new TCloseOperationReq();
        closeReq.setOperationHandle(context.m_fetchResultsReq.getOperationHandle());
        
        // The flag is cleared before the close request is sent, so a close that fails is never
        // retried for this context.
        context.m_hasOpenOperation = false;
        TCloseOperationResp closeResp = this.m_client.CloseOperation(closeReq);
        // A server-side error on close is logged and posted as a warning; nothing is thrown to the
        // caller.
        if (TStatusCode.ERROR_STATUS == closeResp.getStatus().getStatusCode())
        {
          LogUtilities.logError(buildExceptionFromTStatus(HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(), closeResp.getStatus()), this.m_logger);
          
          this.m_warningListener.postWarning(buildWarningFromTStatus(HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(), closeResp.getStatus()));
        }
      }
      catch (Exception e)
      {
        LogUtilities.logError(e, this.m_logger);
        CoreUtils.postWarning(e, this.m_warningListener, WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name());
      }
    }
  }
  
  @Override
  public void closeSession()
    throws ErrorException
  {
    // Calling this again after a successful close does nothing, because the flag is already false.
    if (this.m_hasOpenSession) {
      try
      {
        TCloseSessionReq closeSessionReq = new TCloseSessionReq();
        closeSessionReq.setSessionHandle(this.m_openSessionResp.getSessionHandle());
        this.m_client.CloseSession(closeSessionReq);
        // The transport is closed after CloseSession, and in the catch below when anything
        // throws; m_hasOpenSession then stays true.
        if ((null != this.m_client) && (null != this.m_client.getInputProtocol()) && (null != this.m_client.getInputProtocol().getTransport())) {
          this.m_client.getInputProtocol().getTransport().close();
        }
        this.m_hasOpenSession = false;
      }
      catch (Exception e)
      {
        ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_SESSION_ERR.name(), "Close Session Error");
        error.initCause(e);
        // If anything above throws, the transport is still closed here, without the null checks,
        // and m_hasOpenSession stays true; the original failure becomes the cause of a
        // CONN_SESSION_ERR exception.
        this.m_client.getInputProtocol().getTransport().close();
        throw error;
      }
    }
  }
  
  @Override
  public void disconnect()
    throws ErrorException
  {
    // A closeSession failure is rewrapped as a disconnect error and skips the transport close
    // below. closeSession has already tried to close the transport on that path.
    try
    {
      closeSession();
    }
    catch (Exception e)
    {
      ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_DICONNECT_ERR.name(), e.getMessage());
      error.initCause(e);
      throw error;
    }
    try
    {
      // After a successful closeSession the transport has already been closed once, so this is a
      // second close of the same transport.
      if ((null != this.m_client) && (null != this.m_client.getInputProtocol()) && (null != this.m_client.getInputProtocol().getTransport())) {
        this.m_client.getInputProtocol().getTransport().close();
      }
      return;
    }
    catch (Exception e)
    {
      ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_DICONNECT_ERR.name(), e.getMessage());
      error.initCause(e);
      throw error;
    }
  }
  
  @Override
  public HiveExecutionContext executeStatement(String query, IExecutorUtility utility)
    throws ErrorException
  {
    // The lock makes executions on this client run one at a time and keeps currentProcessingQuery
    // matched to the statement in flight. cancelOperation does not take this lock, so another
    // thread can cancel while this call is polling.
    synchronized (this)
    {
      this.currentProcessingQuery = query;
      return executeStatementInternal(query, utility);
    }
  }
  
  @Override
  public void executeUpdate(String query, IExecutorUtility utility)
    throws ErrorException
  {
    // Any result rows are never fetched; the operation is closed as soon as execution has
    // finished.
    closeOperation(executeStatement(query, utility));
  }
  
  @Override
  public void fetchNRows(HiveExecutionContext context, RowsetBuffer buffer, int maxRows)
    throws ErrorException, OperationCanceledException
  {
    try
    {
      // A new block's null bitmaps start again at bit 0, so the V6 cursor is reset before each
      // fetch. parseRow's first call after the fetch resets it again.
      if (this.m_settings.m_platformVersionUtils.supportsV6Protocol(this.m_settings.m_serverVersion))
      {
        HS2v6Buffer v6Buffer = (HS2v6Buffer)buffer.m_buffer;
        v6Buffer.m_bitIndexInCurrentNullByte = 0;
        v6Buffer.m_indexInNullArray = 0;
        v6Buffer.m_hasParsedFirstRow = false;
      }
      // A cancellation recorded by cancelOperation stops the next fetch before any request reaches
      // the server.
      if (context.m_isCanceled.get()) {
        throw new OperationCanceledException(HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.HIVE_OPERATION_CANCELLATION_ERR.name());
      }
      TFetchResultsReq fetchReq = context.m_fetchResultsReq;
      // This changes the request stored in the context, so the block size stays in effect for
      // later fetches on the same operation.
      fetchReq.setMaxRows(maxRows);
      HS2Buffer hs2Buffer = (HS2Buffer)buffer.m_buffer;
      try
      {
        // A transport failure closes the operation first and then reports HIVE_ROW_FETCHING_ERR
        // with the Thrift message.
        hs2Buffer.m_hiveServer2Buffer = this.m_client.FetchResults(fetchReq);
      }
      catch (TException e)
      {
        closeOperation(context);
        ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), e.getMessage());
        error.initCause(e);
        throw error;
      }
      // The operation is marked open again after each fetch that got a response, so a later
      // closeOperation still sends a close for it.
      context.m_hasOpenOperation = true;
      if ((TStatusCode.SUCCESS_STATUS == hs2Buffer.m_hiveServer2Buffer.getStatus().getStatusCode()) || (TStatusCode.SUCCESS_WITH_INFO_STATUS == hs2Buffer.m_hiveServer2Buffer.getStatus().getStatusCode()))
      {
        buffer.m_numRows = hs2Buffer.getNumRows();
        // More rows are assumed whenever the block is not empty, so the last non-empty block
        // always triggers one more fetch. For example, 1200 rows with maxRows 1000 give fetches of
        // 1000, 200 and 0 rows, and only the empty third fetch closes the operation.
        buffer.m_serverHasMoreRows = (0 < buffer.m_numRows);
        if (!buffer.m_serverHasMoreRows) {
          closeOperation(context);
        }
      }
      // An error status whose message contains either spelling of "canceled" becomes
      // OperationCanceledException. Any other error is built from the status. In both cases the
      // finally block closes the operation.
      if (TStatusCode.ERROR_STATUS == hs2Buffer.m_hiveServer2Buffer.getStatus().getStatusCode()) {
        try
        {
          if (null != hs2Buffer.m_hiveServer2Buffer.getStatus().getErrorMessage())
          {
            String message = hs2Buffer.m_hiveServer2Buffer.getStatus().getErrorMessage().toUpperCase();
            if ((message.contains("CANCELED")) || (message.contains("CANCELLED"))) {
              throw new OperationCanceledException(HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
            }
          }
          throw buildExceptionFromTStatus(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), hs2Buffer.m_hiveServer2Buffer.getStatus());
        }
        finally
        {
          closeOperation(context);
        }
      }
      return;
    }
    catch (OperationCanceledException e)
    {
      // Both checked exception types pass through unchanged, so only unexpected exceptions, such
      // as a ClassCastException from a mismatched buffer, are wrapped below.
      throw e;
    }
    catch (ErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), "Row Fetching Error");
      error.initCause(e);
      throw error;
    }
  }
  
  @Override
  public void fetchRows(HiveExecutionContext context, RowsetBuffer buffer)
    throws ErrorException, OperationCanceledException
  {
    // The block size comes from the connection settings instead of the caller.
    fetchNRows(context, buffer, this.m_settings.m_rowsFetchedPerBlock);
  }
  
  @Override
  public ArrayList<String> getCatalogs()
    throws ErrorException
  {
    ArrayList<String> catalogs = new ArrayList<String>();
    try
    {
      // No server call is made; the catalog list always holds exactly the configured database
      // type.
      catalogs.add(this.m_DBType);
      return catalogs;
    }
    catch (Exception e)
    {
      ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_METADATA_CATALOG_ERR.name(), "Catalog Metadata Error");
      error.initCause(e);
      throw error;
    }
  }
  
  @Override
  public ArrayList<HiveCommonColumnMetadata> getColumns(String schemaName, String tableName)
  {
    // Column metadata comes from running DESCRIBE on the qualified table and reading the name,
    // type and comment columns of each result row.
    ArrayList columns = new ArrayList();
    try
    {
      // A table name containing a backslash returns an empty list without any query being sent.
      if (tableName.contains("\\")) {
        return new ArrayList<HiveCommonColumnMetadata>();
      }
      String qualifier;
      // A null or empty schema only changes the qualifier used in the query. createColumn below
      // still receives schemaName exactly as passed in.
      if ((schemaName != null) && (!schemaName.equals(""))) {
        qualifier = quoteIdentifier(schemaName) + ".";
      } else {
        qualifier = quoteIdentifier(getCurrentSchema()) + ".";
      }
      HiveExecutionContext context = executeStatement("DESCRIBE " + qualifier + quoteIdentifier(tableName), null);
      // executeStatement does not return null in the code shown, so this guard never takes effect
      // here.
      if (null == context) {
        return new ArrayList<HiveCommonColumnMetadata>();
      }
      RowsetBuffer buffer = makeRowsetBuffer();
      do
      {
        fetchNRows(context, buffer, this.m_settings.m_rowsFetchedPerBlock);
        checkFetchErrors(buffer);
        List<String> columnNames = new ArrayList<String>();
        List<String> columnTypes = new ArrayList<String>();
        List<String> columnComments = new ArrayList<String>();
        // The V6 result is column-oriented, so the three string columns are taken whole. The older
        // row format is read row by row at the same three positions.
        if (this.m_settings.m_platformVersionUtils.supportsV6Protocol(this.m_settings.m_serverVersion))
        {
          columnNames = ((HS2Buffer)buffer.m_buffer).m_hiveServer2Buffer.getResults().getColumns().get(0).getStringVal().getValues();
          columnTypes = ((HS2Buffer)buffer.m_buffer).m_hiveServer2Buffer.getResults().getColumns().get(1).getStringVal().getValues();
          columnComments = ((HS2Buffer)buffer.m_buffer).m_hiveServer2Buffer.getResults().getColumns().get(2).getStringVal().getValues();
        }
        else
        {
          int numRows = ((HS2Buffer)buffer.m_buffer).getNumRows();
          for (int row = 0; row < numRows; row++)
          {
            columnNames.add(((HS2Buffer)buffer.m_buffer).getString(row, 0));
            columnTypes.add(((HS2Buffer)buffer.m_buffer).getString(row, 1));
            columnComments.add(((HS2Buffer)buffer.m_buffer).getString(row, 2));
          }
        }
        for (int row = 0; row < columnNames.size(); row++)
        {
          String columnType = columnTypes.get(row);
          // Stop at the first row without a type.
          if ((null == columnType) || (0 == columnType.length()))
          {
            buffer.m_serverHasMoreRows = false;
            break;
          }
          // The type name is upper-cased before it is mapped, so the SQL type lookup and the
          // reported type name both see upper case.
          String typeName = columnType.toUpperCase();
          short sqlType = DataTypeUtilities.mapHiveTypeNameToSqltype(typeName, 2, this.m_settings);
          columns.add(DataTypeUtilities.createColumn(((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance()).getCatalogName(), schemaName, tableName, columnNames.get(row), columnComments.get(row), sqlType, typeName, 2, this.m_settings));
        }
      } while (buffer.m_serverHasMoreRows);
      // The operation may already have been closed by fetchNRows when it reached an empty block;
      // closeOperation then finds the flag cleared and sends nothing.
      closeOperation(context);
      return columns;
    }
    catch (Exception e)
    {
      // Every failure, including an unknown table, is posted as a warning, and the method returns
      // an empty list instead of throwing.
      CoreUtils.postWarning(e, this.m_warningListener, WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name());
    }
    return new ArrayList<HiveCommonColumnMetadata>();
  }
  
  @Override
  public ArrayList<HiveCommonColumnMetadata> getColumns(Map<MetadataSourceColumnTag, String> restrictions, ArrayList<String> patterns)
  {
    return null;
  }
  
  @Override
  public String getCurrentSchema()
  {
    // Reads and writes of the current schema both lock the shared settings object, so a value set
    // on one thread is seen by others.
    synchronized (this.m_settings)
    {
      return this.m_settings.m_Schema;
    }
  }
  
  @Override
  public boolean getData(int column, long offset, long maxSize, DataWrapper wrapper, CurrentBufferContext context)
    throws ErrorException
  {
    // The column's SQL type comes from the context's type array, and the row is the one parseRow
    // last moved to. Decoding is done entirely by the buffer.
    HS2Buffer hs2Buffer = (HS2Buffer)context.m_currentBuffer.m_buffer;
    short columnType = context.m_columnTypes[column];
    return hs2Buffer.getData(column, offset, maxSize, wrapper, context.m_currentRowInBuffer, columnType, this.currentProcessingQuery, this.m_settings);
  }
  
  @Override
  public DatabaseMeatadataInfo getDatabaseMetadataInfo()
  {
    return this.dbmdInfo;
  }
  
  @Override
  public ArrayList<ColumnMetadata> getResultSetMetadata(HiveExecutionContext context)
    throws ErrorException
  {
    try
    {
      TGetResultSetMetadataReq metadataReq = new TGetResultSetMetadataReq();
      // Uses the handle from the execute response, which is present even when
      // executeStatementInternal did not build a fetch request.
      metadataReq.setOperationHandle(context.m_executeResponse.getOperationHandle());
      TGetResultSetMetadataResp metadataResp = this.m_client.GetResultSetMetadata(metadataReq);
      // An error status is handled the same way as in fetchNRows. A cancel message becomes
      // OperationCanceledException, any other error is built from the status, and the operation is
      // closed either way.
      if (TStatusCode.ERROR_STATUS == metadataResp.getStatus().getStatusCode()) {
        try
        {
          if (null != metadataResp.getStatus().getErrorMessage())
          {
            String message = metadataResp.getStatus().getErrorMessage().toUpperCase();
            if ((message.contains("CANCELED")) || (message.contains("CANCELLED"))) {
              throw new OperationCanceledException(HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
            }
          }
          throw buildExceptionFromTStatus(HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(), metadataResp.getStatus());
        }
        finally
        {
          closeOperation(context);
        }
      }
      ArrayList columns = new ArrayList(metadataResp.getSchema().getColumns().size());
      for (TColumnDesc columnDesc : metadataResp.getSchema().getColumns())
      {
        // Only the first type entry of each column is read to get its type name and SQL type.
        TTypeEntry typeEntry = columnDesc.getTypeDesc().getTypes().get(0);
        // On server versions flagged with the null-type issue, a primitive USER_DEFINED_TYPE is
        // changed to BOOLEAN in the response object itself, before the type name and SQL type are
        // derived from it.
        if ((this.m_settings.m_platformVersionUtils.hasIssueWithNullTypeMetadata(this.m_settings.m_serverVersion)) && (typeEntry.isSetPrimitiveEntry()) && (typeEntry.getPrimitiveEntry().getType().equals(TTypeId.USER_DEFINED_TYPE))) {
          typeEntry.getPrimitiveEntry().setType(TTypeId.BOOLEAN_TYPE);
        }
        // fullColumnTypeNameBuilder returns the literal string "null" for every type it does not
        // qualify, and that string becomes the column's type name.
        String typeName = fullColumnTypeNameBuilder(typeEntry);
        // Result-set columns are reported with null schema, table and comment; only the catalog
        // name, column name and types are filled in.
        columns.add(DataTypeUtilities.createColumn(((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance()).getCatalogName(), null, null, columnDesc.getColumnName(), null, DataTypeUtilities.mapHiveTypeToSqlType(typeEntry.getPrimitiveEntry().getType()), typeName, 2, this.m_settings));
      }
      return (ArrayList<ColumnMetadata>)columns;
    }
    catch (ErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(), "Metadata Result Set Error");
      error.initCause(e);
      throw error;
    }
  }
  
  @Override
  public ArrayList<String> getSchemas()
    throws ErrorException
  {
    try
    {
      // The names come back already sorted by runCatalogFunction.
      return runCatalogFunction(SHOW_DATABASES_STRING, SHOW_DATABASES_RESULT_COLUM_IDX);
    }
    catch (Exception e)
    {
      ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name(), "Schema Metadata Error");
      error.initCause(e);
      throw error;
    }
  }
  
  @Override
  public short getStringColumnSize()
  {
    return this.m_settings.m_stringColumnSize;
  }
  
  @Override
  public HiveJDBCPlaceholderTable getTable(String catalogName, String schemaName, String tableName)
    throws ErrorException
  {
    // A null catalog matches any catalog; a non-null one must equal the platform catalog, ignoring
    // case, or the table is reported as absent.
    if ((null != catalogName) && (!catalogName.equalsIgnoreCase(this.m_settings.m_platformCatalog))) {
      return null;
    }
    if ((null == schemaName) || (schemaName.equals(""))) {
      schemaName = getCurrentSchema();
    }
    // getColumns turns its own failures into warnings and an empty list, so both an unknown table
    // and a failed DESCRIBE end as null here.
    ArrayList<HiveCommonColumnMetadata> columns = getColumns(schemaName, tableName);
    if ((null == columns) || (columns.isEmpty())) {
      return null;
    }
    return new HiveJDBCPlaceholderTable(columns);
  }
  
  @Override
  public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String schemaName)
    throws ErrorException
  {
    // Every listed name is recorded with type "TABLE", because the SHOW TABLES output read here
    // gives only names.
    ArrayList tables = new ArrayList();
    if ((schemaName == null) || (schemaName.equals(""))) {
      schemaName = getCurrentSchema();
    }
    try
    {
      // runCatalogFunction builds the whole list before returning, so a failure leaves this list
      // empty, not partly filled.
      for (String tableName : runCatalogFunction("SHOW TABLES in " + quoteIdentifier(schemaName), this.m_settings.m_tableNameColIndex)) {
        tables.add(new HiveCommonTablesMetadataSourceRow(schemaName, tableName, "TABLE", null));
      }
    }
    catch (Exception e)
    {
      CoreUtils.postWarning(e, this.m_warningListener, WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name());
    }
    return tables;
  }
  
  @Override
  public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(Map<MetadataSourceColumnTag, String> restrictions, ArrayList<String> patterns)
    throws ErrorException
  {
    // Returns null instead of an empty list when the server version does not support the GetTables
    // call.
    if (!this.m_settings.m_platformVersionUtils.supportsGetTablesAPI(this.m_settings.m_serverVersion)) {
      return null;
    }
    // When catalogs and schemas are switched, the schema filter is taken from the catalog
    // restriction.
    String schemaName = restrictions.get(isSwitchRestrict() ? MetadataSourceColumnTag.CATALOG_NAME : MetadataSourceColumnTag.SCHEMA_NAME);
    String tableName = restrictions.get(MetadataSourceColumnTag.TABLE_NAME);
    // Exact names are escaped; otherwise fall back to the patterns.
    if (null != schemaName) {
      // Exact-name restrictions pass through EscapeWildCard with a backslash escape. Patterns
      // below are used only when no restriction exists for that field, and they are sent
      // unchanged.
      schemaName = MetadataUtils.EscapeWildCard(schemaName, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS, '\\');
    }
    if (null != tableName) {
      tableName = MetadataUtils.EscapeWildCard(tableName, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS, '\\');
    }
    if (null != patterns)
    {
      if (null == schemaName) {
        schemaName = patterns.get(isSwitchRestrict() ? MetadataUtils.CATALOG_PATTERN_IDX : MetadataUtils.SCHEMA_PATTERN_IDX);
      }
      if (null == tableName) {
        tableName = patterns.get(MetadataUtils.TABLE_PATTERN_IDX);
      }
    }
    ArrayList tables = new ArrayList();
    try
    {
      TGetTablesReq tablesReq = new TGetTablesReq();
      // Fields left null are not set on the request, so the server applies no filter for them.
      if (null != schemaName)
      {
        tablesReq.setSchemaName(schemaName);
        tablesReq.setSchemaNameIsSet(true);
      }
      if (null != tableName)
      {
        tablesReq.setTableName(tableName);
        tablesReq.setTableNameIsSet(true);
      }
      tablesReq.setSessionHandle(this.m_openSessionResp.getSessionHandle());
      tablesReq.setSessionHandleIsSet(true);
      TOperationHandle operationHandle = this.m_client.GetTables(tablesReq).getOperationHandle();
      TFetchResultsReq fetchReq = new TFetchResultsReq();
      fetchReq.setOperationHandle(operationHandle);
      fetchReq.setMaxRows(this.m_settings.m_rowsFetchedPerBlock);
      boolean hasMoreRows;
      do
      {
        TRowSet results = this.m_client.FetchResults(fetchReq).getResults();
        // In the V6 layout the row count is taken from the size of result column 2. Columns 1 to 4
        // fill the row in the same argument order that getTables(String) uses for schema, table
        // name and type. Column 0 is not read.
        if (this.m_settings.m_platformVersionUtils.supportsV6Protocol(this.m_settings.m_serverVersion))
        {
          List<TColumn> columns = results.getColumns();
          int valuesSize = columns.get(2).getStringVal().getValuesSize();
          // Fetching continues until a block comes back empty, so each non-empty block costs one
          // extra round trip at the end.
          hasMoreRows = 0 < valuesSize;
          for (int row = 0; row < valuesSize; row++) {
            tables.add(new HiveCommonTablesMetadataSourceRow(columns.get(1).getStringVal().getValues().get(row), columns.get(2).getStringVal().getValues().get(row), columns.get(3).getStringVal().getValues().get(row), columns.get(4).getStringVal().getValues().get(row)));
          }
        }
        else
        {
          hasMoreRows = 0 < results.getRowsSize();
          for (TRow row : results.getRows()) {
            tables.add(new HiveCommonTablesMetadataSourceRow(row.getColVals().get(1).getStringVal().getValue(), row.getColVals().get(2).getStringVal().getValue(), row.getColVals().get(3).getStringVal().getValue(), row.getColVals().get(4).getStringVal().getValue()));
          }
        }
      } while (hasMoreRows);
      // The GetTables operation is closed directly through the client, because it was never
      // wrapped in an execution context.
      TCloseOperationReq closeReq = new TCloseOperationReq();
      closeReq.setOperationHandle(operationHandle);
      this.m_client.CloseOperation(closeReq);
      return tables;
    }
    catch (Exception e)
    {
      // Any failure discards the rows already collected, posts a warning and returns a new empty
      // list.
      CoreUtils.postWarning(e, this.m_warningListener, WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name());
    }
    return new ArrayList<HiveCommonTablesMetadataSourceRow>();
  }
  
  @Override
  public IWarningListener getWarningListener()
  {
    return this.m_warningListener;
  }
  
  @Override
  public boolean isSwitchRestrict()
  {
    return this.m_settings.m_switchCataANDSchema;
  }
  
  @Override
  public RowsetBuffer<HS2Buffer> makeRowsetBuffer()
  {
    // The buffer type has to match the protocol, because fetchNRows and parseRow cast it to
    // HS2v6Buffer whenever the server version supports V6.
    RowsetBuffer buffer = new RowsetBuffer();
    if (this.m_settings.m_platformVersionUtils.supportsV6Protocol(this.m_settings.m_serverVersion)) {
      buffer.m_buffer = new HS2v6Buffer();
    } else {
      buffer.m_buffer = new HS2Buffer();
    }
    return buffer;
  }
  
  @Override
  public void parseRow(CurrentBufferContext context)
    throws ErrorException
  {
    // Moves the V6 null-bitmap cursor one bit per row, starting at bit 0 of byte 0 for the first
    // row of a block. For example, row 8 wraps to byte 1 bit 0 and row 9 is at byte 1 bit 1. Older
    // protocols need no cursor, so nothing happens for them.
    if (this.m_settings.m_platformVersionUtils.supportsV6Protocol(this.m_settings.m_serverVersion))
    {
      HS2v6Buffer v6Buffer = (HS2v6Buffer)context.m_currentBuffer.m_buffer;
      if (!v6Buffer.m_hasParsedFirstRow)
      {
        v6Buffer.m_hasParsedFirstRow = true;
        v6Buffer.m_bitIndexInCurrentNullByte = 0;
        v6Buffer.m_indexInNullArray = 0;
      }
      else
      {
        // Advance the null-bitmap position for the next row.
        v6Buffer.m_bitIndexInCurrentNullByte += 1;
        if (8 == v6Buffer.m_bitIndexInCurrentNullByte)
        {
          v6Buffer.m_bitIndexInCurrentNullByte = 0;
          v6Buffer.m_indexInNullArray += 1;
        }
      }
    }
  }
  
  @Override
  public void setCurrentSchema(String schema)
  {
    synchronized (this.m_settings)
    {
      // Only the stored name changes; no USE statement is sent to the server.
      this.m_settings.m_Schema = schema;
    }
  }
  
  /**
   * When the status has info messages, each one becomes a message argument. Otherwise the two
   * arguments are the error message and the error code as a decimal string.
   */
  protected ErrorException buildExceptionFromTStatus(String messageKey, TStatus status)
  {
    if ((null != status.getInfoMessages()) && (status.getInfoMessages().size() > 0))
    {
      String[] messages = new String[status.getInfoMessages().size()];
      status.getInfoMessages().toArray(messages);
      return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(messageKey, messages);
    }
    return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(messageKey, new String[] { status.getErrorMessage(), Integer.toString(status.getErrorCode()) });
  }
  
  protected void openSession()
    throws ErrorException
  {
    try
    {
      TOpenSessionReq openReq = new TOpenSessionReq();
      // The first session uses protocol V1 because the server version, which decides whether V6 is
      // available, is not known yet.
      openReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1);
      openReq.setClient_protocolIsSet(true);
      // A delegation user ID is passed as session configuration under the platform-specific
      // property key.
      if (null != this.m_settings.m_delegationUID)
      {
        Map configuration = new HashMap();
        configuration.put(this.m_settings.m_platformDelegationUIDPropertyKey, this.m_settings.m_delegationUID);
        openReq.setConfiguration(configuration);
      }
      // Credentials go into the request only for user-and-password authentication over binary
      // transport; for any other combination this request carries none.
      if ((AuthMech.UIDPWD == this.m_settings.m_authMech) && (TransportMode.BINARY == this.m_settings.m_transportMode))
      {
        openReq.setUsername(this.m_settings.m_username);
        openReq.setPassword(this.m_settings.m_password);
      }
      this.m_openSessionResp = this.m_client.OpenSession(openReq);
      this.m_hasOpenSession = true;
      TGetInfoReq versionReq = new TGetInfoReq();
      versionReq.setInfoType(TGetInfoType.CLI_DBMS_VER);
      versionReq.setInfoTypeIsSet(true);
      versionReq.setSessionHandle(this.m_openSessionResp.getSessionHandle());
      versionReq.setSessionHandleIsSet(true);
      String serverVersion = this.m_client.GetInfo(versionReq).getInfoValue().getStringValue();
      // Put the numeric part of the version string first.
      String[] versionParts = serverVersion.split("-");
      if (versionParts.length > 1) {
        try
        {
          // An empty first part, as in a string that starts with "-", throws
          // StringIndexOutOfBoundsException. The inner catch does not handle it, so the outer
          // catch reports a session error.
          Integer.parseInt(versionParts[0].substring(0, 1));
          serverVersion = versionParts[0] + "-" + versionParts[1];
        }
        catch (NumberFormatException e)
        {
          serverVersion = versionParts[1] + "-" + versionParts[0];
        }
      }
      TGetInfoReq nameReq = new TGetInfoReq();
      nameReq.setInfoType(TGetInfoType.CLI_DBMS_NAME);
      nameReq.setInfoTypeIsSet(true);
      nameReq.setSessionHandle(this.m_openSessionResp.getSessionHandle());
      nameReq.setSessionHandleIsSet(true);
      String serverName = this.m_client.GetInfo(nameReq).getInfoValue().getStringValue();
      this.dbmdInfo = new DatabaseMeatadataInfo(serverName, serverVersion);
      // Every later version check in this client reads this parsed value from the shared settings.
      this.m_settings.m_serverVersion = this.m_settings.m_platformVersionUtils.parseServerVersion(serverVersion);
      // Pushdown can only be switched off here, never switched on.
      if (!this.m_settings.m_platformVersionUtils.supportPushdownCatalogFilter(this.m_settings.m_serverVersion)) {
        this.m_settings.m_pushdownCatalogFunctionFilters = false;
      }
      // Reopen the session with the V6 protocol once the server is known to support it.
      if (this.m_settings.m_platformVersionUtils.supportsV6Protocol(this.m_settings.m_serverVersion))
      {
        TCloseSessionReq closeSessionReq = new TCloseSessionReq();
        closeSessionReq.setSessionHandle(this.m_openSessionResp.getSessionHandle());
        closeSessionReq.setSessionHandleIsSet(true);
        this.m_client.CloseSession(closeSessionReq);
        openReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6);
        this.m_openSessionResp = this.m_client.OpenSession(openReq);
        this.m_hasOpenSession = true;
      }
      return;
    }
    catch (Exception e)
    {
      // Any failure is reported as CONN_SESSION_ERR. If it happens after the first OpenSession,
      // m_hasOpenSession is already true.
      ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_SESSION_ERR.name());
      error.initCause(e);
      throw error;
    }
  }
  
  /**
   * Runs a query, fetches blocks until an empty one arrives, and collects the string values of one
   * column, which it then closes and sorts in natural string order. A column index beyond the row
   * width fails with the query, the index and the actual width.
   */
  protected ArrayList<String> runCatalogFunction(String query, int columnIndex)
    throws ErrorException, Exception
  {
    ArrayList values = new ArrayList();
    HiveExecutionContext context = executeStatement(query, null);
    RowsetBuffer buffer = makeRowsetBuffer();
    do
    {
      fetchNRows(context, buffer, this.m_settings.m_rowsFetchedPerBlock);
      checkFetchErrors(buffer);
      if (this.m_settings.m_platformVersionUtils.supportsV6Protocol(this.m_settings.m_serverVersion))
      {
        // The V6 result is checked for width once per block, against its number of columns.
        int columnsSize = ((HS2Buffer)buffer.m_buffer).m_hiveServer2Buffer.getResults().getColumnsSize();
        if (columnsSize <= columnIndex) {
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CATALOG_FUNCTION_COL_IDX_ERR.name(), new String[] { query, Integer.toString(columnIndex), Integer.toString(columnsSize) });
        }
        values.addAll(((HS2Buffer)buffer.m_buffer).m_hiveServer2Buffer.getResults().getColumns().get(columnIndex).getStringVal().getValues());
      }
      else
      {
        int numRows = ((HS2Buffer)buffer.m_buffer).getNumRows();
        for (int row = 0; row < numRows; row++)
        {
          // In the row format, the width of each row is checked separately.
          int size = ((HS2Buffer)buffer.m_buffer).m_hiveServer2Buffer.getResults().getRows().get(row).getColVals().size();
          if (size <= columnIndex) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CATALOG_FUNCTION_COL_IDX_ERR.name(), new String[] { query, Integer.toString(columnIndex), Integer.toString(size) });
          }
          values.add(((HS2Buffer)buffer.m_buffer).getString(row, columnIndex));
        }
      }
    } while (buffer.m_serverHasMoreRows);
    closeOperation(context);
    Collections.sort(values);
    return values;
  }
  
  /**
   * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
   */
  private static String quoteIdentifier(String name)
  {
    return "`" + name.replace("`", "``") + "`";
  }
  
  /**
   * Builds a warning with the same message arguments buildExceptionFromTStatus uses for an
   * exception.
   */
  private Warning buildWarningFromTStatus(String messageKey, TStatus status)
  {
    if ((null != status.getInfoMessages()) && (status.getInfoMessages().size() > 0))
    {
      String[] messages = new String[status.getInfoMessages().size()];
      status.getInfoMessages().toArray(messages);
      return new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, messageKey, messages);
    }
    return new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, messageKey, new String[] { status.getErrorMessage(), Integer.toString(status.getErrorCode()) });
  }
  
  private HiveExecutionContext executeStatementInternal(String query, IExecutorUtility utility)
    throws ErrorException
  {
    // Declared outside the try block so the catch block can tell a query timeout from a connection
    // timeout.
    boolean hasQueryTimeout = false;
    try
    {
      long queryTimeout = 0L;
      boolean supportsAsync = this.m_settings.m_platformVersionUtils.supportsAsynchronousOperations(this.m_settings.m_serverVersion);
      HiveExecutionContext context = new HiveExecutionContext();
      TExecuteStatementReq executeReq = new TExecuteStatementReq();
      executeReq.setSessionHandle(this.m_openSessionResp.getSessionHandle());
      executeReq.setStatement(query);
      if (supportsAsync)
      {
        executeReq.setRunAsyncIsSet(true);
        executeReq.setRunAsync(true);
      }
      // For a non-zero query timeout on an async server, the limit is enforced by timeoutCheck
      // while polling and the socket timeout is left as it is. On a synchronous server, the socket
      // read timeout is set to the same value instead. Both treat the value as milliseconds.
      if ((null != utility) && (0 != utility.getQueryTimeout()))
      {
        queryTimeout = utility.getQueryTimeout();
        hasQueryTimeout = true;
        if (!supportsAsync) {
          setSocketTimeout(utility.getQueryTimeout());
        }
      }
      else
      {
        setSocketTimeout(this.m_settings.m_timeout);
      }
      // For a synchronous server the whole query runs inside this call, so only the socket timeout
      // can stop it.
      TExecuteStatementResp executeResp = this.m_client.ExecuteStatement(executeReq);
      context.m_executeResponse = executeResp;
      // The timer starts after ExecuteStatement returns, so timeoutCheck measures only the polling
      // time.
      long startTime = System.currentTimeMillis();
      if (null != utility)
      {
        // The utility receives the context as soon as a handle exists. A cancel that arrived
        // before this point is replayed here and counted as manual, so no fetch request is built.
        utility.setExeContext(context);
        if (utility.isCancellationMissed())
        {
          context.m_isManualCanceled.set(true);
          cancelOperation(context);
          utility.unSetCancellationMissed();
        }
      }
      if (TStatusCode.ERROR_STATUS == executeResp.getStatus().getStatusCode()) {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR.name(), new String[] { Integer.toString(executeResp.getStatus().getErrorCode()), executeResp.getStatus().toString(), query });
      }
      TGetOperationStatusReq statusReq = new TGetOperationStatusReq();
      // A response with no operation handle is reported as a general table error, because there is
      // nothing to poll.
      if (executeResp.getOperationHandle() == null) {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(), new String[] { "Table Might Be Corrupted" });
      }
      statusReq.setOperationHandle(executeResp.getOperationHandle());
      statusReq.setOperationHandleIsSet(true);
      TGetOperationStatusResp statusResp = this.m_client.GetOperationStatus(statusReq);
      boolean isFinished = false;
      // Poll the operation status until it finishes, fails or is canceled.
      while ((!context.m_isCanceled.get()) && (!isFinished))
      {
        if ((TStatusCode.SUCCESS_STATUS != statusResp.getStatus().getStatusCode()) && (TStatusCode.SUCCESS_WITH_INFO_STATUS != statusResp.getStatus().getStatusCode()))
        {
          if (TStatusCode.ERROR_STATUS == statusResp.getStatus().getStatusCode()) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR.name(), new String[] { Integer.toString(statusResp.getStatus().getErrorCode()), statusResp.getStatus().toString(), query });
          }
          if (TStatusCode.INVALID_HANDLE_STATUS == statusResp.getStatus().getStatusCode()) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_INVALID_OPERATION_HANDLE.name(), new String[] { query });
          }
          if (TStatusCode.STILL_EXECUTING_STATUS == statusResp.getStatus().getStatusCode())
          {
            timeoutCheck(startTime, queryTimeout, context, query);
            Thread.sleep(1L);
            statusResp = this.m_client.GetOperationStatus(statusReq);
            continue;
          }
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_UNRECOGNIZED_STATUS_CODE.name(), new String[] { query });
        }
        switch (statusResp.getOperationState())
        {
        case CLOSED_STATE:
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_CLOSED_SERVER.name(), new String[] { query });
        case CANCELED_STATE:
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL_SERVER.name(), new String[] { query });
        case ERROR_STATE:
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR.name(), new String[] { String.valueOf(statusResp.getErrorCode()), statusResp.isSetErrorMessage() ? statusResp.getErrorMessage() : "No error message available from the server", query });
        case UKNOWN_STATE:
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_INVALID_STATE.name(), new String[] { query });
        case PENDING_STATE:
        case RUNNING_STATE:
        case INITIALIZED_STATE:
          timeoutCheck(startTime, queryTimeout, context, query);
          Thread.sleep(this.m_settings.m_asyncExecPollInterval);
          statusResp = this.m_client.GetOperationStatus(statusReq);
          continue;
        case FINISHED_STATE:
          isFinished = true;
          continue;
        default:
          continue;
        }
      }
      // The fetch request is built only for a finished operation that was not manually canceled.
      // Any other context returns with no fetch request and m_hasOpenOperation false, so
      // closeOperation sends nothing for it.
      if ((!context.m_isManualCanceled.get()) && (isFinished))
      {
        context.m_fetchResultsReq = new TFetchResultsReq();
        context.m_fetchResultsReq.setOrientation(TFetchOrientation.FETCH_NEXT);
        context.m_fetchResultsReq.setOperationHandle(executeResp.getOperationHandle());
        context.m_hasOpenOperation = true;
      }
      return context;
    }
    catch (ErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // A SocketTimeoutException inside a transport exception is reported as a query timeout when
      // a query timeout was set. Otherwise it is reported as a socket timeout, and any other
      // failure is wrapped with SQL state HY000.
      if (((e instanceof TTransportException)) && (null != e.getCause()) && ((e.getCause() instanceof SocketTimeoutException)))
      {
        if (hasQueryTimeout) {
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.QUERY_TIMEOUT_ERR.name(), new String[] { query }, e, ExceptionType.TIME_OUT);
        }
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_SOCKETTIMEOUT_ERR.name(), new String[] { query }, e);
      }
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR.name(), new String[] { e.getMessage(), "HY000", query }, e);
    }
  }
  
  /**
   * Turns type qualifiers into a full name when the server version supports them. For example,
   * precision 10 and scale 2 give "DECIMAL(10, 2)", and a maximum length of 20 gives
   * "VARCHAR(20)". A qualifier key missing from the map throws NullPointerException, which
   * getResultSetMetadata wraps.
   */
  private String fullColumnTypeNameBuilder(TTypeEntry typeEntry)
  {
    TTypeQualifiers typeQualifiers = typeEntry.getPrimitiveEntry().getTypeQualifiers();
    TTypeId typeId = typeEntry.getPrimitiveEntry().getType();
    int length;
    if ((this.m_settings.m_platformVersionUtils.supportsCharLength(this.m_settings.m_serverVersion)) && (typeId.name().equalsIgnoreCase("CHAR_TYPE")) && (null != typeQualifiers))
    {
      length = typeQualifiers.getQualifiers().get("characterMaximumLength").getI32Value();
      return "CHAR(" + length + ")";
    }
    if ((this.m_settings.m_platformVersionUtils.supportsVarcharLength(this.m_settings.m_serverVersion)) && (typeId.name().equalsIgnoreCase("VARCHAR_TYPE")) && (null != typeQualifiers))
    {
      length = typeQualifiers.getQualifiers().get("characterMaximumLength").getI32Value();
      return "VARCHAR(" + length + ")";
    }
    if ((this.m_settings.m_platformVersionUtils.supportsDecimalPrecisionAndScale(this.m_settings.m_serverVersion)) && (typeId.name().equalsIgnoreCase("DECIMAL_TYPE")) && (null != typeQualifiers))
    {
      int precision = typeQualifiers.getQualifiers().get("precision").getI32Value();
      int scale = typeQualifiers.getQualifiers().get("scale").getI32Value();
      return "DECIMAL(" + precision + ", " + scale + ")";
    }
    return "null";
  }
  
  /**
   * HTTP transports get a read timeout. A plain socket, or a socket under a SASL transport, gets a
   * socket timeout. Any other transport throws CONN_SOCKETTIMEOUT_ERR, which makes the execution
   * fail before the statement is sent.
   */
  private void setSocketTimeout(int timeout)
    throws ErrorException
  {
    if ((this.m_client.getOutputProtocol().getTransport() instanceof THttpClient))
    {
      ((THttpClient)this.m_client.getOutputProtocol().getTransport()).setReadTimeout(timeout);
    }
    else
    {
      TSocket socket = null;
      if ((this.m_client.getOutputProtocol().getTransport() instanceof TSocket))
      {
        socket = (TSocket)this.m_client.getOutputProtocol().getTransport();
      }
      else if ((this.m_client.getOutputProtocol().getTransport() instanceof TSaslClientTransport))
      {
        TSaslClientTransport saslTransport = (TSaslClientTransport)this.m_client.getOutputProtocol().getTransport();
        if ((saslTransport.getUnderlyingTransport() instanceof TSocket)) {
          socket = (TSocket)saslTransport.getUnderlyingTransport();
        }
      }
      if (null == socket) {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_SOCKETTIMEOUT_ERR.name(), new String[0]);
      }
      socket.setTimeout(timeout);
    }
  }
  
  /**
   * A zero timeout disables the check. For example, with a timeout of 30000 ms the first poll
   * 30000 ms or more after the start marks the context manually canceled, sends the cancel (which
   * includes its one-second pause) and throws a TIME_OUT error.
   */
  private void timeoutCheck(long startTime, long queryTimeout, HiveExecutionContext context, String query)
    throws ErrorException
  {
    if ((System.currentTimeMillis() - startTime >= queryTimeout) && (0L != queryTimeout))
    {
      context.m_isManualCanceled.set(true);
      cancelOperation(context);
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.QUERY_TIMEOUT_ERR.name(), new String[] { query }, ExceptionType.TIME_OUT);
    }
  }
}
