package com.wellerix.dsi.dataengine.interfaces;

import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.exceptions.BadDefaultParamException;
import com.wellerix.dsi.exceptions.ExecutingException;
import com.wellerix.dsi.exceptions.OperationCanceledException;
import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/**
 * A prepared statement of a data engine.
 */
public interface IQueryExecutor
{
    /**
     * Cancels the running execution; called from another thread.
     *
     * @throws ErrorException If the cancel fails.
     */
    void cancelExecute() throws ErrorException;

    /**
     * Resets the cancel flag.
     */
    void clearCancel();

    /**
     * Drops streamed parameter data.
     *
     * @throws ErrorException If the data cannot be dropped.
     */
    void clearPushedParamData() throws ErrorException;

    /**
     * Releases the executor.
     */
    void close();

    /**
     * Runs the statement once per parameter set; results are then read with getResults().
     *
     * @param in_contexts The parameter sets.
     * @param in_listener Receives the warnings of the execution.
     * @throws BadDefaultParamException If a default parameter is invalid.
     * @throws ParsingException If the statement cannot be parsed.
     * @throws ExecutingException If the execution fails.
     * @throws ErrorException If the execution fails.
     * @throws OperationCanceledException If the execution was cancelled.
     */
    void execute(ExecutionContexts in_contexts, IWarningListener in_listener)
        throws BadDefaultParamException, ParsingException, ExecutingException, ErrorException,
        OperationCanceledException;

    /**
     * Marks the end of streamed parameter data.
     *
     * @throws ErrorException If this fails.
     */
    void finalizePushedParamData() throws ErrorException;

    /**
     * @return One entry per parameter marker.
     * @throws ErrorException If the metadata cannot be built.
     */
    ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException;

    /**
     * @return The number of parameter markers.
     * @throws ErrorException If this cannot be determined.
     */
    int getNumParams() throws ErrorException;

    /**
     * @return The results; valid before execute for the result metadata.
     * @throws ErrorException If the results cannot be built.
     */
    ExecutionResults getResults() throws ErrorException;

    /**
     * Takes the types the application bound.
     *
     * @param in_types The types keyed by 0-based parameter index; may be null.
     * @throws ErrorException If the types cannot be applied.
     */
    void pushMappedParamTypes(Map<Integer, TypeMetadata> in_types) throws ErrorException;

    /**
     * Takes a streamed chunk of parameter data.
     *
     * @param in_paramNum The parameter.
     * @param in_value The chunk.
     * @throws BadDefaultParamException If the value is invalid.
     * @throws ErrorException If the chunk cannot be stored.
     */
    void pushParamData(int in_paramNum, ParameterInputValue in_value)
        throws BadDefaultParamException, ErrorException;
}
