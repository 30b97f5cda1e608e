package com.wellerix.sqlengine.dsiext.dataengine;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.wellerix.support.exceptions.ErrorException;

import java.util.List;

/**
 * Computes and checks the metadata of scalar function calls.
 */
public interface IScalarFnMetadataHandler
{
    /** Result column and parameter types of a scalar function call. */
    class ScalarFnMetadata
    {
        private final IColumn m_resultColumn;

        private final List<TypeMetadata> m_parameterTypes;

        /**
         * @param in_resultColumn The result column.
         * @param in_parameterTypes The types the arguments are converted to.
         */
        public ScalarFnMetadata(IColumn in_resultColumn, List<TypeMetadata> in_parameterTypes)
        {
            // Both values are stored as given, without copying.
            m_resultColumn = in_resultColumn;
            m_parameterTypes = in_parameterTypes;
        }

        /**
         * @return The result column.
         */
        public IColumn getResultColumn()
        {
            // This is the column instance passed to the constructor.
            return m_resultColumn;
        }

        /**
         * @return The types the arguments are converted to.
         */
        public List<TypeMetadata> getParameterTypes()
        {
            // This is the list passed to the constructor, not a copy. Changing it changes the
            // types reported by this object.
            return m_parameterTypes;
        }
    }

    /**
     * @param in_context The engine context.
     * @param in_functionID The function.
     * @param in_functionName The name as written.
     * @param in_args The arguments.
     * @return The metadata of the call.
     * @throws ErrorException If the call is not valid.
     */
    ScalarFnMetadata createMetadata(SqlDataEngineContext in_context, ScalarFunctionID in_functionID,
        String in_functionName, List<? extends IColumnInfo> in_args) throws ErrorException;

    /**
     * Checks the arguments of a call.
     *
     * @throws ErrorException If the call is not valid.
     */
    void validateMetadata(SqlDataEngineContext in_context, ScalarFunctionID in_functionID,
        String in_functionName, List<? extends IColumnInfo> in_args) throws ErrorException;
}
