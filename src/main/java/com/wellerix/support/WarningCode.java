package com.wellerix.support;

/**
 * Warning codes, each with its SQLSTATE.
 */
public enum WarningCode
{
    /** A general warning, SQLSTATE 01000. */
    GENERAL_WARNING("01000");

    private final String m_sqlState;

    WarningCode(String sqlState)
    {
        // SQLSTATE class 01 marks a warning rather than an error.
        m_sqlState = sqlState;
    }

    /** @return the SQLSTATE of the warning. */
    public String getSqlState()
    {
        return m_sqlState;
    }
}
