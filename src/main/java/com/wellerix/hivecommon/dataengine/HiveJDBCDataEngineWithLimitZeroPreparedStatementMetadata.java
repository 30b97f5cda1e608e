/*
 * Serves as the Hive SQL data engine behind one statement. The constructor captures the client,
 * settings, statement, connection, the original AE statements and data context, a direct-execute
 * flag and a request map, and later calls reuse that state without changing it. Each call to
 * createQueryExecutor passes all of it to a new
 * HiveJDBCQueryExecutorWithLimitZeroPreparedStatementMetadata and runs prepareResults on it before
 * returning it. Catalog requests get a metadata source chosen by MetadataSourceID, tables are
 * fetched through the Hive client, and prepare delegates to the superclass while turning failures
 * into localized or wrapped errors.
 */
package com.wellerix.hivecommon.dataengine;

import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.wellerix.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.wellerix.dsi.dataengine.interfaces.IMetadataSource;
import com.wellerix.dsi.dataengine.interfaces.IQueryExecutor;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.core.HiveJDBCStatement;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCCatalogOnlyMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCCatalogSchemaOnlyMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCColumnsMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCSchemaOnlyMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCTablesMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCTypeInfoMetadataSource;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.sqlengine.SQLEngineGenericContext;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.wellerix.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.wellerix.sqlengine.dsiext.dataengine.OpenTableType;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.sqlengine.dsiext.dataengine.StoredProcedure;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.util.Map;

/**
 * Data engine that creates query executors using LIMIT 0 queries for prepared statement metadata.
 */
public class HiveJDBCDataEngineWithLimitZeroPreparedStatementMetadata extends SqlDataEngine
{
    /**
     * The link to the default settings for the driver.
     */
    private HiveJDBCSettings m_settings;

    /**
     * A reference to the IHiveClient instance.
     */
    private IHiveClient m_hiveClient;

    /**
     * A reference to the Statement instance.
     */
    private HiveJDBCStatement m_statement;

    /**
     * A reference to the Connection instance.
     */
    private HiveJDBCCommonConnection m_connection;

    /**
     * The original AE statements.
     */
    private AEStatements m_originalAEStatment;

    /**
     * The original data engine context.
     */
    private SqlDataEngineContext m_originalDataContext;

    /**
     * Whether the query is executed directly.
     */
    private boolean m_isDirectExecuteQuery;

