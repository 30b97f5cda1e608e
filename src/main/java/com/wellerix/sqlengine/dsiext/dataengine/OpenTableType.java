package com.wellerix.sqlengine.dsiext.dataengine;

/**
 * What a table is opened for.
 */
public enum OpenTableType
{
    /** A query source. */
    READ_ONLY,
    /** The target of an INSERT. */
    INSERT,
    /** The target of an UPDATE or DELETE. */
    UPDATE
}
