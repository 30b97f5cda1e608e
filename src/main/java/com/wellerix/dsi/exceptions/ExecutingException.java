package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Executing a query failed. Default diagnostic state: DIAG_GENERAL_ERROR.
 */
public class ExecutingException extends ErrorException
{
    /**
     * Creates the exception with the default diagnostic state.
     */
    public ExecutingException(int componentId, String messageKey, String... params)
    {
        // Every instance gets this general state, whatever the message key; no constructor accepts
        // another state.
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, params);
    }
}
