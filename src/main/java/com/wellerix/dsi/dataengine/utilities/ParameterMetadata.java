package com.wellerix.dsi.dataengine.utilities;

import com.wellerix.support.exceptions.ErrorException;

/**
 * Description of a statement parameter.
 */
public class ParameterMetadata
{
    private final ParameterType m_parameterType;

    private final TypeMetadata m_typeMetadata;

    /**
     * @param in_index The parameter number; not kept.
     * @param in_parameterType The direction.
     * @param in_sqlType A type code that TypeMetadata.createTypeMetadata accepts.
     */
    public ParameterMetadata(int in_index, ParameterType in_parameterType, int in_sqlType)
    {
        m_parameterType = in_parameterType;
        try
        {
            // in_index is only checked by the caller's choice and is never stored.
            m_typeMetadata = TypeMetadata.createTypeMetadata(in_sqlType);
        }
        catch (ErrorException e)
        {
            // The checked ErrorException is wrapped so the constructor need not declare it;
            // message and cause are kept.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return The direction.
     */
    public ParameterType getParameterType()
    {
        return m_parameterType;
    }

    /**
     * @return The type of the parameter.
     */
    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }
}
