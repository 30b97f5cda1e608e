/*
 * Extends a HiveServer2 Thrift client so that servers new enough to support them use the
 * server-side GetColumns and GetSchemas calls and get precise result-set type names; otherwise it
 * falls back to the HS2Client superclass. openSession must run before any metadata call. It opens
 * a protocol V1 session, reads the DBMS name and version, stores the parsed version in
 * m_settings.m_serverVersion, and reopens the session with V6 or V3 when that version allows.
 * Every supports* check in the other methods reads that shared version. GetColumns and GetSchemas
 * results are paged through FetchResults in column-oriented (V6) or row-oriented form, under a
 * lock on this instance. For DECIMAL, CHAR and VARCHAR columns, exact types are taken from a
 * DESCRIBE query.
 */
package com.wellerix.hivecommon.api;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.exceptions.OperationCanceledException;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.DatabaseMeatadataInfo;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hivecommon.dataengine.metadata.MetadataUtils;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hive.service.cli.thrift.TCloseOperationReq;
import org.apache.hive.service.cli.thrift.TCloseSessionReq;
import org.apache.hive.service.cli.thrift.TColumnDesc;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;
import org.apache.hive.service.cli.thrift.TFetchResultsResp;
import org.apache.hive.service.cli.thrift.TGetColumnsReq;
import org.apache.hive.service.cli.thrift.TGetColumnsResp;
import org.apache.hive.service.cli.thrift.TGetInfoReq;
import org.apache.hive.service.cli.thrift.TGetInfoResp;
import org.apache.hive.service.cli.thrift.TGetInfoType;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.cli.thrift.TGetSchemasReq;
import org.apache.hive.service.cli.thrift.TOpenSessionReq;
import org.apache.hive.service.cli.thrift.TOperationHandle;
import org.apache.hive.service.cli.thrift.TProtocolVersion;
import org.apache.hive.service.cli.thrift.TRow;
import org.apache.hive.service.cli.thrift.TRowSet;
import org.apache.hive.service.cli.thrift.TStatusCode;
import org.apache.hive.service.cli.thrift.TTypeEntry;
import org.apache.hive.service.cli.thrift.TTypeId;
import org.apache.hive.service.cli.thrift.TTypeQualifiers;
import org.apache.thrift.protocol.TProtocol;

/**
 * This class extends HS2Client for Hive server versions with additional meta-data
 * requirements.
 */
public class ExtendedHS2Client extends HS2Client
{

  /**
   * Constructor. Registers the union type when the server supports it.
   * @param settings - The connection settings.
   * @param protocol - The Thrift protocol used to talk to the server.
   * @param logger - Logger for logging out entry and exit messages for debugging.
   * @param warningListener - Used to call back and post warning messages.
   * @throws ErrorException
   *           if an error occurs while making the client transport and protocol,
   *           or if an error occurs while initializing type maps.
   */
  public ExtendedHS2Client(HiveJDBCSettings settings,
      TProtocol protocol, ILogger logger, IWarningListener warningListener)
        throws ErrorException
  {
    super(settings, protocol, logger, warningListener);

    // The check uses the server version held in m_settings at construction time, before
    // openSession has parsed the version reported by the server.
    if (m_settings.m_platformVersionUtils.supportsUnionDataTypes(m_settings.m_serverVersion))
    {
      // After this registration, UNION_TYPE maps to java.sql.Types.VARCHAR in DataTypeUtilities'
      // type table, so union columns can be described instead of failing the type lookup.
      DataTypeUtilities.addHiveType(TTypeId.UNION_TYPE, (short)java.sql.Types.VARCHAR);
    }
  }
  
  /**
   * Attempt to create an array of structs containing metadata about the columns in the
   * named table.
   * 
   * @param in_schemaName
   *            - The schema/database containing the table.
   * @param in_tableName
   *            - The name of the table.
   * @return - An array that contains one ColumnMetadata struct for each column in the
   *         named table.
   */
  public ArrayList<HiveCommonColumnMetadata> getColumns(String in_schemaName,
      String in_tableName)
  {
    // On servers without the GetColumns API, the superclass builds the column list in its own way.
    if (!m_settings.m_platformVersionUtils.supportsGetColumnsAPI(m_settings.m_serverVersion))
    {
      return super.getColumns(in_schemaName, in_tableName);
    }
    
    // The names go in as exact values with no column-name tag. The overload below escapes their
    // wildcard characters, so every column of that one table is requested.
    Map<MetadataSourceColumnTag, String> tagMap =
        new HashMap<MetadataSourceColumnTag, String>();
    
    tagMap.put(MetadataSourceColumnTag.SCHEMA_NAME, in_schemaName);
    
    tagMap.put(MetadataSourceColumnTag.TABLE_NAME, in_tableName);

    // Passing null patterns means nothing fills the unset column name, so the request carries no
    // column filter.
    return getColumns(tagMap, null);
  }

