package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A numeric value is out of the range of the requested type. Default diagnostic state: DIAG_NUMERIC_VALUE_OUT_OF_RANGE.
 */
public class NumericOverflowException extends ErrorException
{
    /**
     * Creates the exception with the default diagnostic state.
     */
    public NumericOverflowException(int componentId, String messageKey, String... params)
    {
        // The state is fixed here; the message key and params change only the text, never the
        // SQLSTATE.
        super(DiagState.DIAG_NUMERIC_VALUE_OUT_OF_RANGE, componentId, messageKey, params);
    }
}
