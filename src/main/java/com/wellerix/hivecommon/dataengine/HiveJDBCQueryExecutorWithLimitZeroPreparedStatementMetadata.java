package com.wellerix.hivecommon.dataengine;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.exceptions.BadDefaultParamException;
import com.wellerix.dsi.exceptions.ExecutingException;
import com.wellerix.dsi.exceptions.NumericOverflowException;
import com.wellerix.dsi.exceptions.OperationCanceledException;
import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.api.HS2Client;
import com.wellerix.hivecommon.api.HiveExecutionContext;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.core.HiveJDBCStatement;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hivecommon.querytranslation.IQueryTranslator;
import com.wellerix.jdbc.utils.ParseQueryUtils;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.sqlengine.utilities.SQLEngineMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Query executor that translates the statement and executes it through the native Hive query executor.
 */
public class HiveJDBCQueryExecutorWithLimitZeroPreparedStatementMetadata extends SqlQueryExecutor
{
	/**
	 * To store a copy of the metadata
	 */
	private ArrayList<ParameterMetadata> m_cachedParameterMetadata;

	/**
	 * A client instance to be used for query execution.
	 */
	private IHiveClient m_client;

	/**
	 * Reference to the current Hive connection object.
	 */
	private HiveJDBCCommonConnection m_connection;

	/**
	 * The flag used to notify the query executor that a cancellation arrived before the native
	 * query executor was created.
	 */
	private AtomicBoolean m_delayedCancelFlag;

	/**
	 * Indicates if the query is executed directly.
	 */
	private boolean m_isDirectExecuteQuery;

	/**
	 * The native query executor object to be used for query execution.
	 */
	private HiveJDBCNativeQueryExecutor m_nativeQueryExecutor;

	/**
	 * Additional properties to connect to Hive for query cancellation.
	 */
	private ConnSettingRequestMap m_requestMap;

	/**
	 * Reference to the current JDBC statement object.
	 */
	private HiveJDBCStatement m_statement;

	/**
	 * The HiveJDBC driver settings.
	 */
	protected HiveJDBCSettings m_settings;
	
	/**
	 * Query statement before modification 
	 */
	private AEStatements m_originalAEStatment;
	
	/**
	 * Query data context before modification 
	 */
	private SqlDataEngineContext m_originalDataContext;

	/**
	 * Create an instance of HiveJDBCQueryExecutorWithLimitZeroPreparedStatementMetadata
	 *
	 * @param statements The AE statements.
	 * @param queryEngineContext The context of the statement
	 * @param platformLog The platform logger.
	 * @param settings The HiveJDBC driver settings.
	 * @param client The client instance to be used for statement execution.
	 * @param statement The JDBC statement object associated with the query.
	 * @param connection The HiveJDBC connection object associated with the query.
	 * @param requestMap The additional properties to create a new connection for query cancellation.
	 * @throws ErrorException
	 */
	public HiveJDBCQueryExecutorWithLimitZeroPreparedStatementMetadata(
		AEStatements statements,
		SqlDataEngineContext queryEngineContext,
		ILogger platformLog,
		HiveJDBCSettings settings,
		IHiveClient client,
		HiveJDBCStatement statement,
		HiveJDBCCommonConnection connection,
		AEStatements originalAEStatements,
		SqlDataEngineContext originalDataEngineContext,
		boolean isDirectExecuteQuery,
		ConnSettingRequestMap requestMap)
		throws ErrorException
	{
		super(statements, queryEngineContext, platformLog);
		m_cachedParameterMetadata = new ArrayList<ParameterMetadata>();
		m_delayedCancelFlag = new AtomicBoolean(false);
		// The native executor is created lazily by execute, so cancellation before then goes
		// through m_delayedCancelFlag.
		m_nativeQueryExecutor = null;

		LogUtilities.logFunctionEntrance(
			platformLog,
			statements,
			queryEngineContext,
			platformLog,
			settings,
			client,
			"...");

		m_aeStatements = statements;
		m_client = client;
		m_connection = connection;
		m_statement = statement;
		m_settings = m_connection.getSettings();
		m_originalAEStatment = originalAEStatements;
		m_originalDataContext = originalDataEngineContext;
		m_isDirectExecuteQuery = isDirectExecuteQuery;
		m_requestMap = requestMap;
	}

