package com.wellerix.support.exceptions;

/**
 * Diagnostic states of errors, each with its SQLSTATE.
 */
public enum DiagState
{
    /** General error. */
    DIAG_GENERAL_ERROR("HY000"),
    /** Connection timeout expired. */
    DIAG_CONN_TIMEOUT_EXPIRED("HYT01"),
    /** Operation canceled. */
    DIAG_OPER_CANCELED("HY008"),
    /** Syntax error or access violation. */
    DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION("42000"),
    /** Invalid authorization specification. */
    DIAG_INVALID_AUTH_SPEC("28000"),
    /** Restricted data type attribute violation (a value of the wrong type). */
    DIAG_RESTRICTED_DATA_TYPE("07006"),
    /** Numeric value out of range. */
    DIAG_NUMERIC_VALUE_OUT_OF_RANGE("22003"),
    /** Invalid parameter value (a bad default parameter). */
    DIAG_INVALID_PARAM_VALUE("HY024");

    /**
     * This is a five-character SQLSTATE whose first two characters are the class, e.g. class 22
     * (data exception) in 22003. ErrorException maps a null state to DIAG_GENERAL_ERROR.
     */
    private final String m_sqlState;

    DiagState(String sqlState)
    {
        m_sqlState = sqlState;
    }

    /** @return the SQLSTATE of this state. */
    public String getSqlState()
    {
        return m_sqlState;
    }
}
