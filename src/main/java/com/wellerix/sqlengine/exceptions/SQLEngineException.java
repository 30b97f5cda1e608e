package com.wellerix.sqlengine.exceptions;

import com.wellerix.sqlengine.SQLEngineGenericContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A general error of the SQL engine (component 102).
 */
public class SQLEngineException extends ErrorException
{
    /**
     * @param in_messageKey The SQLEngineMessageKey name.
     * @param in_params The message parameters.
     */
    public SQLEngineException(String in_messageKey, String... in_params)
    {
        // Every engine error is tagged with the SQL engine component id, together with the message
        // key and its parameters.
        super(SQLEngineGenericContext.SQL_ENGINE_COMPONENT_ID, in_messageKey, in_params);
    }

    /**
     * @param in_messageKey The SQLEngineMessageKey name.
     * @param in_cause The cause.
     */
    public SQLEngineException(String in_messageKey, Throwable in_cause)
    {
        // The message gets no parameters here. The cause is attached afterwards because the
        // constructor used does not take one.
        this(in_messageKey);
        initCause(in_cause);
    }
}
