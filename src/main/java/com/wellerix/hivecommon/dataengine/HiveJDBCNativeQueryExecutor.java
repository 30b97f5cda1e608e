package com.wellerix.hivecommon.dataengine;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.impl.DSIStatement;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.dataengine.impl.DSIEmptyResultSet;
import com.wellerix.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.wellerix.dsi.dataengine.interfaces.IQueryExecutor;
import com.wellerix.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.dsi.dataengine.utilities.ParameterType;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.exceptions.BadDefaultParamException;
import com.wellerix.dsi.exceptions.ExecutingException;
import com.wellerix.dsi.exceptions.OperationCanceledException;
import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.api.HS2Client;
import com.wellerix.hivecommon.api.HiveExecutionContext;
import com.wellerix.hivecommon.api.IExecutorUtility;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.core.HiveJDBCStatement;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.sqlengine.SQLEngineGenericContext;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutorContext;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.sqlengine.parser.DefaultLimitChecker;
import com.wellerix.sqlengine.parser.PTParser;
import com.wellerix.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executes Native Query for Hive Driver
 */
public class HiveJDBCNativeQueryExecutor implements IQueryExecutor, IExecutorUtility {

	/**
	 * Logger
	 */
	private ILogger m_logger;

	/**
	 * Connection to server
	 */
	private IHiveClient m_client;

	/**
	 * Statement that has this new query executor
	 */
	private HiveJDBCStatement m_statement;

	/**
	 * SQL Query
	 */
	private String m_nativeQuery;

	/**
	 * Hivecontext for particular SQL Query
	 */
	private HiveExecutionContext m_context;

	/**
	 * HiveContext used at prepare stage in the case of limit zero metadata query.
	 */
	private HiveExecutionContext m_prepareLimitZeroMetadataQueryContext;

	/**
	 * DataEngine connection
	 */
	private HiveJDBCCommonConnection m_connection;

	/**
	 * Settings for current connection
	 */
	private HiveJDBCSettings m_settings;

	/**
	 * Flag for identifying if this query is a row count query
	 */
	private boolean m_isRowCountQuery;

	/**
	 * Flag to identify if the query type is identified.
	 */
	private boolean m_isQueryTypeIdentified;

	/**
	 * Flag for identifying if the direct executions are enabled in the case of limit zero metadata query.
	 */
	private boolean m_isDirectExecuteQuery;

	/**
	 * Flag for identifying if this it is the prepare stage or not.
	 */
	private boolean m_isPrepareStage;

	/**
	 * Flag for identifying if this it is the prepare stage or not for parameter metadata .
	 */
	private boolean m_isParamPrepareStage;

	/**
	 * Flag for identifying the SQL query executed from which calling class.
	 */
	private SqlQueryExecutorContext m_sqlqueryContext;

	/**
	 * Execution result for results
	 */
	private ExecutionResults m_results = new ExecutionResults();

	/**
	 * Flags the cancellation request missing for the current SQL Query
	 */
	private boolean m_cancellationMissed;

	/**
	 * Connection Settings request map
	 */
	private ConnSettingRequestMap m_requestMap;

	/**
	 * This number of parameters in the underlying query.
	 */
	private int m_parameterCount = -2;

	/**
	 * ParameterMetadata for prepared statements.
	 */
	ArrayList<ParameterMetadata> m_cachedParameterMetadata = new ArrayList<>();

	/**
	 * ParameterMetadata for prepared statements.
	 */
	private ArrayList<ParameterMetadata> m_paramMetadataList;

	/**
	 * Parse Tree Root node
	 */
	private IPTNode m_parseTreeRoot = null;

