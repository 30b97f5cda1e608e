package com.wellerix.support.exceptions;

/**
 * Builds general errors (HY000) of one component. It returns exceptions and never throws them;
 * without a cause argument the cause stays unset.
 */
public class ExceptionBuilder
{
    private final int m_componentId;

    /**
     * @param componentId  the component id of the exceptions built.
     */
    public ExceptionBuilder(int componentId)
    {
        m_componentId = componentId;
    }

    /**
     * @return a general error with the key and parameters.
     */
    public ErrorException createGeneralException(String key, String... params)
    {
        return createGeneralException(key, params, null, ExceptionType.DEFAULT);
    }

    /**
     * @return a general error with the key, parameters and cause.
     */
    public ErrorException createGeneralException(String key, String[] params, Throwable cause)
    {
        return createGeneralException(key, params, cause, ExceptionType.DEFAULT);
    }

    /**
     * @return a general error with the key, parameters and type.
     */
    public ErrorException createGeneralException(String key, String[] params, ExceptionType type)
    {
        return createGeneralException(key, params, null, type);
    }

    /**
     * @return a general error with the key, parameters, cause (may be null) and type.
     */
    public ErrorException createGeneralException(String key, String[] params, Throwable cause,
        ExceptionType type)
    {
        // The parameters pass through unchanged. A null array becomes empty in the ErrorException
        // constructor.
        ErrorException e = new ErrorException(DiagState.DIAG_GENERAL_ERROR, m_componentId, key, params);
        // A null type falls back to DEFAULT, so exceptions built here never carry a null type.
        e.m_exceptionType = (null == type) ? ExceptionType.DEFAULT : type;
        if (null != cause)
        {
            // initCause works because the constructor left the cause unset. A second initCause on
            // the same exception throws IllegalStateException.
            e.initCause(cause);
        }
        return e;
    }
}
