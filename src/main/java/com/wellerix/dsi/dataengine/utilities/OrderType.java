package com.wellerix.dsi.dataengine.utilities;

/**
 * How a metadata result orders its rows.
 */
public enum OrderType
{
    /** Rows are sorted in the order the matching DatabaseMetaData method documents. */
    SORTED
}