    /**
     * The connection settings request map.
     */
    private ConnSettingRequestMap m_requestMap;
  /**
   * Creates a new HiveJDBCDataEngineWithLimitZeroPreparedStatementMetadata instance.
   *
   * @param statement the statement instance we're created from.
   * @throws ErrorException if an error occurs.
   */
  public HiveJDBCDataEngineWithLimitZeroPreparedStatementMetadata(
                                                   HiveJDBCStatement statement,
                                                   AEStatements originalAEStatement,
                                                   SqlDataEngineContext originalSQLContext,
                                                   IHiveClient hiveClient,
                                                   HiveJDBCSettings settings,HiveJDBCCommonConnection connection,
                                                   boolean isDirectExecuteQuery,
                                                   ConnSettingRequestMap requestMap) throws ErrorException
    {
    // The superclass call must come first, and getLog, used on the next line, is only available
    // once it has run.
    super(statement);
    LogUtilities.logFunctionEntrance(getLog(), statement);

    //Pass the Connection.
    m_connection = (HiveJDBCCommonConnection) statement.getParentConnection();

    // These references are never reassigned after construction; createQueryExecutor forwards them
    // unchanged to every executor, and the settings and client also feed the coercion handler and
    // the metadata sources.
    m_settings = settings;
    m_hiveClient = hiveClient;
    m_statement = statement;
    m_originalAEStatment = originalAEStatement;
    m_originalDataContext = originalSQLContext;
    // The flag and the request map are not read anywhere in this class; they are only stored here
    // and handed on to each executor.
    m_isDirectExecuteQuery = isDirectExecuteQuery;
    m_requestMap = requestMap;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ICoercionHandler createCoercionHandler() {
    // The handler is configured only by the custom coercion map setting, so m_settings must be
    // non-null by the time this is called.
    return
        new HiveJDBCCoercionHandler(
            m_settings.m_useCustomCoercionMap, getLog());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StoredProcedure openProcedure(String catalog, String schema,
    String procedureName) throws ErrorException {
    // The call is only logged; every catalog, schema and procedure name yields null, so callers
    // must treat null as "no such procedure".
    LogUtilities.logFunctionEntrance(getLog(), catalog, schema, procedureName);

    //  Hive DE doesn't support procedures, so just return null.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DSIExtJResultSet openTable(String catalog, String schema,
    String tableName, OpenTableType tableType) throws ErrorException {
    // The table type is logged but plays no part in the lookup; the result comes entirely from the
    // Hive client's getTable for the catalog, schema and name given.
    LogUtilities.logFunctionEntrance(getLog(), catalog, schema, tableName,
        tableType);

    // Hive DE can only open tables.
    return m_hiveClient.getTable(catalog, schema, tableName);
  }

  /**
   * Takes the given SQL and prepares it according to the Hive
   * dialect.
   *
   * @param sql The SQL to prepare.
   * @return A query executor containing the prepared query.
   * @throws ParsingException if the SQL could not be parsed.
   * @throws ErrorException if there is an error preparing the query.
   */
  @Override
  public IQueryExecutor prepare(String sql) throws ParsingException,
    ErrorException {
    LogUtilities.logFunctionEntrance(getLog(), sql);

   
    try {
      // Any exception from the superclass's prepare is handled below; on success its executor is
      // returned as is.
      return super.prepare(sql);
    }catch(SQLEngineException e) {
      // The message is loaded in the locale of the client's warning listener before logging, so
      // both the log entry and the rethrown exception carry the translated text.
      e.loadMessage(
          SQLEngineGenericContext.getDefaultMsgSource(),
          m_hiveClient.getWarningListener().getLocale());
        //need to translate the message before logging and throwing it.
        LogUtilities.logWarning(e, getLog());
        // The same SQLEngineException object is rethrown, not wrapped. Its catch must stay ahead
        // of the general Exception catch, which would otherwise take it first.
        throw e;
    }
    catch (Exception e) {
          // Any other exception becomes an ErrorException keyed HIVE_TRANSLATION_PREPARE_ERR, with
          // the original exception's message as its parameter.
          ErrorException ex =
              HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                  HiveJDBCMessageKey.HIVE_TRANSLATION_PREPARE_ERR.name(),
                  e.getMessage());
          // Attaching the cause keeps the original exception and its stack trace reachable from
          // the wrapper.
          ex.initCause(e);
          throw ex;
    }
    
  }

  /**
   * {@inheritDoc}
   * @throws ErrorException
   */
  @Override
  protected IMetadataSource makeNewMetadataSource(
                                    MetadataSourceID metaDataSourceID,
                                    Map<MetadataSourceColumnTag, String>
                                      requiredColumnNamesMap,
                                    String catalog,
                                    String schema,
                                    boolean usingOdbc2) throws ErrorException {
    LogUtilities.logFunctionEntrance(getLog(), metaDataSourceID,
        requiredColumnNamesMap, catalog, schema, usingOdbc2);

    // Each case below assigns a new source, and the default case covers every other ID, so this
    // method never returns null.
    IMetadataSource metadataSource = null;

    switch (metaDataSourceID) {
    case TYPE_INFO:
      // Type information depends only on the settings, with no call through the Hive client.
      metadataSource = new HiveJDBCTypeInfoMetadataSource(getLog(), m_settings);
      break;

    case CATALOG_SCHEMA_ONLY:
      metadataSource = new HiveJDBCCatalogSchemaOnlyMetadataSource(getLog(),
          m_hiveClient);
      break;

    case SCHEMA_ONLY:
      // Unlike the catalog-based sources, the schema-only source needs neither the client nor the
      // settings.
      metadataSource = new HiveJDBCSchemaOnlyMetadataSource(getLog());
      break;

    case CATALOG_ONLY:
      metadataSource = new HiveJDBCCatalogOnlyMetadataSource(getLog(),
          m_hiveClient);
      break;

    case COLUMNS:
      // Only the columns source receives the required column names map; the catalog, schema and
      // usingOdbc2 arguments are logged but not passed to any source.
      metadataSource = new HiveJDBCColumnsMetadataSource(getLog(),
          requiredColumnNamesMap, null,m_hiveClient, m_settings);
      break;

    case TABLES:
      // The tables source gets null for both of the arguments that come before the client.
      metadataSource = new HiveJDBCTablesMetadataSource(getLog(),
          null, null,m_hiveClient, m_settings);
      break;

    case TABLETYPE_ONLY:
        metadataSource = new DSITableTypeOnlyMetadataSource(getLog());
        break;
    // An ID outside the seven handled cases gets a source with no rows, so callers receive an
    // empty result instead of an error.
    default:
      // Return a metadata source that returns no rows.
      metadataSource = new DSIEmptyMetadataSource(getLog());
    }

    return metadataSource;
  }
  
  @Override
  protected SqlQueryExecutor createQueryExecutor(AEStatements aeStatement) throws ErrorException {
    SqlQueryExecutor executor = null;
    LogUtilities.logFunctionEntrance(getLog(), aeStatement);

      // A new executor is built on each call. It receives both the AE statement being executed and
      // the original AE statements and context captured at construction, along with every other
      // stored reference.
      executor = new HiveJDBCQueryExecutorWithLimitZeroPreparedStatementMetadata(
                                                        aeStatement, getContext(), getLog(),
                                                        m_settings, m_hiveClient,
                                                        m_statement, m_connection, 
                                                        m_originalAEStatment,
                                                        m_originalDataContext,
                                                        m_isDirectExecuteQuery,
                                                        m_requestMap);
 
    // prepareResults is called before the executor is handed back, so callers receive an executor
    // whose results have already been prepared.
    executor.prepareResults();
    return executor;
  }
}
