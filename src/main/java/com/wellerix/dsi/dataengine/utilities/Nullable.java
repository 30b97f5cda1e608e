package com.wellerix.dsi.dataengine.utilities;

/**
 * Nullability of a column; the ordinal is the JDBC code (columnNoNulls, columnNullable,
 * columnNullableUnknown).
 */
public enum Nullable
{
    /** The column never holds NULL. */
    NO_NULLS,
    /** The column may hold NULL. */
    NULLABLE,
    /** Nullability is unknown. */
    UNKNOWN
}