	/**
	 * Creates an executor without a query; the query type is identified on execution.
	 */
	public HiveJDBCNativeQueryExecutor(ILogger logger, IHiveClient client, HiveJDBCStatement statement,
			HiveJDBCCommonConnection connection, boolean isDirectExecuteQuery,
			SqlQueryExecutorContext sqlqueryContext) throws ErrorException {
		LogUtilities.logFunctionEntrance(logger, logger, client);
		m_logger = logger;
		m_client = client;
		m_statement = statement;
		m_connection = connection;
		m_settings = m_connection.getSettings();
		m_nativeQuery = null;
		m_isQueryTypeIdentified = false;
		m_isDirectExecuteQuery = isDirectExecuteQuery;
		m_sqlqueryContext = sqlqueryContext;
		// The parameter count stays -2 here, and that value selects the cached-metadata path in
		// getMetadataForParameters.
		m_isParamPrepareStage = true;
	}

	/**
	 * Creates an executor for the given query. Non row count queries without parameters are executed immediately.
	 */
	public HiveJDBCNativeQueryExecutor(ILogger logger, IHiveClient client, HiveJDBCStatement statement, String query,
			HiveJDBCCommonConnection connection, boolean isDirectExecuteQuery, ConnSettingRequestMap requestMap)
					throws ErrorException {
		LogUtilities.logFunctionEntrance(logger, logger, client, query);
		m_logger = logger;
		m_client = client;
		m_statement = statement;
		m_connection = connection;
		m_settings = m_connection.getSettings();
		// The catalog prefix is stripped before parameters are counted and before the query type
		// is decided, so both see the same text that is later sent to the server.
		m_nativeQuery = m_settings.m_stripCatalogName ? stripCatalogName(query) : query;
		m_isRowCountQuery = isRowCountResult(m_nativeQuery);
		m_isQueryTypeIdentified = true;
		m_isDirectExecuteQuery = isDirectExecuteQuery;
		m_isPrepareStage = true;
		m_requestMap = requestMap;
		m_parameterCount = CoreUtils.parameterCounter(m_nativeQuery);

		if (0 < m_parameterCount) {
			m_isParamPrepareStage = true;
		}

		// Execution is not handled in reentrant case
		if (!m_isRowCountQuery) {
			// exclude the select type, to determine the type of the query
			if (0 < m_parameterCount) {
				// Do not execute the query
				m_results = new ExecutionResults();
				m_results.addResultSet(new DSIEmptyResultSet());
			} else {
				// The query is prefetched here so that metadata is available before execution.
				// Clearing the prepare flag afterwards stops later runs from using the limit zero
				// form.
				executeQuery(m_nativeQuery);
				m_isPrepareStage = false;
			}
		} else {
			// Row count queries are not run here. The -1 count stands in for an unknown number of
			// affected rows.
			m_results.addRowCountResult(new DSISimpleRowCountResult(-1L));

		}
	}

	/**
	 * Creates an executor for the given query and its parse tree. The query is not executed here.
	 */
	public HiveJDBCNativeQueryExecutor(ILogger logger, IHiveClient client, HiveJDBCStatement statement,
			String query, IPTNode parseTreeRoot, HiveJDBCCommonConnection connection,
			boolean isDirectExecuteQuery, ConnSettingRequestMap requestMap, boolean isParamPrepareStage)
					throws ErrorException {
		LogUtilities.logFunctionEntrance(logger, logger, client, query);
		m_logger = logger;
		m_client = client;
		m_statement = statement;
		m_connection = connection;
		m_settings = m_connection.getSettings();
		m_nativeQuery = query;
		m_parseTreeRoot = parseTreeRoot;
		m_isRowCountQuery = isRowCountResult(m_nativeQuery);
		m_isQueryTypeIdentified = true;
		m_isDirectExecuteQuery = isDirectExecuteQuery;
		m_isPrepareStage = true;
		m_requestMap = requestMap;
		m_isParamPrepareStage = isParamPrepareStage;
		m_parameterCount = CoreUtils.parameterCounter(m_nativeQuery);
		// This constructor never executes. A -1 row count placeholder is always added, even for
		// result-set queries.
		m_results.addRowCountResult(new DSISimpleRowCountResult(-1L));
	}

