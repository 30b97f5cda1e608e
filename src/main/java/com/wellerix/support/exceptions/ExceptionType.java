package com.wellerix.support.exceptions;

/**
 * Kinds of error exceptions; the JDBC layer turns TIME_OUT into an SQLTimeoutException.
 */
public enum ExceptionType
{
    /** Any error without a more specific kind. */
    DEFAULT,
    /** An operation exceeded its timeout. */
    TIME_OUT
}