	/**
	 * Cancel the currently executed query.
	 *
	 * @throws ErrorException If an error occurs.
	 */
	@Override
	public void cancelExecute() throws ErrorException
	{
		// Create a separate connection to cancel the running operation.
		HiveJDBCCommonDriver driver = (HiveJDBCCommonDriver) DSIDriverSingleton.getInstance();
		HiveJDBCCommonConnection copy = (HiveJDBCCommonConnection) driver.createEnvironment().createConnection();
		copy.registerWarningListener(m_client.getWarningListener());
		try
		{
			// Connect failures are rethrown and the running query is left untouched.
			copy.connect(m_requestMap);
		}
		catch (Exception e)
		{
			ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
				HiveJDBCMessageKey.CONN_EXE_CANCELLATION_ERR.name(), "Manual cancellation might be required");
			ex.initCause(e);
			copy.close();
			throw ex;
		}
		HS2Client cancelClient = (HS2Client)copy.getHiveClient();
		try
		{
			// Three cases follow. A running executor with a context is flagged and cancelled on the
			// server. An executor with no context yet is told it missed a cancellation. No executor
			// at all sets the delayed flag, which execute passes on.
			if (null != m_nativeQueryExecutor)
			{
				// The context is read once, since execution may clear it meanwhile.
				HiveExecutionContext context = m_nativeQueryExecutor.getExeContext();
				if (null != context)
				{
					// Mark the execution context as cancelled before cancelling the operation.
					context.m_isCanceled.set(true);
					cancelClient.cancelOperation(context);
				}
				else
				{
					m_nativeQueryExecutor.setCancellationMissed();
				}
			}
			else
			{
				m_delayedCancelFlag.set(true);
			}
		}
		finally
		{
			// The cancel connection is used only for this call and is always disconnected, also
			// when the cancel fails.
			cancelClient.disconnect();
			copy.close();
		}
	}

	/**
	 * Close the native query executor.
	 */
	@Override
	public void close()
	{
		LogUtilities.logFunctionEntrance(m_log);
		if (null != m_nativeQueryExecutor)
		{
			m_nativeQueryExecutor.close();
		}
	}

	/**
	 * Execute a query. This also translates the query. A sequence of semi-colon separated queries
	 * are sent to the underlying HiveJDBC native query executor to be executed.
	 *
	 * @param queryExeContext The query execution context.
	 * @throws ErrorException If an general error occurs.
	 * @throws OperationCanceledException If Hive returned a execution cancelled exception.
	 */
	@Override
	public void execute(
		ExecutionContexts queryExeContext,
		IWarningListener warningListener)
		throws BadDefaultParamException,
		ParsingException,
		ExecutingException,
		OperationCanceledException,
		ErrorException
	{
		LogUtilities.logFunctionEntrance(m_log, queryExeContext, warningListener);
		try
		{		
			// Create the native query executor on first execution.
			if (null == m_nativeQueryExecutor)
			{
				m_nativeQueryExecutor = new HiveJDBCNativeQueryExecutor(
					m_log,
					m_client,
					m_statement,
					m_connection, m_isDirectExecuteQuery, this.getContext());

				// The delayed cancel is handed to the new executor once, then cleared so a later
				// executor is not cancelled again.
				if (true == m_delayedCancelFlag.get())
				{
					m_nativeQueryExecutor.setCancellationMissed();
					m_delayedCancelFlag.set(false);
				}
			}
	
			// Get the query translator from HiveJDBC driver.
			HiveJDBCCommonDriver driver = (HiveJDBCCommonDriver) DSIDriverSingleton.getInstance();
			IQueryTranslator queryTranslator = driver.getQueryTranslator();
	
			// Translate the statement into semi-colon separated HiveQLs.
			String hiveQuery =
				queryTranslator.translate(
					m_originalAEStatment,
					queryExeContext,
					this,
					m_connection.getSettings().m_platformVersionUtils,
					m_connection.getSettings().m_serverVersion);
	
			try
			{
				// Split the queries and execute each of them.
				for (String query : ParseQueryUtils.splitQueries(hiveQuery))
				{
					m_nativeQueryExecutor.executeQuery(query);
				}
			}
			catch (com.wellerix.jdbc.utils.ParsingException e)
			{
				ErrorException exception = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
					HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR.name(), e.getMessage());
				exception.initCause(e);
				throw exception;
			}
			
			
			// Apply select column information
			// These columns are the aliased columns
			ArrayList<IColumn> selectedColList = queryTranslator.getSelectColumns();
			if (null != selectedColList && 0 < selectedColList.size())
			{
				ExecutionResults finalResults = m_nativeQueryExecutor.getResults();
				// Only the first execution result is checked. Aliased columns are applied only
				// when it is a HiveJDBCResultSet.
				Object results = finalResults.getResults().get(0).getResult();
	
				if (results instanceof HiveJDBCResultSet)
				{
					ArrayList<ColumnMetadata> colMetadatas = new ArrayList<ColumnMetadata>();
	
					for (IColumn aeColumn : selectedColList)
					{
						// Should be a ColumnMetadata.
						if (aeColumn instanceof ColumnMetadata)
						{
							// Set lower case name in the column metadata if this
							// has been set in the DSN
							if(m_settings.m_lowercaseColumnNameAliase)
							{
								// The lowercased name is used both as the name and as the label.
								String columnName = aeColumn.getName().toLowerCase();
								((ColumnMetadata)aeColumn).setName(columnName);
								((ColumnMetadata)aeColumn).setLabel(columnName);
							}
							colMetadatas.add((ColumnMetadata) aeColumn);
						}
						else if (null != aeColumn.getTypeMetadata())
						{
							// Columns that are neither ColumnMetadata nor carry type metadata are
							// dropped, so colMetadatas may be shorter than the selected list.
							colMetadatas.add(ColumnMetadata.copyOf(aeColumn));
						}
					}
	
					if (selectedColList.size() > 0)
					{
						((HiveJDBCResultSet) results).setSelectColumns(colMetadatas);
					}
				}
			}
		}
		catch (OperationCanceledException e)
		{
			// Close and discard the native query executor so it is not reused after cancellation.
			m_nativeQueryExecutor.close();
			// Dropping the reference makes the next execute build a fresh executor and makes
			// getResults fall back to the default results.
			m_nativeQueryExecutor = null;

			throw e;
		}
		finally
		{
			// Pushed parameter data is cleared whether execution succeeds, fails or is cancelled.
			clearPushedParamData();
		}
	}

	/**
	 * Get the metadata for parameters. Once the native query executor exists, it provides the
	 * metadata; otherwise the default metadata is returned and cached.
	 *
	 * @return An array of parameter metadata.
	 * @throws ErrorException Thrown when it is not possible to obtain the metadata.
	 */
	@Override
	public ArrayList<ParameterMetadata> getMetadataForParameters()
		throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_log);
		// Metadata cached before the executor existed is handed over here. If this was never
		// called earlier, an empty list is passed.
		if (null != m_nativeQueryExecutor)
		{
			m_nativeQueryExecutor.setParameterMetadataForPrepareStatement(m_cachedParameterMetadata);
			return m_nativeQueryExecutor.getMetadataForParameters();
		}
		else
		{
			// Save it so we can give it to the executor when we need it to get metadata 
			m_cachedParameterMetadata = super.getMetadataForParameters();
			// If not setting the metadata for prepare statement beforehand, return the default
			// metadata.
			return super.getMetadataForParameters();
		}
	}

	/**
	 * Get the results from the native query executor.
	 *
	 * @return Execution results.
	 * @throws ErrorException
	 */
	@Override
	public ExecutionResults getResults() throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_log);
		if (null != m_nativeQueryExecutor)
		{
			return m_nativeQueryExecutor.getResults();
		}
		// If the native executor is not used, return the default result calculated.
		else
		{
			// Without an executor, the default results get lowercase column names. Complex columns
			// are removed when the server supports nested types but results cannot carry complex
			// types.
			ExecutionResults results = super.getResults();
			CoreUtils.modifyColumnNameToLowerCase(results);
			if (m_settings.m_platformVersionUtils.supportsNestedDataTypes(m_settings.m_serverVersion) && !m_settings.m_platformVersionUtils.supportsComplexTypesInResults())
			{
				CoreUtils.removeComplexColumns(results);
			}
			return results; 
		}
	}

	/**
	 * Applies the mapped parameter types to the dynamic parameters of the original statement
	 * and reprocesses its metadata.
	 */
	@Override
	public void pushMappedParamTypes(
		Map<Integer, TypeMetadata> mappedTypeInformation) throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_log);
		super.pushMappedParamTypes(mappedTypeInformation);

		List dynamicParameters = m_originalDataContext.getDynamicParameters();
		if(0 < dynamicParameters.size())
		{
			for(int i =0; i < dynamicParameters.size(); i++)
			{
				// Mapped types are looked up by 0-based parameter position, matching the loop
				// index.
				TypeMetadata typeMetadata = mappedTypeInformation.get(i);

				if(null == typeMetadata)
				{
					// TypeMetadata is null so set to the AE value 
					typeMetadata = ((AEParameter) dynamicParameters.get(i)).getInferredOrSetColumn().getTypeMetadata();
					// If the inferred type is still unknown, fall back to a character type
					if(0 == typeMetadata.getType())
					{
						typeMetadata = TypeMetadata.createTypeMetadata(Types.CHAR);
					}
				}
			
				// Create a column metadata holding the type metadata so
				// we can set it on the parameter
				ColumnMetadata temporaryColumnMetadata = new ColumnMetadata(typeMetadata);
				
				// We want to default long strings 
				if(typeMetadata.isCharacterType() || typeMetadata.isBinaryType())
				{
					try
					{
						// 4294967295 is 2^32 - 1, the largest unsigned 32-bit value. A failure to
						// set it is reported as an invalid argument.
						temporaryColumnMetadata.setColumnLength(4294967295L);
					}
					catch (NumericOverflowException e)
					{
						throw new SQLEngineException(SQLEngineMessageKey.INVALID_ARGUMENT.name(), e);
					}
				}
				
				((AEParameter) dynamicParameters.get(i)).setColumn(temporaryColumnMetadata);
			}
			
			// Metadata is reprocessed once, after every parameter has its new column, and only
			// when the statement has parameters.
			m_originalAEStatment.reprocessMetadata();
		}
	
	}
}
