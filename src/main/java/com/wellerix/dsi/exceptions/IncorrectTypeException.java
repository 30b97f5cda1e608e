package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A value cannot be converted to the requested type. Default diagnostic state: DIAG_RESTRICTED_DATA_TYPE.
 */
public class IncorrectTypeException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with the default diagnostic state.
     */
    public IncorrectTypeException(int componentId, String messageKey, String... params)
    {
        super(DiagState.DIAG_RESTRICTED_DATA_TYPE, componentId, messageKey, params);
    }

    /**
     * Creates the exception with the given diagnostic state.
     */
    public IncorrectTypeException(DiagState state, int componentId, String messageKey, String... params)
    {
        super(state, componentId, messageKey, params);
    }
}