	/**
	 * Cancel execution of the query
	 * 
	 * @throws ErrorException
	 */
	@Override
	public void cancelExecute() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		// Create a new connection to cancel the current working one.
		HiveJDBCCommonConnection conn = (HiveJDBCCommonConnection) DSIDriverSingleton
				.getInstance().createEnvironment().createConnection();
		conn.registerWarningListener(m_client.getWarningListener());
		
		try {
			conn.connect(m_requestMap);
		} catch (Exception e) {
			ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
					HiveJDBCMessageKey.CONN_EXE_CANCELLATION_ERR.name(), "Manual cancellation might be required");
			error.initCause(e);
			conn.close();
			throw error;
		}

		HS2Client newClient = (HS2Client) conn.getHiveClient();

		try {
			// The limit zero operation from prepare is cancelled and closed, since nothing else would
			// release it.
			if (null != m_prepareLimitZeroMetadataQueryContext) {
				m_prepareLimitZeroMetadataQueryContext.m_isCanceled.set(true);
				newClient.cancelOperation(m_prepareLimitZeroMetadataQueryContext);
				newClient.closeOperation(m_prepareLimitZeroMetadataQueryContext);
			}

			// No prefetched SQL to cancel their executions. The context is read once, since
			// execution may clear it meanwhile.
			HiveExecutionContext context = getExeContext();
			if (null != context) {
				// Notify the cancellation for this query.
				context.m_isCanceled.set(true);
				newClient.cancelOperation(context);
			} else {
				m_cancellationMissed = true;
			}
		} finally {
			newClient.disconnect();
			conn.close();
		}
	}

	/**
	 * Clear all cancels that were issued for this execution
	 */
	@Override
	public void clearCancel() {
		LogUtilities.logFunctionEntrance(m_logger);
		// Only the current context's flag is reset. A cancel recorded on the limit zero context
		// stays set.
		if (m_context != null) {
			m_context.m_isCanceled.set(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearPushedParamData() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		LogUtilities.logFunctionEntrance(m_logger);
		// Nothing to free currently
	}

	/**
	 * {@inheritDoc} Executes the query, and append all result sets at the end.
	 * @param listener The warning listener in use
	 */
	@Override
	public void execute(ExecutionContexts executionContexts, IWarningListener listener)
			throws BadDefaultParamException, ParsingException, ExecutingException, ErrorException,
			OperationCanceledException {
		LogUtilities.logFunctionEntrance(m_logger, executionContexts, listener);

		if (m_settings.m_platformVersionUtils.needsInsertOptimization(m_settings.m_serverVersion)
				&& !m_settings.m_useNativeQuery && m_settings.m_optimizedInsert && m_isRowCountQuery
				&& m_nativeQuery.toUpperCase().startsWith("INSERT") && null != m_parseTreeRoot) {
			String newQuery = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getQueryGenerator()
					.generate(m_parseTreeRoot, m_settings, executionContexts);
			// With parameters, the generated query is the only one that can carry them, so a
			// generation failure propagates. Without parameters, the native query is run as a
			// fallback.
			if (0 < m_parameterCount) {
				// Converted query can have parameters in this case
				executeHelper(newQuery);
			} else {
				try {
					// To catch any problem while converting to SQL query
					executeHelper(newQuery);
				} catch (ErrorException e) {
					executeHelper(m_nativeQuery);
				}
			}
		} else if (m_isRowCountQuery) {
			if (m_settings.m_platformVersionUtils.needsInsertOptimization(m_settings.m_serverVersion)
					&& m_settings.m_useNativeQuery && m_nativeQuery.toUpperCase().startsWith("INSERT")) {
				// Similar to generated query handling
				try {
					// The parse tree is built only when none was passed in. It uses the parent
					// connection's limit values.
					if (null == m_parseTreeRoot) {
						final DefaultLimitChecker limitChecker = new DefaultLimitChecker();
						limitChecker.initLimitCheckValues(m_statement.getParentConnection());
						m_parseTreeRoot = PTParser.parse(m_nativeQuery, limitChecker);
					}

					if (null == m_parseTreeRoot) {
						// Should never happen
						throw SQLEngineExceptionFactory.invalidParseTreeException();
					} else {
						// Continue building the query from parse tree node.
						String newQuery = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getQueryGenerator()
								.generate(m_parseTreeRoot, m_settings, executionContexts);
						executeHelper(newQuery);
					}
				} catch (ErrorException e) {
					// The message of a SQL engine error is loaded in the client locale before it
					// is logged. Any generation failure then falls back to the native query, with
					// its parameters filled in if there are any.
					if (e instanceof SQLEngineException) {
						e.loadMessage(SQLEngineGenericContext.getDefaultMsgSource(),
								m_client.getWarningListener().getLocale());
						LogUtilities.logWarning(e, m_logger);
					}

					if (0 < m_parameterCount) {
						executeHelper(getQueryWithParametersPopulated(m_nativeQuery, executionContexts));
					} else {
						executeHelper(m_nativeQuery);
					}
				}
			} else if (0 < m_parameterCount) {
				String updatedQuery = getQueryWithParametersPopulated(m_nativeQuery, executionContexts);

				executeHelper(updatedQuery);
			} else {
				executeHelper(m_nativeQuery);
			}

		} else {
			if (0 < m_parameterCount) {
				String updatedQuery = getQueryWithParametersPopulated(m_nativeQuery, executionContexts);

				m_context = m_client.executeStatement(updatedQuery, this);
				// A manual cancel that lands during execution closes the operation and resets the
				// flag before reporting, so the next run starts clean.
				if (m_context.m_isManualCanceled.get()) {
					m_client.closeOperation(m_context);
					m_context.m_isManualCanceled.set(false);
					throw
						new OperationCanceledException(  HiveCommonJDBC.HIVE_ERROR
						                               , HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
				}

				HiveJDBCResultSet resultSet = new HiveJDBCResultSet(m_context, m_client, m_statement, m_connection,
						m_logger, m_isRowCountQuery);
				resultSet.openCursor();

				// Clear and add current result to the result object
				m_results.getResults().clear();
				m_results.addResultSet(resultSet);
			} else if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery) {
				// The limit zero operation opened at prepare is closed before the real query runs,
				// so each statement holds at most one open operation.
				if (null != m_prepareLimitZeroMetadataQueryContext) {
					// Helps in maintaining max number of active sessions. Closes a
					// session before opening up a new session.
					m_client.closeOperation(m_prepareLimitZeroMetadataQueryContext);
					m_context = m_client.executeStatement(m_nativeQuery, this);

				} else if (null == m_context || !m_context.m_isLimitZeroQueryParseFailed) {
					// Execution is not avoided because of any non transient failures. A null context
					// means nothing ran yet (parse-tree constructor).
					m_context = m_client.executeStatement(m_nativeQuery, this);
				}
				if (m_context.m_isManualCanceled.get()) {
					m_client.closeOperation(m_context);
					m_context.m_isManualCanceled.set(false);
					throw
						new OperationCanceledException(  HiveCommonJDBC.HIVE_ERROR
					    		                   , HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
				}

				HiveJDBCResultSet resultSet = new HiveJDBCResultSet(m_context, m_client, m_statement, m_connection,
						m_logger, m_isRowCountQuery);
				resultSet.openCursor();

				// Clear and add current result to the result object
				m_results.getResults().clear();
				m_results.addResultSet(resultSet);

			} else {
				// Slot 0 holds the result set prefetched by the constructor. If it holds none (the
				// parse-tree constructor leaves a row count placeholder) or its cursor was closed,
				// for example by an earlier run, the query runs here.
				Object resultSet = m_results.getResults().get(0).getResult();

				if ((null != m_prepareLimitZeroMetadataQueryContext)
						&& (m_prepareLimitZeroMetadataQueryContext.m_isManualCanceled.get())) {
					m_client.closeOperation(m_context);
					m_context.m_isManualCanceled.set(false);
					throw
						new OperationCanceledException(  HiveCommonJDBC.HIVE_ERROR
					    		                   , HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
				}

				if (!(resultSet instanceof HiveJDBCResultSet) || !((HiveJDBCResultSet) resultSet).hasOpenCursor()) {
					// There is no prefetched result set to be appended, use the
					// getResults to execute and get the result set
					executeQuery(m_nativeQuery);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finalizePushedParamData() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		// List object to return
		ArrayList<ParameterMetadata> paramMetadataList = null;

		// -2 is the count left by the constructor that takes no query, so that executor answers
		// with the metadata pushed in through setParameterMetadataForPrepareStatement rather than
		// building its own.
		if (null != m_cachedParameterMetadata && m_parameterCount == -2) {
			return m_cachedParameterMetadata;
		}

		if (m_parameterCount > 0) {
			// Initialize the parameter meta list.
			if (m_isParamPrepareStage) {
				m_paramMetadataList = new ArrayList<ParameterMetadata>();
				for (int i = 0; i < m_parameterCount; i++) {
					ParameterMetadata paramMetadata = new ParameterMetadata(i + 1, ParameterType.INPUT, Types.VARCHAR);
					m_paramMetadataList.add(paramMetadata);
				}
				// Parameter metadata list is created.
				m_isParamPrepareStage = false;
			}
			paramMetadataList = m_paramMetadataList;
		} else {
			paramMetadataList = new ArrayList<ParameterMetadata>();
		}
		return paramMetadataList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNumParams() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		// -2 and any other negative count are reported as zero parameters.
		if (m_parameterCount >= 0) {
			return m_parameterCount;
		} else {
			return 0;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ExecutionResults getResults() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		if (null == m_results) {
			// Execute for constructor re-entrant case
			m_results = new ExecutionResults();
			this.executeQuery(m_nativeQuery);
		}
		return m_results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pushMappedParamTypes(Map<Integer, TypeMetadata> inputParams) throws ErrorException {
		// If the SQL query is parametrized then update the paramMetadata
		if (m_parameterCount > 0) {
			// Handle the case of pushMappedParamTypes is called twice.
			m_paramMetadataList.clear();

			// A null map gives every parameter the VARCHAR type.
			if (null == inputParams) {
				for (int i = 0; i < m_parameterCount; i++) {
					ParameterMetadata paramMetadata = new ParameterMetadata(i + 1, ParameterType.INPUT, Types.VARCHAR);
					m_paramMetadataList.add(paramMetadata);
				}
				return;
			}
			// Types are looked up by the 0-based key i, but the metadata is numbered from 1.
			// Parameters with no entry default to VARCHAR.
			for (int i = 0; i < m_parameterCount; i++) {
				// Initialize the values for the parameters.
				TypeMetadata value = inputParams.get(i);
				short paramType = null == value ? Types.VARCHAR : inputParams.get(i).getType();
				ParameterMetadata paramMetadata = new ParameterMetadata(i + 1, ParameterType.INPUT, paramType);
				m_paramMetadataList.add(paramMetadata);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pushParamData(int paramNum, ParameterInputValue inputValue)
			throws BadDefaultParamException, ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, paramNum, inputValue);
	}

	/**
	 * Execute immediate like functionality, executes the query and returns the result set. This first analyzes the
	 * statement to check if it's a row count query or not. If it's not, it executes the query and caches the result
	 * set. Otherwise it executes the native query accordingly.
	 * 
	 * @param query
	 *            The SQL query to be executed.
	 * 
	 * @throws ErrorException
	 *             Thrown for general driver failures like the connection to server failed.
	 */
	public void executeQuery(String query) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, query);
		String localQuery = query;

		// Queries are wrapped for limit zero only while preparing. Once the constructor has
		// prefetched and cleared m_isPrepareStage, later runs execute the query as given.
		if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery && m_isPrepareStage) {
			localQuery = HiveJDBCLimitZeroPreparedStatementMetadataUtils.nativeLimitZeroQueryBuilder(localQuery,
					m_client);
		}
		try {
			// Find out the query type
			m_isRowCountQuery = isRowCountResult(localQuery);
			if (m_isRowCountQuery) {
				// For row count queries, just execute them and ignore the
				// query context.
				executeHelper(localQuery);
			} else {
				// Execute the query
				m_context = m_client.executeStatement(localQuery, this);
				if (m_settings.m_preparedStmtGetMetadataLimitZero) {
					m_prepareLimitZeroMetadataQueryContext = m_context;
				}
			}
			
		} catch (OperationCanceledException e) {
			throw e;
		}
		catch (ErrorException e) {
			CoreUtils.postWarning(e, m_client.getWarningListener(), WarningCode.GENERAL_WARNING,
					  HiveCommonJDBC.HIVE_ERROR
					, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name());

			// If the limit zero form fails, a warning is posted and the unwrapped query is run
			// instead. The flag set on that context stops execute from running the query a second
			// time.
			if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery && m_isPrepareStage) {
				// If this is a limit zero query being executed for failed parsing
				m_context = m_client.executeStatement(query, this);
				m_context.m_isLimitZeroQueryParseFailed = true;
			} else {
				throw e;
			}
		}

		if (m_context.m_isManualCanceled.get()) {
			m_client.closeOperation(m_context);
			m_context.m_isManualCanceled.set(false);
			throw
				new OperationCanceledException(  HiveCommonJDBC.HIVE_ERROR
			                               , HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
		}

		// Analyze the query if not analyzed earlier.
		if (!m_isQueryTypeIdentified) {
			// Determine the query type about row count result or result set
			m_isRowCountQuery = isRowCountResult(localQuery);
			m_isQueryTypeIdentified = true;
		}

		if (!m_isRowCountQuery) {
			// Handle result sets
			m_results.getResults().clear();
			HiveJDBCResultSet resultSet = null;
			
			IHiveClient clientToCloseResultSet = null;
			
			// The result set reads the limit zero context, and m_context is cleared. From here on,
			// that operation is reached only through m_prepareLimitZeroMetadataQueryContext.
			if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_context.m_isLimitZeroQueryParseFailed) {
				resultSet = new HiveJDBCResultSet(m_prepareLimitZeroMetadataQueryContext, m_client, m_statement,
						m_connection, m_logger, m_isRowCountQuery);
				m_context = null;
			} else {
				resultSet = new HiveJDBCResultSet(m_context, m_client, m_statement, m_connection, m_logger,
						m_isRowCountQuery);
			}
			// Opening the cursor on result set and add it to the results
			// object
			resultSet.openCursor();
			m_results.addResultSet(resultSet);
		} else {
			// For row count queries, just execute them and ignore the query
			// context.
			m_results.getResults().clear();
			m_results.addRowCountResult(new DSISimpleRowCountResult(-1L));
		}
	}

	/**
	 * Parse the query and know if its a row count result
	 * 
	 * @param query
	 *            The query being inspected for row count
	 * @return True iif result is row count.
	 */
	private boolean isRowCountResult(String query) {
		// This also writes m_isRowCountQuery, not just the return value. The field is first set to
		// true and then cleared when a result-set form is found.
		boolean rowCount = m_isRowCountQuery = true;
		String nativeQuery = query.trim().toUpperCase();
		int offset = 0;

		// Queries returning result sets are not row count queries; everything else is
		if (nativeQuery.startsWith(WITH_CASE)) {
			// The WITH clause is removed so that the statement it introduces decides the type.
			nativeQuery = HiveJDBCQueryAnalyserUtils.removeWithExpression(nativeQuery);
		}

		// This counts the leading '(' and whitespace characters. Only the SELECT test uses this
		// offset, so "((SELECT" counts as a result-set query, but "(SHOW" stays a row count query.
		for (int i = 0; i < nativeQuery.length(); i++) {
			char currentChar = nativeQuery.charAt(i);
			if (currentChar == '(' || Character.isWhitespace(currentChar)) {
				offset++;
			} else {
				break;
			}
		}

		// Match the dynamic variables
		Matcher setParam = SET_DESCR_VALUE.matcher(query);

		// DESC also matches DESCRIBE. SET and "SET -V" must match the whole query exactly.
		if (nativeQuery.startsWith(SELECT_CASE, offset) || nativeQuery.startsWith(DESCRIBE_CASE)
				|| nativeQuery.startsWith(EXPLAIN_CASE) || nativeQuery.startsWith(SHOW_CASE)
				|| nativeQuery.startsWith(VALUES_UCASE) || nativeQuery.equals(SET_CASE)
				|| nativeQuery.equals(SET_V_CASE) || nativeQuery.startsWith(DESC_CASE)
				|| nativeQuery.startsWith(COMPUTE_CASE) || setParam.matches()) {
			rowCount = m_isRowCountQuery = false;
		}
		return rowCount;
	}

	/**
	 * The list is kept as given and returned by getMetadataForParameters only while the count is
	 * -2.
	 */
	public void setParameterMetadataForPrepareStatement(ArrayList<ParameterMetadata> paramMetadata) {
		m_cachedParameterMetadata = paramMetadata;
	}

	/**
	 * Retrieve the execution context for this query
	 * 
	 * @return Context of the latest execution
	 */
	@Override
	public HiveExecutionContext getExeContext() {
		// This returns null while no execute response exists, so a cancel issued in that window is
		// recorded as missed.
		if (null != m_context) {
			if (null != m_context.m_executeResponse) {
				// If the query is a dual, its execute response could be null
				return m_context;
			}
		}
		return null;
	}

	/**
	 * Sets the execution context for this query.
	 * 
	 * @param context
	 *            Context of the latest execution.
	 */
	@Override
	public void setExeContext(HiveExecutionContext context) {
		this.m_context = context;

	}

	/**
	 * Returns whether a cancellation request was missed.
	 * 
	 * @return true if a cancellation request was missed.
	 */
	@Override
	public boolean isCancellationMissed() {
		return m_cancellationMissed;
	}

	/**
	 * Flags that a cancellation request was missed.
	 */
	@Override
	public void setCancellationMissed() {
		m_cancellationMissed = true;

	}

	/**
	 * Clears the missed cancellation flag.
	 */
	@Override
	public void unSetCancellationMissed() {
		m_cancellationMissed = false;

	}

	@Override
	public int getQueryTimeout() throws Exception {
		try {
			// Multiple by 1000 to convert to milliseconds from seconds
			return (m_statement.getProperty(DSIStatement.DSI_STMT_QUERY_TIMEOUT).getInt() * 1000);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Execute helper accepts a query string and executes the query.
	 * 
	 * @param query
	 *            Query to be executed
	 */
	private void executeHelper(String query) throws ErrorException {
		if (!isUseStatement(query)) {
			m_context = m_client.executeStatement(query, this);
		} else {
			String schemaName = HiveJDBCQueryAnalyserUtils.analyzeUseStatement(query);
			// Executing USE and recording the new schema happen under the client lock, so other
			// users of the client never see the server schema and the cached schema disagree.
			synchronized (m_client) {
				m_context = m_client.executeStatement(query, this);
				// Set the current schema after executing the query.
				if (null != schemaName) {
					m_client.setCurrentSchema(schemaName);
				}
			}
		}
		// Row count and USE results are never read, so the operation is closed at once.
		m_client.closeOperation(m_context);
	}

	/**
	 * Reads the input values set as execution context and creates a query with the parameter values appended into it.
	 * 
	 * @param executionContexts
	 *            List of execution contexts. It contains the value for parameters of input to the query in the
	 *            respective paramNum_th index.
	 * @return the native query which is a valid string for the underlying platform with the parameter values appended
	 *         into the query.
	 * @throws ErrorException
	 *             Thrown for general drier failures like converting the parameter values to String type failed.
	 */
	private static String getQueryWithParametersPopulated(String query, ExecutionContexts executionContexts)
			throws ErrorException {
		ArrayList<ParameterInputValue> inputs = new ArrayList<ParameterInputValue>();

		Iterator<ExecutionContext> context = executionContexts.contextIterator();
		// Only the first execution context supplies values. With no context, the query is built
		// with an empty input list.
		if (context.hasNext()) {
			ExecutionContext eachContext = context.next();
			for (int paramNum = 0; paramNum < eachContext.getInputs().size(); paramNum++) {
				inputs.add(eachContext.getInputs().get(paramNum));
			}
		}

		// More than one execution context (batch) is not supported
		if (context.hasNext()) {
			throw HiveJDBCCommonDriver.s_HiveMessages
					.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_BATCH_ERR.name());
		}

		return CoreUtils.buildParameterQuery(query, inputs);
	}

	/**
	 * Check if the given statement is a use statement
	 * 
	 * @param statement
	 * @return
	 */
	private static boolean isUseStatement(String statement) {
		// The trimmed statement must have at least three characters, because substring throws
		// otherwise.
		return (statement.trim().substring(0, USE_CASE.length()).equalsIgnoreCase(USE_CASE));
	}

	/**
	 * Strips the platformCatalog from the nativeQuery if it is a prefix.
	 * 
	 * @param query
	 *            The nativeQuery being inspected for supported catalog name.
	 * @return The query string with reference to catalog stripped.
	 */
	private String stripCatalogName(String query) {
		String stripedQuery = new String(query);
		try {
			// The catalog name is inserted into the pattern as it stands. If that makes the
			// pattern invalid, the catch below returns the query unchanged. For example, with
			// catalog hive, "FROM hive.t" becomes "FROM t" and "(`hive`.t" becomes "(t".
			String localnameregex = "[\\s][`\"\\[]?" + m_settings.m_platformCatalog + "[`\"\\]]?[\\.]";
			Pattern localname = Pattern.compile(localnameregex, Pattern.CASE_INSENSITIVE);
			Matcher m = localname.matcher(stripedQuery);
			stripedQuery = m.replaceAll(" ");

			// The first pass replaces a prefix after whitespace with a space. This pass handles a
			// prefix directly after '(' and keeps the parenthesis.
			String newnameregex = "\\([`\"\\[]?" + m_settings.m_platformCatalog + "[`\"\\]]?[\\.]";
			Pattern newName = Pattern.compile(newnameregex, Pattern.CASE_INSENSITIVE);
			m = newName.matcher(stripedQuery);
			stripedQuery = m.replaceAll("(");
		} catch (Exception e) {
			//Return native query without above DDL reference to catalog name
			m_connection.getWarningListener().postWarning(new Warning(
					WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
					new String("Can't strip catalog name in native query.")));
			stripedQuery = query;
		}
		return stripedQuery;
	}

	/**
	 * Matches SET statements without an assignment (dynamic variable lookups).
	 */
	private static final Pattern SET_DESCR_VALUE = Pattern.compile("(?i)set[^=]*$");

	public static final String DESCRIBE_CASE = "DESCRIBE";
	public static final String DESC_CASE = "DESC";
	public static final String EXPLAIN_CASE = "EXPLAIN";
	public static final String SELECT_CASE = "SELECT";
	public static final String SHOW_CASE = "SHOW";
	public static final String VALUES_UCASE = "VALUES";
	public static final String SET_CASE = "SET";
	public static final String SET_V_CASE = "SET -V";
	public static final String USE_CASE = "USE";
	public static final String WITH_CASE = "WITH";
	public static final String COMPUTE_CASE = "COMPUTE";
}
