package com.wellerix.dsi.dataengine.utilities;

/**
 * How a metadata result orders its rows.
 */
public enum OrderType
{
    /** Rows stay in the order the metadata source returns them. */
    NONE,
    /** Rows are sorted in the order the matching DatabaseMetaData method documents. */
    SORTED
}