  /**
   * Attempt to create an array of structs containing metadata about the columns in the
   * named table.
   * 
   * @param in_tagMap
   *            - The map containing the metadata source contained in the table.
   * @param inout_patterns
   *            - NULL if there are no patterns to map from or an array containing the
   *            schema, table and column patterns.
   * @return - An array that contains one ColumnMetadata struct for each column in the
   *         named table, or null if the server does not support the GetColumns API.
   */
  public ArrayList<HiveCommonColumnMetadata> getColumns(
      Map<MetadataSourceColumnTag, String> in_tagMap, ArrayList<String> inout_patterns)
  {
    if (!m_settings.m_platformVersionUtils.supportsGetColumnsAPI(m_settings.m_serverVersion))
    {
      // Unlike the two-argument overload's sibling, this overload returns null instead of
      // delegating, so callers must handle a null list.
      return null;
    }

    // Any tag missing from the map reads as null, and that field is then left out of the request.
    String schemaName = in_tagMap.get(MetadataSourceColumnTag.SCHEMA_NAME);
    String tableName = in_tagMap.get(MetadataSourceColumnTag.TABLE_NAME);
    String columnName = in_tagMap.get(MetadataSourceColumnTag.COLUMN_NAME);

    if (null != schemaName)
    {
      // Names from the tag map are exact. Each character listed in CATALOG_FUNC_WILDCARD_CHARS
      // gets a backslash before it, so the server matches the name literally instead of as a
      // pattern.
      schemaName = MetadataUtils.EscapeWildCard(schemaName,
          MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS, '\\');
    }
    if (null != tableName)
    {
      tableName = MetadataUtils.EscapeWildCard(tableName,
          MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS, '\\');
    }
    if (null != columnName)
    {
      columnName = MetadataUtils.EscapeWildCard(columnName,
          MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS, '\\');
    }

    // Patterns fill only the names the tag map left null, and they are not escaped, so their
    // wildcards stay active. inout_patterns must hold entries at the schema, table and column
    // pattern indexes.
    if (null != inout_patterns)
    {
      schemaName = (null == schemaName) ? inout_patterns.get(MetadataUtils.SCHEMA_PATTERN_IDX)
          : schemaName;
      tableName = (null == tableName) ? inout_patterns.get(MetadataUtils.TABLE_PATTERN_IDX)
          : tableName;
      columnName = (null == columnName) ? inout_patterns.get(MetadataUtils.COLUMN_PATTERN_IDX)
          : columnName;
    }

    try
    {
      // Locking on this serializes use of m_client and the session handle with getSchemas, so
      // requests and fetches from two callers don't interleave on one connection.
      synchronized (this)
      {
        ArrayList<HiveCommonColumnMetadata> columns = new ArrayList<HiveCommonColumnMetadata>();

        int schemaNameColumnIndex = COLS_MD_RS_SCHEMA_NAME_IDX;
        int tableNameColumnIndex = COLS_MD_RS_TABLE_NAME_IDX;

        TGetColumnsReq getColumnsReq = new TGetColumnsReq();
        // The catalog name is always sent. Schema, table and column are flagged as set only when
        // non-null, so an absent name leaves that field unset in the Thrift request.
        getColumnsReq.setCatalogName(m_DBType);
        getColumnsReq.setCatalogNameIsSet(true);
        if (null != schemaName)
        {
          getColumnsReq.setSchemaName(schemaName);
          getColumnsReq.setSchemaNameIsSet(true);
        }
        if (null != tableName)
        {
          getColumnsReq.setTableName(tableName);
          getColumnsReq.setTableNameIsSet(true);
        }
        if (null != columnName)
        {
          getColumnsReq.setColumnName(columnName);
          getColumnsReq.setColumnNameIsSet(true);
        }
        getColumnsReq.setSessionHandle(m_openSessionResp.getSessionHandle());
        getColumnsReq.setSessionHandleIsSet(true);
        TGetColumnsResp getColumnsResp = m_client.GetColumns(getColumnsReq);

        TOperationHandle opHdl = getColumnsResp.getOperationHandle();
        // SUCCESS_WITH_INFO counts as success here. Any other status is treated as a failure.
        if (TStatusCode.SUCCESS_STATUS != getColumnsResp.getStatus().getStatusCode()
            && TStatusCode.SUCCESS_WITH_INFO_STATUS != getColumnsResp.getStatus()
                .getStatusCode())
        {
          // Server call failed, thus close the operation and throw
          ErrorException error = HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(HiveJDBCMessageKey.GETCOLUMNS_API_CALL_ERR.name(),
                  new String[] {
                      Integer.toString(getColumnsResp.getStatus().getErrorCode()),
                      getColumnsResp.getStatus().toString() });

          // Close the Operation
          TCloseOperationReq closeOpReq = new TCloseOperationReq();
          // The server operation is closed before throwing so its handle isn't left open. The
          // outer catch turns the error into a warning and an empty list.
          closeOpReq.setOperationHandle(opHdl);
          m_client.CloseOperation(closeOpReq);

          throw (error);
        }

        TFetchResultsReq fetchResultsReq = new TFetchResultsReq();
        fetchResultsReq.setOperationHandle(opHdl);
        // Each fetch asks for at most m_rowsFetchedPerBlock rows. The loop stops only after a
        // fetch returns zero rows, so there is always one final empty fetch.
        fetchResultsReq.setMaxRows(m_settings.m_rowsFetchedPerBlock);

        boolean more = true;

        ArrayList<String> colNames = new ArrayList<String>();
        List<String> typeNames = new ArrayList<String>();
        List<String> remarks = new ArrayList<String>();

        // These trackers live outside the fetch loop, so a table whose rows span two pages keeps
        // its colPos count. colPos resets whenever the schema or table changes between consecutive
        // rows.
        String lastSchemaName = "";
        String lastTableName = "";
        int colPos = 0;
        int rSize = 0;
        ArrayList<String> qualifiedTypeNames = null;
        String typeName = "";
        while (more)
        {
          TFetchResultsResp fetchResp = m_client.FetchResults(fetchResultsReq);
          TRowSet rowSet = fetchResp.getResults();

          if (m_settings.m_platformVersionUtils
              .supportsV6Protocol(m_settings.m_serverVersion))
          {
            // In the V6 column layout, each TColumn holds one result column's values for the whole
            // page. The row count is therefore the size of the column-name column.
            rSize = rowSet.getColumns().get(COLS_MD_RS_COLUMN_NAME_IDX).getStringVal()
                .getValuesSize();
            more = (0 < rSize);
            colNames = (ArrayList<String>) rowSet.getColumns().get(COLS_MD_RS_COLUMN_NAME_IDX)
                .getStringVal().getValues();
            typeNames = rowSet.getColumns().get(COLS_MD_RS_TYPE_NAME_IDX)
                .getStringVal().getValues();
            remarks = rowSet.getColumns().get(COLS_MD_RS_REMARKS_IDX)
                .getStringVal().getValues();
          } else
          {
            // In the row layout, the three lists are cleared and refilled from each row, so index
            // i matches row i of this page.
            rSize = rowSet.getRowsSize();
            more = (0 < rSize);
            colNames.clear();
            typeNames.clear();
            remarks.clear();
            for (TRow row : rowSet.getRows())
            {
              colNames.add(row.getColVals().get(COLS_MD_RS_COLUMN_NAME_IDX).getStringVal()
                  .getValue());
              typeNames.add(row.getColVals().get(COLS_MD_RS_TYPE_NAME_IDX).getStringVal()
                  .getValue());
              remarks.add(row.getColVals().get(COLS_MD_RS_REMARKS_IDX).getStringVal()
                  .getValue());
            }
          }

          for (int i = 0; i < rSize; ++i)
          {
            String rowSchemaName = "";
            String rowTableName = "";
            if (m_settings.m_platformVersionUtils
                .supportsV6Protocol(m_settings.m_serverVersion))
            {
              // The schema and table are read per row, from the same layout as above, because one
              // response can cover several tables when patterns are used.
              rowSchemaName = rowSet.getColumns().get(schemaNameColumnIndex)
                  .getStringVal().getValues().get(i);
              rowTableName = rowSet.getColumns().get(tableNameColumnIndex)
                  .getStringVal().getValues().get(i);
            }
            else
            {
              rowSchemaName = rowSet.getRows().get(i).getColVals()
                  .get(schemaNameColumnIndex).getStringVal().getValue();
              rowTableName = rowSet.getRows().get(i).getColVals()
                  .get(tableNameColumnIndex).getStringVal().getValue();
            }

            if (!lastSchemaName.equals(rowSchemaName)
                || !lastTableName.equals(rowTableName))
            {
              // A new table starts: colPos goes back to 0, and the cached DESCRIBE types are
              // dropped so the next qualified type triggers a fresh DESCRIBE for this table.
              lastSchemaName = rowSchemaName;
              lastTableName = rowTableName;
              colPos = 0;
              qualifiedTypeNames = null;
            }

            // More type parsing may be necessary if the type is decimal or char or
            // varchar.
            if (typeNames.get(i).contains("DECIMAL")
                || typeNames.get(i).contains("VARCHAR")
                || typeNames.get(i).contains("CHAR"))
            {
              // DESCRIBE runs at most once per table, and only when a column of that table needs a
              // qualified type. The CHAR test also matches VARCHAR, as well as nested types such
              // as ARRAY<VARCHAR(10)>, which then take the DESCRIBE type at that position.
              if (null == qualifiedTypeNames)
              {
                qualifiedTypeNames = getQualifiedTypeNames(rowSchemaName,
                    rowTableName);
              }

              // colPos is the column's ordinal within its table, which lines up with the row order
              // of the DESCRIBE output. If DESCRIBE failed and returned an empty list, this get
              // throws, and the outer catch ends the whole call with an empty list.
              typeName = qualifiedTypeNames.get(colPos);
            }
            else
            {
              typeName = typeNames.get(i);
            }
            
            if (typeName.toUpperCase().contains("ARRAY<") ||
                typeName.toUpperCase().contains("STRUCT<") ||
                typeName.toUpperCase().contains("MAP<") ||
                typeName.toUpperCase().contains("UNIONTYPE<"))
            {
              // Complex type names are uppercased as a whole, e.g. "array<int>" becomes
              // "ARRAY<INT>". DESCRIBE results are already uppercased.
              typeName = typeName.toUpperCase();
            }
            
            try
            {
              // The SQL type comes from mapping the final type name, so a qualified name such as
              // "DECIMAL(10,2)" is what gets mapped, not the bare name.
              HiveCommonColumnMetadata column = DataTypeUtilities.createColumn(
                  ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getCatalogName(),
                  rowSchemaName, rowTableName, colNames.get(i),
                  remarks.get(i),
                  DataTypeUtilities.mapHiveTypeNameToSqltype(typeName,
                      2, m_settings),
                  typeName, 2, m_settings);
              columns.add(column);
            }
            catch (Exception e)
            {
              // A column whose metadata can't be built is skipped with a warning naming it and its
              // type, and the loop continues.
              m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
                  HiveCommonJDBC.HIVE_ERROR,
                  HiveJDBCMessageKey.CREATE_COLUMN_METADATA_ERR.name(),
                  new String[] {
                      rowSchemaName, rowTableName, colNames.get(i), typeName }));
            }
            // colPos advances even for a skipped column, so later columns still line up with the
            // DESCRIBE rows.
            ++colPos;
          }
        }

        // Close the Operation
        TCloseOperationReq closeOpReq = new TCloseOperationReq();
        closeOpReq.setOperationHandle(opHdl);
        // The operation is closed only on the normal path. When an exception is thrown partway
        // through, it is handled by the catch below.
        m_client.CloseOperation(closeOpReq);

        return columns;
      }
    }
    catch (Exception e)
    {
      // Failures here never propagate. The caller gets an empty list, and the error is visible
      // only through the posted warning.
      CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING,
          HiveCommonJDBC.HIVE_ERROR,
          HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name());
      return new ArrayList<HiveCommonColumnMetadata>();
    }
  }
  
  /**
   * Get execution context's result metadata.
   * 
   * @param in_executionContext
   *            - The scoping structure for the current query execution operation.
   * @return - The column metadata of the result set.
   */
  public ArrayList<ColumnMetadata> getResultSetMetadata(
      HiveExecutionContext in_executionContext) throws ErrorException
  {
    try
    {
      ArrayList<ColumnMetadata> resultMetaData;
      
      TGetResultSetMetadataReq resultMetaDataReq = new TGetResultSetMetadataReq();
      resultMetaDataReq.setOperationHandle(in_executionContext.m_executeResponse.getOperationHandle());
      
      // A statement that produced no result set gets an empty metadata list, with no server round
      // trip.
      if (resultMetaDataReq.getOperationHandle().isHasResultSet())
      {
        TGetResultSetMetadataResp resp = this.m_client.GetResultSetMetadata(resultMetaDataReq);
        // Only ERROR_STATUS is treated as a failure. Other statuses go on to read the schema.
        if (TStatusCode.ERROR_STATUS == resp.getStatus().getStatusCode())
        {
          try
          {
            if (null != resp.getStatus().getErrorMessage())
            {
              // Cancellation is recognised from the message text, uppercased so that either
              // spelling in any case matches, and it surfaces as OperationCanceledException
              // instead of a general metadata error.
              String msg = resp.getStatus().getErrorMessage().toUpperCase();
              if (msg.contains("CANCELED") || msg.contains("CANCELLED"))
              {
                throw new OperationCanceledException(HiveCommonJDBC.HIVE_ERROR
                    , HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
              }
            }

            throw buildExceptionFromTStatus(HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(), resp.getStatus());
          }
          finally
          {
            // Whichever exception is thrown above, the finally block closes the statement's
            // operation first.
            closeOperation(in_executionContext);
          }
        }
        
        // The list is sized to the column count, since each column descriptor yields exactly one
        // ColumnMetadata.
        resultMetaData = new ArrayList<ColumnMetadata>(resp.getSchema().getColumns().size());
        
        for (TColumnDesc tColumnDesc : resp.getSchema().getColumns())
        {
          // Only the first type entry is used. The SQL type comes from its primitive TTypeId, and
          // the type name comes from fullColumnTypeNameBuilder.
          TTypeEntry tTypeEntry = tColumnDesc.getTypeDesc().getTypes().get(0);
          String typeName = fullColumnTypeNameBuilder(tTypeEntry);

          ColumnMetadata column = DataTypeUtilities
                      .createColumn(
                          ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance())
                              .getCatalogName(),
                          null, // schema name
                          null, // table name
                          tColumnDesc.getColumnName(), 
                          null,  // remarks
                          DataTypeUtilities.mapHiveTypeToSqlType(tTypeEntry.getPrimitiveEntry().getType()),  
                          typeName, 2, m_settings);
          resultMetaData.add(column);
        }
      }
      else
      {
        resultMetaData = new ArrayList<ColumnMetadata>(0);
      }
      
      
      return resultMetaData;
    }
    catch (OperationCanceledException e)
    {
      // Cancellation and driver errors are rethrown as they are, so only other exception types get
      // wrapped below.
      throw e;
    }
    catch (ErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // Any other exception, such as a transport failure, becomes a metadata result-set error that
      // keeps the original as its cause.
      ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                      HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(),
                                      "Metadata Result Set Error");
      ee.initCause(e);
      throw ee;
    }
  }
  
  /**
   * Creates a list of schemas from the Hive Metastore.
   * 
   * @return - An array that contains every schema as a string.
   */
  public ArrayList<String> getSchemas() throws ErrorException
  {
    if (!m_settings.m_platformVersionUtils
        .supportsGetSchemasAPI(m_settings.m_serverVersion))
    {
      // Servers without the GetSchemas API use the superclass's way of listing schemas.
      return super.getSchemas();
    }
    
    ArrayList<String> schemas = new ArrayList<String>();

    synchronized (this)
    {
      try
      {
        TGetSchemasReq getSchemasReq = new TGetSchemasReq();
        getSchemasReq.setCatalogName(m_DBType);
        getSchemasReq.setCatalogNameIsSet(true);
        getSchemasReq.setSessionHandle(m_openSessionResp.getSessionHandle());
        getSchemasReq.setSessionHandleIsSet(true);
        TOperationHandle opHdl = m_client.GetSchemas(getSchemasReq).getOperationHandle();

        TFetchResultsReq fetchResultsReq = new TFetchResultsReq();
        fetchResultsReq.setOperationHandle(opHdl);
        fetchResultsReq.setMaxRows(m_settings.m_rowsFetchedPerBlock);

        boolean more = true;
        ArrayList<String> rValues = null;
        int rSize = 0;

        while (more)
        {
          TFetchResultsResp fetchResp = m_client.FetchResults(fetchResultsReq);
          TRowSet rowSet = fetchResp.getResults();

          if (m_settings.m_platformVersionUtils
              .supportsV6Protocol(m_settings.m_serverVersion))
          {
            // Column 0 of the GetSchemas result holds the schema name.
            rSize = rowSet.getColumns().get(0).getStringVal().getValuesSize();
            more = (0 < rSize);

            // The final, empty page is skipped so nothing is added for it.
            if (more)
            {
              rValues = (ArrayList<String>) rowSet.getColumns().get(0).getStringVal()
                  .getValues();
              schemas.addAll(rValues);
            }
          }
          else
          {
            rSize = rowSet.getRowsSize();
            more = (0 < rSize);

            for (TRow row : rowSet.getRows())
            {
              schemas.add(row.getColVals().get(0).getStringVal().getValue());
            }
          }
        }

        // Close the Operation
        TCloseOperationReq closeOpReq = new TCloseOperationReq();
        closeOpReq.setOperationHandle(opHdl);
        m_client.CloseOperation(closeOpReq);

        // The sort uses natural String order, which is case-sensitive: "Zeta" comes before
        // "alpha".
        Collections.sort(schemas);
      }
      catch (Exception e)
      {
        // Any failure while listing schemas is thrown as a schema metadata error with the original
        // as its cause, unlike getColumns, which only warns.
        ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name(), "Schema Metadata Error");
        ee.initCause(e);
        throw ee;
      }
    }

    return schemas;
  }
  
  /**
   * The server version is unknown at first, so the session opens with protocol V1. The version
   * read through GetInfo then decides the final protocol, and the session may be closed and
   * reopened up to twice with the same request object, which keeps the configuration and
   * credentials.
   */
  @Override
  protected void openSession() throws ErrorException
  {
    try
    {
      TOpenSessionReq openReq = new TOpenSessionReq();
      openReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1);
      openReq.setClient_protocolIsSet(true);

      if (null != m_settings.m_delegationUID)
      {
        Map<String, String> openConf = new HashMap<String, String>();
        // The delegation user ID is sent in the session configuration under a platform-specific
        // property key. The key is set only when a delegation UID is configured.
        openConf.put(m_settings.m_platformDelegationUIDPropertyKey,
            m_settings.m_delegationUID);
        openReq.setConfiguration(openConf);
      }

      // The username and password go in the open request only for UIDPWD authentication over the
      // binary transport.
      if (m_settings.m_authMech == AuthMech.UIDPWD
          && TransportMode.BINARY == m_settings.m_transportMode)
      {
        // For Password-Only authentication, set the username and password.
        openReq.setUsername(m_settings.m_username);
        openReq.setPassword(m_settings.m_password);
      }

      m_openSessionResp = m_client.OpenSession(openReq);
      m_hasOpenSession = true;
      
      TGetInfoReq infoReqVer = new TGetInfoReq();
      infoReqVer.setInfoType(TGetInfoType.CLI_DBMS_VER);
      infoReqVer.setInfoTypeIsSet(true);
      infoReqVer.setSessionHandle(m_openSessionResp.getSessionHandle());
      infoReqVer.setSessionHandleIsSet(true);
      // Version and name are queried on the V1 session just opened, because the protocol can't be
      // chosen until the version is known.
      TGetInfoResp infoRespVer = m_client.GetInfo(infoReqVer);
      String dbmsVersion = infoRespVer.getInfoValue().getStringValue();

      TGetInfoReq infoReqName = new TGetInfoReq();
      infoReqName.setInfoType(TGetInfoType.CLI_DBMS_NAME);
      infoReqName.setInfoTypeIsSet(true);
      infoReqName.setSessionHandle(m_openSessionResp.getSessionHandle());
      infoReqName.setSessionHandleIsSet(true);
      TGetInfoResp infoRespName = m_client.GetInfo(infoReqName);
      String dbmsName = infoRespName.getInfoValue().getStringValue();
      
      dbmdInfo = new DatabaseMeatadataInfo(dbmsName, dbmsVersion);

      boolean isSparkServer = false;
      String modifiedHiveVersion = null;
      // Parsing replaces any earlier server version, so every supports* check from here on
      // reflects this server.
      m_settings.m_serverVersion =
          m_settings.m_platformVersionUtils.parseServerVersion(dbmsVersion);

      // If the raw version already supports V6, the session is reopened now, before the Spark
      // check below runs set -v. It may be reopened again once the version has been adjusted.
      if (m_settings.m_platformVersionUtils
          .supportsV6Protocol(m_settings.m_serverVersion))
      {
        // ReConnect with HIVE_CLI_SERVICE_PROTOCOL_V6
        TCloseSessionReq closeConnectionReq = new TCloseSessionReq();
        closeConnectionReq.setSessionHandle(m_openSessionResp.getSessionHandle());
        closeConnectionReq.setSessionHandleIsSet(true);
        m_client.CloseSession(closeConnectionReq);

        openReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6);
        m_openSessionResp = m_client.OpenSession(openReq);
        m_hasOpenSession = true;
      }

      // based on dbms names or 'set -v' catalog function result
      if (dbmsName.contains(SPARK_SERVER_NAME))
      {
        isSparkServer = true;
        modifiedHiveVersion = dbmsVersion;
      }
      else if (dbmsVersion.contains("shark"))
      { // examples:
        // dbmsVersion=0.11.0-shark-0.9.1
        // dbmsVersion=0.12.0-ClouderaHadoop-shark-0.9.1
        isSparkServer = true;
        // For "0.11.0-shark-0.9.1", group 2 is "0.9.1", which becomes the version to parse. If
        // nothing matches, the version stays null.
        Matcher matcher = SHARK_HIVE_VERSION.matcher(dbmsVersion);
        if (matcher.find())
        {
          modifiedHiveVersion = matcher.group(2);
        }
      }
      else
      {
        // set -v runs on the current session, and only the first result column is read. This
        // branch is reached only when neither the name nor the version reveals the server type.
        ArrayList<String> colSetV = super.runCatalogFunction(SET_DASH_V_QUERY_STRING,
            SET_DASH_V_RESULT_COLUM_IDX);
        for (int i = 0; i < colSetV.size(); ++i)
        {
          String curLine = colSetV.get(i);
          // SHARK_REGEX matches "sharkserver" anywhere in a line, in any letter case. The version
          // is looked up by the first four characters of dbmsVersion, e.g. "0.12.0" gives key
          // "0.12". An unknown prefix gives null, and a version shorter than four characters makes
          // substring throw, which becomes a session error.
          if (curLine.matches(SHARK_REGEX))
          {
            isSparkServer = true;
            modifiedHiveVersion = HIVE_SPARK_VERSION_MAP.get(dbmsVersion
                .substring(0, 4));
          }
        }
      }

      if (isSparkServer && SPARK_SERVER_NAME == m_settings.m_connDBType)
      {
        // The parsed version of the detected Spark or Shark server replaces the Hive version
        // parsed earlier, so the protocol choice below uses it.
        m_settings.m_serverVersion = m_settings.m_platformVersionUtils
            .parseServerVersion(modifiedHiveVersion);
      }
      else if ((isSparkServer && SPARK_SERVER_NAME != m_settings.m_connDBType)
          || (!isSparkServer && SPARK_SERVER_NAME == m_settings.m_connDBType))
      {
        // A mismatch between the detected server kind and the configured connection type fails the
        // open. The outer catch rewraps this as a session error with this exception as its cause.
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_SESSION_ERR.name(),
            "Incorrect Server Type Connected To.");
      }

      // V6 is preferred over V3. If the version supports neither, the session stays on V1. Each
      // reopen first closes the current session so that only one stays open.
      if (m_settings.m_platformVersionUtils
          .supportsV6Protocol(m_settings.m_serverVersion))
      {
        // ReConnect with HIVE_CLI_SERVICE_PROTOCOL_V6
        TCloseSessionReq closeConnectionReq = new TCloseSessionReq();
        closeConnectionReq.setSessionHandle(m_openSessionResp.getSessionHandle());
        closeConnectionReq.setSessionHandleIsSet(true);
        m_client.CloseSession(closeConnectionReq);

        openReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6);
        m_openSessionResp = m_client.OpenSession(openReq);
        m_hasOpenSession = true;
      }
      else if(m_settings.m_platformVersionUtils.supportsV3Protocol(m_settings.m_serverVersion))
      {
        // ReConnect with HIVE_CLI_SERVICE_PROTOCOL_V3
        TCloseSessionReq closeConnectionReq = new TCloseSessionReq();
        closeConnectionReq.setSessionHandle(m_openSessionResp.getSessionHandle());
        closeConnectionReq.setSessionHandleIsSet(true);
        m_client.CloseSession(closeConnectionReq);

        openReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V3);
        m_openSessionResp = m_client.OpenSession(openReq);
        m_hasOpenSession = true;
      }
    }
    catch (Exception e)
    {
      ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.CONN_SESSION_ERR.name(), "Open Session Error");
      ee.initCause(e);
      throw ee;
    }
  }
  
  /**
   * Builds a type name from the Thrift type qualifiers. A CHAR of length 5 gives "CHAR(5)", and
   * DECIMAL with precision 10 and scale 2 gives "DECIMAL(10, 2)", with a space after the comma.
   * Nested types give their bare name. Any other type, such as INT_TYPE, or a type the server
   * version doesn't support, gives the string "null".
   */
  private String fullColumnTypeNameBuilder(TTypeEntry in_TTypeEntry)
  {
    TTypeQualifiers tTypeQualifiers = in_TTypeEntry.getPrimitiveEntry().getTypeQualifiers();
    TTypeId tTypeId = in_TTypeEntry.getPrimitiveEntry().getType();
    
    if (m_settings.m_platformVersionUtils.supportsCharLength(m_settings.m_serverVersion) &&
        tTypeId.name().equalsIgnoreCase("CHAR_TYPE"))
    {
      // CHAR and VARCHAR read their length from the "characterMaximumLength" qualifier, while
      // DECIMAL reads "precision" and "scale".
      int length = tTypeQualifiers.getQualifiers().get("characterMaximumLength").getI32Value();
      return "CHAR" + "(" + length + ")";
    }
    else if (m_settings.m_platformVersionUtils.supportsDecimalPrecisionAndScale(m_settings.m_serverVersion) &&
        tTypeId.name().equalsIgnoreCase("DECIMAL_TYPE"))
    {
      int precision = tTypeQualifiers.getQualifiers().get("precision").getI32Value();
      int scale = tTypeQualifiers.getQualifiers().get("scale").getI32Value();
      
      return "DECIMAL" + "(" + precision + ", " + scale + ")";
    }
    else if (m_settings.m_platformVersionUtils.supportsVarcharLength(m_settings.m_serverVersion) &&
        tTypeId.name().equalsIgnoreCase("VARCHAR_TYPE"))
    {
      int length = tTypeQualifiers.getQualifiers().get("characterMaximumLength").getI32Value();
      return "VARCHAR" + "(" + length + ")";
    }
    else if (m_settings.m_platformVersionUtils.supportsNestedDataTypes(m_settings.m_serverVersion))
    {
      if (tTypeId.name().equalsIgnoreCase("ARRAY_TYPE"))
      {
        return "ARRAY";
      }
  
      if (tTypeId.name().equalsIgnoreCase("STRUCT_TYPE"))
      {
        return "STRUCT";
      }
  
      if (tTypeId.name().equalsIgnoreCase("MAP_TYPE"))
      {
        return "MAP";
      }
    }
    
    // Union is checked apart from the nested-type branch, so a server that supports unions but not
    // nested types still gets "UNION".
    if (m_settings.m_platformVersionUtils.supportsUnionDataTypes(m_settings.m_serverVersion) &&
        tTypeId.name().equalsIgnoreCase("UNION_TYPE"))
    {
      return "UNION";
    }
    
    return "null";
  }
  
  /**
   * Runs DESCRIBE on the table and collects the second column of each row, which is the type,
   * uppercased and trimmed, in column order. getColumns indexes this list by column position. On
   * any failure, it posts a warning, closes the statement if it started, and returns an empty
   * list.
   */
  private ArrayList<String> getQualifiedTypeNames(String in_schemaName, String in_tableName)
  { 
    ArrayList<String> qualifiedTypeNames = new ArrayList<String>();
    HiveExecutionContext executeContext = null;
    try
    {
      String schemaName = "";
      
      // With no schema given, the current schema is used, so the query always names a schema
      // explicitly.
      if (null == in_schemaName || in_schemaName.equals(""))
      {
        schemaName = quoteIdentifier(getCurrentSchema()) + ".";
      }
      else
      {
        schemaName = quoteIdentifier(in_schemaName) + ".";
      }
  
  
      // Schema "sales" and table "a`b" give DESCRIBE `sales`.`a``b`.
      String qualifiedTypesQuery = "DESCRIBE " + schemaName + quoteIdentifier(in_tableName);
      executeContext = executeStatement(qualifiedTypesQuery, null);
  
      RowsetBuffer rowSet = this.makeRowsetBuffer();
      boolean more = true;
      String qualifiedColumnTypeName = null;
      while(more)
      {
        // Fetch errors are checked after each page, before that page's rows are read.
        fetchNRows(executeContext, rowSet, m_settings.m_rowsFetchedPerBlock);
        checkFetchErrors(rowSet);
  
        int rSize = ((HS2Buffer)rowSet.m_buffer).getNumRows();
        more = rowSet.m_serverHasMoreRows;
        for(int rowIndex = 0; rowIndex < rSize; ++rowIndex)
        {
          qualifiedColumnTypeName = ((HS2Buffer)rowSet.m_buffer).getString(rowIndex, 1);
          
          // A null type marks the blank row before the partition section, so partition columns
          // aren't counted twice.
          if (null == qualifiedColumnTypeName)
          {
            // Break at the empty line before describing the # of partitions.
            break; 
          }
          
          qualifiedTypeNames.add(qualifiedColumnTypeName.toUpperCase().trim());
        }
      }
  
      // Close Operation
      closeOperation(executeContext);
  
      return qualifiedTypeNames;
    }
    catch (Exception e)
    {
      CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING,
          HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name());
      if (null != executeContext)
      {
        closeOperation(executeContext);
      }

      return new ArrayList<String>();
    }
    
  }

  private static String quoteIdentifier(String in_identifier)
  {
    // Each backtick inside the name is doubled, and the whole name is wrapped in backticks, so
    // "my`tbl" becomes "`my``tbl`". A null name becomes "`null`" through String.valueOf.
    return "`" + String.valueOf(in_identifier).replace("`", "``") + "`";
  }
  
  // Patterns used to detect Shark servers and to extract the Hive version from the
  // dbms version.
  private static final String SHARK_REGEX = ".*[Ss][Hh][Aa][Rr][Kk][Ss][Ee][Rr][Vv][Ee][Rr].*";
  /**
   * Group 1 is the text before the last "-shark-" and group 2 the text after it, because the first
   * group is greedy.
   */
  private static final Pattern SHARK_HIVE_VERSION =
      Pattern.compile("(.*)-shark-(.*)");

  // The result of the set command is read from column idx 0
  private static final String SET_DASH_V_QUERY_STRING = "set -v";
  /**
   * Column 0 of the set -v result holds each setting line that SHARK_REGEX is tested against.
   */
  private static final int SET_DASH_V_RESULT_COLUM_IDX = 0;
  private static final String SPARK_SERVER_NAME = "Spark";

  // Maps the first four characters of the dbms version to the version used for
  // Shark servers detected through 'set -v'.
  private final static Map<String, String> HIVE_SPARK_VERSION_MAP =
      new HashMap<String, String>();
  /**
   * The map is filled once when the class is loaded and is only read afterwards, in openSession.
   */
  static
  {
    HIVE_SPARK_VERSION_MAP.put("0.11", "0.9");
    HIVE_SPARK_VERSION_MAP.put("0.12", "1.1");
  }

  // Column index for the getColumns meta-data result set.
  private static final int COLS_MD_RS_SCHEMA_NAME_IDX = 1;
  /**
   * These are zero-based positions, matching the JDBC DatabaseMetaData.getColumns column order, in
   * which TYPE_NAME is the sixth column and REMARKS the twelfth.
   */
  private static final int COLS_MD_RS_TABLE_NAME_IDX = 2;
  private static final int COLS_MD_RS_COLUMN_NAME_IDX = 3;
  private static final int COLS_MD_RS_TYPE_NAME_IDX = 5;
  private static final int COLS_MD_RS_REMARKS_IDX = 11;
}
