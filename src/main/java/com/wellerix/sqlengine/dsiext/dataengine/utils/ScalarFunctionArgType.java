package com.wellerix.sqlengine.dsiext.dataengine.utils;

/**
 * Kinds of argument a built-in scalar function expects.
 */
public enum ScalarFunctionArgType
{
    /** Any type. */
    ANY,
    /** A character string. */
    STRING,
    /** An exact integer. */
    INTEGER,
    /** Any numeric type. */
    NUMERIC,
    /** A date. */
    DATE,
    /** A time. */
    TIME,
    /** A timestamp. */
    TIMESTAMP,
    /** An interval keyword such as SQL_TSI_DAY. */
    INTERVAL_KEYWORD,
    /** A type name (CAST, CONVERT). */
    TYPE_NAME
}
