package com.wellerix.hivecommon.dataengine;

import com.wellerix.dsi.core.impl.DSIConnection;
import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.wellerix.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.wellerix.dsi.dataengine.interfaces.IMetadataSource;
import com.wellerix.dsi.dataengine.interfaces.IQueryExecutor;
import com.wellerix.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.dsi.dataengine.utilities.OrderType;
import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.dsi.utilities.DSIMessageKey;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.core.HiveJDBCStatement;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCCatalogOnlyMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCCatalogSchemaOnlyMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCColumnsMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCSchemaOnlyMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCTablesMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.HiveJDBCTypeInfoMetadataSource;
import com.wellerix.hivecommon.dataengine.metadata.MetadataUtils;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hivecommon.querytranslation.hql.SimpleQueryAnalyzer;
import com.wellerix.sqlengine.SQLEngineGenericContext;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AERowCountStatement;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.wellerix.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.wellerix.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.wellerix.sqlengine.dsiext.dataengine.OpenTableType;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.sqlengine.dsiext.dataengine.StoredProcedure;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.sqlengine.parser.DefaultLimitChecker;
import com.wellerix.sqlengine.parser.PTParser;
import com.wellerix.sqlengine.parser.parsetree.AbstractPTNonterminalNode;
import com.wellerix.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.wellerix.sqlengine.parser.parsetree.PTNonterminalNode;
import com.wellerix.sqlengine.parser.type.PTNonterminalType;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HiveJDBCDataEngine extends SqlDataEngine {
    private HiveJDBCSettings m_settings;
    private IHiveClient m_hiveClient;
    private HiveJDBCCommonConnection m_connection;
    private String m_originalQuery;

    private boolean m_isDirectExecuteQuery;


    private HiveJDBCStatement m_statement;
    private ConnSettingRequestMap m_requestMap;
    private String m_cachedCurrentSchema;
    private ArrayList<String> m_restrictionPatterns = null;
     /**
     * Initialize the common data engine.
     *
     * @param in_parentStatement The statement that owns this data engine.
     * @param requestMap map of connection properties that came in the request
     *
     * @exception ErrorException Thrown if the HiveJDBCDataEngine could not be created.
     */

    public HiveJDBCDataEngine(
           HiveJDBCStatement in_parentStatement,
           ConnSettingRequestMap requestMap)
           throws ErrorException {
        super(in_parentStatement);
        m_requestMap = requestMap;
        LogUtilities.logFunctionEntrance(getLog(), in_parentStatement);

        m_connection = (
           HiveJDBCCommonConnection)in_parentStatement.getParentConnection();
        m_settings = m_connection.getSettings();
        m_hiveClient = m_connection.getHiveClient();
        m_isDirectExecuteQuery = false;
        m_statement = in_parentStatement;
        // A failure while setting database metadata properties does not stop the data engine from
        // being created.
        try {
            initDatabaseMetadataInfo();
        }
        catch (Exception e) {
            //ignore
        	HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_DEFAULT_PROP_SETTING_ERR.name(),
            e.getMessage()).initCause(e);
        }
    }


    /**
     * Creates a coercion handler instance.
     *
     * @return Coercion Handler
     */

    @Override
    public ICoercionHandler createCoercionHandler() {
       return new HiveJDBCCoercionHandler(m_settings.m_useCustomCoercionMap, getLog());
    }


    /**
     * Creates a new metadata result set for the specified
     * metadata source
     *
     * @param in_sourceID       String identifier specifying the metadata result set to
     * open.
     * @param in_restrictionPatterns   List of restriction patterns. (Null if no restrictions.)
     * @param in_catalog               Current catalog name as returned by getCatalog()
     * @param in_schema                Current schema name as retuned by getSchema()
     * @param in_convertCatalogSchemaRestrictions Restrictions should be converted
     * when passed through an intermediary layer:
     * @param in_orderType             Determines whether or not the columns are ordered
     *
     * @return The newly created result table.
     *
     * @exception ErrorException Thrown if the result set could not be created.
     */
    @Override
    public IResultSet makeNewMetadataResult(
            MetadataSourceID in_sourceID,
            ArrayList<String> in_restrictionPatterns,
            String in_catalog,
            String in_schema,
            boolean in_convertCatalogSchemaRestrictions,
            OrderType in_orderType)
            throws ErrorException {


          // Catalog and schema patterns sit at the MetadataUtils indices. For these sources, one
          // of them is capitalized and the other is lower-cased.
          if (hasCatalogAndSchemaRestrictions(in_sourceID)) {
              convertToCaseInsensitiveCatalogAndSchemaRestrictions(
                  MetadataUtils.CATALOG_PATTERN_IDX,
                  MetadataUtils.SCHEMA_PATTERN_IDX,
                  in_restrictionPatterns);
          }
          // Index 2, the third restriction, is lower-cased for the sources listed in
          // isConvertThirdRestrictionToLowerCase.
          if (isConvertThirdRestrictionToLowerCase(in_sourceID)) {
              convertRestrictionToLowerCase(2, in_restrictionPatterns);
          }
          // Index 3, the fourth restriction, is lower-cased only for the column-level sources
          // listed in isConvertFourthRestrictionToLowerCase.
          if (isConvertFourthRestrictionToLowerCase(in_sourceID)) {
              convertRestrictionToLowerCase(3, in_restrictionPatterns);
          }
          // The list is stored only after the case conversions above, so the COLUMNS and TABLES
          // metadata sources built in makeNewMetadataSource see the converted patterns. The
          // conversions change the caller's list in place rather than a copy, and the same list is
          // then passed on to the superclass.
          m_restrictionPatterns = in_restrictionPatterns;
          return super.makeNewMetadataResult(in_sourceID, in_restrictionPatterns,
                 in_catalog,  in_schema, in_convertCatalogSchemaRestrictions, in_orderType);
       }


    /**
     * Open a stored procedure into the table registry.
     *
     * @param in_catalogName Catalog name for the stored procedure.
     * @param in_schemaName Schema name for the stored procedure.
     * @param in_procedureName Name of the stored procedure to open.
     *
     * @return Always NULL; stored procedures are not supported.
     *
     * @exception ErrorException Thrown if the stored procedure could not be
     * opened.
     */

    @Override
    public StoredProcedure openProcedure(
        String in_catalogName,
        String in_schemaName,
        String in_procedureName)
        throws ErrorException {
        LogUtilities.logFunctionEntrance(
           getLog(),
           in_catalogName,
           in_schemaName,
           in_procedureName);
        // Stored procedures are never opened, so callers always get null here.
        return null;
    }
    

    /**
     * Open a table and build a IResultSet representing it.
     *
     * @param in_catalogName	Catalog name of the table to open.
     * @param in_schemaName	Schema name of the table to open.
     * @param in_tableName	Name of the table to open.
     * @param in_tableType Determines if the table can be updated or
     * queried.

     * @return The opened table, or NULL if the specified table doesn't exist.
     *
     * @exception ErrorException Thrown if the table could not be opened.
     */

    @Override
    public DSIExtJResultSet openTable(
        String in_catalogName,
        String in_schemaName,
        String in_tableName,
        OpenTableType in_tableType)
       throws ErrorException {

       LogUtilities.logFunctionEntrance(
           getLog(),
           in_catalogName,
           in_schemaName,
           in_tableName,
           in_tableType);

       // A null or empty schema is replaced by the schema cached in translateThroughEngine. If no
       // query has gone through the engine yet, that cached value is still null.
       if (null == in_schemaName || "".equals(in_schemaName)) {
           in_schemaName = m_cachedCurrentSchema;
       }

       // The catalog and table names are passed through unchanged; only the schema may have been
       // substituted.
       return m_hiveClient.getTable(in_catalogName, in_schemaName, in_tableName);
    }
    
    /**
     * Prepare a SQL statement for execution.
     *
     * @param in_query SQL statement to prepare.
     *
     * @return Object to execute the prepared SQL statement.
     *
     * @exception ParsingException Thrown if the
     * query could not be parsed.
     * @exception ErrorException may be thrown if there are errors while preparing.
     */

    @Override
    public IQueryExecutor prepare(String in_query)
       throws ParsingException, ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), in_query);

        String trimmedQuery = in_query.trim();

        // In native-query mode the trimmed text is sent as is, with no parsing or translation.
        if (m_settings.m_useNativeQuery) {
            return new
                HiveJDBCNativeQueryExecutor(getLog(), m_hiveClient,
                m_statement, trimmedQuery, m_connection, m_isDirectExecuteQuery, m_requestMap);
        } else {
            try {
                // Insert optimization is attempted only when the platform for this server version
                // needs it and the optimized-insert setting is on. If either is missing, every
                // query goes through the engine.
                if (!m_settings.m_platformVersionUtils.needsInsertOptimization(
                        m_settings.m_serverVersion) || !m_settings.m_optimizedInsert) {
                    return translateThroughEngine(trimmedQuery);
                }
                
                
                
                boolean isInsert = false;
                boolean hasUnresolvedParams = false;
                IPTNode root = null;
                
                // The prefix check runs on the trimmed, upper-cased text, so leading whitespace
                // and lower-case "insert" still match. The parse below uses the untrimmed
                // in_query.
                if (trimmedQuery.toUpperCase().startsWith("INSERT")) {
                    isInsert = true;
                    
                    DefaultLimitChecker limitChecker = new DefaultLimitChecker();
                    limitChecker.initLimitCheckValues(this.getParentStatement().getParentConnection());
                    // The limit checker takes its limits from the parent connection, so parsing
                    // follows the same limits as that connection.
                    root = PTParser.parse(in_query, limitChecker);
                    
                    if (null == root) {
                        throw SQLEngineExceptionFactory.invalidParseTreeException();
                    }
                    
                    LinkedList<IPTNode> nodeQueue = new LinkedList<IPTNode>();
                    
                    nodeQueue.add(root);
                    
                    /* Breadth first search for select stmt and dynamic parameters */
                    while (!nodeQueue.isEmpty()) {
                        IPTNode cur = nodeQueue.remove();
                        
                        if (!cur.isTerminalNode()) {
                            // an insert containing a select statement goes through the engine
                            if (cur instanceof PTNonterminalNode &&
                                    ((PTNonterminalNode)cur).getNonterminalType() == PTNonterminalType.SELECT_STATEMENT) {
                                // Any SELECT_STATEMENT node at any depth, such as INSERT ...
                                // SELECT, sends the whole statement through the engine instead of
                                // the native insert path.
                                isInsert = false; 
                            }
                            
                            Iterator<IPTNode> nodeIterator = ((AbstractPTNonterminalNode)cur).getChildItr();
                            
                            while (nodeIterator.hasNext()) {
                                IPTNode child = nodeIterator.next();
                                
                                // A null child means the parse tree is malformed. The exception
                                // thrown here is handled by the catch blocks of the outer try
                                // below.
                                if (null == child) {
                                    throw SQLEngineExceptionFactory.invalidParseTreeException();
                                }
                                
                                nodeQueue.add(child);
                            }
                        } else {
                            if (cur instanceof PTDynamicParameterNode) {
                                hasUnresolvedParams = true;
                            }
                        }
                    }
                }
                
                // Non-insert queries, and inserts that contain a SELECT, take the engine
                // translation path.
                if (!isInsert) {
                	return translateThroughEngine(trimmedQuery);
                }
                                    
                // If query generation fails, the statement falls back to engine translation. Only
                // SQLEngineException errors get a localized message and a log warning first; other
                // ErrorExceptions fall back silently.
                try {
                    ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getQueryGenerator()
                        .generate(root, m_settings, null);
                    // The parsed root and the parameter flag go to the executor, so the native
                    // insert can use the tree checked above.
                    return new HiveJDBCNativeQueryExecutor(getLog(), m_hiveClient, m_statement, trimmedQuery, root, m_connection, m_isDirectExecuteQuery, m_requestMap, hasUnresolvedParams);
                } catch (ErrorException err) {
                    if (err instanceof SQLEngineException) {
                        err.loadMessage(SQLEngineGenericContext.getDefaultMsgSource(), m_hiveClient.getWarningListener().getLocale());
                        LogUtilities.logWarning(err, getLog());
                    }
                    
                    return translateThroughEngine(trimmedQuery);
                }
            } catch (SQLEngineException exUnsupported) {
                // The message is loaded in the warning listener's locale before it is logged or
                // copied into a warning or error.
                exUnsupported.loadMessage(SQLEngineGenericContext.getDefaultMsgSource(), m_hiveClient.getWarningListener().getLocale());
                LogUtilities.logWarning(exUnsupported, getLog());
                
                // throw an exception if a complex data type is selected and the server doesn't support nested types
                if (12010 
                        == exUnsupported.getNativeErrorCode(SQLEngineGenericContext.getDefaultMsgSource(), m_hiveClient.getWarningListener().getLocale()) 
                        && !m_settings.m_platformVersionUtils.supportsNestedDataTypes(m_settings.m_serverVersion)) {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR.name(), new String[]{exUnsupported.getMessage(), "HY000", trimmedQuery});
                } else {
                    m_hiveClient.getWarningListener().postWarning(
                            new Warning(
                                WarningCode.GENERAL_WARNING, 
                                HiveCommonJDBC.HIVE_ERROR, 
                                HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(), 
                                new String[]{exUnsupported.getMessage()}
                            )
                        );
                    // The query runs natively, without the parse tree, after a warning is posted
                    // so the caller can see that translation was skipped.
                    return new HiveJDBCNativeQueryExecutor(getLog(), m_hiveClient, m_statement, trimmedQuery, m_connection, m_isDirectExecuteQuery, m_requestMap); 
                }
            } catch (ParsingException ex) {
                CoreUtils.postWarning(ex, m_hiveClient.getWarningListener(), WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name());
                return new HiveJDBCNativeQueryExecutor(getLog(), m_hiveClient, m_statement, trimmedQuery, m_connection, m_isDirectExecuteQuery, m_requestMap); 
            } catch (Exception ex) {
                // Any other failure during translation also ends in native execution, with a
                // separate translation-prepare warning key.
                CoreUtils.postWarning(ex, m_hiveClient.getWarningListener(), WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.HIVE_TRANSLATION_PREPARE_ERR.name());
                return new HiveJDBCNativeQueryExecutor(getLog(), m_hiveClient, m_statement, trimmedQuery, m_connection, m_isDirectExecuteQuery, m_requestMap); 
            }
        }
    }

    /**
     * Prepare a batch of SQL statements for execution.
     *
     * @param in_statements List of SQL statements to execute.
     *
     * @return Object to execute the prepared SQL statement and return the
     * results.
     *
     * @exception ParsingException Thrown if the query could not be
     * parsed.
     * @exception ErrorException Always thrown, since batches are not supported.
     */

    @Override
    public IQueryExecutor prepareBatch(List<String> in_statements)
       throws ParsingException, ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), in_statements);
       // Batches are never prepared; this always throws a not-implemented error.
       throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            DSIMessageKey.NOT_IMPLEMENTED.name());
    }


    /**
     * Set this engine to allow direct execution of insert and delete.
     *
     */
    @Override
    public void setDirectExecute() {
       // OK to execute directly
       m_isDirectExecuteQuery = true;
    }
    

    /**
     * Create the new metadata source objects for DSI Ext SQLEngine.
     *
     * @param in_sourceID String identifier specifying the metadata
     * source to create.
     * @param in_arguments Map of column names to column tags columns.
     * @param in_inputCatalog Indicates the current catalog name
     * of data engine
     * @param in_inputSchema Indicates the current schema name
     * of data engine
     * @param in_convertCatalogSchemaRestrictions Restrictions should be
     * converted when passed through an intermediary layer:
     * @return The new metadata source.
     *
     * @exception ErrorException Thrown if the metadata source is not valid, or
     * the metadata source cannot be created.
     */
    @Override
    protected IMetadataSource makeNewMetadataSource(MetadataSourceID in_sourceID,
                                                    Map<MetadataSourceColumnTag, String> in_arguments,
                                                    String in_inputCatalog,
                                                    String in_inputSchema,
                                                    boolean in_convertCatalogSchemaRestrictions)
                                                    throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog(),
                                                             in_sourceID,
                                                             in_arguments,
                                                             in_inputCatalog,
                                                             in_inputSchema,
                                                             in_convertCatalogSchemaRestrictions);
        IMetadataSource metadataSource;

        // Only the listed sources get a dedicated implementation. Every other source ID gets an
        // empty metadata source, so it returns no rows instead of failing.
        switch (in_sourceID)
               {
                   case TYPE_INFO:
                       metadataSource =
                               new HiveJDBCTypeInfoMetadataSource(getLog(),
                                                                             m_settings);
                       break;
                   case CATALOG_SCHEMA_ONLY:
                       metadataSource = new HiveJDBCCatalogSchemaOnlyMetadataSource(getLog(),
                                                                     m_hiveClient);
                       break;
                   case SCHEMA_ONLY:
                       metadataSource = new HiveJDBCSchemaOnlyMetadataSource(getLog());
                       break;

                   case CATALOG_ONLY:
                       metadataSource = new HiveJDBCCatalogOnlyMetadataSource(getLog(), m_hiveClient);
                       break;
                   case COLUMNS:
                       // The stored restriction patterns from the last makeNewMetadataResult call
                       // are used here, not in_arguments alone.
                       metadataSource = new HiveJDBCColumnsMetadataSource(getLog(), in_arguments, m_restrictionPatterns, m_hiveClient, m_settings);
                       break;
                   case TABLES:
                       metadataSource = new HiveJDBCTablesMetadataSource(getLog(), in_arguments, m_restrictionPatterns, m_hiveClient, m_settings);
                       break;
                   case TABLETYPE_ONLY:
                       metadataSource = new DSITableTypeOnlyMetadataSource(getLog());
                       break;
                   default:
                       metadataSource = new DSIEmptyMetadataSource(getLog());
                       break;
               }

        return metadataSource;
    }


    
   

    /**
     * Creates a Shared QueryExecutor.
     *
     * @param in_statements SQL statements to execute.
     * @return The query executor for executing regular SQL queries.
     *
     * @exception ErrorException Thrown if the query executor could not be
     * created.
     */
    @Override
    protected SqlQueryExecutor createQueryExecutor(AEStatements in_statements)
        throws ErrorException
    {
       LogUtilities.logFunctionEntrance(getLog(), in_statements);
       // Make sure we don't have an unsupported statement.
       Iterator<IAEStatement> iterator = in_statements.getStatementItr();
       while (iterator.hasNext()) {
          IAEStatement statement = iterator.next();
          // Row-count statements are allowed only as INSERT, UPDATE or DELETE. Any other row-count
          // statement in the batch rejects the whole set before any executor is created.
          if ((statement instanceof AERowCountStatement)
             && !((statement instanceof AEInsert)
             ||(statement instanceof AEUpdate)
             ||(statement instanceof AEDelete))) {
             throw HiveJDBCCommonDriver.s_HiveMessages
                 .createGeneralException(
                     HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(), "translation not currently supported");
          }
       }

       SqlQueryExecutor queryExecutor = null;

       boolean isSimpleQuery = false;
       // The simple-query analysis runs only when the platform disables LIMIT 0 for simple
       // queries. Otherwise isSimpleQuery stays false and cannot block the LIMIT 0 path.
       if (m_settings.m_platformVersionUtils.isDisableLimitZeroForSimpleQuery()) {
           isSimpleQuery = SimpleQueryAnalyzer.isSimpleQuery(in_statements);
       }

       // Create a DataEngine with a queryExecutor that knows how to handle hive.
       if (!m_isDirectExecuteQuery && m_settings.m_preparedStmtGetMetadataLimitZero && !isSimpleQuery) {
           String limitZeroQueryString = HiveJDBCLimitZeroPreparedStatementMetadataUtils.translationLimitZeroQueryBuilder(m_originalQuery, m_hiveClient);
           queryExecutor = (SqlQueryExecutor) new HiveJDBCDataEngineWithLimitZeroPreparedStatementMetadata(m_statement,
                           in_statements, getContext(), m_hiveClient, m_settings, m_connection, m_isDirectExecuteQuery, m_requestMap)
                           .prepare(limitZeroQueryString);
       } else {
           queryExecutor = new HiveJDBCDSIExtQueryExecutor(in_statements, getContext(), getLog(), m_settings, m_hiveClient, m_statement, m_connection, m_isDirectExecuteQuery, m_requestMap);
           // Results are prepared here only on the regular executor path. The LIMIT 0 path gets
           // its executor from prepare instead.
           queryExecutor.prepareResults();
       }
       return queryExecutor;
    }

    /**
     * convert to upper case the first letter of the passed in
     * catalog name restrictions.  Then convert schema or catalog to lower
     * case depending on the switched restrict setting. 
     */
    private void convertToCaseInsensitiveCatalogAndSchemaRestrictions(int in_catalogIndex,
     int in_schemaIndex, ArrayList<String> in_restrictionPatterns) {
         // The switched-restrict flag decides which position gets the capitalized form. When it is
         // set, the schema index is capitalized and the catalog index is lower-cased; otherwise it
         // is the reverse.
         if (m_hiveClient.isSwitchRestrict()) {
            String lowerCaseCatalog = in_restrictionPatterns.get(in_schemaIndex);
            in_restrictionPatterns.set(in_schemaIndex,
             convertToCaseInsensitiveCatalogRestriction(lowerCaseCatalog));
            convertRestrictionToLowerCase(in_catalogIndex, in_restrictionPatterns);
         }
         else {
            String upperCaseCatalog = in_restrictionPatterns.get(in_catalogIndex);
            in_restrictionPatterns.set(in_catalogIndex,
                  convertToCaseInsensitiveCatalogRestriction(upperCaseCatalog));
            convertRestrictionToLowerCase(in_schemaIndex, in_restrictionPatterns);
         }
   }
   
   /**
     * convert to lower case the passed in
     * input restriction at index.
     */
   private void convertRestrictionToLowerCase(int in_restrictionIndex,
                                                  ArrayList<String> in_restrictionPatterns) {
         // Null restrictions mean "no restriction" and are left as null. The index must exist in
         // the list, or get throws IndexOutOfBoundsException.
         if (null != in_restrictionPatterns.get(in_restrictionIndex)) {
            String tempString = in_restrictionPatterns.get(in_restrictionIndex);
            in_restrictionPatterns.set(in_restrictionIndex, tempString.toLowerCase());
        }
   }

   /**
    * convert to uppercase the first letter of the passed in input String.
    */

   private String convertToCaseInsensitiveCatalogRestriction(String in_inputString) {
    String upperStr = in_inputString;
    // Null and empty strings are returned unchanged. For example, "mYCaT" becomes "Mycat": the
    // first character is upper-cased and the rest lower-cased.
    if (null != upperStr && 0 != upperStr.length())
        upperStr = in_inputString.substring(0,1).toUpperCase() + in_inputString.substring(1).toLowerCase();
    return upperStr;
    }
    
    /**
     * Tell whether in_sourceId has catalog and schema restrictions
     */
    private boolean hasCatalogAndSchemaRestrictions(MetadataSourceID in_sourceID)
    {
        return MetadataSourceID.TABLES == in_sourceID
           || MetadataSourceID.TABLE_PRIVILEGES == in_sourceID
           || MetadataSourceID.COLUMNS == in_sourceID
           || MetadataSourceID.COLUMN_PRIVILEGES == in_sourceID
           || MetadataSourceID.FOREIGN_KEYS == in_sourceID
           || MetadataSourceID.PRIMARY_KEYS == in_sourceID
           || MetadataSourceID.STATISTICS == in_sourceID
           || MetadataSourceID.PROCEDURES == in_sourceID
           || MetadataSourceID.PROCEDURE_COLUMNS == in_sourceID
           || MetadataSourceID.CATALOG_SCHEMA_ONLY == in_sourceID
           || MetadataSourceID.FUNCTIONS_JDBC4 == in_sourceID
           || MetadataSourceID.FUNCTION_COLUMNS_JDBC4 == in_sourceID;
    }

    /**
     * Initialize database metadata information.
     *
     * @exception Exception Thrown if DB product information could not be
     *     set.
     */
    private void initDatabaseMetadataInfo() throws Exception {
        // Product properties are set only when both name and version are present. If either is
        // null, neither is set.
        if (null != m_hiveClient.getDatabaseMetadataInfo().getDbmdProductName() && null
                != m_hiveClient.getDatabaseMetadataInfo().getDbmdProductVersion()) {
            try {
                // set the DB product name and version.
                m_connection.setProperty(
                        DSIConnection.DSI_CONN_DBMS_NAME,
                        new Variant(
                                Variant.TYPE_STRING,
                        m_hiveClient.getDatabaseMetadataInfo().getDbmdProductName()));

                m_connection.setProperty(
                        DSIConnection.DSI_CONN_DBMS_VERSION,
                        new Variant(
                                Variant.TYPE_STRING,
                        m_hiveClient.getDatabaseMetadataInfo().getDbmdProductVersion()));

            } catch (Exception e) {
                throw e;
            }
        }
  }
    /**
     * Tell whether in_sourceId has fourth restriction that
     * needs to be converted to lower case.
     */
    private boolean isConvertFourthRestrictionToLowerCase(MetadataSourceID in_sourceID)
    {
        return MetadataSourceID.COLUMNS == in_sourceID
         || MetadataSourceID.COLUMN_PRIVILEGES == in_sourceID
         || MetadataSourceID.SPECIAL_COLUMNS == in_sourceID
         || MetadataSourceID.PROCEDURE_COLUMNS == in_sourceID
         || MetadataSourceID.FUNCTION_COLUMNS_JDBC4 == in_sourceID;
    }
    
    /**
     * Tell whether in_sourceId has Third restriction that
     * needs to be converted to lower case.
     */
    private boolean isConvertThirdRestrictionToLowerCase(MetadataSourceID in_sourceID)
    {
        return MetadataSourceID.TABLES == in_sourceID
           || MetadataSourceID.TABLE_PRIVILEGES == in_sourceID
           || MetadataSourceID.COLUMNS == in_sourceID
           || MetadataSourceID.COLUMN_PRIVILEGES == in_sourceID
           || MetadataSourceID.FOREIGN_KEYS == in_sourceID
           || MetadataSourceID.PRIMARY_KEYS == in_sourceID
           || MetadataSourceID.STATISTICS == in_sourceID
           || MetadataSourceID.PROCEDURES == in_sourceID
           || MetadataSourceID.PROCEDURE_COLUMNS == in_sourceID
           || MetadataSourceID.FUNCTIONS_JDBC4 == in_sourceID
           || MetadataSourceID.FUNCTION_COLUMNS_JDBC4 == in_sourceID;
    }
    
    private IQueryExecutor translateThroughEngine(String in_query) throws ErrorException {
        // Both fields are set before super.prepare. createQueryExecutor reads m_originalQuery to
        // build the LIMIT 0 metadata query, and openTable falls back to m_cachedCurrentSchema, so
        // both must reflect this query before the engine runs.
        m_originalQuery = in_query;
        // The current schema is captured once per translated query, so later table lookups with no
        // schema resolve against the schema that was current when the query was prepared.
        m_cachedCurrentSchema = m_hiveClient.getCurrentSchema();
        return super.prepare(in_query);
    }
}
