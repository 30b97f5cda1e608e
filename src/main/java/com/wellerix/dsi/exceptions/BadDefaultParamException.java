package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A parameter was given no value and has no usable default. Default diagnostic state: DIAG_INVALID_PARAM_VALUE.
 */
public class BadDefaultParamException extends ErrorException
{
    /**
     * Creates the exception with the default diagnostic state.
     */
    public BadDefaultParamException(int componentId, String messageKey, String... params)
    {
        // The state is fixed; ExceptionConverter takes the SQLSTATE of the resulting SQLException
        // from it.
        super(DiagState.DIAG_INVALID_PARAM_VALUE, componentId, messageKey, params);
    }
}
