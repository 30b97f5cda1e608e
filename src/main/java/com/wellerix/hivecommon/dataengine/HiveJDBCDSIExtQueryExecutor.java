package com.wellerix.hivecommon.dataengine;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.dsi.dataengine.utilities.ExecutionResult;
import com.wellerix.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.dsi.exceptions.BadDefaultParamException;
import com.wellerix.dsi.exceptions.ExecutingException;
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
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  DSIExt QueryExecutor to execute queries. This executor first perform query
 *  transformation and then it passes the transformed query to native query execution flow
 */
public class HiveJDBCDSIExtQueryExecutor extends SqlQueryExecutor 
{
    private IHiveClient m_client;
    private HiveJDBCStatement m_statement;
    private HiveJDBCCommonConnection m_connection;
    private boolean m_isDirectExecuteQuery;
    private HiveJDBCNativeQueryExecutor m_nativeQueryExecutor = null;
    private ConnSettingRequestMap m_requestMap;
    /**
     * Set by cancelExecute() when no native executor exists yet. It is consumed and cleared by
     * execute().
     */
    private AtomicBoolean m_delayedCancelFlag = new AtomicBoolean(false);
    protected HiveJDBCSettings m_settings;
    
    /**
     * Starts out empty. Filled by getMetadataForParameters() before the first execute, then handed
     * to the native executor once it exists.
     */
    ArrayList<ParameterMetadata> m_cachedParameterMetadata = new ArrayList<ParameterMetadata>();
    
    /**
     * Class Constructor
     * 
     * @param in_aeStatements        AE tree representing a compiled query
     * @param in_context             SqlDataEngineContext containing Data Engine context information
     * @param in_log                 used for logging
     * @param in_settings            HiveJDBCSettings object to read various settings
     * @param in_client              IHiveClient interface used for communicating with the Hive Engine
     * @param in_statement           statement that creates this query executor
     * @param in_connection          connection that creates this query executor
     * @param in_isDirectExecuteQuery is the query the workarounded query for direct execute
     * @param in_requestMap          the original request map for cancelExecute purpose
     * 
     * @throws ErrorException if an error occurs
     */
    public HiveJDBCDSIExtQueryExecutor(
            AEStatements in_aeStatements,
            SqlDataEngineContext in_context,
            ILogger in_log,
            HiveJDBCSettings in_settings,
            IHiveClient in_client,
            HiveJDBCStatement in_statement,
            HiveJDBCCommonConnection in_connection,
            boolean in_isDirectExecuteQuery,
            ConnSettingRequestMap in_requestMap) throws ErrorException
    {
        super(in_aeStatements, in_context, in_log);
        
        LogUtilities.logFunctionEntrance(in_log, in_aeStatements, in_context, in_log, in_settings, in_client, "...");

        m_aeStatements = in_aeStatements;
        m_client = in_client;
        m_statement = in_statement;
        m_connection = in_connection;
        m_settings = in_settings;
        m_isDirectExecuteQuery = in_isDirectExecuteQuery;
        m_requestMap = in_requestMap;
    }

    @Override
    public void cancelExecute() throws ErrorException
    {
        // Cancellation runs on a separate connection built from the original request map, because
        // the connection running the query is still busy with it.
        HiveJDBCCommonConnection connection = (HiveJDBCCommonConnection)DSIDriverSingleton.getInstance()
                .createEnvironment().createConnection();
        // Warnings raised while connecting for the cancel go to the same listener as the executing
        // client.
        connection.registerWarningListener(m_client.getWarningListener());
        try
        {
            connection.connect(m_requestMap);
        }
        catch (Exception e)
        {
            //When failed to create a new connection to perform cancelling, report an error
            //to explicitly let user know that this should be addressed manually.
            ErrorException ex = 
                    HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.CONN_EXE_CANCELLATION_ERR.name(),
                            "Manual cancellation might be required");
            // The connect failure stays attached as the cause, so the reason the cancel could not
            // be sent is not lost.
            ex.initCause(e);
            connection.close();
            throw ex;
        }

