package com.wellerix.sqlengine.dsiext.dataengine;

/**
 * What a query executor shares with the visitors that translate its statements.
 */
public class SqlQueryExecutorContext
{
    /**
     * The prepare's context. Visitors reach its coercion handler, parameters and data engine
     * through it, even after later prepares replace the engine's own context.
     */
    private final SqlDataEngineContext m_dataEngineContext;

    /**
     * @param in_dataEngineContext The context of the prepare that built the executor.
     */
    public SqlQueryExecutorContext(SqlDataEngineContext in_dataEngineContext)
    {
        m_dataEngineContext = in_dataEngineContext;
    }

    /**
     * @return The context of the prepare that built the executor.
     */
    public SqlDataEngineContext getDataEngineContext()
    {
        return m_dataEngineContext;
    }
}
