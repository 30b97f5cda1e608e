package com.wellerix.dsi.dataengine.utilities;

/**
 * A value bound to a parameter.
 */
public class ParameterInputValue
{
    private final ParameterMetadata m_metadata;

    private final DataWrapper m_data;

    /**
     * @param in_metadata The parameter.
     * @param in_data The bound value; null when the value was streamed (pushed) to the executor.
     */
    public ParameterInputValue(ParameterMetadata in_metadata, DataWrapper in_data)
    {
        m_metadata = in_metadata;
        // A null here is what marks the value as pushed.
        m_data = in_data;
    }

    /**
     * @return The parameter.
     */
    public ParameterMetadata getMetadata()
    {
        return m_metadata;
    }

    /**
     * @return The bound value, null for a pushed value.
     */
    public DataWrapper getData()
    {
        // Check isPushed first, because this returns null for a pushed value.
        return m_data;
    }

    /**
     * @return Whether the value was streamed to the executor instead of bound here.
     */
    public boolean isPushed()
    {
        return null == m_data;
    }
}
