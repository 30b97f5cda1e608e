package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A value cannot be converted to the requested type. Default diagnostic state: DIAG_RESTRICTED_DATA_TYPE.
 */
public class IncorrectTypeException extends ErrorException
{
    /**
     * Creates the exception with the default diagnostic state.
     */
    public IncorrectTypeException(int componentId, String messageKey, String... params)
    {
        // The state is fixed, and the SQLSTATE a caller sees after ExceptionConverter comes from
        // it, not from the key.
        super(DiagState.DIAG_RESTRICTED_DATA_TYPE, componentId, messageKey, params);
    }
}
