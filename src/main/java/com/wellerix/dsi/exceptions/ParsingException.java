package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A query text could not be parsed. Default diagnostic state: DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION.
 */
public class ParsingException extends ErrorException
{
    /**
     * Creates the exception with the default diagnostic state.
     */
    public ParsingException(int componentId, String messageKey, String... params)
    {
        // Every parse failure gets this fixed state; the key and params shape only the message
        // text.
        super(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, componentId, messageKey, params);
    }
}