        HS2Client hiveClient = (HS2Client)connection.getHiveClient();
        try
        {
            // There are three cancel cases. If the server operation has started, it is cancelled
            // remotely. If the native executor exists but has no execution context yet, the cancel is
            // latched on it. If there is no native executor yet, the cancel is held in
            // m_delayedCancelFlag until execute() creates one.
            if (m_nativeQueryExecutor != null)
            {
                // The context is read once, since execution may clear it meanwhile.
                HiveExecutionContext context = m_nativeQueryExecutor.getExeContext();
                if (context != null)
                {
                    // The canceled flag is set before the remote cancel call, so the executing side
                    // sees it even if the cancel request reaches the server late.
                    context.m_isCanceled.set(true);
                    hiveClient.cancelOperation(context);
                }
                else
                {
                    // latch onto cancellation if cancel() is called in the interim between QueryExecutor creation and the initiation of 
                    // the actual native query execution flow (at which point the HiveJDBCNativeQueryExecutor associated with this QueryExecutor will
                    // be able to receive the cancellation) but missed because creation of the ExecutionContext associated with the executeQuery
                    // call is made late in the flow
                    m_nativeQueryExecutor.setCancellationMissed();
                }
            }
            else
            {
                // latch onto cancellation if it was received in between QueryExecutor creation and the start of the 
                // native query execution flow
                m_delayedCancelFlag.set(true);
            }
        }
        finally
        {
            // The temporary connection is used only for this cancel and is closed once the
            // request has been sent or has failed.
            hiveClient.disconnect();
            connection.close();
        }
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_log);
        
        if (m_nativeQueryExecutor != null)
        {
            m_nativeQueryExecutor.close();
        }
    }

    @Override
    public void execute(ExecutionContexts in_executionContexts,
            IWarningListener in_warningListener) throws BadDefaultParamException, ParsingException,
            ExecutingException, OperationCanceledException, ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, in_executionContexts, in_warningListener);
        
        try
        {
	        // The native executor is created once and reused by later executions. It is rebuilt
	        // only after a cancellation clears it.
	        if (null == m_nativeQueryExecutor)
	        {
	            m_nativeQueryExecutor = new HiveJDBCNativeQueryExecutor(m_log,
	                                                                    m_client,
	                                                                    m_statement,
	                                                                    m_connection,
	                                                                    m_isDirectExecuteQuery,
	                                                                    this.getContext());
	            // A cancel that arrived before the native executor existed is passed on here.
	            // Clearing the flag makes it apply to one execution only.
	            if (true == m_delayedCancelFlag.get())
	            {
	                m_nativeQueryExecutor.setCancellationMissed();
	                m_delayedCancelFlag.set(false);
	            }
	        }
	        
	        IQueryTranslator queryTranslator = ((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance())
	                .getQueryTranslator();
	        ArrayList<IColumn> selectColumns = null;
	        ArrayList<ColumnMetadata> selectColumnList = new ArrayList<ColumnMetadata>();
	        String queryString = null;
	        
            // call into query transformation module (for sql-92 use cases)
            queryString = queryTranslator.translate(
                    m_aeStatements,
                    in_executionContexts,
                    this,
                    m_connection.getSettings().m_platformVersionUtils,
                    m_connection.getSettings().m_serverVersion);
	            
	        // for each query, make an internal execute query to native query executor.
	        // this ensures to use the current module to build the proper result ordering for 
	        // HiveJDBCResultSet as well as supporting multiple queries in SQL-Passthrough mode.
	        try
	        {
	            // A translated string may hold several statements. They run one after another on
	            // the same native executor, in the order they were split.
	            String [] queries = ParseQueryUtils.splitQueries(queryString);
	            for(String query : queries)
	            {
	                m_nativeQueryExecutor.executeQuery(query);
	            }
	        }
	        catch (com.wellerix.jdbc.utils.ParsingException pe)
	        {
	            // A failure to split the query is reported as a query execution error, with the
	            // parse failure kept as the cause.
	            ErrorException ex = 
	                    HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
	                            HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR.name(),
	                            pe.getMessage());
	            ex.initCause(pe);
	            throw ex;
	        }
	
	        // query transformation must also retrieve the set of select columns.
	        // set that information in the HiveJDBCResultSet so it can build the proper ResultSet
	        // during initialization
	        selectColumns = queryTranslator.getSelectColumns();
	            
	        if (selectColumns != null)
	        {
	            for (IColumn column: selectColumns) 
	                selectColumnList.add(ColumnMetadata.copyOf(column));
	        }
	        
	        // With no select columns from the translator, the result set keeps the columns the
	        // native execution produced.
	        if (selectColumnList.size() > 0)
	        {       
	            // retrieve the ExecutionResults object. For now, we expect just one instance
	            // of a HiveJDBCResultSet be returned
	            ExecutionResults results = m_nativeQueryExecutor.getResults();
	            // Only the first result is checked. Select columns are applied only when it is a
	            // HiveJDBCResultSet.
	            if (results.getResults().get(0).getResult() instanceof HiveJDBCResultSet)
	            {
	                // now modify the column name of all the columns to be lowercase
	                for (ColumnMetadata column : selectColumnList)
	                {
	                    // Names and labels are lowercased only when the
	                    // m_lowercaseColumnNameAliase setting is on. Otherwise the translator's
	                    // casing is kept.
	                    if (true == m_settings.m_lowercaseColumnNameAliase)
	                    {
	                        String lowerCaseName = column.getName().toLowerCase();
	                        column.setName(lowerCaseName);
	                        column.setLabel(lowerCaseName);
	                    }
	                }
	                
	                HiveJDBCResultSet rs = (HiveJDBCResultSet)results.getResults().get(0).getResult();
	                rs.setSelectColumns(selectColumnList);
	            }
	        }
        } 
        catch (OperationCanceledException e)
        {
            // After a cancel, the native executor is discarded so the next execute() starts with a
            // new one. Other exceptions leave the executor in place for reuse.
            m_nativeQueryExecutor.close();
            m_nativeQueryExecutor = null;
            throw e;
        }
        finally
        {
            // Even in the failure cases, we need to clear the parameter information for the next 
            // round of query executions.
        	super.clearPushedParamData();
        }
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        
        // Once a native executor exists, the metadata cached before the first execute is passed to
        // it, and its answer is returned.
        if(null != m_nativeQueryExecutor)
        {
            // reuse the result from real query executor first if it's already available
            m_nativeQueryExecutor.setParameterMetadataForPrepareStatement(m_cachedParameterMetadata);
            return m_nativeQueryExecutor.getMetadataForParameters();
        }
        else
        {
            // Before any execution, the base implementation supplies the metadata. It is cached so
            // the native executor can reuse it later.
            m_cachedParameterMetadata = super.getMetadataForParameters();
            return m_cachedParameterMetadata;
        }
    }

    // Overriding SqlQueryExecutor method for retrieving ExecutionResults from the
    // native query executor if one exists, otherwise from the base implementation.
    @Override
    public ExecutionResults getResults() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        
        if (null != m_nativeQueryExecutor)
        {
            return m_nativeQueryExecutor.getResults();            
        }
        else
        {
            ExecutionResults result = super.getResults();
            // With no native execution yet, column names from the base results are lowercased
            // here.
            CoreUtils.modifyColumnNameToLowerCase(result);
            
            // no real query run before, making original call super.getResults.
            if (m_settings.m_platformVersionUtils.supportsNestedDataTypes(m_settings.m_serverVersion) &&
                false == m_settings.m_platformVersionUtils.supportsComplexTypesInResults())
            {
                // drop any columns that have nested data types
                CoreUtils.removeComplexColumns(result);
            }

            return result;
        }
    }
}
