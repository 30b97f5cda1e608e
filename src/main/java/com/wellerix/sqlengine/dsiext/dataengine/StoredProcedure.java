package com.wellerix.sqlengine.dsiext.dataengine;

/**
 * A stored procedure opened by a data engine.
 */
public abstract class StoredProcedure
{
}
