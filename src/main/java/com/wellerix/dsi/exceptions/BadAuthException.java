package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Authentication failed. Default diagnostic state: DIAG_INVALID_AUTH_SPEC.
 */
public class BadAuthException extends ErrorException
{
    /**
     * Creates the exception with the default diagnostic state.
     */
    public BadAuthException(int componentId, String messageKey, String... params)
    {
        // This is the only constructor, so every instance carries this state and its SQLSTATE when
        // converted.
        super(DiagState.DIAG_INVALID_AUTH_SPEC, componentId, messageKey, params);
    }
}
