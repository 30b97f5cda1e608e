package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * An operation was canceled. Default diagnostic state: DIAG_OPER_CANCELED.
 */
public class OperationCanceledException extends ErrorException
{
    /**
     * Creates the exception with the default diagnostic state.
     */
    public OperationCanceledException(int componentId, String messageKey, String... params)
    {
        // No other state can be passed in, so every cancel reports this one state.
        super(DiagState.DIAG_OPER_CANCELED, componentId, messageKey, params);
    }
}
