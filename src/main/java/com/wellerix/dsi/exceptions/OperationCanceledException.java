package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * An operation was canceled. Default diagnostic state: DIAG_OPER_CANCELED.
 */
public class OperationCanceledException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with the default diagnostic state.
     */
    public OperationCanceledException(int componentId, String messageKey, String... params)
    {
        super(DiagState.DIAG_OPER_CANCELED, componentId, messageKey, params);
    }

    /**
     * Creates the exception with the given diagnostic state.
     */
    public OperationCanceledException(DiagState state, int componentId, String messageKey, String... params)
    {
        super(state, componentId, messageKey, params);
    }
}
