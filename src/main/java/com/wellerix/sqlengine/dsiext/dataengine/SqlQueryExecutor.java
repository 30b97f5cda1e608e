package com.wellerix.sqlengine.dsiext.dataengine;

import com.wellerix.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.wellerix.dsi.dataengine.interfaces.IQueryExecutor;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.dsi.dataengine.utilities.ParameterType;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.exceptions.BadDefaultParamException;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.support.ILogger;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Executor of the AE statements of one prepare. It answers the parameter and result metadata
 * before execution; subclasses execute.
 */
public abstract class SqlQueryExecutor implements IQueryExecutor
{
    /** The statements to execute. */
    protected AEStatements m_aeStatements;

    /** The log. */
    protected ILogger m_log;

    /**
     * Wraps the prepare's context, so this executor keeps that prepare's parameters even after the
     * engine prepares again and replaces its own context.
     */
    private final SqlQueryExecutorContext m_context;

    /**
     * Null until prepareResults or the first getResults call.
     */
    private ExecutionResults m_results;

    /**
     * @param in_statements The statements.
     * @param in_context The context of the prepare that built them.
     * @param in_log The log.
     * @throws ErrorException If the executor cannot be created.
     */
    protected SqlQueryExecutor(AEStatements in_statements, SqlDataEngineContext in_context, ILogger in_log)
        throws ErrorException
    {
        m_aeStatements = in_statements;
        m_log = in_log;
        m_context = new SqlQueryExecutorContext(in_context);
    }

    /**
     * @return The context shared with the translating visitors.
     */
    public SqlQueryExecutorContext getContext()
    {
        return m_context;
    }

    /**
     * Builds the results before execution: the result columns of a query, a row count of -1
     * (unknown) for any other statement.
     *
     * @throws ErrorException If the result columns cannot be computed.
     */
    public void prepareResults() throws ErrorException
    {
        // Built from the statement list alone; no statement is executed here.
        ExecutionResults results = new ExecutionResults();
        Iterator<IAEStatement> statements = m_aeStatements.getStatementItr();
        while (statements.hasNext())
        {
            IAEStatement statement = statements.next();
            if (statement instanceof AEQuery)
            {
                // Each query adds a metadata-only result set of its columns, in statement order.
                results.addResultSet(new DSIExtMetadataOnlyResultSet(((AEQuery) statement).createResultSetColumns()));
            }
            else
            {
                // -1 stands for a row count that is unknown because nothing has run yet.
                results.addRowCountResult(new DSISimpleRowCountResult(-1));
            }
        }
        m_results = results;
    }

    @Override
    public ExecutionResults getResults() throws ErrorException
    {
        // Computed once on demand and then reused.
        if (null == m_results)
        {
            prepareResults();
        }
        return m_results;
    }

    /**
     * One entry per "?", numbered from 1, typed from the parameter's set or inferred type
     * (VARCHAR when unknown).
     */
    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException
    {
        ArrayList<ParameterMetadata> metadata = new ArrayList<ParameterMetadata>();
        for (AEParameter parameter : getParameters())
        {
            TypeMetadata type = parameter.getInferredOrSetColumn().getTypeMetadata();
            int sqlType = (null == type || 0 == type.getType()) ? Types.VARCHAR : type.getType();
            metadata.add(new ParameterMetadata(parameter.getIndex(), ParameterType.INPUT, sqlType));
        }
        return metadata;
    }

    /**
     * Sets the bound types (keyed by 0-based parameter position) on the parameters and recomputes
     * the statements' metadata.
     */
    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> in_types) throws ErrorException
    {
        List<AEParameter> parameters = getParameters();
        // A null map, or a statement without "?", leaves the metadata as it is and skips the
        // reprocessing.
        if (null == in_types || parameters.isEmpty())
        {
            return;
        }
        for (int i = 0; i < parameters.size(); i++)
        {
            // Keys are 0-based positions: key 0 is the first "?" in text order. A position without
            // an entry keeps its current type.
            TypeMetadata type = in_types.get(i);
            if (null != type)
            {
                parameters.get(i).setColumn(new ColumnMetadata(type));
            }
        }
        // Recomputes the statements' metadata so expressions over the parameters take on the new
        // types.
        m_aeStatements.reprocessMetadata();
    }

    @Override
    public int getNumParams() throws ErrorException
    {
        // The number of "?" markers collected by the prepare.
        return getParameters().size();
    }

    /**
     * Nothing pushes parameter data: the values arrive in the execution contexts.
     */
    @Override
    public void pushParamData(int in_paramNum, ParameterInputValue in_value)
        throws BadDefaultParamException, ErrorException
    {
    }

    /**
     * @param in_paramSet Number of the parameter set.
     * @param in_paramIndex The 1-based parameter number.
     * @return null: nothing pushes parameter data.
     * @throws ErrorException If the data cannot be read.
     */
    public DataWrapper getDataForPushedParam(int in_paramSet, int in_paramIndex) throws ErrorException
    {
        return null;
    }

    @Override
    public void finalizePushedParamData() throws ErrorException
    {
        // Nothing pushes parameter data.
    }

    @Override
    public void clearPushedParamData() throws ErrorException
    {
        // Nothing pushes parameter data.
    }

    @Override
    public void clearCancel()
    {
        // Cancelling is the subclasses' concern; the base keeps no cancel state.
    }

    private List<AEParameter> getParameters()
    {
        // The prepare's live list, shared with the data engine context; nothing here copies it.
        return m_context.getDataEngineContext().getDynamicParameters();
    }
}
